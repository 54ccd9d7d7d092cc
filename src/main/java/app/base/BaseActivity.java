package app.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.garrolix.libs.android.common.R;
import com.garrolix.libs.android.common.widgets.IconTextView;

import app.base.AppContextHolder;
import app.resource.ResourceType;
import app.util.TextUtils2;
import app.util2.AppUtils;
import dialog.LoadingDialog;
import callback.listeners.OperationListener;

/**
 * Every UI helper funnels into runOnUiThreadSafe, so calls made before onCreate or after onDestroy
 * do nothing.
 */
public abstract class BaseActivity extends AppCompatActivity implements OperationListener {
    // true before onCreate and after onDestroy; UI work is skipped while set
    protected boolean inactive = true;

    protected TextView titleView = null;
    protected Toolbar toolbar = null;

    private LoadingDialog loadingDialog = null;

    public static int getResourceId(Context context, ResourceType type, String name) {
        // Uses the enum constant name as the resource type string. getIdentifier returns 0 when no
        // matching resource exists in this package.
        return context.getResources().getIdentifier(name, type.name(), context.getPackageName());
    }

    public static boolean lacksPermission(Context context, String permission) {
        return !AppUtils.hasPermission(context, permission);
    }

    public static void showPermissionRationale(BaseActivity activity, String permission, String permissionName, String appName) {
        // Request code 1001 is the value onRequestPermissionsResult checks. A denial then leads to
        // the app-settings dialog.
        activity.showDialogWithNeutral(activity.getString(R.string.lib_common_sqts), activity.getString(R.string.lib_common_wlsmyywmxysmqx, appName, permissionName), activity.getString(R.string.lib_common_qsq), (dialog, which) -> ActivityCompat.requestPermissions(activity, new String[]{ permission }, 1001), activity.getString(R.string.lib_common_qx));
    }

    public static void showPermissionsRationale(BaseActivity activity, String[] permissions, String permissionName, String appName) {
        activity.showDialogWithNeutral(activity.getString(R.string.lib_common_sqts), activity.getString(R.string.lib_common_wlsmyywmxysmqx, appName, permissionName), activity.getString(R.string.lib_common_qsq), (dialog, which) -> ActivityCompat.requestPermissions(activity, permissions, 1001), activity.getString(R.string.lib_common_qx));
    }

    public void showErrorToast(String message) {
        showErrorToastWithDuration(message, Toast.LENGTH_LONG);
    }

    public void showErrorToastWithDuration(String message, int duration) {
        showCustomToast(getString(R.string.ion_ios_close_circle_outline), message, duration);
    }

    public void showErrorToastRes(int resId) {
        showErrorToastResWithDuration(resId, Toast.LENGTH_LONG);
    }

    public void showErrorToastResWithDuration(int resId, int duration) {
        showErrorToastWithDuration(getString(resId), duration);
    }

    public void showInfoToast(String message) {
        showInfoToastWithDuration(message, Toast.LENGTH_LONG);
    }

    @Override
    public void showLoading(String text) {
        runOnUiThreadSafe(() -> {
            // loadingDialog is created in onCreate before inactive is cleared, so any runnable that
            // passes the gate sees a non-null dialog.
            loadingDialog.setMessage(text);
            loadingDialog.show();
        });
    }

    public void showInfoToastWithDuration(String message, int duration) {
        showCustomToast(getString(R.string.ion_ios_information_circle_outline), message, duration);
    }

    public void showSnackbar(View view, int resId) {
        showSnackbarRes(view, resId, BaseTransientBottomBar.LENGTH_LONG);
    }

    public void showSnackbarRes(View view, int resId, int duration) {
        showSnackbarText(view, getString(resId), duration);
    }

    public void showSnackbarText(View view, String message, int duration) {
        showSnackbarAction(view, message, duration, null, null);
    }

    public void showSnackbarAction(View view, String message, int duration, String actionText, View.OnClickListener onClickListener) {
        runOnUiThreadSafe(() -> {
            // Fallback order is the given view, then the content root, then the decor view, so
            // Snackbar.make always gets a non-null parent.
            View target = view;
            if (target == null) {
                target = findViewCompat(android.R.id.content);
            }
            if (target == null) {
                target = getWindow().getDecorView();
            }
            Snackbar snackbar = Snackbar.make(target, message, duration);
            View barView = snackbar.getView();
            TextView textView = barView.findViewById(getResourceId(this, ResourceType.id, "snackbar_text"));
            // Allows up to five lines instead of the default Snackbar text limit.
            textView.setMaxLines(5);
            textView.setTextColor(getResources().getColor(R.color.lib_common_toolbar_text));
            barView.setBackgroundResource(R.color.colorPrimary);
            // The action button is added only when a label is given. Callers that pass no label
            // get a text-only bar.
            if (TextUtils2.allNotEmpty(actionText)) {
                snackbar.setAction(actionText, onClickListener);
            }
            snackbar.show();
        });
    }

