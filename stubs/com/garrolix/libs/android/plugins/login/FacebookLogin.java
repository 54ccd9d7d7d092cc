/*
 * Stand-in for the app's Facebook plug-in (Facebook login): the Facebook SDK
 * behind it is not served to this build. Login reports that Facebook login is not installed;
 * loadData has nothing to load.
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

public class FacebookLogin implements SocialPlugin {

    @Override
    public void init(Context context, Map params) {
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void share(Activity activity, Map params, ShareCallback callback) {
        if (callback != null) callback.onError(5, 1, "share is not supported");
    }

    @Override
    public void login(Activity activity, Map params, LoginCallback callback) {
        if (callback != null) callback.onError(5, 7, "Facebook login is not installed");
    }

    @Override
    public void callMethod(Context context, Map params, CustomerServiceCallback callback) {
        if (callback != null) callback.onError(5, 1, "method is not supported");
    }

    @Override
    public void openApp(Context context, Map params, MiniProgramCallback callback) {
        if (callback != null) callback.onError(5, 1, "openApp is not supported");
    }

    @Override
    public void loadData(Activity activity, OnLoadDataCallback callback) {
        if (callback != null) callback.onLoadData(false, 1);
    }
}
