/*
 * Handles the server's reply to the login signing request sent by WeixinPlugin.loginByServer. On a
 * successful reply it reads the signature, timestamp and nonceStr from its data object and starts
 * the QR login on the UI thread. On a failed request or a failed reply it reports error 2 to the
 * caller's LoginCallback.
 */
package app.account;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

import app.callback.LoginCallback;
import app.util2.UiUtils;
import net.renrofen.BasePresenter;
import net.renrofen.JsonApiCallback;

class WeixinLoginCallback extends JsonApiCallback {

    final WeixinPlugin weixinPlugin;
    final BasePresenter presenter;
    final Activity activity;
    final LoginCallback loginCallback;

    WeixinLoginCallback(WeixinPlugin weixinPlugin, BasePresenter presenter, Activity activity, LoginCallback loginCallback) {
        this.weixinPlugin = weixinPlugin;
        this.presenter = presenter;
        this.activity = activity;
        this.loginCallback = loginCallback;
    }

    @Override
    public void onFailure(int code, String message, Object dataObject) {
        // Assumes the failure payload, when present, is a JSONObject; the cast fails otherwise.
        this.onLoginFailure(code, message, (JSONObject) dataObject);
    }

    public void onLoginFailure(int code, String message, JSONObject dataObj) {
        // The platform code 1 is written inline and matches WeixinPlugin.getPlatformCode().
        if (loginCallback != null) loginCallback.onError(1, 2, "login faild");
    }

    public void handleLoginResult(JSONObject dataObj) {
        // What counts as success is decided by the presenter. Only then is data expected to
        // contain all three signing fields.
        if (presenter.isSuccess(dataObj)) {
            JSONObject data = dataObj.getJSONObject("data");
            String sign = data.getString("signature");
            String timestamp = data.getString("timestamp");
            String nonceStr = data.getString("nonceStr");
            // startQrAuth builds a WeixinAuthListener, which shows its QR dialog on the UI thread.
            UiUtils.runOnUiThread(() -> weixinPlugin.startQrAuth(activity, nonceStr, timestamp, sign, loginCallback));
        } else {
            if (loginCallback != null) loginCallback.onError(1, 2, "login faild");
        }
    }

    @Override
    public void onSuccess(Object dataObject) {
        this.handleLoginResult((JSONObject) dataObject);
    }
}