    public void showSnackbarResAction(View view, int resId, int actionResId, View.OnClickListener onClickListener) {
        showSnackbarTextAction(view, getString(resId), getString(actionResId), onClickListener);
    }

    public void showSnackbarTextAction(View view, String message, String actionText, View.OnClickListener onClickListener) {
        // An indefinite bar stays on screen until its action is pressed or it is dismissed.
        showSnackbarAction(view, message, BaseTransientBottomBar.LENGTH_INDEFINITE, actionText, onClickListener);
    }

    public void showSuccessToastRes(int resId) {
        showSuccessToastResWithDuration(resId, Toast.LENGTH_LONG);
    }

    public void showSuccessToastResWithDuration(int resId, int duration) {
        showSuccessToastWithDuration(getString(resId), duration);
    }

    public void showSuccessToast(String message) {
        showSuccessToastWithDuration(message, Toast.LENGTH_LONG);
    }

    public void showSuccessToastWithDuration(String message, int duration) {
        showCustomToast(getString(R.string.ion_ios_checkmark_circle_outline), message, duration);
    }

    public void showWarningToastRes(int resId) {
        showWarningToastResWithDuration(resId, Toast.LENGTH_LONG);
    }

    public void showWarningToastResWithDuration(int resId, int duration) {
        showWarningToastWithDuration(getString(resId), duration);
    }

    public void showWarningToast(String message) {
        showWarningToastWithDuration(message, Toast.LENGTH_LONG);
    }

    public void showWarningToastWithDuration(String message, int duration) {
        showCustomToast(getString(R.string.ion_ios_warning), message, duration);
    }

    @Override
    public void showLoading() {
        showLoading(R.string.lib_common_jzz);
    }

    public void showConfirmDialogRes(int titleRes, int messageRes, int positiveRes, DialogInterface.OnClickListener onClickListener) {
        showDialogWithNeutral(getString(titleRes), getString(messageRes), getString(positiveRes), onClickListener, null);
    }

    public void showConfirmDialogResNeutral(int titleRes, int messageRes, int positiveRes, DialogInterface.OnClickListener onClickListener, int negativeRes) {
        showDialogFull(getString(titleRes), getString(messageRes), getString(positiveRes), onClickListener, getString(negativeRes), null);
    }

    public void showConfirmDialogResFull(int titleRes, int messageRes, int positiveRes, DialogInterface.OnClickListener positiveListener, int negativeRes, DialogInterface.OnClickListener negativeListener) {
        showDialogFull(getString(titleRes), getString(messageRes), getString(positiveRes), positiveListener, getString(negativeRes), negativeListener);
    }

    @Override
    public void showMessageDialog(String title, String message, String buttonText) {
        showDialogWithListener(title, message, buttonText, null);
    }

    public void showDialogWithListener(String title, String message, String buttonText, DialogInterface.OnClickListener onClickListener) {
        showDialogWithNeutral(title, message, buttonText, onClickListener, null);
    }

    public void showDialogWithNeutral(String title, String message, String positiveText, DialogInterface.OnClickListener onClickListener, String negativeText) {
        showDialogFull(title, message, positiveText, onClickListener, negativeText, null);
    }

