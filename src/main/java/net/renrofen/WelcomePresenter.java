/*
 * Drives the start screen's config step. loadConfig posts the channel id with device info, and
 * handleConfig applies the answer to the application, analytics, crash catching, ads, accounts and
 * payments. It then ends in one of three ways: closeScreen when the package is newer than
 * current_version, showUpdate when an update is required, or autoLogin, which tries login type 3,
 * may fall back to anonymous login, and then calls navigateNext. A failed request, a non-zero
 * status and an exception while applying the config all end in the same toast.
 */
package net.renrofen;

import android.os.Handler;
import android.os.Looper;

import ads.AdManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.ntcrash.NativeCrashCatcher;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import app.account.AccountManager;
import app.model.BannerItem;
import app.plugin.PluginApplication;
import app.util.TextUtils2;
import app.util2.AppUtils;
import app.util2.Logger;

import app.callback.LoginCallback;

import pay.PaymentManager;

import plugins.statistics.Analytics;

import ui.AgreementView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 开屏Presenter
 */
public class WelcomePresenter extends BasePresenter implements ConfigApi {

    private static final Logger logger = Logger.forTag("WelcomePresenter");
    /**
     * Holds the same object as BasePresenter.view, kept as AgreementView for showUpdate,
     * closeScreen and navigateNext.
     */
    private AgreementView view;

    public WelcomePresenter(PluginApplication application, AgreementView view) {
        super(application, view);
        this.view = view;
    }

