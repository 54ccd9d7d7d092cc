/*
 * Runs the account form. A code request passes the captcha check, then sendCaptcha, then starts a
 * once-a-second countdown that keeps the send button disabled. Submitting posts the device info,
 * account, code and password as JSON to the base API URL plus getApiPath(). The protected getters
 * and onSubmitted are what a subclass overrides to reuse the form with its own title, action,
 * endpoint, failure text and result handling. A loading dialog covers each network step and is
 * hidden before the result is shown.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import app.account.AccountManager;
import app.util.TextUtils2;
import app.util2.ViewShake;
import net.renrofen.BasePresenter;
import net.renrofen.JsonApiCallback;
import user.UserInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-up screen, opened from the login screen. The account is an e-mail address or a phone
 * number, as the remote config allows (AccountManager.isLoginTypeEnabled 1 and 2). After a captcha
 * check a code is sent to it; the account, the code and the password then go to the API, which
 * creates the account and signs it in.
 */
public class UnifyRegisterActivity extends BasePluginActivity {
    /**
     * Views looked up in initPage; they are null until it runs.
     */
    private EditText accountEdit = null;
    private EditText codeEdit = null;
    private EditText pwdEdit = null;
    private Button sendCodeButton = null;

    /**
     * Seconds left before another code may be sent; 0 when the button is free.
     */
    private int countdown = 0;

    /**
     * Used as both the toolbar title and the submit button's text.
     */
    protected int getTitleRes() {
        return R.string.lib_plugins_zc;
    }

    /**
     * Names this flow to the captcha page and, in upper case, to the code sender.
     */
    protected String getAction() {
        return "register";
    }

    /**
     * Appended as is to getApp().getApiUrl().
     */
    protected String getApiPath() {
        return "/api/app/account/register";
    }

    /**
     * A format string with one argument, which showFailure fills with an empty string or ": " plus
     * the server message.
     */
    protected int getFailedRes() {
        return R.string.lib_plugins_zcsb;
    }

    /**
     * The new account is signed in at once, like a login, and its name is kept for the login
     * screen.
     */
    protected void onSubmitted(String account, JSONObject data) {
        // data is the "data" object of a successful response; UserInfo supplies the token and
        // account id that are saved.
        UserInfo user = new UserInfo(data);
        AccountManager.getInstance().saveUserToken(getApp(), user.getToken());
        AccountManager.getInstance().saveAccountId(getApp(), user.getAccountId());
        AccountManager.getInstance().saveUsername(getApp(), account);
        getApp().setUser(user);
        showSuccessToastRes(R.string.lib_plugins_zccg);
        finish();
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.lib_plugins_activity_unify_account_form);

        initToolbar();

        setTitle(getTitleRes());

        accountEdit = (EditText) findViewCompat(R.id.et_account);
        codeEdit = (EditText) findViewCompat(R.id.et_code);
        pwdEdit = (EditText) findViewCompat(R.id.et_pwd);
        sendCodeButton = (Button) findViewCompat(R.id.btn_send_code);
        Button submitButton = (Button) findViewCompat(R.id.btn_submit);

        // Login types 1 and 2 choose the hint; when both or neither is enabled, the combined hint
        // is shown.
        boolean email = AccountManager.getInstance().isLoginTypeEnabled(1);
        boolean phone = AccountManager.getInstance().isLoginTypeEnabled(2);
        if (email && !phone) {
            accountEdit.setHint(R.string.lib_plugins_yx);
        } else if (phone && !email) {
            accountEdit.setHint(R.string.lib_plugins_sjh);
        } else {
            accountEdit.setHint(R.string.lib_plugins_yxhsjh);
        }
        submitButton.setText(getTitleRes());

