package app.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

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

    public void showErrorToast(String str) {
        showErrorToastWithDuration(str, Toast.LENGTH_LONG);
    }

    public void showErrorToastWithDuration(String str, int i) {
        showCustomToast(getString(R.string.ion_ios_close_circle_outline), str, i);
    }

    public void showErrorToastRes(int i) {
        showErrorToastResWithDuration(i, Toast.LENGTH_LONG);
    }

    public void showErrorToastResWithDuration(int i, int i2) {
        showErrorToastWithDuration(getString(i), i2);
    }

    public void showInfoToast(String str) {
        showInfoToastWithDuration(str, Toast.LENGTH_LONG);
    }

    @Override
    public void onText(String str) {
        runOnUiThreadSafe(() -> {
            // loadingDialog is created in onCreate before inactive is cleared, so any runnable that
            // passes the gate sees a non-null dialog.
            loadingDialog.setMessage(str);
            loadingDialog.show();
        });
    }

    public void showInfoToastWithDuration(String str, int i) {
        showCustomToast(getString(R.string.ion_ios_information_circle_outline), str, i);
    }

    public void showSnackbar(View view, int i) {
        showSnackbarRes(view, i, BaseTransientBottomBar.LENGTH_LONG);
    }

    public void showSnackbarRes(View view, int i, int i2) {
        showSnackbarText(view, getString(i), i2);
    }

    public void showSnackbarText(View view, String str, int i) {
        showSnackbarAction(view, str, i, null, null);
    }

    public void showSnackbarAction(View view, String str, int i, String str2, View.OnClickListener onClickListener) {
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
            Snackbar make = Snackbar.make(target, str, i);
            View view2 = make.getView();
            TextView textView = (TextView) view2.findViewById(getResourceId(this, ResourceType.id, "snackbar_text"));
            // Allows up to five lines instead of the default Snackbar text limit.
            textView.setMaxLines(5);
            textView.setTextColor(getResources().getColor(R.color.lib_common_toolbar_text));
            view2.setBackgroundResource(R.color.colorPrimary);
            // The action button is added only when a label is given. Callers that pass no label
            // get a text-only bar.
            if (TextUtils2.allNotEmpty(str2)) {
                make.setAction(str2, onClickListener);
            }
            make.show();
        });
    }

    public void showSnackbarResAction(View view, int i, int i2, View.OnClickListener onClickListener) {
        showSnackbarTextAction(view, getString(i), getString(i2), onClickListener);
    }

    public void showSnackbarTextAction(View view, String str, String str2, View.OnClickListener onClickListener) {
        // An indefinite bar stays on screen until its action is pressed or it is dismissed.
        showSnackbarAction(view, str, BaseTransientBottomBar.LENGTH_INDEFINITE, str2, onClickListener);
    }

    public void showSuccessToastRes(int i) {
        showSuccessToastResWithDuration(i, Toast.LENGTH_LONG);
    }

    public void showSuccessToastResWithDuration(int i, int i2) {
        showSuccessToastWithDuration(getString(i), i2);
    }

    public void showSuccessToast(String str) {
        showSuccessToastWithDuration(str, Toast.LENGTH_LONG);
    }

    public void showSuccessToastWithDuration(String str, int i) {
        showCustomToast(getString(R.string.ion_ios_checkmark_circle_outline), str, i);
    }

    public void showWarningToastRes(int i) {
        showWarningToastResWithDuration(i, Toast.LENGTH_LONG);
    }

    public void showWarningToastResWithDuration(int i, int i2) {
        showWarningToastWithDuration(getString(i), i2);
    }

    public void showWarningToast(String str) {
        showWarningToastWithDuration(str, Toast.LENGTH_LONG);
    }

    public void showWarningToastWithDuration(String str, int i) {
        showCustomToast(getString(R.string.ion_ios_warning), str, i);
    }

    @Override
    public void onReset() {
        onProgress(R.string.lib_common_jzz);
    }

    public void showConfirmDialogRes(int i, int i2, int i3, DialogInterface.OnClickListener onClickListener) {
        showDialogWithNeutral(getString(i), getString(i2), getString(i3), onClickListener, null);
    }

    public void showConfirmDialogResNeutral(int i, int i2, int i3, DialogInterface.OnClickListener onClickListener, int i4) {
        showDialogFull(getString(i), getString(i2), getString(i3), onClickListener, getString(i4), null);
    }

    public void showConfirmDialogResFull(int i, int i2, int i3, DialogInterface.OnClickListener onClickListener, int i4, DialogInterface.OnClickListener onClickListener2) {
        showDialogFull(getString(i), getString(i2), getString(i3), onClickListener, getString(i4), onClickListener2);
    }

    @Override
    public void onEvent(String str, String str2, String str3) {
        showDialogWithListener(str, str2, str3, null);
    }

    public void showDialogWithListener(String str, String str2, String str3, DialogInterface.OnClickListener onClickListener) {
        showDialogWithNeutral(str, str2, str3, onClickListener, null);
    }

    public void showDialogWithNeutral(String str, String str2, String str3, DialogInterface.OnClickListener onClickListener, String str4) {
        showDialogFull(str, str2, str3, onClickListener, str4, null);
    }

    public void showDialogFull(String str, String str2, String str3, DialogInterface.OnClickListener onClickListener, String str4, DialogInterface.OnClickListener onClickListener2) {
        runOnUiThreadSafe(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Empty strings omit the title, the message or a button. The positive and negative
            // buttons use separate listeners.
            if (!TextUtils2.isEmpty(str)) {
                builder.setTitle(str);
            }
            if (!TextUtils2.isEmpty(str2)) {
                builder.setMessage(str2);
            }
            if (!TextUtils2.isEmpty(str3)) {
                builder.setPositiveButton(str3, onClickListener);
            }
            if (!TextUtils2.isEmpty(str4)) {
                builder.setNegativeButton(str4, onClickListener2);
            }
            Dialog create = builder.create();
            // The dialog can be closed only through its buttons, because neither back nor an
            // outside touch cancels it.
            create.setCancelable(false);
            create.setCanceledOnTouchOutside(false);
            // The lifecycle is checked again when the runnable runs, because the activity may
            // finish between posting and running.
            if (!inactive && !isFinishing() && !isDestroyed()) {
                create.show();
            }
        });
    }

    public AppContextHolder getAppInstance() {
        return (AppContextHolder) getApplication();
    }

    public <T extends View> T findViewCompat(int i) {
        return findViewById(i);
    }

    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewCompat(R.id.toolbar);
        this.toolbar = toolbar;
        // Clears the toolbar's own title. setTitle later writes to tv_title when that view exists.
        toolbar.setTitle("");
        setSupportActionBar(this.toolbar);
        // Registers the navigation click so both the toolbar arrow and back go through
        // finishActivity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.toolbar.setNavigationOnClickListener((v) -> onNavigateBack());
    }

    public boolean lacksPermissionInstance(String str) {
        return lacksPermission(this, str);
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
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, this::finishActivity);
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
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        // Only the first result is inspected, so with several permissions a later denial does not
        // show this dialog.
        if (i == 1001 && iArr.length > 0 && iArr[0] == -1) {
            // The positive button opens this app's details screen in system settings. If that
            // screen cannot start, an error dialog is shown instead.
            showConfirmDialogResNeutral(R.string.lib_common_ts, R.string.lib_common_njjlsqdqgnwfsy, R.string.lib_common_qsq, (dialog, which) -> {
                try {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(268435456);
                    startActivity(intent);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    onRange(R.string.lib_common_wc, R.string.lib_common_jrqxszymsb, R.string.lib_common_qd);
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

    public void showPermissionRationaleInstance(String str, String str2, String str3) {
        showPermissionRationale(this, str, str2, str3);
    }

    @Override
    public void onProgress(int i) {
        onText(getString(i));
    }

    public void runOnUiThreadSafe(Runnable runnable) {
        // The gate is evaluated when the request is made, not when it runs. runOnUiThread runs
        // immediately on the UI thread and posts otherwise.
        if (!isFinishing() && !inactive && !isDestroyed()) {
            runOnUiThread(runnable);
        }
    }

    @Override
    public void setTitle(int i) {
        setTitle(getString(i));
    }

    public void showInfoToastRes(int i) {
        showInfoToastResWithDuration(i, Toast.LENGTH_LONG);
    }

    public void showInfoToastResWithDuration(int i, int i2) {
        showToastTextWithDuration(getString(i), i2);
    }

    @Override
    public void onCancel2() {
        runOnUiThreadSafe(loadingDialog::dismiss);
    }

    public void showToastText(String str) {
        showToastTextWithDuration(str, Toast.LENGTH_LONG);
    }

    public void showToastTextWithDuration(String str, int i) {
        showInfoToastWithDuration(str, i);
    }

    @Override
    public void onRange(int i, int i2, int i3) {
        showDialogWithListener(getString(i), getString(i2), getString(i3), null);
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
            IconTextView itvIcon = (IconTextView) v.findViewById(R.id.itv_icon);
            TextView tvTips = (TextView) v.findViewById(R.id.tv_tips);
            itvIcon.setText(iconCode);
            tvTips.setText(message);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(v);
            toast.setDuration(duration);
            toast.show();
        });
    }

    public void showErrorToastResShort(int i) {
        showErrorToastResLong(i, Toast.LENGTH_LONG);
    }

    public void showErrorToastResLong(int i, int i2) {
        showErrorToastWithDuration(getString(i), i2);
    }

    @Override
    public void setTitle(CharSequence charSequence) {
        // tv_title is looked up on each call until it is found, and cached after that. The
        // fallback order is tv_title, then toolbar, then the platform title.
        if (titleView == null) {
            titleView = (TextView) findViewCompat(R.id.tv_title);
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
