/*
 * Receives the results of a WeChat QR-code login that runs without the WeChat app: it shows the QR
 * image the SDK produces in a dialog, and it turns the final auth result into a LoginCallback
 * success or error. The dialog lives in the plugin's qrDialog field, so one dialog is reused
 * across attempts. WeixinPlugin.startQrAuth creates this listener and passes the same
 * IDiffDevOAuth that is running the auth, so that cancelling the dialog can stop it.
 */
package app.account;

import app.dialog.PayQrDialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.garrolix.libs.android.login.weixin.R;

import java.util.HashMap;
import java.util.Map;

import app.callback.LoginCallback;
import app.util2.UiUtils;

class WeixinAuthListener implements OAuthListener {

    /**
     * The plugin owns qrDialog and supplies the platform code (1) used in every callback here.
     */
    final WeixinPlugin weixinPlugin;
    final Activity activity;
    final LoginCallback loginCallback;
    final IDiffDevOAuth auth;

    WeixinAuthListener(WeixinPlugin weixinPlugin, Activity activity, LoginCallback loginCallback, IDiffDevOAuth auth) {
        this.weixinPlugin = weixinPlugin;
        this.activity = activity;
        this.loginCallback = loginCallback;
        this.auth = auth;
    }

    @Override
    //授权登录结果处理
    public void onAuthFinish(OAuthErrCode errCode, String authCode) {
        // Dialog work is posted to the UI thread, while the callback below is called directly on
        // the thread that delivers the result. dismiss() does not fire the OnCancelListener, so
        // finishing never also reports a cancel.
        UiUtils.runOnUiThread(() -> {
            if (weixinPlugin.qrDialog != null) {
                weixinPlugin.qrDialog.setQrBitmap(null);
                weixinPlugin.qrDialog.dismiss();
            }
        });
        // The auth code is passed under WEIXIN_LOGIN_CODE, the same key the app-based login uses.
        // Error code 3 means the user cancelled and 2 means any other failure.
        if (errCode == OAuthErrCode.WechatAuth_Err_OK) {
            Map params = new HashMap<>();
            params.put("WEIXIN_LOGIN_CODE", authCode);
            if (loginCallback != null) loginCallback.onSuccess(weixinPlugin.getPlatformCode(), params);
        } else if (errCode == OAuthErrCode.WechatAuth_Err_Cancel) {
            // 取消二维码扫描
            if (loginCallback != null) loginCallback.onError(weixinPlugin.getPlatformCode(), 3, "login cancel");
        } else {
            // 其他二维码扫码失败的错误
            if (loginCallback != null) loginCallback.onError(weixinPlugin.getPlatformCode(), 2, "login faild");
        }
    }

    @Override
    //展示二维码回调
    public void onAuthGotQrcode(String qrcodeImgPath, byte[] qrcodeBuffer) {
        // Decoded before switching threads, so the UI thread only attaches the finished bitmap.
        Bitmap bmp = BitmapFactory.decodeByteArray(qrcodeBuffer, 0, qrcodeBuffer.length, new BitmapFactory.Options());
        UiUtils.runOnUiThread(() -> {
            // Created lazily on the first QR image and kept for later attempts.
            if (weixinPlugin.qrDialog == null) {
                weixinPlugin.qrDialog = new PayQrDialog(activity);
            }

            // 取消二维码弹窗
            weixinPlugin.qrDialog.setOnCancelListener(dialog -> {
                weixinPlugin.qrDialog.setQrBitmap(null);
                if (loginCallback != null) loginCallback.onError(weixinPlugin.getPlatformCode(), 3, "login cancel");
                auth.stopAuth();
            });
            weixinPlugin.qrDialog.setTitle(activity.getString(R.string.lib_plugins_dksmsys, activity.getString(R.string.lib_plugins_wx)));
            weixinPlugin.qrDialog.setQrBitmap(bmp);
            // Showing a dialog on a finishing or destroyed activity would fail, so in that case
            // the bitmap is set but the dialog is not shown.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                weixinPlugin.qrDialog.show();
            }
        });
    }

    @Override
    //二维码扫描完成，手机确认页面消失
    public void onQrcodeScanned() {
    }
}