    public void showDialogFull(String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
        runOnUiThreadSafe(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Empty strings omit the title, the message or a button. The positive and negative
            // buttons use separate listeners.
            if (!TextUtils2.isEmpty(title)) {
                builder.setTitle(title);
            }
            if (!TextUtils2.isEmpty(message)) {
                builder.setMessage(message);
            }
            if (!TextUtils2.isEmpty(positiveText)) {
                builder.setPositiveButton(positiveText, positiveListener);
            }
            if (!TextUtils2.isEmpty(negativeText)) {
                builder.setNegativeButton(negativeText, negativeListener);
            }
            Dialog dialog = builder.create();
            // The dialog can be closed only through its buttons, because neither back nor an
            // outside touch cancels it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // The lifecycle is checked again when the runnable runs, because the activity may
            // finish between posting and running.
            if (!inactive && !isFinishing() && !isDestroyed()) {
                dialog.show();
            }
        });
    }

    public AppContextHolder getAppInstance() {
        return (AppContextHolder) getApplication();
    }

    public <T extends View> T findViewCompat(int id) {
        return findViewById(id);
    }

    protected void initToolbar() {
        Toolbar toolbar = findViewCompat(R.id.toolbar);
        this.toolbar = toolbar;
        // Clears the toolbar's own title. setTitle later writes to tv_title when that view exists.
        toolbar.setTitle("");
        setSupportActionBar(this.toolbar);
        // Registers the navigation click so both the toolbar arrow and back go through
        // finishActivity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.toolbar.setNavigationOnClickListener((v) -> onNavigateBack());
    }

    public boolean lacksPermissionInstance(String permission) {
        return lacksPermission(this, permission);
    }

    public void finishActivity() {
        finish();
    }

    protected void onNavigateBack() {
        finishActivity();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must run before inactive is cleared, because runnables that reach loadingDialog are
        // admitted only after that.
        loadingDialog = new LoadingDialog(this);
        inactive = false;
        // API 33 and higher use the platform back dispatcher. Older levels use the AndroidX
        // callback. Both paths finish the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::finishActivity);
        } else {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    finishActivity();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so that UI requests issued during teardown are dropped.
        inactive = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is inspected, so with several permissions a later denial does not
        // show this dialog.
        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // The positive button opens this app's details screen in system settings. If that
            // screen cannot start, an error dialog is shown instead.
            showConfirmDialogResNeutral(R.string.lib_common_ts, R.string.lib_common_njjlsqdqgnwfsy, R.string.lib_common_qsq, (dialog, which) -> {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessageDialog(R.string.lib_common_wc, R.string.lib_common_jrqxszymsb, R.string.lib_common_qd);
                }
            }, R.string.lib_common_qd);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void showPermissionRationaleInstance(String permission, String permissionName, String appName) {
        showPermissionRationale(this, permission, permissionName, appName);
    }

    @Override
    public void showLoading(int resId) {
        showLoading(getString(resId));
    }

    public void runOnUiThreadSafe(Runnable runnable) {
        // The gate is evaluated when the request is made, not when it runs. runOnUiThread runs
        // immediately on the UI thread and posts otherwise.
        if (!isFinishing() && !inactive && !isDestroyed()) {
            runOnUiThread(runnable);
        }
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    public void showInfoToastRes(int resId) {
        showInfoToastResWithDuration(resId, Toast.LENGTH_LONG);
    }

    public void showInfoToastResWithDuration(int resId, int duration) {
        showToastTextWithDuration(getString(resId), duration);
    }

    @Override
    public void hideLoading() {
        runOnUiThreadSafe(loadingDialog::dismiss);
    }

    public void showToastText(String message) {
        showToastTextWithDuration(message, Toast.LENGTH_LONG);
    }

    public void showToastTextWithDuration(String message, int duration) {
        showInfoToastWithDuration(message, duration);
    }

    @Override
    public void showMessageDialog(int titleRes, int messageRes, int buttonRes) {
        showDialogWithListener(getString(titleRes), getString(messageRes), getString(buttonRes), null);
    }

    public void showCustomToast(String iconCode, String message, int duration) {
        runOnUiThreadSafe(() -> {
            // Uses the application context for the Toast and the activity for inflation, so the
            // layout is themed by the activity.
            Toast toast = new Toast(getApplicationContext());
            View v = LayoutInflater.from(this).inflate(R.layout.lib_common_toast, null);
            int s = getResources().getDimensionPixelSize(R.dimen.lib_common_toast_size);
            // A fixed square size from lib_common_toast_size is applied to the custom view.
            v.setLayoutParams(new ViewGroup.LayoutParams(s, s));
            IconTextView itvIcon = v.findViewById(R.id.itv_icon);
            TextView tvTips = v.findViewById(R.id.tv_tips);
            itvIcon.setText(iconCode);
            tvTips.setText(message);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(v);
            toast.setDuration(duration);
            toast.show();
        });
    }

    public void showErrorToastResShort(int resId) {
        showErrorToastResLong(resId, Toast.LENGTH_LONG);
    }

    public void showErrorToastResLong(int resId, int duration) {
        showErrorToastWithDuration(getString(resId), duration);
    }

    @Override
    public void setTitle(CharSequence charSequence) {
        // tv_title is looked up on each call until it is found, and cached after that. The
        // fallback order is tv_title, then toolbar, then the platform title.
        if (titleView == null) {
            titleView = findViewCompat(R.id.tv_title);
        }
        if (titleView != null) {
            titleView.setText(charSequence);
        } else if (toolbar != null) {
            toolbar.setTitle(charSequence);
        } else {
            super.setTitle(charSequence);
        }
    }

}
