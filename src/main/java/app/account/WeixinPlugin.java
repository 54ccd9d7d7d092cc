/*
 * Connects the app's social plugin interface to the WeChat SDK for login, sharing,
 * customer-service chat and mini-program launch. init must run first with WEIXIN_APP_ID; until
 * then api is null and each entry point reports an error. Login uses the WeChat app when it is
 * installed. Otherwise it asks the backend for a signature and runs a QR login through
 * WeixinLoginCallback, startQrAuth and WeixinAuthListener. Results from the app come back through
 * onActivityResult or handleIntent into onResp, which routes them by type to handlers. Those
 * handlers read the callbacks and auth state stored when the request was sent.
 */
package app.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrolix.libs.android.login.weixin.R;
import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import app.callback.CustomerServiceCallback;
import app.callback.LoginCallback;
import app.callback.MiniProgramCallback;
import app.callback.ShareCallback;
import app.dialog.PayQrDialog;
import app.plugin.PluginApplication;
import app.util.CloseUtils;
import app.util.TextUtils2;
import app.util2.AppUtils;
import app.util2.Logger;
import net.renrofen.BasePresenter;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class WeixinPlugin implements SocialPlugin, IWXAPIEventHandler {

    static final Logger LOG = Logger.forClass(WeixinPlugin.class);

    /**
     * Stays null unless init received WEIXIN_APP_ID. Every method that talks to WeChat checks it
     * first.
     */
    private IWXAPI api = null;
    private String appId = null;
    /**
     * Set to "ts_" plus the current millis for each app login, and compared with the state echoed
     * back in SendAuth.Resp.
     */
    private String authState = null;
    /**
     * Overwritten by each login call, so a late response goes to the most recent caller.
     */
    private LoginCallback loginCallback = null;
    /**
     * Set only when a chat request is actually sent, and cleared after a successful response.
     */
    private CustomerServiceCallback customerServiceCallback = null;

    /**
     * Package-private so WeixinAuthListener can create, reuse, refill and dismiss it on the UI
     * thread.
     */
    PayQrDialog qrDialog = null;

    @Override
    public void init(Context context, Map params) {
        if (params.containsKey("WEIXIN_APP_ID")) {
            appId = (String) params.get("WEIXIN_APP_ID");
            // The third argument asks the SDK to check the app signature.
            api = WXAPIFactory.createWXAPI(context, appId, true);
            api.registerApp(appId);
            // When WeChat broadcasts a refresh, the app id is registered again. The receiver is
            // exported because the broadcast comes from the WeChat app, which is another process.
            ContextCompat.registerReceiver(context,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            api.registerApp(appId);
                        }
                    },
                    new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP),
                    ContextCompat.RECEIVER_EXPORTED
            );
        }
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // handleIntent parses a WeChat result carried by the intent and calls onResp on this
        // plugin. The method always returns false.
        if (api != null && data != null) {
            api.handleIntent(data, this);
        }
        return false;
    }

    @Override
    public void share(Activity activity, Map params, ShareCallback shareCallback) {
        if (api == null) {
            if (shareCallback != null) shareCallback.onError(getPlatformCode(), 1, "not init");
            return;
        }
        // An empty map is rejected with the same parameter error code, 100011, used for every
        // missing share field.
        if (params == null || params.size() <= 0) {
            if (shareCallback != null) shareCallback.onError(getPlatformCode(), 100011, "params is not");
            return;
        }
        WXMediaMessage msg = new WXMediaMessage();
        String title = (String) params.get("SHARE_TITLE");
        String content = (String) params.get("SHARE_CONTENT");
        Bitmap thumbBitmap = (Bitmap) params.get("SHARE_THUMB_BITMAP");
        if (TextUtils2.isNotEmpty(title)) {
            msg.title = title;
        }
        if (TextUtils2.isNotEmpty(content)) {
            msg.description = content;
        }
        // The thumbnail is JPEG-compressed at quality 100 before it is attached.
        if (thumbBitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            msg.thumbData = baos.toByteArray();
            CloseUtils.closeQuietly(baos);
        }
        // SHARE_TYPE must be present as an Integer, since it is unboxed directly. Title, content
        // and thumbnail have already been set on msg whatever the type.
        int shareType = (int) params.get("SHARE_TYPE");
        // Supported types are 1 text, 2 image, 5 file, 6 web page and 7 mini program. Any other
        // value, for example 3, reaches default and reports 100011 with the type in the message.
        switch (shareType) {
            case 1: { // text
                if (TextUtils2.isEmpty(content)) {
                    if (shareCallback != null) shareCallback.onError(getPlatformCode(), 100011, "SHARE_CONTENT is empty");
                    return;
                }
                WXTextObject textObject = new WXTextObject();
                textObject.text = content;
                msg.mediaObject = textObject;
                break;
            }
            case 2: { // image
                Uri uri = (Uri) params.get("SHARE_IMAGE_URI");
                if (uri == null) {
                    if (shareCallback != null) shareCallback.onError(getPlatformCode(), 100011, "SHARE_IMAGE_URI is null");
                    return;
                }
                WXImageObject imageObject = new WXImageObject();
                // The SDK receives the Uri as a string path. No file access happens here.
                imageObject.imagePath = uri.toString();
                msg.mediaObject = imageObject;
                break;
            }
            case 6: { // web page
                String shareUrl = (String) params.get("SHARE_URL");
                if (TextUtils2.isEmpty(shareUrl)) {
                    if (shareCallback != null) shareCallback.onError(getPlatformCode(), 100011, "SHARE_URL is null");
                    return;
                }
                WXWebpageObject webpageObject = new WXWebpageObject();
                webpageObject.webpageUrl = shareUrl;
                msg.mediaObject = webpageObject;
                break;
            }
            case 5: { // file
                Uri fileUri = (Uri) params.get("SHARE_FILE_URI");
                if (fileUri == null) {
                    if (shareCallback != null) shareCallback.onError(getPlatformCode(), 100011, "SHARE_FILE_URI is null");
                    return;
                }
                WXFileObject fileObject = new WXFileObject();
                fileObject.filePath = fileUri.toString();
                msg.mediaObject = fileObject;
                break;
            }
            case 7: { // mini program
                String miniAppId = (String) params.get("SHARE_MINI_APP_ID");
                if (TextUtils2.isEmpty(miniAppId)) {
                    if (shareCallback != null) shareCallback.onError(getPlatformCode(), 100011, "SHARE_MINI_APP_ID is null");
                    return;
                }
                String miniAppPath = (String) params.get("SHARE_MINI_APP_PATH");
                if (TextUtils2.isEmpty(miniAppPath)) {
                    if (shareCallback != null) shareCallback.onError(getPlatformCode(), 100011, "SHARE_MINI_APP_PATH is null");
                    return;
                }
                String miniAppWebPageUrl = (String) params.get("MINI_APP_WEB_PAGE_URL");
                // All three mini-program fields are required. The web page URL is the fallback for
                // clients that cannot open mini programs.
                if (TextUtils2.isEmpty(miniAppWebPageUrl)) {
                    if (shareCallback != null) shareCallback.onError(getPlatformCode(), 100011, "MINI_APP_WEB_PAGE_URL is null");
                    return;
                }
                WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE; // 正式版
                miniProgramObj.userName = miniAppId;     // 小程序原始id
                miniProgramObj.path = miniAppPath;            //小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"
                miniProgramObj.webpageUrl = miniAppWebPageUrl; // 兼容低版本的网页链接
                // Asks the SDK to include a share ticket with the share.
                miniProgramObj.withShareTicket = true;
                msg.mediaObject = miniProgramObj;
                break;
            }
            default:
                if (shareCallback != null) shareCallback.onError(getPlatformCode(), 100011, "unspoort share type " + shareType);
                return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A millisecond timestamp serves as the transaction id, so two shares in the same
        // millisecond get the same id.
        req.transaction = "" + System.currentTimeMillis();
        req.message = msg;
        // Always shares to a chat session. shareCallback receives only the validation errors
        // above; a successful send is not reported to it here.
        req.scene = SendMessageToWX.Req.WXSceneSession;   //分享到朋友会话
        this.api.sendReq(req);
    }

    @Override
    public void login(Activity activity, Map itemMap, LoginCallback loginCallback) {
        // Checks in order: not initialised gives error 1. WeChat installed uses the app. Not
        // installed but online uses the server QR flow. Not installed and offline gives error 7.
        if (api == null) {
            if (loginCallback != null) loginCallback.onError(getPlatformCode(), 1, "Login method is not supported yet");
        } else {
            if (api.isWXAppInstalled()) {
                loginByApp(activity, itemMap, loginCallback);
            } else {
                if (AppUtils.isNetworkAvailable()) {
                    loginByServer(activity, itemMap, loginCallback);
                } else {
                    if (loginCallback != null) loginCallback.onError(getPlatformCode(), 7, activity.getString(R.string.lib_login_weixin_wxwazwfdl));
                }
            }
        }
    }

    /**
     * Checks installation again because this path also works when called on its own. The callback
     * is stored before the request is sent so that onResp can find it.
     */
    private void loginByApp(Activity activity, Map itemMap, LoginCallback loginCallback) {
        if (!api.isWXAppInstalled()) {
            if (loginCallback != null) loginCallback.onError(getPlatformCode(), 7, activity.getString(R.string.lib_login_weixin_wxwazwfdl));
            return;
        }
        this.loginCallback = loginCallback;
        // send oauth request
        this.authState = "ts_" + System.currentTimeMillis();
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = authState;
        this.api.sendReq(req);

        // handle a response already carried by the activity's intent
        this.api.handleIntent(activity.getIntent(), this);
    }

    /**
     * Stores the callback, then posts the device info to the backend's sdksign endpoint.
     * WeixinLoginCallback turns the reply into a QR login.
     */
    private void loginByServer(Activity activity, Map itemMap, LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
        PluginApplication application = PluginApplication.getInstance();
        BasePresenter presenter = new BasePresenter(application, null);

        Map map = new HashMap<>();
        map.put("deviceInfo", presenter.buildDeviceInfo());

        String url = application.getApiUrl() + "/api/app/account/login/wx/sdksign";
        Map headerMap = presenter.buildHeaders();
        // The login token header is removed because the user is not signed in yet when the request
        // is made.
        headerMap.remove("xgm-token");

        HttpUtils.postJson(url, headerMap, map, new WeixinLoginCallback(this, presenter, activity, loginCallback));
    }

    /**
     * Called by WeixinLoginCallback on the UI thread with the values the server signed. The
     * listener gets the same IDiffDevOAuth so that it can stop it if the dialog is cancelled.
     */
    final void startQrAuth(Activity activity, String nonceStr, String timestamp, String signature, LoginCallback loginCallback) {
        IDiffDevOAuth diffDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth();
        diffDevOAuth.auth(appId, "snsapi_userinfo", nonceStr, timestamp, signature, new WeixinAuthListener(this, activity, loginCallback, diffDevOAuth));
    }

    @Override
    public void loadData(Activity activity, OnLoadDataCallback callback) {
        // No data is loaded. The caller is always told false with code 1.
        if (callback != null) callback.onLoadData(false, 1);
    }

    /**
     * Used as the platform argument in every callback from this plugin.
     */
    public int getPlatformCode() {
        return 1;
    }

    @Override
    public void callMethod(Context activity, Map params, CustomerServiceCallback callback) {
        // Both the corp id and the URL are required. If either is empty, error 2 is reported with
        // a localized message, before the init check.
        String wxcccid = (String) params.get("WXCCCID");
        String wxccurl = (String) params.get("WXCCCURL");
        if (TextUtils2.hasEmpty(wxcccid, wxccurl)) {
            if (callback != null) callback.onError(getPlatformCode(), 2, activity.getString(R.string.lib_login_weixin_csqs));
            return;
        }
        if (api == null) {
            if (callback != null) callback.onError(getPlatformCode(), 1, "open customer service method is not supported yet");
        } else {
            // Older WeChat versions cannot open customer-service chat, so they get error 4 and the
            // callback is not stored.
            if (api.getWXAppSupportAPI() >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
                this.customerServiceCallback = callback;
                WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
                req.corpId = wxcccid;
                req.url = wxccurl;
                api.sendReq(req);
            } else {
                if (callback != null) callback.onError(getPlatformCode(), 4, "wx version is not supported, need upgrade");
            }
        }
    }

    @Override
    public void openApp(Context activity, Map params, MiniProgramCallback callback) {
        String wxoat01 = (String) params.get("WXOAT01");
        String wxmaoi02 = (String) params.get("WXMAOI02");
        String wxmap03 = (String) params.get("WXMAP03");
        // The type and the mini-program id are required. The page path in WXMAP03 is optional.
        if (TextUtils2.hasEmpty(wxoat01, wxmaoi02)) {
            if (callback != null) callback.onError(getPlatformCode(), 2, activity.getString(R.string.lib_login_weixin_csqs));
            return;
        }
        // WXOATMA04, compared without regard to case, is the only supported type. Any other value
        // gets error 1.
        if (!"WXOATMA04".equalsIgnoreCase(wxoat01)) {
            if (callback != null) callback.onError(getPlatformCode(), 1, "open app type " + wxoat01 + " is not supported yet");
            return;
        }
        if (api != null) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = wxmaoi02; // 填小程序原始id
            if (TextUtils2.isNotEmpty(wxmap03)) {
                req.path = wxmap03;
            }
            // Always opens the release version of the mini program.
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 正式版:0，测试版:1，体验版:2
            // The callback is not stored, so it receives only the errors above and nothing after a
            // launch.
            api.sendReq(req);
        } else {
            if (callback != null) callback.onError(getPlatformCode(), 2, "openApp method is not supported yet");
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * A null response and any type other than auth, mini-program launch or customer-service chat
     * are ignored.
     */
    @Override
    public void onResp(BaseResp resp) {
        if (resp != null) {
            if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                handleAuthResponse(resp);
            } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
                handleLaunchMiniProgramResponse(resp);
            } else if (resp.getType() == ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT) {
                handleCustomerServiceResponse(resp);
            }
        }
    }

    /**
     * Uses the loginCallback and authState stored by the last login. The type is checked again so
     * the method is safe to call directly.
     */
    public void handleAuthResponse(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                SendAuth.Resp authResp = (SendAuth.Resp) resp;
                // The state check runs only if authState was set by an app login. With authState
                // null, any returned code is accepted. A state of "ts_999" against a stored
                // "ts_123" yields error 2.
                if (TextUtils2.isNotEmpty(authState) && !authState.equals(authResp.state)) {
                    if (loginCallback != null)
                        loginCallback.onError(getPlatformCode(), 2, "login faild");
                } else {
                    String code = authResp.code;
                    Map params = new HashMap<>();
                    params.put("WEIXIN_LOGIN_CODE", code);
                    if (loginCallback != null) loginCallback.onSuccess(getPlatformCode(), params);
                }
            } else {
                if (loginCallback != null) {
                    // A user cancel maps to 3 and every other error code maps to 2, the same codes
                    // the QR path uses.
                    if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                        loginCallback.onError(getPlatformCode(), 3, "login cancel");
                    } else {
                        loginCallback.onError(getPlatformCode(), 2, "login faild");
                    }
                }
            }
        }
    }

    /**
     * Only a successful launch response gets past the two guards. extMsg is then read from it into
     * a local map.
     */
    public void handleLaunchMiniProgramResponse(BaseResp resp) {
        if (resp.getType() != ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) return;
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) return;
        WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) resp;
        String extMsg = launchMiniProgramResp.extMsg; // 对应小程序组件 <button open-type="launchApp"> 中的 app-parameter 属性
        Map result = new HashMap<>();
        result.put("extMsg", extMsg);
    }

    /**
     * Success reports an empty map and clears the stored callback. On error the callback is left
     * set, so a later response could reach it again.
     */
    public void handleCustomerServiceResponse(BaseResp resp) {
        if(resp.getType() == ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // 返回码，0表示正常返回。
                Map result = new HashMap<>();
                if (customerServiceCallback != null) {
                    customerServiceCallback.onSuccess(getPlatformCode(), result);
                    customerServiceCallback = null;
                }
            } else {
                if (customerServiceCallback != null) {
                    // As with login, a user cancel maps to 3 and every other error maps to 2.
                    if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                        customerServiceCallback.onError(getPlatformCode(), 3, "open customer chat cancel");
                    } else {
                        customerServiceCallback.onError(getPlatformCode(), 2, "open customer chat faild");
                    }
                }
            }
        }
    }
}
