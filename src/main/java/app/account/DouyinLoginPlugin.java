/*
 * Connects the shared social-plugin contract to the Douyin open SDK for authorization login only;
 * share and the other actions do nothing. init stores the app id and configures the SDK, and login
 * starts an authorization request and keeps the caller's callback. The host must then pass
 * activity results to onActivityResult so the SDK can call back onResp, which turns the response
 * into a success map or an error. The stored appId and loginCallback are the state shared by these
 * steps, so init must run before login.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;

import app.util.TextUtils2;

import java.util.HashMap;
import java.util.Map;

import app.util2.Logger;

import app.callback.CustomerServiceCallback;
import app.callback.LoginCallback;
import app.callback.MiniProgramCallback;
import app.callback.ShareCallback;

public class DouyinLoginPlugin implements SocialPlugin, IApiEventHandler {

    private static final Logger log = Logger.forClass(DouyinLoginPlugin.class);

    /**
     * Null until init finds DOUYIN_APP_ID; login treats null or empty as not configured and fails
     * with code 1.
     */
    private String appId = null;
    /**
     * Set by login just before the authorization request and read later by onResp; a second login
     * replaces it, so only the latest caller hears the result.
     */
    private LoginCallback loginCallback = null;

    public int getPlatformId() {
        return 7;
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp result) {
        // 2: 授权响应
        if (result.getType() == 2) {
            Authorization.Response resp = (Authorization.Response) result;
            if (result.isSuccess()) {
                String DOUYIN_AUTH_CODE = resp.authCode;
                String DOUYIN_GRANTED_PERMISSIONS = resp.grantedPermissions;
                if (loginCallback != null) {
                    // On success the caller gets a map holding the auth code and the granted
                    // permissions under the keys DOUYIN_AUTH_CODE and DOUYIN_GRANTED_PERMISSIONS.
                    Map loginResult = new HashMap<>();
                    loginResult.put("DOUYIN_AUTH_CODE", DOUYIN_AUTH_CODE);
                    loginResult.put("DOUYIN_GRANTED_PERMISSIONS", DOUYIN_GRANTED_PERMISSIONS);
                    loginCallback.onSuccess(getPlatformId(), loginResult);
                }
            } else {
                if (loginCallback != null) {
                    loginCallback.onError(getPlatformId(), 199999, "login faild");
                }
            }
        }
    }

    @Override
    public void init(Context context, Map params) {
        // If the key is absent, appId keeps its earlier value and the SDK is not configured here.
        if (params.containsKey("DOUYIN_APP_ID")) {
            appId = (String) params.get("DOUYIN_APP_ID");
            if (TextUtils2.isNotEmpty(appId)) {
                DouYinOpenSDKConfig.Builder builder = new DouYinOpenSDKConfig.Builder();
                builder.context(context);
                builder.clientKey(appId);
                DouYinOpenApiFactory.initConfig(builder.build());
            }
        }
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode,
                                    int resultCode, Intent data) {
        // A fresh API object is made for the given activity, and handleIntent passes any response
        // in data to onResp on this object. The method returns false whatever the intent held.
        DouYinOpenApi douyinOpenApi = DouYinOpenApiFactory.create(activity);
        douyinOpenApi.handleIntent(data, this);
        return false;
    }

    @Override
    public void share(Activity activity, Map params, ShareCallback callback) {
    }

    @Override
    public void login(Activity activity, Map params, LoginCallback callback) {
        if (TextUtils2.isEmpty(appId)) {
            if (callback != null)
                callback.onError(getPlatformId(), 1, "Login method is not supported yet");
            return;
        }

        DouYinOpenApi douyinOpenApi = DouYinOpenApiFactory.create(activity);
        loginCallback = callback;
        // params must not be null here; the scope falls back to user_info when DOUYIN_SCOPE is
        // missing or empty.
        String DOUYIN_SCOPE = (String) params.get("DOUYIN_SCOPE");
        if (TextUtils2.isEmpty(DOUYIN_SCOPE)) DOUYIN_SCOPE = "user_info";

        Authorization.Request request = new Authorization.Request();
        request.scope = DOUYIN_SCOPE; // 用户授权的权限范围
        request.callerLocalEntry = "com.garrolix.libs.android.plugins.activity.BaseDouYinEntryActivity"; // 自定义的用于接收抖音识别响应的Activity
        // A false result means the request was not started, so the error is reported to the caller
        // directly.
        boolean result = douyinOpenApi.authorize(request); // 执行用户授权
        if (!result) {
            if (callback != null)
                callback.onError(getPlatformId(), 199999, "unknown error");
        }
    }

    @Override
    public void callMethod(Context context, Map params, CustomerServiceCallback callback) {

    }

    @Override
    public void openApp(Context context, Map params, MiniProgramCallback callback) {

    }

    @Override
    public void loadData(Activity activity, OnLoadDataCallback callback) {

    }

    @Override
    public void onErrorIntent(Intent intent) {

    }
}
