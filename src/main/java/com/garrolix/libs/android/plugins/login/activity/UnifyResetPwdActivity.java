package com.garrolix.libs.android.plugins.login.activity;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.R;

/**
 * Password reset, opened from the login and profile screens. Works like sign-up: a code is sent
 * to the account's e-mail or phone after a captcha check, and the code sets the new password.
 * Nobody is signed in by it; the user logs in with the new password.
 */
public class UnifyResetPwdActivity extends UnifyRegisterActivity {

    @Override
    protected int getTitleRes() {
        return R.string.lib_plugins_czmm;
    }

    @Override
    protected String getAction() {
        return "reset_pwd";
    }

    @Override
    protected String getApiPath() {
        return "/api/app/account/reset/pwd";
    }

    @Override
    protected int getFailedRes() {
        return R.string.lib_plugins_czmmsb;
    }

    @Override
    protected void onSubmitted(String account, JSONObject data) {
        showSuccessToastRes(R.string.lib_plugins_mmyxg);
        finish();
    }
}
