/*
 * Fallback for a customer-service launch: when the launch reports an error, the held URL is opened
 * on the UI thread through AppUtils.openUrl instead, and success needs no action.
 */
package com.garrolix.libs.android.plugins.login.activity;

import java.util.Map;

import app.callback.CustomerServiceCallback;

import app.util2.AppUtils;

class KefuLinkCallback implements CustomerServiceCallback {
    final UnifyKefuActivity activity;
    final String url;

    KefuLinkCallback(UnifyKefuActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onError(int platform, int errCode, String errMsg) {
        activity.runOnUiThreadSafe(() -> AppUtils.openUrl(activity, url));
    }

    @Override
    public void onSuccess(int platform, Map result) {

    }

}
