/*
 * Connects the shared social-plugin contract to the Tencent QQ SDK for login and for three kinds
 * of sharing. init creates the Tencent instance, which both login and share require. login hands
 * this object to the SDK as its listener and keeps the caller's LoginCallback; the host must route
 * activity results through onActivityResult so the SDK can call onComplete, onError or onCancel.
 * share validates params per share type, fills a Bundle and passes it to the SDK. callMethod,
 * openApp and loadData answer at once with fixed error or no-data results.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.garrolix.libs.android.login.qq.R;
import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;

import app.util.TextUtils2;

import java.util.HashMap;
import java.util.Map;

import app.callback.CustomerServiceCallback;
import app.callback.LoginCallback;
import app.callback.MiniProgramCallback;
import app.callback.ShareCallback;

import app.util2.AppUtils;
import app.util2.Logger;

public class QqLoginPlugin implements SocialPlugin, IUiListener {

    private static final Logger log = Logger.forClass(QqLoginPlugin.class);

    /**
     * Stays null until init sees QQ_APP_ID; share and login check it first and fail with code 1
     * while it is null.
     */
    private Tencent tencent = null;
    /**
     * Written by login only when the SDK login actually starts; the listener methods below read
     * it, so they report to the most recent caller.
     */
    private LoginCallback loginCallback = null;

    public int getPlatformId() {
        return 2;
    }

    @Override
    public void init(Context context, Map params) {
        if (params.containsKey("QQ_APP_ID")) {
            String QQ_APP_ID = (String) params.get("QQ_APP_ID");

            // The permission flag is set before createInstance so it is already in place when the
            // instance is built.
            Tencent.setIsPermissionGranted(true, Build.MODEL);
            // The application context is passed rather than the given one, together with the file
            // provider authority from string resources.
            tencent = Tencent.createInstance(QQ_APP_ID, context.getApplicationContext(), context.getString(R.string.file_provider_authorities));
        }
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode,
                                    int resultCode, Intent data) {
        // QQ登录的请求码
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void share(Activity activity, Map params, ShareCallback callback) {
        if (tencent == null) {
            if (callback != null)
                callback.onError(getPlatformId(), 1, "tencent not init");
            return;
        }
        // A null or empty params map goes to the else branch and reports error 100011.
        if (params != null && params.size() > 0) {
            Bundle bundle = new Bundle();
            String SHARE_TITLE = (String) params.get("SHARE_TITLE");
            String SHARE_CONTENT = (String) params.get("SHARE_CONTENT");
            // SHARE_TYPE must be present and an Integer: the cast unboxes it, so a missing value
            // throws instead of reporting through callback.
            int SHARE_TYPE = (int) params.get("SHARE_TYPE");
            // Each supported type checks its own required keys and returns on the first missing
            // one with 100011 and a message naming that key; any other type is reported as
            // unsupported.
            switch (SHARE_TYPE) {
                // Type 6 needs a title and a URL; summary and image are added only when given, so
                // title plus URL alone still shares.
                case 6: {
                    if (TextUtils2.isEmpty(SHARE_TITLE)) {
                        if (callback != null)
                            callback.onError(getPlatformId(), 100011, "SHARE_TITLE is null");
                        return;
                    }
                    String SHARE_URL = (String) params.get("SHARE_URL");
                    if (TextUtils2.isEmpty(SHARE_URL)) {
                        if (callback != null)
                            callback.onError(getPlatformId(), 100011, "SHARE_URL is null");
                        return;
                    }

                    bundle.putInt("req_type", 1);
                    bundle.putString("title", SHARE_TITLE);//标题
                    if (TextUtils2.isNotEmpty(SHARE_CONTENT)) {
                        bundle.putString("summary", SHARE_CONTENT);//摘要
                    }
                    bundle.putString("targetUrl", SHARE_URL);//内容地址
                    Uri SHARE_IMAGE_URI = (Uri) params.get("SHARE_IMAGE_URI");
                    if (SHARE_IMAGE_URI != null) {
                        bundle.putString("imageUrl", SHARE_IMAGE_URI.toString());//图片地址
                    }
                    bundle.putString("appName", activity.getString(R.string.app_name));//应用名称
                    bundle.putInt("cflag", 1);//分享额外选项
                } break;
                // Type 2 needs only an image URI, sent as a local image string along with the app
                // name.
                case 2: {
                    Uri SHARE_IMAGE_URI = (Uri) params.get("SHARE_IMAGE_URI");
                    if (SHARE_IMAGE_URI == null) {
                        if (callback != null)
                            callback.onError(getPlatformId(), 100011, "SHARE_IMAGE_URI is null");
                        return;
                    }
                    bundle.putInt("req_type", 5);
                    bundle.putString("imageLocalUrl", SHARE_IMAGE_URI.toString());
                    bundle.putString("appName", activity.getString(R.string.app_name));//应用名称
                    bundle.putInt("cflag", 1);//分享额外选项
                } break;
                // Type 7 requires every field: title, summary, page URL, image, mini-program id
                // and path. The title enters the bundle before the summary is checked, but any
                // early return drops the bundle unused.
                case 7: {
                    if (TextUtils2.isEmpty(SHARE_TITLE)) {
                        if (callback != null)
                            callback.onError(getPlatformId(), 100011, "SHARE_TITLE is null");
                        return;
                    }
                    bundle.putInt("req_type", 7);//分享消息类型

                    bundle.putString("title", SHARE_TITLE);//标题

                    if (TextUtils2.isEmpty(SHARE_CONTENT)) {
                        if (callback != null)
                            callback.onError(getPlatformId(), 100011, "SHARE_CONTENT is null");
                        return;
                    }
                    bundle.putString("summary", SHARE_CONTENT);//摘要

                    String MINI_APP_WEB_PAGE_URL = (String) params.get("MINI_APP_WEB_PAGE_URL");
                    if (TextUtils2.isEmpty(MINI_APP_WEB_PAGE_URL)) {
                        if (callback != null)
                            callback.onError(getPlatformId(), 100011, "MINI_APP_WEB_PAGE_URL is null");
                        return;
                    }
                    bundle.putString("targetUrl", MINI_APP_WEB_PAGE_URL);//内容地址

                    Uri SHARE_IMAGE_URI = (Uri) params.get("SHARE_IMAGE_URI");
                    if (SHARE_IMAGE_URI == null) {
                        if (callback != null)
                            callback.onError(getPlatformId(), 100011, "SHARE_IMAGE_URI is null");
                        return;
                    }
                    bundle.putString("imageUrl", SHARE_IMAGE_URI.toString());//分享图片

                    String SHARE_MINI_APP_ID = (String) params.get("SHARE_MINI_APP_ID");
                    if (TextUtils2.isEmpty(SHARE_MINI_APP_ID)) {
                        if (callback != null)
                            callback.onError(getPlatformId(), 100011, "SHARE_MINI_APP_ID is null");
                        return;
                    }
                    bundle.putString("mini_program_appid", SHARE_MINI_APP_ID); // 小程序的appid

                    String SHARE_MINI_APP_PATH = (String) params.get("SHARE_MINI_APP_PATH");
                    if (TextUtils2.isEmpty(SHARE_MINI_APP_PATH)) {
                        if (callback != null)
                            callback.onError(getPlatformId(), 100011, "SHARE_MINI_APP_PATH is null");
                        return;
                    }
                    bundle.putString("mini_program_path", SHARE_MINI_APP_PATH); // 小程序页面路径

                    bundle.putInt("mini_program_type", 3); // 小程序版本类型
                } break;
                default:
                    if (callback != null)
                        callback.onError(getPlatformId(), 100011, "unspoort share type " + SHARE_TYPE);
                    return;
            }

            // The listener's methods are empty, so callback only ever receives the validation
            // errors above and never the share outcome.
            tencent.shareToQQ(activity, bundle, new IUiListener() {
                @Override
                public void onComplete(Object o) {

                }

                @Override
                public void onError(UiError uiError) {

                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onWarning(int code) {
                }
            });
        } else {
            if (callback != null)
                callback.onError(getPlatformId(), 100011, "params is empty");
        }
    }

    @Override
    public void login(Activity activity, Map params, LoginCallback callback) {
        if (tencent == null) {
            if (callback != null)
                callback.onError(getPlatformId(), 1, "Login method is not supported yet");
            return;
        }

        // Login goes ahead when QQ is installed or the app runs in debug mode; otherwise the
        // caller gets code 7 with a localized message.
        if (tencent.isQQInstalled(activity) || AppUtils.isDebugMode()) {
            loginCallback = callback;
            // The result comes back through onActivityResult and then to onComplete, onError or
            // onCancel on this object.
            tencent.loginServerSide(activity, "all", this);
        } else {
            if (callback != null)
                callback.onError(getPlatformId(), 7, activity.getString(R.string.lib_login_qq_qqwazwfdl));
        }
    }


    @Override
    public void callMethod(Context context, Map params, CustomerServiceCallback callback) {
        if (callback != null)
            callback.onError(getPlatformId(), 1, "method is not supported yet");
    }

    @Override
    public void openApp(Context context, Map params, MiniProgramCallback callback) {
        if (callback != null)
            callback.onError(getPlatformId(), 2, "openApp method is not supported yet");
    }

    @Override
    public void loadData(Activity activity, OnLoadDataCallback callback) {
        // Reports false with value 1 right away, without loading anything.
        if (callback != null)
            callback.onLoadData(false, 1);
    }

    /**
     * Cancel reports code 3 and both failure paths report code 2, apart from the setup errors 1
     * and 7 raised in login.
     */
    @Override
    public void onCancel() {
        if (loginCallback != null)
            loginCallback.onError(getPlatformId(), 3, "login cancel");
    }

    @Override
    public void onComplete(Object o) {
        if (o == null) {
            if (loginCallback != null)
                loginCallback.onError(getPlatformId(), 2, "login faild");
        } else {
            // The SDK hands back an org.json.JSONObject, which is re-parsed through its string
            // form into a fastjson object; a missing field becomes null in the map rather than an
            // error.
            JSONObject jo = JSON.parseObject(((org.json.JSONObject) o).toString());
            String access_token = jo.getString("access_token");
            String openid = jo.getString("openid");
            if (loginCallback != null) {
                Map loginResult = new HashMap<>();
                // The access token is stored under QQ_LOGIN_CODE and the open id under QQ_OPEN_ID.
                loginResult.put("QQ_LOGIN_CODE", access_token);
                loginResult.put("QQ_OPEN_ID", openid);
                loginCallback.onSuccess(getPlatformId(), loginResult);
            }
        }
    }

    @Override
    public void onError(UiError uiError) {
        if (loginCallback != null)
            loginCallback.onError(getPlatformId(), 2, "login faild");
    }

    @Override
    public void onWarning(int code) {

    }
}
