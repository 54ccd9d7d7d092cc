package pay;

import android.content.Context;
import android.content.Intent;

import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.util2.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat app payment through the WeChat OpenSDK. The server signs the prepay order; this channel
 * hands it to the WeChat app, whose answer comes back to WXPayEntryActivity, which passes its
 * intent to handleIntent.
 */
public class WechatChannel implements PayChannel, IWXAPIEventHandler {
    private static final Logger logger = Logger.forClass(WechatChannel.class);

    private IWXAPI api = null;

    /**
     * Callback of the payment handed to WeChat, waiting for its answer. Only one payment runs at a
     * time; a new one replaces it.
     */
    private PayCallback pendingCallback = null;

    @Override
    public String getChannelName() {
        return "WECHAT_APP";
    }

    @Override
    public void init(Context context, Map params) {
        String appId = (String) params.get("WEIXIN_APP_ID");
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
        api.registerApp(appId);
    }

    @Override
    public void pay(BasePluginActivity activity, Map params, PayCallback callback) {
        if (!api.isWXAppInstalled()) {
            if (callback != null) {
                callback.onFailure(getChannelName(), 4, "WeChat is not installed");
            }
            return;
        }
        if (api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
            if (callback != null) {
                callback.onFailure(getChannelName(), 4, "This WeChat version cannot pay");
            }
            return;
        }
        PayReq req = new PayReq();
        req.appId = (String) params.get("WEIXIN_APP_ID");
        req.partnerId = (String) params.get("WEIXIN_MCH_ID");
        req.prepayId = (String) params.get("WEIXIN_PREPAY_ID");
        req.nonceStr = (String) params.get("WEIXIN_NONCE_STR");
        req.packageValue = (String) params.get("WEIXIN_PACKAGE_VALUE");
        req.timeStamp = (String) params.get("WEIXIN_TIMESTAMP");
        req.sign = (String) params.get("WEIXIN_SIGN");
        if (!req.checkArgs()) {
            if (callback != null) {
                callback.onFailure(getChannelName(), 2, "Bad WeChat order data");
            }
            return;
        }
        pendingCallback = callback;
        if (!api.sendReq(req)) {
            pendingCallback = null;
            if (callback != null) {
                callback.onFailure(getChannelName(), 4, "WeChat did not take the payment");
            }
        }
    }

    /**
     * Reads a WeChat answer delivered to WXPayEntryActivity.
     *
     * @return false when the intent holds no WeChat answer
     */
    public boolean handleIntent(Intent intent) {
        return api != null && api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // WeChat sends no requests to the pay entry.
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return;
        }
        PayCallback callback = pendingCallback;
        pendingCallback = null;
        logger.d("WeChat pay result " + resp.errCode + " " + resp.errStr);
        if (callback == null) {
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Map resultParams = new HashMap();
            resultParams.put("WEIXIN_PREPAY_ID", ((PayResp) resp).prepayId);
            callback.onSuccess(getChannelName(), resultParams);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            callback.onFailure(getChannelName(), 3, resp.errStr);
        } else {
            callback.onFailure(getChannelName(), 4, resp.errStr);
        }
    }

    @Override
    public void handlePending(PayCallback callback) {
        // WeChat keeps no local purchases: an unfinished payment is settled on the server.
        if (callback != null) {
            callback.onFailure(getChannelName(), 7, "No pending WeChat payments");
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // WeChat answers through WXPayEntryActivity, not through onActivityResult.
    }
}
