/*
 * Keeps one shared account manager that turns a channel configuration into social login and share
 * providers and feature flags, then routes login, account, score, captcha and review requests
 * through them. applyConfig has to run before any provider-backed call; until then those calls
 * report "not init" or an unavailable type. Server requests each build a BasePresenter, post JSON
 * carrying deviceInfo through HttpUtils, and answer through the caller's callback. A successful
 * server login or account fetch stores the token and account id in EncryptedPrefs and sets the
 * user on PluginApplication. fetchAccountInfo starts a 30-second ping timer, and logout and
 * unregister stop it.
 */
package app.account;

import app.plugin.PluginApplication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;
import com.garrolix.libs.android.plugins.login.FacebookLogin;
import com.garrolix.libs.android.plugins.login.GoogleLogin;
import com.garrolix.libs.android.plugins.login.activity.UnifyLoginActivity;
import com.garrolix.libs.android.plugins.utils.BunkerCrypto;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import app.base.BaseActivity;
import app.callback.CaptchaCallback;
import app.callback.CustomerServiceCallback;
import app.callback.LoginCallback;
import app.callback.MiniProgramCallback;
import app.callback.ShareCallback;
import app.callback.TicketCallback;
import app.model.RedeemResult;
import app.model.ScorePage;
import app.model.ScoreRecord;
import app.util.TextUtils2;
import app.util2.AppUtils;
import app.web.CaptchaWebView;
import callbacks.OrderCallback;
import net.renrofen.BasePresenter;
import net.renrofen.JsonApiCallback;
import plugins.statistics.Analytics;
import user.UserInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * 账户管理器
 * 统一管理各种登录方式的实现（微信、QQ、抖音、Google、Facebook）
 */
public class AccountManager {
    /**
     * Created by the first getInstance call and then kept for the rest of the process, so provider
     * fields and flags set by applyConfig are seen by every later caller.
     */
    private static AccountManager instance = null;

    /**
     * Each provider field stays null until applyConfig creates it for an enabled channel. No code
     * in this class sets one back to null. A null field makes the matching login, share or
     * mini-program call report an error, and makes isProviderAvailable return false.
     */
    private SocialPlugin wechatLogin = null;
    private SocialPlugin qqLogin = null;
    private SocialPlugin douyinLogin = null;
    private SocialPlugin googleLogin = null;
    private SocialPlugin facebookLogin = null;

    /**
     * Holds at most one heartbeat timer, because startPing cancels any earlier one before it
     * schedules a new one.
     */
    private Timer pingTimer = null;

    /**
     * Defaults stay false until applyConfig copies them from the channel JSON. canPwdLogin and
     * canAnnmLogin gate types 6 and 9 in isProviderAvailable, and the two register flags back
     * isLoginTypeEnabled.
     */
    private boolean canPwdLogin = false;
    private boolean canEmailRegister = false;
    private boolean canPhoneRegister = false;
    private boolean canAnnmLogin = false;
    /**
     * URL template read by applyConfig; verifyCaptcha fills its {channelId} and {action}
     * placeholders. When it is null or empty, captcha verification reports failure.
     */
    private String captchaBridgeUrl = null;

    private AccountManager() {
    }

    /**
     * Lazy creation with no locking; the first call builds the instance and every later call
     * returns that same object.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Needs the Application object itself. Any other Application subclass, a missing user, or a
     * user whose isValid is false gives false.
     */
    public static boolean isLoggedIn(Application application) {
        if (application instanceof PluginApplication) {
            PluginApplication pluginApp = (PluginApplication) application;
            UserInfo user = pluginApp.getUser();
            if (user == null) return false;
            return user.isValid();
        } else {
            return false;
        }
    }

    /**
     * Whether the application's user is a VIP (ads off); false for an application that is not a
     * PluginApplication or has no user.
     */
    public static boolean isVip(Context context) {
        // The instanceof test fails for an Activity or any other non-application Context, so
        // callers must pass the application itself to get a true result.
        if (context instanceof PluginApplication) {
            UserInfo user = ((PluginApplication) context).getUser();
            return user != null && user.isVip();
        }
        return false;
    }

    /**
     * 根据登录类型创建对应的 Provider 实现
     * 登录类型：1 微信，2 QQ，4 Google，5 Facebook，7 抖音
     *
     * @param loginType 登录类型
     * @return SocialPlugin 实例，不支持的登录类型或创建失败返回 null
     */
    private static SocialPlugin createProvider(int loginType) {
        // Each constructor sits in a catch of Throwable, so any error during construction,
        // including a linkage error from an absent SDK class, gives null instead of crashing.
        // applyConfig then leaves the field null. Types 3, 6 and 9 have no provider here and fall
        // through to null.
        switch (loginType) {
            case 1:
                try {
                    return new WeixinPlugin();
                } catch (Throwable e) {
                }
                break;
            case 2:
                try {
                    return new QqLoginPlugin();
                } catch (Throwable e) {
                }
                break;
            case 7:
                try {
                    return new DouyinLoginPlugin();
                } catch (Throwable e) {
                }
                break;
            case 4:
                try {
                    return new GoogleLogin();
                } catch (Throwable e) {
                }
                break;
            case 5:
                try {
                    return new FacebookLogin();
                } catch (Throwable e) {
                }
                break;
        }
        return null;
    }

