/*
 * Sign-in screen offering password login plus the third-party and anonymous providers that
 * AccountManager reports as available; initPage hides every option and then shows only those. Each
 * click first requires the terms checkbox, then calls AccountManager.loginWithType with a numeric
 * type (6 password, 1 weixin, 2 qq, 7 douyin, 4 google, 5 facebook, 9 anonymous, as the click
 * handlers pair them). The provider's result comes back to onSuccess as a map whose entries are
 * handed to the LoginPresenter built in initPage with this activity. onLoginSuccess closes the
 * screen, while onError and onLoginFailed show a toast and hide loading.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.garrolix.libs.android.common.widgets.ClearEditText;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.AdWebViewActivity;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import app.util.TextUtils2;

import app.account.AccountManager;

import user.UserInfo;

import app.callback.LoginCallback;

import listener.ErrorListener;

import login.LoginPresenter;

import loginimpl.LoginPresenterImpl;

import java.util.HashMap;
import java.util.Map;

import app.util2.ViewShake;

import app.util2.ViewUtils;

public class UnifyLoginActivity extends BasePluginActivity implements LoginCallback, ErrorListener {
    private View pwdTipsLayout = null;

    private ClearEditText accountEdit = null;
    private ClearEditText pwdEdit = null;
    private View loginPwdButton = null;
    private View wxLoginButton = null;
    private View qqLoginButton = null;
    private View douyinLoginButton = null;
    private View googleLoginButton = null;
    private View facebookLoginButton = null;
    private View anonymousLoginButton = null;

    private View signUpButton = null;
    private View resetPwdButton = null;

    private View termsLayout = null;
    private AppCompatCheckBox agreeCheckBox = null;

    private TextView termsText = null;
    private TextView privacyText = null;
    private TextView whyText = null;

    /**
     * Created at the end of initPage and used only in onSuccess to finish the sign-in with the
     * provider's values.
     */
    private LoginPresenter presenter = null;

    private void openResetPwd(View v) {
        startActivity(new Intent(this, UnifyResetPwdActivity.class));
    }

    private void openTerms(View v) {
        AdWebViewActivity.start(this, getApp().getTermsUrl());
    }

    /**
     * Both fields lose focus and the keyboard closes, and focus moves to the terms row that the
     * failed check has just shaken.
     */
    private void clearFocusAndHideKeyboard() {
        accountEdit.clearFocus();
        pwdEdit.clearFocus();
        ViewUtils.hideKeyboard(accountEdit);
        ViewUtils.hideKeyboard(pwdEdit);
        termsLayout.requestFocus();
    }

    /**
     * Returns true when the box is unchecked, after warning and shaking the terms row; every
     * caller treats true as a signal to stop.
     */
    private boolean checkAgreed() {
        if (!agreeCheckBox.isChecked()) {
            showWarningToastRes(R.string.lib_plugins_nbxtyyy);
            ViewShake.shake(termsLayout);
            return true;
        }
        return false;
    }

    private void onWhyClick(View v) {
        // The same remote key decides in initPage whether this link is shown, so an empty reason
        // normally means no click reaches here.
        String reason = app.getRemoteConfig().getString("account_reason");
        if (TextUtils2.isNotEmpty(reason)) {
            showMessageDialog(getString(R.string.lib_plugins_wsmxydlzh), reason, getString(R.string.lib_plugins_hd));
        }
    }

    private void onAnonymousLoginClick(View v) {
        if (checkAgreed()) {
            clearFocusAndHideKeyboard();
            return;
        }

        // Anonymous login is the only type that asks for confirmation first; loading starts once
        // the user confirms, and type 9 is sent with an empty map.
        showConfirmDialogResNeutral(R.string.lib_plugins_qzy, R.string.lib_plugins_nmzhdlts, R.string.lib_common_qd, (dialog, which) -> {
            showLoading(R.string.lib_plugins_zbdl);
            AccountManager.getInstance().loginWithType(this, 9, new HashMap<>(), UnifyLoginActivity.this);
        }, R.string.lib_common_qx);
    }

    private void onDouyinLoginClick(View v) {
        if (checkAgreed()) {
            clearFocusAndHideKeyboard();
            return;
        }

        // Loading is shown before the provider call; onSuccess replaces it, and onError,
        // onLoginFailed, onLoginSuccess or onSuccess's default branch hides it.
        showLoading(R.string.lib_plugins_zbdl);
        Map<String, String> authResultMap = new HashMap<>();
        AccountManager.getInstance().loginWithType(this, 7, authResultMap, UnifyLoginActivity.this);
    }

    private void onFacebookLoginClick(View v) {
        if (checkAgreed()) {
            clearFocusAndHideKeyboard();
            return;
        }

        showLoading(R.string.lib_plugins_zbdl);
        Map<String, String> authResultMap = new HashMap<>();
        // Same pattern as the douyin handler, with type 5 and an empty map.
        AccountManager.getInstance().loginWithType(this, 5, authResultMap, UnifyLoginActivity.this);
    }

    private void onGoogleLoginClick(View v) {
        if (checkAgreed()) {
            clearFocusAndHideKeyboard();
            return;
        }

        showLoading(R.string.lib_plugins_zbdl);
        Map<String, String> authResultMap = new HashMap<>();
        // Same pattern as the douyin handler, with type 4 and an empty map.
        AccountManager.getInstance().loginWithType(this, 4, authResultMap, UnifyLoginActivity.this);
    }

    private void onPwdLoginClick(View v) {
        if (checkAgreed()) {
            clearFocusAndHideKeyboard();
            return;
        }

        // Both values are trimmed, so a password of only spaces counts as empty and is refused
        // below.
        String account = accountEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();

        if (TextUtils2.isEmpty(account)) {
            ViewShake.shake(accountEdit);
            showWarningToastRes(R.string.lib_plugins_qsrzhiddhyx);
            return;
        }

        if (TextUtils2.isEmpty(pwd)) {
            ViewShake.shake(pwdEdit);
            showWarningToastRes(R.string.lib_plugins_qsrmm);
            return;
        }

        // A captcha step comes before the login request; login runs only when the captcha passes
        // and hasEmpty finds the returned code non-empty.
        AccountManager.getInstance().verifyCaptcha(getApp(), this, "login", (captchaResult, captchaVerifyCode) -> {
            if (captchaResult && !TextUtils2.hasEmpty(captchaVerifyCode)) {
                showLoading(R.string.lib_plugins_zbdl);
                Map<String, String> authResultMap = new HashMap<>();
                // These keys are read back under the same names in onSuccess, case 6.
                authResultMap.put("KAI1", account);
                authResultMap.put("KPD1", pwd);
                authResultMap.put("KCPC1", captchaVerifyCode);
                AccountManager.getInstance().loginWithType(UnifyLoginActivity.this, 6, authResultMap, UnifyLoginActivity.this);
            } else {
                // A code returned with a failure is shown in brackets, e.g. E1 gives "(E1)", and
                // no code gives an empty suffix.
                String str = TextUtils2.isEmpty(captchaVerifyCode) ? "" : ("(" + captchaVerifyCode + ")");
                showErrorToast(getString(R.string.lib_plugins_rjjcsb, str));
            }
        });
    }

    private void onWeixinLoginClick(View v) {
        if (checkAgreed()) {
            clearFocusAndHideKeyboard();
            return;
        }

        showLoading(R.string.lib_plugins_zbdl);
        Map<String, String> authResultMap = new HashMap<>();
        // Same pattern as the douyin handler, with type 1.
        AccountManager.getInstance().loginWithType(this, 1, authResultMap, UnifyLoginActivity.this);
    }

    private void onQqLoginClick(View v) {
        if (checkAgreed()) {
            clearFocusAndHideKeyboard();
            return;
        }
        showLoading(R.string.lib_plugins_zbdl);
        Map<String, String> authResultMap = new HashMap<>();
        // Same pattern as the douyin handler, with type 2.
        AccountManager.getInstance().loginWithType(this, 2, authResultMap, UnifyLoginActivity.this);
    }

    private void openPrivacy(View v) {
        AdWebViewActivity.start(this, getApp().getPrivacyUrl());
    }

    private void openSignUp(View v) {
        startActivity(new Intent(this, UnifyRegisterActivity.class));
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.lib_plugins_activity_unify_login);

        initToolbar();

        setTitle(R.string.lib_plugins_dlzc);

        pwdTipsLayout = findViewCompat(R.id.rl_login_pwd_tips);
        accountEdit = (ClearEditText) findViewCompat(R.id.et_account_id);
        pwdEdit = (ClearEditText) findViewCompat(R.id.et_pwd);
        loginPwdButton = findViewCompat(R.id.btn_login_pwd);
        wxLoginButton = findViewCompat(R.id.btn_login_weixin);
        qqLoginButton = findViewCompat(R.id.btn_login_qq);
        douyinLoginButton = findViewCompat(R.id.btn_login_douyin);
        googleLoginButton = findViewCompat(R.id.btn_login_google);
        facebookLoginButton = findViewCompat(R.id.btn_login_facebook);
        anonymousLoginButton = findViewCompat(R.id.btn_login_anonymous);
        signUpButton = findViewCompat(R.id.tv_sign_up);
        resetPwdButton = findViewCompat(R.id.tv_reset_pwd);
        whyText = (TextView) findViewCompat(R.id.tv_why);

        signUpButton.setOnClickListener(this::openSignUp);
        resetPwdButton.setOnClickListener(this::openResetPwd);
        whyText.setOnClickListener(this::onWhyClick);

        termsLayout = findViewCompat(R.id.ll_terms);
        agreeCheckBox = (AppCompatCheckBox) findViewCompat(R.id.accb_agree);
        termsText = (TextView) findViewCompat(R.id.tv_terms);
        privacyText = (TextView) findViewCompat(R.id.tv_privacy);
        termsText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        termsText.setOnClickListener(this::openTerms);
        privacyText.setOnClickListener(this::openPrivacy);

        // Everything starts hidden; each block below reveals an option only when
        // isProviderAvailable reports its type, so an unavailable provider's button stays hidden
        // and has no click listener.
        pwdTipsLayout.setVisibility(View.GONE);
        accountEdit.setVisibility(View.GONE);
        pwdEdit.setVisibility(View.GONE);
        loginPwdButton.setVisibility(View.GONE);
        signUpButton.setVisibility(View.GONE);
        resetPwdButton.setVisibility(View.GONE);

        wxLoginButton.setVisibility(View.GONE);
        qqLoginButton.setVisibility(View.GONE);
        douyinLoginButton.setVisibility(View.GONE);
        googleLoginButton.setVisibility(View.GONE);
        facebookLoginButton.setVisibility(View.GONE);
        anonymousLoginButton.setVisibility(View.GONE);

        // Hidden when no reason is configured, matching the check in onWhyClick.
        if (TextUtils2.isEmpty(app.getRemoteConfig().getString("account_reason"))) {
            whyText.setVisibility(View.GONE);
        }

        if (AccountManager.getInstance().isProviderAvailable(6)) {
            pwdTipsLayout.setVisibility(View.VISIBLE);
            accountEdit.setVisibility(View.VISIBLE);
            pwdEdit.setVisibility(View.VISIBLE);
            signUpButton.setVisibility(View.VISIBLE);
            resetPwdButton.setVisibility(View.VISIBLE);
            loginPwdButton.setVisibility(View.VISIBLE);
            loginPwdButton.setOnClickListener(this::onPwdLoginClick);
            // The saved username is filled in only when the field is still empty, so text already
            // in it is kept.
            if(TextUtils2.isEmpty(accountEdit.getText().toString())){
                accountEdit.setText(AccountManager.getInstance().getUsername(getApp()));
            }
        }

        if (AccountManager.getInstance().isProviderAvailable(1)) {
            wxLoginButton.setVisibility(View.VISIBLE);
            wxLoginButton.setOnClickListener(this::onWeixinLoginClick);
        }

        if (AccountManager.getInstance().isProviderAvailable(2)) {
            qqLoginButton.setVisibility(View.VISIBLE);
            qqLoginButton.setOnClickListener(this::onQqLoginClick);
        }

        if (AccountManager.getInstance().isProviderAvailable(7)) {
            douyinLoginButton.setVisibility(View.VISIBLE);
            douyinLoginButton.setOnClickListener(this::onDouyinLoginClick);
        }

        if (AccountManager.getInstance().isProviderAvailable(4)) {
            googleLoginButton.setVisibility(View.VISIBLE);
            googleLoginButton.setOnClickListener(this::onGoogleLoginClick);
        }

        if (AccountManager.getInstance().isProviderAvailable(5)) {
            facebookLoginButton.setVisibility(View.VISIBLE);
            facebookLoginButton.setOnClickListener(this::onFacebookLoginClick);
        }

        if (AccountManager.getInstance().isProviderAvailable(9)) {
            anonymousLoginButton.setVisibility(View.VISIBLE);
            anonymousLoginButton.setOnClickListener(this::onAnonymousLoginClick);
        }

        // Built last; the handlers wired above only reach it through onSuccess after a provider
        // answers.
        presenter = new LoginPresenterImpl(getApp(), this);
    }

    @Override
    public void onLoginSuccess(int loginType, UserInfo userInfo) {
        // Only password logins save credentials, read again from the fields; the reads and saves
        // go through runOnUiThreadSafe because they touch views.
        if (loginType == 6) {
            runOnUiThreadSafe(() -> {
                AccountManager.getInstance().saveUsername(getApp(), accountEdit.getText().toString());
                AccountManager.getInstance().saveUserPassword(getApp(), pwdEdit.getText().toString());
            });
        }
        // Loading is hidden and the screen closes for every login type.
        hideLoading();

        showSuccessToastRes(R.string.lib_plugins_dlcg);
        finish();
    }

    @Override
    public void onError(int loginType, int errCode, String msg) {
        // Code 2 appends the message on a new line when present, e.g. msg "x" puts "\r\nx" into
        // the resource text; code 1 uses a fixed text, code 7 shows msg as it is, and any other
        // code shows no toast.
        if (errCode == 2) {
            String str = TextUtils2.isEmpty(msg) ? "" : ("\r\n" + msg);
            showErrorToast(getString(R.string.lib_plugins_dlsb, str));
        } else if (errCode == 1) {
            showErrorToastResShort(R.string.lib_plugins_dlfsbzc);
        } else if (errCode == 7) {
            showErrorToast(msg);
        }
        // Loading is hidden for every error code, including the ones that show no toast.
        hideLoading();
    }

    @Override
    public void onSuccess(int loginType, Map authResultMap) {
        // Loading restarts with another text while the presenter finishes the login; every branch
        // except default leaves it showing.
        showLoading(R.string.lib_plugins_zzdl);
        switch (loginType) {
            case 1 -> presenter.loginWeixin((String) authResultMap.get("WEIXIN_LOGIN_CODE"));
            case 2 -> presenter.loginQq((String) authResultMap.get("QQ_LOGIN_CODE"));
            case 7 -> {
                String authCode = (String) authResultMap.get("DOUYIN_AUTH_CODE");
                String authPermissions = (String) authResultMap.get("DOUYIN_GRANTED_PERMISSIONS");
                presenter.loginDouyin(authCode, authPermissions);
            }
            case 4 -> {
                String familyName = (String) authResultMap.get("GA05");
                String givenName = (String) authResultMap.get("GA06");
                presenter.loginGoogle(familyName, givenName);
            }
            case 5 -> {
                // Key order differs from argument order: FB04 is passed as name and FB05 as email,
                // in loginFacebook's name-then-email order.
                String token = (String) authResultMap.get("FB01");
                String appid = (String) authResultMap.get("FB02");
                String id = (String) authResultMap.get("FB03");
                String email = (String) authResultMap.get("FB05");
                String name = (String) authResultMap.get("FB04");
                presenter.loginFacebook(token, appid, id, name, email);
            }
            case 6 -> {
                String accountId = (String) authResultMap.get("KAI1");
                String pwd = (String) authResultMap.get("KPD1");
                String code = (String) authResultMap.get("KCPC1");
                presenter.loginPassword(accountId, pwd, code);
            }
            case 9 -> {
                presenter.loginAnonymous();
            }
            default -> {
                // An unknown type gets the same toast as error code 1 and hides the loading shown
                // above.
                showErrorToastResShort(R.string.lib_plugins_dlfsbzc);
                hideLoading();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result also goes to AccountManager, after the base class has handled it.
        AccountManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onLoginFailed(int errorCode, String errorMessage) {
        // The message is prefixed with ": " before it goes into the resource text, e.g. "x"
        // becomes ": x".
        showErrorToast(getString(R.string.lib_plugins_dlsb, ": " + errorMessage));
        hideLoading();
    }

}