    @Override
    public void loadConfig(int channelId) {
        String url = application.getApiUrl() + "/api/app/config/info";
        Map data = new HashMap();
        data.put("deviceInfo", buildDeviceInfo());
        data.put("channelId", channelId);

        HttpUtils.postJson(url, buildHeaders(), data, new JsonApiCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject resultJson) {
                int status = resultJson.getIntValue("status");
                // Only status 0 gets as far as handleConfig. Any other status shows the network
                // toast and the flow stops.
                if (status == 0) {
                    JSONObject dataJson = resultJson.getJSONObject("data");
                    handleConfig(dataJson);
                } else {
                    if (view != null) {
                        view.showToast(R.string.lib_plugins_wlcxyc);
                    }
                }
            }

            @Override
            public void handleFailure(int httpCode, String msg, JSONObject resultJson) {
                if (view != null) {
                    view.showToast(R.string.lib_plugins_wlcxyc);
                }
            }
        });
    }

    /**
     * 处理返回的配置信息
     */
    private void handleConfig(JSONObject dataJson) {
        // Any exception counts as a failed config: the view shows the same error as a failed request.
        try {
            // Versions compare part by part, numerically (compareVersions): "1.10.0" is above "1.9.0".
            String pkgVer = AppUtils.getVersionName(application).toLowerCase().trim();
            String currentVersion = dataJson.getString("current_version");
            String minVersion = dataJson.getString("min_version");
            String updateText = dataJson.getString("version_tips");
            String updateUrl = dataJson.getString("apk_url");
            String apiUrl = dataJson.getString("api_url");
            String vipUrl = dataJson.getString("vip_privileges_url");
            // The URL is stored only when, trimmed and lowercased, it begins with "http". The
            // stored value is the untrimmed original.
            if (TextUtils2.isNotEmpty(apiUrl) && apiUrl.trim().toLowerCase().startsWith("http")) {
                EncryptedPrefs.getInstance(application).putString("api_url", apiUrl);
            }
            // These three keys must be present: getBoolean returns a Boolean, and unboxing a
            // missing one throws into the outer catch, which reports the config as failed.
            boolean kefuSupport = dataJson.getBoolean("menu_support");
            boolean adApkDownloadConfirm = dataJson.getBoolean("ad_apk_download_confirm");
            boolean logEnabled = dataJson.getBoolean("log");
            // ad_round becomes 0 when missing, because getIntValue falls back to 0.
            int adRound = dataJson.getIntValue("ad_round");
            String feedbackUrl = dataJson.getString("feedback_url");
            String shareContent = dataJson.getString("share_content");
            String qrcodeUrl = dataJson.getString("qrcode_url");
            String tutorialUrl = dataJson.getString("tutorial_url");

            // track_event defaults to false when missing, while track_error and track_crash
            // default to true when absent.
            boolean trackEvent = dataJson.getBooleanValue("track_event");
            boolean trackError = true;
            if (dataJson.containsKey("track_error")) {
                trackError = dataJson.getBooleanValue("track_error");
            }
            boolean trackCrash = true;
            if (dataJson.containsKey("track_crash")) {
                trackCrash = dataJson.getBooleanValue("track_crash");
            }
            // A missing custom_data becomes an empty object, so the later getBooleanValue and
            // containsKey calls need no null check.
            JSONObject remoteConfig = dataJson.getJSONObject("custom_data");
            if (remoteConfig == null) {
                remoteConfig = new JSONObject();
            }

            Analytics.getInstance().setTrackEvent(trackEvent);
            Analytics.getInstance().setTrackError(trackError);

            /**
             * 是否收集native错误, 是否拦截崩溃
             */
            if (application.shouldSwallowNativeCrash() && trackCrash) {
                // Posting to the main looper makes enableCrashReport and getActivity run on the
                // main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Analytics.getInstance().enableCrashReport();
                    if (view != null) {
                        NativeCrashCatcher.setLastActivityName(view.getActivity().getClass().getSimpleName());
                    }
                });
            }

            // These settings are applied before the version checks, so they hold even on the
            // early-return path below.
            application.setLogEnabled(logEnabled);
            application.setAdRound(adRound);
            application.setFeedbackUrl(feedbackUrl);
            application.setShareContent(shareContent);
            application.setQrcodeUrl(qrcodeUrl);
            application.setTutorialUrl(tutorialUrl);
            application.setUpdateUrl(updateUrl);
            application.setVipUrl(vipUrl);
            application.setAdApkDownloadConfirm(adApkDownloadConfirm);
            application.setRemoteConfig(remoteConfig);
            application.setSplashShown(true);

            Logger.setGlobalEnabled(application.isLogEnabled());

            // A package version above current_version closes the start screen and stops here, so
            // no login, ad or payment config is applied.
            if (TextUtils2.allNotEmpty(currentVersion) && compareVersions(pkgVer, currentVersion) > 0) {
                application.setUpdateRequired(true);
                view.closeScreen();
                return;
            }
            // Ad config and the kefu flag apply only when the package version is at or below
            // min_version ignoring case; a missing min_version applies neither.
            if (TextUtils2.isNotEmpty(minVersion) && compareVersions(pkgVer, minVersion) <= 0) {
                application.setUpdateRequired(false);
                application.setKefuEnabled(kefuSupport);
                AdManager.getInstance().applyConfig(application, dataJson);
            }
            // Account and payment config apply whenever the current_version check passes, whatever
            // min_version says.
            AccountManager.getInstance().applyConfig(application, dataJson);
            PaymentManager.getInstance().initChannels(application, dataJson);

            // recommend_apps arrives as a JSON string and is parsed separately. A parse failure is
            // caught here, so the config carries on without a plugin list.
            String recommendAppsStr = dataJson.getString("recommend_apps");
            if (TextUtils2.allNotEmpty(recommendAppsStr)) {
                try {
                    JSONArray recommendAppsJsonArray = JSON.parseArray(recommendAppsStr);
                    List<BannerItem> list = new ArrayList<>();
                    for (int i = 0; i < recommendAppsJsonArray.size(); i++) {
                        JSONObject o = recommendAppsJsonArray.getJSONObject(i);
                        BannerItem item = new BannerItem(o);
                        list.add(item);
                    }
                    application.setPluginList(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            boolean need2Update = false;
            // Forced update when the package version is below min_version; an empty or missing
            // min_version never forces one.
            if (!TextUtils2.isEmpty(minVersion) && compareVersions(pkgVer, minVersion.toLowerCase().trim()) < 0) {
                // For example, package "1.2.0" against min_version "1.3" compares as 2 < 3, so an
                // update is forced.
                need2Update = true;
            }
            // When no update is forced yet and custom_data sets pers_upgr, an update is also
            // required once the days since pref_istt reach peup_inda (default 15) and pref_lacc
            // exceeds peup_laco (default 45). A missing pref_istt counts as now (0 days), and a
            // missing pref_lacc counts as 1.
            boolean persUpgr = remoteConfig.getBooleanValue("pers_upgr");
            if (!need2Update && persUpgr) {
                long instt = EncryptedPrefs.getInstance(application).getLong("pref_istt", System.currentTimeMillis());
                long lacc = EncryptedPrefs.getInstance(application).getLong("pref_lacc", 1L);
                long lacco;
                long inda;
                if (remoteConfig.containsKey("peup_laco")) {
                    lacco = remoteConfig.getIntValue("peup_laco");
                } else {
                    lacco = 45;
                }
                if (remoteConfig.containsKey("peup_inda")) {
                    inda = remoteConfig.getIntValue("peup_inda");
                } else {
                    inda = 15;
                }
                long interval = System.currentTimeMillis() - instt;
                // Integer division by 86,400,000 ms truncates, so 47 hours counts as 1 day. With
                // the defaults, 20 days and a pref_lacc of 50 meet both tests.
                long days = interval / (24 * 60 * 60 * 1000);
                if (days >= inda && lacc > lacco) {
                    need2Update = true;
                }
            }
            // A required update shows the prompt and skips login. Otherwise login runs and then
            // navigation.
            if (need2Update) {
                application.setUpdateRequired(true);
                view.showUpdate(updateText, updateUrl);
            } else {
                autoLogin();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (view != null) {
                view.showToast(R.string.lib_plugins_wlcxyc);
            }
        }
    }

    /**
     * Compares two version names part by part, numerically where both parts are numbers and
     * ignoring case otherwise; a missing part counts as 0, so "1.10" is above "1.9" and "1.0"
     * equals "1.0.0".
     */
    private static int compareVersions(String a, String b) {
        String[] as = a.trim().split("\\.");
        String[] bs = b.trim().split("\\.");
        // The loop runs to the longer array, padding the shorter one with "0".
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            String x = i < as.length ? as[i].trim() : "0";
            String y = i < bs.length ? bs[i].trim() : "0";
            // Parts of up to 18 digits always fit in a long, so parseLong cannot overflow. Longer
            // or non-numeric parts compare as text: "1.0-beta" against "1.0" compares "0-beta"
            // with "0" and ranks higher.
            int c = x.matches("\\d{1,18}") && y.matches("\\d{1,18}")
                    ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareToIgnoreCase(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * 匿名登录
     */
    public void loginAnonymously() {
        Map data = new HashMap();
        // Login type 9 is sent with an empty map. Success and failure both call navigateNext, so
        // the screen always moves on.
        AccountManager.getInstance().loginWithType(view.getActivity(), 9, data, new LoginCallback() {
            @Override
            public void onSuccess(int loginType, Map data) {
                view.navigateNext();
            }

            @Override
            public void onError(int loginType, int errCode, String errMsg) {
                view.navigateNext();
            }

        });
    }

    /**
     * 登录后进入下一页
     */
    @Override
    public void autoLogin() {
        Map data = new HashMap();
        // Login type 3 is sent with an empty map. Success goes straight to the next screen.
        AccountManager.getInstance().loginWithType(view.getActivity(), 3, data, new LoginCallback() {
            @Override
            public void onSuccess(int loginType, Map data) {
                view.navigateNext();
            }

            @Override
            public void onError(int loginType, int errCode, String errMsg) {
                // On failure, anonymous login is tried only when the has_annm_login pref is false
                // and custom_data sets auto_annm_login. Otherwise the view moves on without a
                // login.
                boolean annmLogin = EncryptedPrefs.getInstance(application).getBoolean("has_annm_login", Boolean.FALSE);
                boolean autoAnnmLogin = application.getRemoteConfig().getBooleanValue("auto_annm_login");
                if (!annmLogin && autoAnnmLogin) {
                    loginAnonymously();
                } else {
                    view.navigateNext();
                }
            }
        });
    }
}