        sendCodeButton.setOnClickListener(this::onSendCodeClick);
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    private void onSendCodeClick(View v) {
        // Trimmed, so an account of only spaces counts as empty.
        String account = accountEdit.getText().toString().trim();
        if (TextUtils2.isEmpty(account)) {
            ViewShake.shake(accountEdit);
            showWarningToastRes(R.string.lib_plugins_qtxwz);
            return;
        }
        // The captcha check runs before any code is sent; its verify code goes along to
        // sendCaptcha.
        AccountManager.getInstance().verifyCaptcha(getApp(), this, getAction(), (captchaResult, captchaVerifyCode) -> {
            if (!captchaResult || TextUtils2.isEmpty(captchaVerifyCode)) {
                // A failure that carries a code shows it in parentheses, such as "(X)"; without a
                // code the argument is empty.
                String str = TextUtils2.isEmpty(captchaVerifyCode) ? "" : ("(" + captchaVerifyCode + ")");
                showErrorToast(getString(R.string.lib_plugins_rjjcsb, str));
                return;
            }
            showLoading(R.string.lib_plugins_zztj);
            // The action is upper-cased here: "register" becomes "REGISTER".
            AccountManager.getInstance().sendCaptcha(getApp(), account, getAction().toUpperCase(), captchaVerifyCode, (success, data) -> {
                hideLoading();
                if (success) {
                    showSuccessToastRes(R.string.lib_plugins_yzmyfs);
                    // The server says how long to wait before the next code; 60 s when it does not.
                    int seconds = data instanceof Integer ? (Integer) data : 60;
                    // The countdown touches the button, so it is started through
                    // runOnUiThreadSafe.
                    runOnUiThreadSafe(() -> startCountdown(seconds));
                } else {
                    // The failure data is turned into the message text with String.valueOf.
                    showErrorToast(String.valueOf(data));
                }
            });
        });
    }

    private void startCountdown(int seconds) {
        // The button is disabled first, so no further code request can be made while the countdown
        // runs.
        countdown = seconds;
        sendCodeButton.setEnabled(false);
        tick();
    }

    private void tick() {
        // Also reached at once when seconds is 0 or less, which frees the button immediately.
        if (countdown <= 0) {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(R.string.lib_plugins_fsyzm);
            return;
        }
        // Shows the count and then decrements it. Starting at 60, the button shows 60 down to 1,
        // and the 61st tick, about 60 s later, frees it.
        sendCodeButton.setText(getString(R.string.lib_plugins_ds, countdown));
        countdown--;
        // Each tick schedules the next one on the button's message queue.
        sendCodeButton.postDelayed(this::tick, 1000);
    }

    private void onSubmitClick(View v) {
        String account = accountEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        // Takes the first empty field in form order, so only one field shakes.
        EditText empty = TextUtils2.isEmpty(account) ? accountEdit : TextUtils2.isEmpty(code) ? codeEdit : TextUtils2.isEmpty(pwd) ? pwdEdit : null;
        if (empty != null) {
            ViewShake.shake(empty);
            showWarningToastRes(R.string.lib_plugins_qtxwz);
            return;
        }

        showLoading(R.string.lib_plugins_zztj);
        // Used to build the device info and headers and to judge the response.
        BasePresenter presenter = new BasePresenter(getApp(), null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", presenter.buildDeviceInfo());
        paramMap.put("account", account);
        paramMap.put("password", pwd);
        paramMap.put("captchaCode", code);
        Map<String, Object> headersMap = presenter.buildHeaders();
        // Sent without the token header, like the logins.
        headersMap.remove("xgm-token");
        // The success path switches to the UI thread through runOnUiThreadSafe before it closes
        // the screen.
        HttpUtils.postJson(getApp().getApiUrl() + getApiPath(), headersMap, paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                // isSuccess judges the response body; a body that fails the check is reported with
                // its msg field.
                if (presenter.isSuccess(resObj)) {
                    runOnUiThreadSafe(() -> {
                        hideLoading();
                        onSubmitted(account, resObj.getJSONObject("data"));
                    });
                } else {
                    showFailure(resObj.getString("msg"));
                }
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                // The numeric code is not shown; only msg reaches the failure text.
                showFailure(msg);
            }
        });
    }

    private void showFailure(String msg) {
        hideLoading();
        // A msg of "taken" produces ": taken" in the failure text; a null or empty msg adds
        // nothing.
        String str = TextUtils2.isEmpty(msg) ? "" : (": " + msg);
        showErrorToast(getString(getFailedRes(), str));
    }
}
