/*
 * Stand-in for the app's API server (see ApiServer): the app config that /api/app/config/info
 * serves to WelcomePresenter.handleConfig, AccountManager.applyConfig and PaymentManager.initChannels.
 * Tests change it through ApiServer.setConfigValue / setCustomData.
 */
package apiserver;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

final class AppConfig {

    private final JSONObject values = new JSONObject(true);
    private final JSONObject customData = new JSONObject(true);

    AppConfig(String url) {
        // current_version / min_version are left unset: the stand-in publishes no other build, so
        // each client gets its own version back (no update prompt) until a test sets them.
        values.put("version_tips", "A new version is available.");
        values.put("apk_url", url + ApiServer.APK_PATH);
        values.put("api_url", url);
        values.put("vip_privileges_url", url + "/pages/vip");
        values.put("menu_support", true);
        values.put("ad_apk_download_confirm", true);
        values.put("log", false);
        values.put("ad_round", 3);
        values.put("feedback_url", url + "/pages/feedback");
        values.put("share_content", "Compress and edit photos: " + url + ApiServer.APK_PATH);
        values.put("qrcode_url", url + "/pages/qrcode");
        values.put("tutorial_url", url + "/pages/tutorial");
        values.put("track_event", true);
        values.put("track_error", true);
        values.put("track_crash", true);
        // recommend_apps is a JSON array carried as a string.
        values.put("recommend_apps", "[]");
        // Login: anonymous accounts only. Payment: the Alipay and WeChat channels (their stand-ins
        // never pay).
        values.put("can_annm_login", true);
        values.put("can_pwd_login", false);
        values.put("can_wx_login", false);
        values.put("can_qq_login", false);
        values.put("can_dy_login", false);
        values.put("can_google_login", false);
        values.put("can_facebook_login", false);
        values.put("can_ali_pay", true);
        values.put("can_wx_pay", true);
        values.put("can_google_pay", false);

        customData.put("auto_annm_login", true);
        customData.put("score_mall_enable", true);
        customData.put("redeem_enable", true);
    }

    void register(Map<String, ApiServer.Endpoint> api) {
        api.put("/api/app/config/info", this::info);
    }

    void set(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    void omit(String key) {
        // a null value overrides the default and is not serialized
        values.put(key, null);
    }

    void setCustom(String key, Object value) {
        if (value == null) {
            customData.remove(key);
        } else {
            customData.put(key, value);
        }
    }

    private Object info(ApiServer.Call call) {
        JSONObject data = new JSONObject(true);
        JSONObject deviceInfo = call.body.getJSONObject("deviceInfo");
        String clientVersion = deviceInfo == null ? null : deviceInfo.getString("version");
        data.put("current_version", clientVersion);
        data.put("min_version", clientVersion);
        data.putAll(values);
        data.put("custom_data", customData.clone());
        return data;
    }
}