    /**
     * 匿名登录
     */
    private void loginAnonymous(PluginApplication application, LoginCallback loginCallback) {
        // Reports itself to the callback as login type 9. Success passes an empty map, and any
        // rejection or transport failure passes error code 2.
        BasePresenter presenter = new BasePresenter(application, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", presenter.buildDeviceInfo());
        String url = application.getApiUrl() + "/api/app/account/login/anonymous";
        Map<String, Object> headersMap = presenter.buildHeaders();
        // Removes any xgm-token entry from the built headers, so the request goes out without it.
        headersMap.remove("xgm-token");
        HttpUtils.postJson(url, headersMap, paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                if (presenter.isSuccess(resObj)) {
                    JSONObject jsonObject = resObj.getJSONObject("data");
                    UserInfo user = new UserInfo(jsonObject);
                    // The token and account id are stored before the user is set, so a later
                    // type-3 login can use them. The heartbeat is not started here;
                    // fetchAccountInfo starts it.
                    saveUserToken(application, user.getToken());
                    saveAccountId(application, user.getAccountId());

                    application.setUser(user);

                    if (loginCallback != null) {
                        loginCallback.onSuccess(9, new HashMap<>());
                    }
                } else {
                    if (loginCallback != null) {
                        loginCallback.onError(9, 2, "login faild");
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                if (loginCallback != null) {
                    loginCallback.onError(9, 2, "login faild");
                }
            }
        });
    }

    /**
     * 使用缓存的账户 ID 与 Token 登录
     */
    private void loginByToken(PluginApplication application, long accountId, String token, LoginCallback loginCallback) {
        // Same flow as loginAnonymous, but it sends the cached accountId and token and reports as
        // login type 3.
        BasePresenter presenter = new BasePresenter(application, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", presenter.buildDeviceInfo());
        paramMap.put("accountId", accountId);
        paramMap.put("token", token);
        String url = application.getApiUrl() + "/api/app/account/login/token";

        Map<String, Object> headersMap = presenter.buildHeaders();
        // Like the anonymous login, this drops the xgm-token header; the token travels in the body
        // instead.
        headersMap.remove("xgm-token");
        HttpUtils.postJson(url, headersMap, paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                if (presenter.isSuccess(resObj)) {
                    JSONObject jsonObject = resObj.getJSONObject("data");
                    UserInfo user = new UserInfo(jsonObject);
                    saveUserToken(application, user.getToken());
                    saveAccountId(application, user.getAccountId());

                    application.setUser(user);

                    if (loginCallback != null) {
                        loginCallback.onSuccess(3, new HashMap<>());
                    }
                } else {
                    if (loginCallback != null) {
                        loginCallback.onError(3, 2, "login faild");
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                if (loginCallback != null) {
                    loginCallback.onError(3, 2, "login faild");
                }
            }
        });
    }

    /**
     * Activity onActivityResult 回调转发
     * 用于处理微信、QQ、抖音、Google、Facebook 等第三方登录的 Intent 返回
     *
     * @param activity    Activity 实例
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回的 Intent 数据
     * @return true 表示消息已被处理，调用方不应再转发
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Asks the providers in a fixed order: WeChat, QQ, Douyin, Google, Facebook. The first one
        // that claims the result stops the chain, and providers that were never created are
        // skipped.
        if (wechatLogin != null && wechatLogin.onActivityResult(activity, requestCode, resultCode, data)) {
            return true;
        }
        if (qqLogin != null && qqLogin.onActivityResult(activity, requestCode, resultCode, data)) {
            return true;
        }
        if (douyinLogin != null && douyinLogin.onActivityResult(activity, requestCode, resultCode, data)) {
            return true;
        }
        if (googleLogin != null && googleLogin.onActivityResult(activity, requestCode, resultCode, data)) {
            return true;
        }
        if (facebookLogin != null && facebookLogin.onActivityResult(activity, requestCode, resultCode, data)) {
            return true;
        }
        return false;
    }

    /**
     * Error code 1 means no WeChat provider, and code 2 means an empty parameter. Both values must
     * be non-empty before they are handed to the provider's callMethod under its own keys.
     */
    public void openWeixinCustomerService(Context activity, String wxcccode, String wxKefuPrompt, CustomerServiceCallback cb) {
        if (wechatLogin == null) {
            if (cb != null) {
                cb.onError(1, 1, "not init");
            }
            return;
        }
        if (TextUtils2.hasEmpty(wxcccode, wxKefuPrompt)) {
            if (cb != null) {
                cb.onError(1, 2, activity.getString(R.string.lib_common_cscw));
            }
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("WXCCCID", wxcccode);
        params.put("WXCCCURL", wxKefuPrompt);
        wechatLogin.callMethod(activity, params, cb);
    }

    /**
     * Unlike openWeixinCustomerService, this does not check orgid or wxTargetPath for emptiness.
     * It passes them as given, with a fixed open-type value, to the WeChat provider's openApp.
     */
    public void launchMiniProgram(Context activity, String orgid, String wxTargetPath, MiniProgramCallback callback) {
        if (wechatLogin == null) {
            if (callback != null) {
                callback.onError(1, 1, "not init");
            }
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("WXOAT01", "WXOATMA04");
        params.put("WXMAOI02", orgid);
        params.put("WXMAP03", wxTargetPath);
        wechatLogin.openApp(activity, params, callback);
    }

    /**
     * 获取随机 SFID
     *
     * @param hasHyphen 作为请求参数 decimal 发送
     */
    public void getRandomSfid(PluginApplication application, boolean hasHyphen, OnLoadDataCallback loadCallback) {
        // Success gives true and the sfid string. A response that isSuccess rejects gives false
        // and null, and a transport failure gives false and the error message. getKefuChatId
        // relies on this to make a chat id.
        BasePresenter presenter = new BasePresenter(application, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", presenter.buildDeviceInfo());
        paramMap.put("decimal", hasHyphen);
        HttpUtils.postJson(application.getApiUrl() + "/api/infra/sfid/random", presenter.buildHeaders(), paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                String sfid = null;
                if (presenter.isSuccess(resObj)) {
                    // A response that isSuccess rejects leaves sfid null and reports false.
                    sfid = resObj.getString("data");
                }
                if (loadCallback != null) {
                    loadCallback.onLoadData(sfid != null, sfid);
                }
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                if (loadCallback != null) {
                    loadCallback.onLoadData(false, msg);
                }
            }
        });
    }

    /**
     * With no user it reports false and 100008 without any request. Otherwise the status sent to
     * the callback is the response's status on both success and rejection, and the transport code
     * on failure.
     */
    public void redeemCode(PluginApplication application, String customCode, OrderCallback orderCallback) {
        UserInfo user = application.getUser();
        if (user == null) {
            if (orderCallback != null) {
                orderCallback.onResult(false, null, 100008);
            }
            return;
        }
        BasePresenter presenter = new BasePresenter(application, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", presenter.buildDeviceInfo());
        paramMap.put("accountId", user.getAccountId());
        paramMap.put("code", customCode);
        HttpUtils.postJson(application.getApiUrl() + "/api/app/account/redeem", presenter.buildHeaders(), paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                // getIntValue yields 0 when "status" is absent, so a rejected response with no
                // status field reports status 0.
                int status = resObj.getIntValue("status");
                if (presenter.isSuccess(resObj)) {
                    RedeemResult redeemResult = new RedeemResult(resObj.getJSONObject("data"));
                    if (orderCallback != null) {
                        orderCallback.onResult(true, redeemResult, status);
                    }
                } else {
                    if (orderCallback != null) {
                        orderCallback.onResult(false, null, status);
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                if (orderCallback != null) {
                    orderCallback.onResult(false, null, code);
                }
            }
        });
    }

    /**
     * 获取账户信息
     */
    public void fetchAccountInfo(PluginApplication application, OnLoadDataCallback callback) {
        // A successful fetch replaces the whole UserInfo, stores its token and id, restarts the
        // heartbeat, and calls the callback first. Only after that may it start a push-token sync.
        // Every failure path reports false and null.
        UserInfo user = application.getUser();
        if (user == null) {
            if (callback != null) {
                callback.onLoadData(false, null);
            }
            return;
        }

        BasePresenter presenter = new BasePresenter(application, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", presenter.buildDeviceInfo());
        paramMap.put("accountId", user.getAccountId());
        HttpUtils.postJson(application.getApiUrl() + "/api/app/account/info", presenter.buildHeaders(), paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                if (presenter.isSuccess(resObj)) {
                    // Set to true on every successful fetch, whatever login type produced the
                    // session.
                    EncryptedPrefs.getInstance(application).putBoolean("has_annm_login", true);

                    JSONObject jsonObject = resObj.getJSONObject("data");
                    UserInfo fetchedUser = new UserInfo(jsonObject);
                    saveUserToken(application, fetchedUser.getToken());
                    saveAccountId(application, fetchedUser.getAccountId());

                    application.setUser(fetchedUser);
                    // Restarting here cancels the previous timer, so repeated fetches (for example
                    // after each deductScore) leave one heartbeat, not several.
                    startPing(application);
                    if (callback != null) {
                        callback.onLoadData(true, fetchedUser);
                    }
                    // The device token is the global PluginApplication's session id. A sync is
                    // sent only when it is non-empty and differs from the fetched user's session
                    // id; if both are the same string, no request is made. The sync's own result
                    // is ignored.
                    String deviceToken = PluginApplication.getInstance().getSessionId();
                    if (TextUtils2.isNotEmpty(deviceToken) && !deviceToken.equals(fetchedUser.getSessionId())) {
                        AccountManager.getInstance().syncPushToken(PluginApplication.getInstance(), deviceToken, (success, result, extData) -> {

                        });
                    }
                } else {
                    if (callback != null) {
                        callback.onLoadData(false, null);
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                if (callback != null) {
                    callback.onLoadData(false, null);
                }
            }
        });
    }

    /**
     * 同步推送 Token
     */
    public void syncPushToken(PluginApplication application, String deviceToken, OrderCallback orderCallback) {
        // The push token type is fixed to "FCM", and no accountId goes in the body, so the account
        // is identified only by the presenter's headers. Success reports Boolean true as the
        // result.
        UserInfo user = application.getUser();
        if (user == null) {
            if (orderCallback != null) {
                orderCallback.onResult(false, null, 100008);
            }
            return;
        }
        BasePresenter presenter = new BasePresenter(application, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", presenter.buildDeviceInfo());
        paramMap.put("pushTokenType", "FCM");
        paramMap.put("deviceToken", deviceToken);
        HttpUtils.postJson(application.getApiUrl() + "/api/app/account/sync/push/token", presenter.buildHeaders(), paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                int status = resObj.getIntValue("status");
                if (presenter.isSuccess(resObj)) {
                    if (orderCallback != null) {
                        orderCallback.onResult(true, true, status);
                    }
                } else {
                    if (orderCallback != null) {
                        orderCallback.onResult(false, null, status);
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                if (orderCallback != null) {
                    orderCallback.onResult(false, null, code);
                }
            }
        });
    }

    /**
     * 保存用户密码
     */
    public void saveUserPassword(Context context, String password) {
        // Stores the value as given under PLG_CACHE_PASSWORD. Nothing in this class reads it back,
        // and logout leaves it in place.
        EncryptedPrefs.getInstance(context).putString("PLG_CACHE_PASSWORD", password);
    }

    /**
     * 保存用户名
     */
    public void saveUsername(Context context, String username) {
        EncryptedPrefs.getInstance(context).putString("PLG_CACHE_USERNAME", username);
    }

    /**
     * 保存账户 ID
     */
    public void saveAccountId(Context context, long accountId) {
        // logout and unregister write 0 here to clear the id, and getAccountId uses 0 as its
        // default too, so 0 means "no cached account".
        EncryptedPrefs.getInstance(context).putLong("PLG_CACHE_ACCOUNT_ID", accountId);
    }

    /**
     * 保存用户 Token，为空时清除
     */
    public void saveUserToken(Context context, String token) {
        // A null or empty token removes the entry, which is how logout clears it. Otherwise the
        // UTF-8 bytes are encoded with the last 8 characters of the app key, so the app key must
        // be at least 8 characters long or substring throws. For example, a 20-character key uses
        // characters 12 to 19.
        EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(context);
        if (TextUtils2.hasEmpty(token)) {
            encryptedPrefs.remove("PLG_CACHE_USER_TOKEN");
        } else {
            String key = AppUtils.getAppKey(context);
            key = key.substring(key.length() - 8);
            encryptedPrefs.putString("PLG_CACHE_USER_TOKEN", BunkerCrypto.bytesToStringWithKey(TextUtils2.toUtf8Bytes(token), key));
        }
    }

    /**
     * 发送验证码
     *
     * @param item             目标地址（手机号或邮箱）
     * @param sendCaptchaType  发送类型
     * @param captchaData      验证数据
     */
    public void sendCaptcha(PluginApplication application, String item, String sendCaptchaType, String captchaData, OnLoadDataCallback loadDataCallback) {
        // All three arguments must be non-empty, or the callback gets false and a parameter-error
        // message without any request. Success here means status 0 exactly, and the result is the
        // Integer from send_duration_s, which is null when that field is absent.
        if (TextUtils2.hasEmpty(item, sendCaptchaType, captchaData)) {
            if (loadDataCallback != null) {
                loadDataCallback.onLoadData(false, application.getString(R.string.lib_common_cscw));
            }
            return;
        }
        String url = application.getApiUrl() + "/api/infra/captcha/send";
        BasePresenter presenter = new BasePresenter(application, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", presenter.buildDeviceInfo());
        paramMap.put("item", item);
        paramMap.put("sendCaptchaType", sendCaptchaType);
        paramMap.put("captchaData", captchaData);
        HttpUtils.postJson(url, presenter.buildHeaders(), paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                int status = resObj.getIntValue("status");
                if (status == 0) {
                    if (loadDataCallback != null) {
                        loadDataCallback.onLoadData(true, resObj.getInteger("send_duration_s"));
                    }
                } else {
                    if (loadDataCallback != null) {
                        String tip = application.getString(R.string.lib_plugins_fsyzmsb);
                        // Four known statuses add a specific message in parentheses after the
                        // general failure text. Any other non-zero status gets the general text
                        // only.
                        if (status == 100034) {
                            tip += "(" + application.getString(R.string.lib_plugins_yxdzgscw) + ")";
                        } else if (status == 100035) {
                            tip += "(" + application.getString(R.string.lib_plugins_sjhmgscw) + ")";
                        } else if (status == 100029) {
                            tip += "(" + application.getString(R.string.lib_plugins_cztpf) + ")";
                        } else if (status == 100027) {
                            tip += "(" + application.getString(R.string.lib_plugins_yzmcw) + ")";
                        }
                        loadDataCallback.onLoadData(false, tip);
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                if (loadDataCallback != null) {
                    loadDataCallback.onLoadData(false, msg);
                }
            }
        });
    }

    /**
     * 分享小程序（通过 Uri 图片链接）
     *
     * @param activity     Activity 上下文，用于调用分享 API
     * @param miniAppId    小程序原始 ID
     * @param pagePath     小程序页面路径
     * @param webPageUrl   兼容旧版本链接地址
     * @param title        小程序标题
     * @param openDesc     小程序描述
     * @param imageUri     小程序封面图片 Uri
     * @param shareCallback 分享回调
     */
    public void shareMiniAppWithUri(Activity activity, String miniAppId, String pagePath,
                                     String webPageUrl, String title, String openDesc,
                                     Uri imageUri, ShareCallback shareCallback) {
        // This Uri-based variant needs the QQ provider and includes the description. It sends
        // share type 7 with the mini-app id, path, fallback web URL, title and image Uri.
        if (qqLogin == null) {
            if (shareCallback != null) {
                shareCallback.onError(1, 1, "not init");
            }
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("SHARE_TYPE", 7);
        params.put("SHARE_MINI_APP_ID", miniAppId);
        params.put("SHARE_MINI_APP_PATH", pagePath);
        params.put("MINI_APP_WEB_PAGE_URL", webPageUrl);
        params.put("SHARE_TITLE", title);
        params.put("SHARE_CONTENT", openDesc);
        params.put("SHARE_IMAGE_URI", imageUri);
        qqLogin.share(activity, params, shareCallback);
    }

    /**
     * 分享小程序（通过 Bitmap 图片）
     *
     * @param activity      Activity 上下文，用于调用分享 API
     * @param miniAppId     小程序原始 ID
     * @param pagePath      小程序页面路径
     * @param webPageUrl    兼容旧版本链接地址
     * @param title         小程序标题
     * @param bitmap        小程序封面 Bitmap
     * @param shareCallback 分享回调
     */
    public void shareMiniAppWithBitmap(Activity activity, String miniAppId, String pagePath,
                                        String webPageUrl, String title,
                                        Bitmap bitmap, ShareCallback shareCallback) {
        // This Bitmap variant needs the WeChat provider, sends no description, and passes the
        // bitmap as the thumbnail under share type 7.
        if (wechatLogin == null) {
            if (shareCallback != null) {
                shareCallback.onError(1, 1, "not init");
            }
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("SHARE_TYPE", 7);
        params.put("SHARE_MINI_APP_ID", miniAppId);
        params.put("SHARE_MINI_APP_PATH", pagePath);
        params.put("MINI_APP_WEB_PAGE_URL", webPageUrl);
        params.put("SHARE_TITLE", title);
        params.put("SHARE_THUMB_BITMAP", bitmap);
        wechatLogin.share(activity, params, shareCallback);
    }

    /**
     * 执行签到操作
     */
    public void signIn(PluginApplication application, OnLoadDataCallback loadDataCallback) {
        // With no user, or on transport failure, the callback gets false and null. On any response
        // it gets the response status: true for an accepted response, and false for 100004 or any
        // other rejection.
        UserInfo user = application.getUser();
        if (user == null) {
            if (loadDataCallback != null) {
                loadDataCallback.onLoadData(false, null);
            }
            return;
        }
        BasePresenter presenter = new BasePresenter(application, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", presenter.buildDeviceInfo());
        paramMap.put("accountId", user.getAccountId());
        HttpUtils.postJson(application.getApiUrl() + "/api/app/account/signin", presenter.buildHeaders(), paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                int status = resObj.getIntValue("status");
                if (presenter.isSuccess(resObj)) {
                    if (loadDataCallback != null) {
                        loadDataCallback.onLoadData(true, status);
                    }
                } else {
                    if (100004 == status) {
                        if (loadDataCallback != null) {
                            loadDataCallback.onLoadData(false, status);
                        }
                    } else {
                        if (loadDataCallback != null) {
                            loadDataCallback.onLoadData(false, status);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                if (loadDataCallback != null) {
                    loadDataCallback.onLoadData(false, null);
                }
            }
        });
    }

    /**
     * 在线心跳请求
     */
    private void ping(PluginApplication application) {
        // Checked on every tick, so after the user is cleared without stopPing, the timer keeps
        // running but sends nothing. The response only goes through isSuccess, and a failure is
        // ignored.
        if (application.getUser() == null) {
            return;
        }
        BasePresenter presenter = new BasePresenter(application, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", presenter.buildDeviceInfo());
        HttpUtils.postJson(application.getApiUrl() + "/api/app/account/ping2", presenter.buildHeaders(), paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                presenter.isSuccess(resObj);
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                // 心跳失败时不做处理
            }
        });
    }

    /**
     * 开始在线心跳
     */
    public void startPing(PluginApplication application) {
        // Cancels any old timer first and does nothing without a user. The first ping comes 30
        // seconds after the start and then one every 30 seconds on the Timer's own background
        // thread. Started at 0 s, it pings at 30 s, 60 s, 90 s and so on.
        stopPing();
        UserInfo user = application.getUser();
        if (user == null) return;
        pingTimer = new Timer();
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ping(application);
            }
        }, 30 * 1000L, 30 * 1000L);
    }

    /**
     * 停止在线心跳
     */
    public void stopPing() {
        // A cancelled java.util.Timer cannot schedule again, so the field is cleared and startPing
        // builds a new one.
        if (pingTimer != null) {
            pingTimer.cancel();
        }
        pingTimer = null;
    }

    /**
     * 检查指定登录类型是否可用
     *
     * @param loginType 登录类型
     */
    public boolean isProviderAvailable(int loginType) {
        // Types 1, 2, 4, 5 and 7 depend on whether the provider exists, and types 9 and 6 depend
        // on config flags. Type 3 and any other value return false here, even though loginWithType
        // handles type 3.
        switch (loginType) {
            case 1: return wechatLogin != null;
            case 2: return qqLogin != null;
            case 7: return douyinLogin != null;
            case 4: return googleLogin != null;
            case 5: return facebookLogin != null;
            case 9: return canAnnmLogin;
            case 6: return canPwdLogin;
            default: return false;
        }
    }

    /**
     * 检查指定分享渠道是否可用：1 微信，2 QQ
     *
     * @param shareType 分享渠道
     */
    public boolean isShareEnabled(int shareType) {
        // A channel can share only through its provider, which applyConfig creates.
        switch (shareType) {
            case 1: return wechatLogin != null;
            case 2: return qqLogin != null;
            default: return false;
        }
    }

    /**
     * 检查指定注册方式是否已启用（远程配置）：1 邮箱，2 手机号
     *
     * @param loginType 注册方式
     */
    public boolean isLoginTypeEnabled(int loginType) {
        // Despite the method name, this returns the registration flags from applyConfig: 1 for
        // email, 2 for phone, and false for any other value.
        switch (loginType) {
            case 1: return canEmailRegister;
            case 2: return canPhoneRegister;
            default: return false;
        }
    }

    /**
     * 请求应用评价
     */
    public void requestAppReview(BaseActivity activity, OnLoadDataCallback loadCallback) {
        // The counter defaults to 1 and is increased on every call before any check. A prompt is
        // possible only when the value read is a multiple of 8: on fresh storage, calls 1 to 7
        // read 1 to 7 and do nothing, and the 8th call reads 8. It also needs no review mark for
        // this month and customer service enabled. Every other case reports false and 100028.
        PluginApplication application = PluginApplication.getInstance();

        final EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(activity);

        int tryAppReviewCount = encryptedPrefs.getInteger("PLG_TRY_APP_REVIEW_COUNT", 1);
        encryptedPrefs.putInteger("PLG_TRY_APP_REVIEW_COUNT", tryAppReviewCount + 1);

        // The key ends with the current year and month, so a new month gives a new key and the
        // review mark starts over.
        String reviewKey = "PLG_HAS_APP_REVIEWD_" + TextUtils2.formatDate(new Date(), "yyyyMM");

        boolean hasAppReviewed = encryptedPrefs.getBoolean(reviewKey, false);

        if ((tryAppReviewCount % 8 == 0) && !hasAppReviewed && application.isKefuEnabled()) {
            boolean disabledInappReview = application.getRemoteConfig().getBooleanValue("disabled_inapp_review");
            // The dialog path is used outside the special channel, when remote config sets
            // disabled_inapp_review, or when there is no Google provider. Otherwise the Google
            // provider's loadData runs the review flow.
            if (!application.isSpecialChannel() || disabledInappReview || (null == googleLogin)) {
                // 弹窗引导去应用市场评价
                activity.showConfirmDialogResFull(R.string.zchp2, R.string.zchpgn, R.string.lib_plugins_hd, (dialog, which) -> {
                    // Only the special channel records the monthly mark on acceptance. Elsewhere
                    // the counter keeps rising, so the next prompt comes when it reaches 16.
                    if (application.isSpecialChannel()) {
                        encryptedPrefs.putBoolean(reviewKey, true);
                    }

                    AppUtils.openAppMarket(activity);

                    Analytics.getInstance().logEvent(activity, "plg_alt_evl");

                    if (loadCallback != null) {
                        loadCallback.onLoadData(true, 0);
                    }
                }, R.string.lib_plugins_shzs, (dialog, which) -> {
                    Analytics.getInstance().logEvent(activity, "plg_alt_nevl");

                    // Declining resets the counter to 1, so the next prompt needs eight more
                    // calls. The callback gets false and 3.
                    encryptedPrefs.putInteger("PLG_TRY_APP_REVIEW_COUNT", 1);

                    if (loadCallback != null) {
                        loadCallback.onLoadData(false, 3);
                    }
                });
            } else {

                googleLogin.loadData(activity, (success, extData) -> {
                    if (!success) {
                        // A failed review flow also resets the counter to 1. Success leaves it as
                        // it is, and the provider's result is passed on unchanged.
                        encryptedPrefs.putInteger("PLG_TRY_APP_REVIEW_COUNT", 1);
                    }

                    if (loadCallback != null) {
                        loadCallback.onLoadData(success, extData);
                    }

                });
            }
        } else {
            if (loadCallback != null) {
                loadCallback.onLoadData(false, 100028);
            }
        }
    }

    /**
     * 注销账户
     */
    public void unregister(PluginApplication application, OnLoadDataCallback loadCallback) {
        // Sends the current account id and token. Only an accepted response clears local state,
        // the same way logout does, and any other outcome reports false and null.
        UserInfo user = application.getUser();
        if (user == null) {
            if (loadCallback != null) {
                loadCallback.onLoadData(false, null);
            }
            return;
        }
        BasePresenter presenter = new BasePresenter(application, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", presenter.buildDeviceInfo());
        paramMap.put("accountId", user.getAccountId());
        paramMap.put("token", user.getToken());
        HttpUtils.postJson(application.getApiUrl() + "/api/app/account/unregister", presenter.buildHeaders(), paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                if (presenter.isSuccess(resObj)) {
                    application.setUser(null);
                    saveUserToken(application, null);
                    saveAccountId(application, 0);
                    stopPing();
                    if (loadCallback != null) {
                        loadCallback.onLoadData(true, null);
                    }
                } else {
                    if (loadCallback != null) {
                        loadCallback.onLoadData(false, null);
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                if (loadCallback != null) {
                    loadCallback.onLoadData(false, null);
                }
            }
        });
    }
    
    /**
     * Fills {channelId} and {action} in the bridge URL, then appends ts with "?" or "&" depending
     * on whether a query string exists. For example, "/c/{action}" with action "login" becomes
     * "/c/login?ts=<millis>", and "/c?a={action}" becomes "/c?a=login&ts=<millis>". A null
     * captchaAction makes replace throw.
     */
    public void verifyCaptcha(PluginApplication application, Activity activity, String captchaAction, CaptchaCallback captchaCallback) {
        if (TextUtils2.isEmpty(captchaBridgeUrl)) {
            if (captchaCallback != null) {
                captchaCallback.onResult(false, "no captcha service");
            }
            return;
        }

        String pageUrl = captchaBridgeUrl.replace("{channelId}", "" + application.getChannelId());
        pageUrl = pageUrl.replace("{action}", captchaAction);
        if (!pageUrl.contains("?")) {
            pageUrl += "?";
        } else {
            pageUrl += "&";
        }
        pageUrl += "ts=" + System.currentTimeMillis();

        // The result of the check reaches the caller only through the CaptchaWebView callback,
        // which is set before the page loads.
        CaptchaWebView captchaWebView = new CaptchaWebView(activity);
        captchaWebView.setCallback(captchaCallback);
        captchaWebView.loadUrl(pageUrl);
    }

    /**
     * 扣除积分
     *
     * @param application 应用实例
     * @param score 扣除积分数量
     * @param info 扣除原因
     * @param loadCallback 加载回调
     */
    public void deductScore(PluginApplication application, int score, String info, OnLoadDataCallback loadCallback) {
        // Uses isUserMissing rather than a null check and reports 100008 when it is true. Success
        // means status 0 exactly, and the callback gets the response status, or the transport code
        // on failure.
        if (application.isUserMissing()) {
            if (loadCallback != null) {
                loadCallback.onLoadData(false, 100008);
            }
            return;
        }
        String url = application.getApiUrl() + "/api/app/score/deduct";

        BasePresenter presenter = new BasePresenter(application, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", presenter.buildDeviceInfo());
        paramMap.put("accountId", application.getUser().getAccountId());
        paramMap.put("score", score);
        paramMap.put("info", info);

        HttpUtils.postJson(url, presenter.buildHeaders(), paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                int status = resObj.getIntValue("status");
                if (status == 0) {
                    // The account refresh runs asynchronously with no callback, so loadCallback
                    // can fire before the new balance reaches the user object. The refresh also
                    // restarts the heartbeat.
                    fetchAccountInfo(application, null);

                    if (loadCallback != null) {
                        loadCallback.onLoadData(true, status);
                    }
                } else {
                    if (loadCallback != null) {
                        loadCallback.onLoadData(false, status);
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                if (loadCallback != null) {
                    loadCallback.onLoadData(false, code);
                }
            }
        });
    }

    /**
     * 获取账户 ID
     */
    public Long getAccountId(Context context) {
        // Returns a boxed Long and gives 0 when nothing is stored or after logout, so callers must
        // treat 0 as "no account".
        return EncryptedPrefs.getInstance(context).getLong("PLG_CACHE_ACCOUNT_ID", 0L);
    }

    /**
     * 获取用户 Token
     */
    public String getUserToken(Context context) {
        // An absent entry gives "", which is returned unchanged. Otherwise the stored string goes
        // through BunkerCrypto.encryptBytesWithKey with the same last-8-character key that
        // saveUserToken uses. If that returns no bytes or throws, the stored string itself is
        // returned.
        String token = EncryptedPrefs.getInstance(context).getString("PLG_CACHE_USER_TOKEN", "");
        if (TextUtils2.allNotEmpty(token)) {
            String key = AppUtils.getAppKey(context);
            key = key.substring(key.length() - 8);
            try {
                byte[] bytes = BunkerCrypto.encryptBytesWithKey(token, key);
                if (bytes != null && bytes.length > 0) {
                    token = TextUtils2.bytesToUtf8String(bytes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return token;
    }

    /**
     * 获取用户名
     */
    public String getUsername(Context context) {
        return EncryptedPrefs.getInstance(context).getString("PLG_CACHE_USERNAME", null);
    }

    /**
     * 应用配置到指定渠道的登录 Provider
     *
     * @param context      应用上下文
     * @param channelParam 渠道登录参数
     */
    public void applyConfig(Context context, JSONObject channelParam) {
        // Overwrites every flag and the captcha URL on each call; a missing key gives false or
        // null. Providers, however, are created only once, so a later call with a flag off does
        // not remove an existing provider. A null channelParam throws.
        this.captchaBridgeUrl = channelParam.getString("captcha_bridge_url");

        this.canPwdLogin = channelParam.getBooleanValue("can_pwd_login");

        this.canEmailRegister = channelParam.getBooleanValue("can_email_register");

        this.canPhoneRegister = channelParam.getBooleanValue("can_phone_register");

        this.canAnnmLogin = channelParam.getBooleanValue("can_annm_login");

        boolean cwl = channelParam.getBooleanValue("can_wx_login");
        boolean cql = channelParam.getBooleanValue("can_qq_login");
        boolean cdl = channelParam.getBooleanValue("can_dy_login");
        boolean cgl = channelParam.getBooleanValue("can_google_login");
        boolean cfl = channelParam.getBooleanValue("can_facebook_login");

        // WeChat, QQ and Douyin also need a non-empty app id resource to be created. Google and
        // Facebook need only their flag, and Google gets its server client id even when that
        // resource is empty.
        String wxAppId = context.getString(R.string.lib_plugins_wx_app_id);
        String qqAppId = context.getString(R.string.lib_plugins_qq_app_id);
        String douyinAppId = context.getString(R.string.lib_plugins_dy_app_id);
        String googleServerClientId = context.getString(R.string.lib_plugins_google_server_client_id);

        if (cwl && TextUtils2.allNotEmpty(wxAppId)) {
            // Creating a provider only while the field is null keeps repeated applyConfig calls
            // from calling init again on a live provider.
            if (wechatLogin == null) {
                SocialPlugin provider = createProvider(1);
                if (provider != null) {
                    Map<String, String> map = new HashMap<>();
                    map.put("WEIXIN_APP_ID", wxAppId);
                    provider.init(context, map);
                    wechatLogin = provider;
                }
            }
        }

        if (cql && TextUtils2.allNotEmpty(qqAppId)) {
            if (qqLogin == null) {
                SocialPlugin provider = createProvider(2);
                if (provider != null) {
                    Map<String, String> map = new HashMap<>();
                    map.put("QQ_APP_ID", qqAppId);
                    provider.init(context, map);
                    qqLogin = provider;
                }
            }
        }

        if (cdl && TextUtils2.allNotEmpty(douyinAppId)) {
            if (douyinLogin == null) {
                SocialPlugin provider = createProvider(7);
                if (provider != null) {
                    Map<String, String> map = new HashMap<>();
                    map.put("DOUYIN_APP_ID", douyinAppId);
                    provider.init(context, map);
                    douyinLogin = provider;
                }
            }
        }

        if (cgl) {
            if (googleLogin == null) {
                SocialPlugin provider = createProvider(4);
                if (provider != null) {
                    Map<String, String> map = new HashMap<>();
                    // Google receives its server client id under the GA01 key, while Facebook is
                    // initialized with an empty map.
                    map.put("GA01", googleServerClientId);
                    provider.init(context, map);
                    googleLogin = provider;
                }
            }
        }

        if (cfl) {
            if (facebookLogin == null) {
                SocialPlugin provider = createProvider(5);
                if (provider != null) {
                    provider.init(context, new HashMap<>());
                    facebookLogin = provider;
                }
            }
        }
    }

    /**
     * 分页获取积分记录
     *
     * @param application 应用实例
     * @param page 页码
     * @param loadCallback 加载回调
     */
    public void listScoreRecords(PluginApplication application, int page, OnLoadDataCallback loadCallback) {
        // Needs a user. Success means status 0, and the response's number, totalPages and content
        // array are copied into a new ScorePage. Every other outcome reports false and null.
        UserInfo user = application.getUser();
        if (user == null) {
            if (loadCallback != null) {
                loadCallback.onLoadData(false, null);
            }
            return;
        }

        String url = application.getApiUrl() + "/api/app/account/score/list";

        BasePresenter presenter = new BasePresenter(application, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", presenter.buildDeviceInfo());
        paramMap.put("accountId", user.getAccountId());
        paramMap.put("page", page);
        HttpUtils.postJson(url, presenter.buildHeaders(), paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                int status = resObj.getIntValue("status");
                if (status == 0) {
                    JSONObject data = resObj.getJSONObject("data");

                    ScorePage scorePage = new ScorePage();
                    scorePage.setNumber(data.getIntValue("number"));
                    scorePage.setTotalPages(data.getIntValue("totalPages"));
                    // Cleared before filling so the page's content holds only the records from
                    // this response.
                    scorePage.getContent().clear();
                    JSONArray jsonArray = data.getJSONArray("content");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        scorePage.getContent().add(new ScoreRecord(jsonArray.getJSONObject(i)));
                    }
                    if (loadCallback != null) {
                        loadCallback.onLoadData(true, scorePage);
                    }
                } else {
                    if (loadCallback != null) {
                        loadCallback.onLoadData(false, null);
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                if (loadCallback != null) {
                    loadCallback.onLoadData(false, null);
                }
            }
        });
    }

    /**
     * 同步获取 Ticket（阻塞调用当前线程直到返回）
     *
     * @param application
     * @return ticket，未登录或请求失败则返回 null
     */
    public String getTicket(PluginApplication application) {
        // Blocks the calling thread, with no timeout, until fetchTicket reports. If the wait is
        // interrupted, it returns whatever the holder holds, normally null, and the interrupt
        // status is not restored.
        if (application.isUserMissing()) return null;
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array because the lambda can capture only effectively final locals but
        // still has to hand back the ticket.
        final String[] ticketHolder = {null};
        fetchTicket(application, ticket -> {
            ticketHolder[0] = ticket;
            latch.countDown();
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ticketHolder[0];
    }

    /**
     * 异步获取 Ticket
     *
     * @param callback    回调，ticket 为 null 表示失败
     */
    public void fetchTicket(PluginApplication application, TicketCallback callback) {
        // Without a user it reports null at once. Otherwise it posts without the xgm-token header,
        // and any rejection or failure also gives null.
        if (application.isUserMissing()) {
            if (callback != null) callback.onTicket(null);
            return;
        }
        BasePresenter presenter = new BasePresenter(application, null);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("deviceInfo", presenter.buildDeviceInfo());
        String url = application.getApiUrl() + "/api/app/account/ticket";
        Map<String, Object> headersMap = presenter.buildHeaders();
        headersMap.remove("xgm-token");
        HttpUtils.postJson(url, headersMap, paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                String ticket = presenter.isSuccess(resObj) ? resObj.getString("data") : null;
                if (callback != null) callback.onTicket(ticket);
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                if (callback != null) callback.onTicket(null);
            }
        });
    }

    /*
     * 获取客服聊天 ID
     */
    public void getKefuChatId(PluginApplication application, OnLoadDataCallback loadCallback) {
        // A cached KEFU_CHAT_ID is returned without a request. Otherwise an sfid is requested with
        // decimal set to true, stored through putStringWithMode with false, and returned. If the
        // request fails, nothing is stored and the callback gets false.
        String chatId = EncryptedPrefs.getInstance(application).getString("KEFU_CHAT_ID", null);
        if (TextUtils2.isNotEmpty(chatId)) {
            if (loadCallback != null) {
                loadCallback.onLoadData(true, chatId);
            }
        } else {
            getRandomSfid(application, true, (success, extData) -> {
                if (!success) {
                    if (loadCallback != null) {
                        loadCallback.onLoadData(false, null);
                    }
                } else {
                    String sfid = (String) extData;
                    EncryptedPrefs.getInstance(application).putStringWithMode("KEFU_CHAT_ID", sfid, false);
                    if (loadCallback != null) {
                        loadCallback.onLoadData(true, sfid);
                    }
                }
            });
        }
    }

    /**
     * 打开统一登录页面
     *
     * @param activity Activity 上下文
     */
    public void openLoginActivity(Activity activity) {
        Intent intent = new Intent(activity, UnifyLoginActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing login screen in the
        // task and brings that screen forward, rather than stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Same as openLoginActivity.
     */
    public void startLogin(Activity activity) {
        openLoginActivity(activity);
    }

    /**
     * 使用指定登录方式发起登录
     *
     * @param activity      Activity 上下文
     * @param loginType     登录类型
     * @param params        登录参数
     * @param callback      登录回调
     */
    public void loginWithType(Activity activity, int loginType, Map<String, ?> params, LoginCallback callback) {
        // Provider types 1, 2, 4, 5 and 7 fail with code 1 when their provider was not created,
        // and unknown types also fail with code 1. Types 9 and 3 go straight to the server. Type 6
        // makes no request at all.
        SocialPlugin provider = null;
        switch (loginType) {
            case 1: // 微信
                provider = wechatLogin;
                if (provider == null) {
                    if (callback != null) {
                        callback.onError(loginType, 1, activity.getString(R.string.lib_plugins_zbzccfsdl));
                    }
                    return;
                }
                break;
            case 2: // QQ
                provider = qqLogin;
                if (provider == null) {
                    if (callback != null) {
                        callback.onError(loginType, 1, activity.getString(R.string.lib_plugins_zbzccfsdl));
                    }
                    return;
                }
                break;
            case 7: // 抖音
                provider = douyinLogin;
                if (provider == null) {
                    if (callback != null) {
                        callback.onError(loginType, 1, activity.getString(R.string.lib_plugins_zbzccfsdl));
                    }
                    return;
                }
                break;
            case 4: // Google
                provider = googleLogin;
                if (provider == null) {
                    if (callback != null) {
                        callback.onError(loginType, 1, activity.getString(R.string.lib_plugins_zbzccfsdl));
                    }
                    return;
                }
                break;
            case 5: // Facebook
                provider = facebookLogin;
                if (provider == null) {
                    if (callback != null) {
                        callback.onError(loginType, 1, activity.getString(R.string.lib_plugins_zbzccfsdl));
                    }
                    return;
                }
                break;
            case 9: // 匿名
                loginAnonymous((PluginApplication) activity.getApplication(), callback);
                return;
            case 3: // 缓存 Token
                // Type 3 needs a non-empty cached token and otherwise fails with code 2. The
                // account id is not checked, so a missing one goes to the server as 0.
                String token = getUserToken(activity);
                long accountId = getAccountId(activity);
                if (TextUtils2.hasEmpty(token)) {
                    if (callback != null) {
                        callback.onError(loginType, 2, "Login faild");
                    }
                    return;
                }
                loginByToken((PluginApplication) activity.getApplication(), accountId, token, callback);
                return;
            case 6: {
                // params must not be null for type 6, and all three values must be Strings or the
                // casts throw. A missing or empty value fails with code 5. When all three are
                // present, the same params map is handed to onSuccess unchanged.
                String phone = (String) params.get("KAI1");
                String password = (String) params.get("KPD1");
                String verificationCode = (String) params.get("KCPC1");
                if (TextUtils2.hasEmpty(phone, password, verificationCode)) {
                    if (callback != null) {
                        callback.onError(loginType, 5, activity.getString(R.string.lib_common_cscw));
                    }
                    return;
                }
                // 参数齐全时直接交由回调方处理
                if (callback != null) {
                    callback.onSuccess(loginType, params);
                }
                return;
            }
            default:
                if (callback != null) {
                    callback.onError(loginType, 1, activity.getString(R.string.lib_plugins_zbzccfsdl));
                }
                return;
        }
        // Reached only by the five provider types. From here the provider owns the login and the
        // callback.
        provider.login(activity, params, callback);
    }

    /**
     * 退出登录
     *
     * @param application 应用实例
     */
    public void logout(PluginApplication application) {
        // Clears the user, removes the cached token, writes account id 0 and stops the heartbeat.
        // It makes no server request, and it leaves the cached username, password, chat id and
        // every provider in place.
        application.setUser(null);
        saveUserToken(application, null);
        saveAccountId(application, 0L);
        stopPing();
    }
}
