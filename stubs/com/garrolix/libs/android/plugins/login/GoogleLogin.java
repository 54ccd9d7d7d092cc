/*
 * Stand-in for the app's Google plug-in (Google sign-in, and in-app review through loadData): the
 * Google Play services SDKs behind it are not served to this build. Sign-in reports that Google
 * sign-in is not installed; in-app review reports that it did not run.
 */
package com.garrolix.libs.android.plugins.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;

import java.util.Map;

import app.account.SocialPlugin;
import app.callback.CustomerServiceCallback;
import app.callback.LoginCallback;
import app.callback.MiniProgramCallback;
import app.callback.ShareCallback;

public class GoogleLogin implements SocialPlugin {

    @Override
    public void init(Context context, Map params) {
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void share(Activity activity, Map params, ShareCallback callback) {
        if (callback != null) callback.onError(4, 1, "share is not supported");
    }

    @Override
    public void login(Activity activity, Map params, LoginCallback callback) {
        if (callback != null) callback.onError(4, 7, "Google sign-in is not installed");
    }

    @Override
    public void callMethod(Context context, Map params, CustomerServiceCallback callback) {
        if (callback != null) callback.onError(4, 1, "method is not supported");
    }

    @Override
    public void openApp(Context context, Map params, MiniProgramCallback callback) {
        if (callback != null) callback.onError(4, 1, "openApp is not supported");
    }

    @Override
    public void loadData(Activity activity, OnLoadDataCallback callback) {
        if (callback != null) callback.onLoadData(false, 1);
    }
}
