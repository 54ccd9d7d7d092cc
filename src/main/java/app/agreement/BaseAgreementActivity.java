/*
 * Gates the app's first screen on user agreement. Once the app reports it is initialized, a stored
 * flag decides between two paths: the ad manager's agreement step followed by a terms-and-privacy
 * dialog, or going straight on. After agreement it starts analytics, creates the permission
 * requester and asks the controller to refresh. The class implements AgreementView, whose methods
 * let the screen react: onReady loads config for the channel, showUpdate offers a download,
 * showMessage ends the task, and navigateNext shows a splash ad unless the user is ad-free before
 * the subclass's goToHome. Subclasses supply the controller, the ad container and the home
 * navigation.
 */
package app.agreement;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.util.AsyncExecutor;
import app.util2.AppUtils;
import app.util2.ViewShake;
import app.util2.ViewUtils;

import ads.AdManager;
import ads.BaseCallback;

import com.garrolix.libs.android.common.activity.WebViewActivity;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.libs.android.plugins.utils.PermissionRequester;

import net.renrofen.ConfigApi;

import plugins.statistics.Analytics;

import ui.AgreementView;

public abstract class BaseAgreementActivity extends BasePluginActivity implements AgreementView {
    /**
     * Created first thing in initPage; onReady, the cancel button of showUpdate and the permission
     * result all call it, so they depend on initPage having run.
     */
    private ConfigApi controller = null;
    /**
     * Stays null until startAfterAgreement, so it exists only after the agreement flag is set.
     */
    private PermissionRequester helper = null;

    public abstract ViewGroup createRootView();

    @Override
    public BasePluginActivity getActivity() {
        return this;
    }

    public abstract ConfigApi createController();

    public abstract void goToHome();

    public PermissionRequester createHelper() {
        return new PermissionRequester(this);
    }

    @Override
    protected void initPage(Bundle bundle) {
        controller = createController();
        // The body runs on the UI thread only after the app reports initialized, so the preference
        // read and any dialog never happen earlier.
        waitForAppReady(() -> {
            // A missing flag counts as not agreed; the dialog's agree path stores true, so later
            // launches go straight to startAfterAgreement.
            if (!EncryptedPrefs.getInstance(getApp()).getBoolean("APP_USER_AGREEMENT", Boolean.FALSE)) {
                // Whatever the ad manager reports, the dialog comes next, unless the activity is
                // finishing or destroyed by the time the callback arrives.
                AdManager.getInstance().showAgreement(BaseAgreementActivity.this, (agreed, message) -> {
                    if (BaseAgreementActivity.this.isFinishing() || BaseAgreementActivity.this.isDestroyed()) {
                        return;
                    }
                    BaseAgreementActivity.this.showAgreementDialog();
                });
                return;
            }
            BaseAgreementActivity.this.startAfterAgreement();
        });
    }

    @Override
    public void showUpdate(String message, String downloadUrl) {
        // Confirm follows the download URL, and cancel goes on to the login step.
        showDialogFull(getString(R.string.lib_plugins_sj), message, getString(R.string.qd), (dialogInterface, i) -> BaseAgreementActivity.this.handleDownloadUrl(downloadUrl), getString(R.string.qx), (dialogInterface, i) -> controller.autoLogin());
    }

    protected void startAfterAgreement() {
        // Analytics starts on a background thread, so it does not hold up the permission and
        // controller refresh that follow.
        AsyncExecutor.execute(() -> Analytics.getInstance().start(BaseAgreementActivity.this));
        helper = createHelper();
        helper.refreshGrantStatus();
        controller.refresh();
    }

    @Override
    public void showToast(int resId) {
        showMessage(getString(resId));
    }

    @Override
    public void showMessage(String message) {
        showDialogWithListener(getString(R.string.ts), message, getString(R.string.qd), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Confirming any message finishes this activity and all activities below it with
                // the same affinity, not just this screen.
                androidx.core.app.ActivityCompat.finishAffinity(BaseAgreementActivity.this);
            }
        });
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void onReady() {
        // A channel id of zero or less ends the screen without loading config; for example 0
        // finishes, while 5 loads the config for channel 5.
        if (app.getChannelId() <= 0) {
            finish();
        } else {
            controller.loadConfig(app.getChannelId());
        }
    }

    /**
     * Ad-free users go straight to the home screen unless forceSplash is set. Otherwise goToHome runs on
     * every onFinish call, so it may run more than once.
     */
    public void showSplashThenHome(boolean forceSplash) {
        runOnUiThreadSafe(() -> {
            if (isAdFree() && !forceSplash) {
                goToHome();
            } else {
                // createRootView is asked for a fresh ad container on each call that reaches this
                // branch.
                AdManager.getInstance().showAd(BaseAgreementActivity.this, createRootView(), null, new BaseCallback() {
                    @Override
                    public void onFinish(int i) {
                        super.onFinish(i);
                        BaseAgreementActivity.this.goToHome();
                    }
                });
            }
        });
    }

    @Override
    public void navigateNext() {
        showSplashThenHome(false);
    }

    protected void showAgreementDialog() {
        String message = getString(R.string.lib_plugins_ysqxts);
        String termsTitle = getString(R.string.lib_plugins_yhfwxy);
        String privacyTitle = getString(R.string.lib_plugins_yhyszc);
        SpannableString spannableString = new SpannableString(message);
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                WebViewActivity.start(BaseAgreementActivity.this.getApp(), BaseAgreementActivity.this.getApp().getTermsUrl(), termsTitle);
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                WebViewActivity.start(BaseAgreementActivity.this.getApp(), BaseAgreementActivity.this.getApp().getPrivacyUrl(), privacyTitle);
            }
        };
        // Both titles must occur in the message: indexOf gives -1 otherwise and setSpan rejects
        // the negative range. For example, the message "Read A and B" with title "A" gives start 5
        // and end 6.
        int termsStart = message.indexOf(termsTitle);
        int termsEnd = termsTitle.length() + termsStart;
        int privacyStart = message.indexOf(privacyTitle);
        int privacyEnd = privacyTitle.length() + privacyStart;
        spannableString.setSpan(termsSpan, termsStart, termsEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(privacySpan, privacyStart, privacyEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        View dialogView = getLayoutInflater().inflate(R.layout.lib_plugins_dialog_terms_and_privacy, null);
        TextView contentView = ViewUtils.findView(dialogView, R.id.tv_content);
        AppCompatCheckBox agreeBox = ViewUtils.findView(dialogView, R.id.accb_agree);
        TextView disagreeView = ViewUtils.findView(dialogView, R.id.tv_disagree);
        TextView agreeView = ViewUtils.findView(dialogView, R.id.tv_agree);
        // The agree button shows the disagree look until the box is checked; the click handler
        // checks the box itself rather than relying on the look.
        agreeView.setBackgroundResource(R.drawable.lib_plugins_btn_disagree_selector);
        agreeBox.setOnCheckedChangeListener((compoundButton, checked) -> agreeView.setBackgroundResource(checked ? R.drawable.lib_plugins_btn_primary_selector : R.drawable.lib_plugins_btn_disagree_selector));
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setText(spannableString);
        Dialog dialog = new Dialog(this);
        dialog.setContentView(dialogView);
        // Not cancelable, so back or outside taps cannot skip the choice; the two buttons are the
        // only exits.
        dialog.setCancelable(false);
        dialog.show();
        disagreeView.setOnClickListener(view -> {
            dialog.dismiss();
            BaseAgreementActivity.this.closeScreen();
        });
        agreeView.setOnClickListener(view -> {
            // An unchecked box keeps the dialog open, with a warning toast and a shake pointing at
            // the box.
            if (!agreeBox.isChecked()) {
                BaseAgreementActivity.this.showWarningToastRes(R.string.lib_plugins_gxts);
                ViewShake.shake(agreeBox);
                return;
            }
            dialog.dismiss();
            // The flag is saved before startAfterAgreement, so initPage skips the dialog on later
            // launches.
            EncryptedPrefs.getInstance(BaseAgreementActivity.this.getApp()).putBoolean("APP_USER_AGREEMENT", Boolean.TRUE);
            BaseAgreementActivity.this.startAfterAgreement();
        });
    }

    /**
     * Null runnables are dropped. Otherwise a background task checks app.isInitialized every 200
     * ms and passes the runnable to the UI thread once it is true. There is no timeout.
     */
    public void waitForAppReady(Runnable runnable) {
        if (runnable != null) {
            AsyncExecutor.execute(() -> {
                while (!app.isInitialized()) {
                    AppUtils.sleep(200L);
                }
                runOnUiThreadSafe(runnable);
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission answer, granted or not, repeats the controller refresh that
        // startAfterAgreement makes.
        controller.refresh();
    }
}
