/*
 * Reports page views, click events and errors to a statistics server as HTTP GET queries.
 * setConfig must run first: it stores the site id and channel, loads or creates a persisted device
 * id, and fills the user agent, version, language and resolution fields; init returns at once
 * while appId or channel is flagged empty. trackActivity, trackEvent and trackError each build a
 * parameter map and hand it to sendRequest, which adds the shared fields and starts the request.
 * init also installs an uncaught-exception handler that saves the crash to encrypted prefs and
 * restarts the app, and reports a crash saved by the previous run.
 */
package plugins.statistics;

import app.plugin.PluginApplication;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import app.account.AccountManager;
import http.StringCallback;
import app.util.ByteUtils;
import app.util.IdGenerator;
import app.util.TextUtils2;
import app.util2.AppUtils;
import app.util2.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.libs.android.plugins.utils.HttpUtils;
import com.garrolix.libs.android.statistics.R;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MatomoStatistics implements StatisticsService {

    private static Logger logger = Logger.forClass(MatomoStatistics.class);
    /**
     * Shared by all instances: it seeds the device-id generator and gives each request its 0 to
     * 9999 rand value.
     */
    private static final Random random = new Random();

    /**
     * Filled by setConfig and null before it; sendRequest skips each optional one that is empty,
     * but puts idsite as it stands.
     */
    private String appId = null;
    private String channel = null;
    private String deviceId = null;
    private String userAgent = null;
    private String appVersion = null;
    private String language = null;
    private String resolution = null;

    @Override
    public void trackActivity(Activity activity) {
        if (Analytics.getInstance().isTrackingEnabled() == false) {
            return;
        }

        trackPageView(activity, activity.getClass().getSimpleName(), activity.getClass().getName());
    }

    private void trackClickEvent(Context context, String eventName) {
        // Value is fixed at "1"; null category and action fall to the defaults in
        // trackEventFields.
        trackEventFields(context, eventName, "1", null, null);
    }

    private void trackEventFields(Context context, String name, String value, String category, String action) {
        Map params = new HashMap();

        // Concatenating with "" turns a null title into the text "null".
        if (context instanceof Activity)
            params.put("action_name", "" + ((Activity) context).getTitle());

        // Empty inputs get defaults: trackEvent(ctx, "share") sends e_c=custom_events,
        // e_a=Clicked, e_n=share, e_v=1.
        if (!TextUtils2.isNotEmpty(category)) {
            category = "custom_events";
        }

        if (!TextUtils2.isNotEmpty(action)) {
            action = "Clicked";
        }

        params.put("e_c", category);
        params.put("e_a", action);
        params.put("e_n", name);
        params.put("e_v", TextUtils2.isNotEmpty(value) ? value : "1");

        sendRequest(context, params, null);
    }

    private void trackPageView(Context context, String actionName, String url) {
        Map params = new HashMap();

        if (TextUtils2.isNotEmpty(actionName)) {
            params.put("action_name", actionName);
        }

        if (TextUtils2.isNotEmpty(url)) {
            if (!url.trim().toLowerCase().startsWith("http://") && !url.trim().toLowerCase().startsWith("https://")) {
                url = "https://" + url;
            }
            params.put("url", url);
        }

        sendRequest(context, params, null);
    }

    /**
     * Adds the shared fields into the caller's map itself and sends it; callback may be null.
     * Exceptions raised while building or starting the request are printed, not thrown.
     */
    private void sendRequest(Context context, Map params, OnLoadDataCallback callback) {
        try {
            // Read on each request, so the uid follows the current account; only ids above 0 are
            // sent.
            Long account_id = AccountManager.getInstance().getAccountId(context);

            params.put("idsite", appId);
            params.put("rec", "1");

            if (TextUtils2.isNotEmpty(deviceId)) {
                params.put("cid", deviceId);
            }

            if (account_id != null && account_id > 0) {
                params.put("uid", account_id.toString());
            }

            if (TextUtils2.isNotEmpty(channel)) {
                params.put("urlref", "https://" + channel);
            }

            if (TextUtils2.isNotEmpty(language)) {
                params.put("lang", language);
            }

            if (TextUtils2.isNotEmpty(userAgent)) {
                params.put("ua", userAgent);
            }

            if (TextUtils2.isNotEmpty(appVersion)) {
                params.put("dimension1", appVersion);
            }

            if (TextUtils2.isNotEmpty(resolution)) {
                params.put("res", resolution);
            }

            // A fresh rand per request, so two identical hits still differ in their query.
            params.put("rand", "" + random.nextInt(10000));
            params.put("apiv", "1");

            HttpUtils.get("https://statistic.example/matomo.php", params,
                    new StringCallback() {

                        // Adapts the HTTP result to the callback: success gives onLoadData(true,
                        // null), failure onLoadData(false, null); the response body is not passed
                        // on.
                        @Override
                        public void onSuccess(String json) {
                            onSuccessData(json);
                        }

                        @Override
                        public void fail(int c, String m, String json) {
                            onFailure(c, m, json);
                        }

                        public void onSuccessData(String json) {
                            if (callback != null) {
                                callback.onLoadData(true, null);
                            }
                        }

                        public void onFailure(int retCode, String retMsg, String json) {
                            if (callback != null) {
                                callback.onLoadData(false, null);
                            }
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void trackError(Context context, String url, String exception, boolean showDialog,
            OnLoadDataCallback callback) {
        // Uses its own error-tracking flag, separate from the page and event flag.
        if (Analytics.getInstance().isErrorTrackingEnabled() == false) {
            return;
        }

        // On either early return the callback is never invoked.
        if (TextUtils2.isEmpty(exception)) {
            return;
        }

        String actionName = url;
        Map params = new HashMap();

        if (TextUtils2.isEmpty(actionName)) {
            // With appVersion 2.3 the name is v2.3_error; a null version gives vnull_error.
            actionName = "v" + appVersion + "_error";
        }

        // Here showDialog only prefixes the text with the app, API level, language and device id,
        // then CRLF; c_t carries the same header line in every case.
        if (showDialog) {
            exception = AppUtils.getAppName(context) + "/api level " + Build.VERSION.SDK_INT + "/" + language + "/"
                    + deviceId + "\r\n" + exception;
        }

        params.put("c_n", actionName);
        params.put("c_p", exception);
        params.put("c_t", AppUtils.getAppName(context) + "/api level " + Build.VERSION.SDK_INT + "/" + language + "/"
                + deviceId);

        // The wrapper passes the result through and tolerates a null caller callback.
        sendRequest(context, params, (b, d) -> {
            if (callback != null) {
                callback.onLoadData(b, d);
            }
        });
    }

    /**
     * The lifecycle hooks send nothing; page views come only from trackActivity.
     */
    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void init(Context context) {
        if (TextUtils2.hasEmpty(appId, channel)) {
            return;
        }

        trackPageView(context, "-" + context.getString(R.string.app_name), "Launch");

        // 默认的未捕获的异常处理程序
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // 设置默认的未捕获异常处理程序
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            // Must equal the key read back below in init.
            final String P_NAME = "PLG_LAST_JAVA_CRASH_INFO";

            // 错误类型名
            String errorName = "java_crash_v" + AppUtils.getVersionName(context);

            // 错误信息
            String errorInfo = Analytics.getStackTraceString(ex);

            // 用做可以上报的错误
            JSONObject jo = new JSONObject();
            // These field names must match the ones read at startup, name and errMsg.
            jo.put("name", errorName);
            jo.put("errMsg", errorInfo);

            // 保存崩溃信息，下次启动时上报，然后重启应用
            EncryptedPrefs.getInstance(PluginApplication.getInstance()).putStringWithMode(P_NAME, jo.toJSONString(), false);
            // Uses the PluginApplication instance for both the save and the restart, not the
            // context captured at init.
            AppUtils.restartApp(PluginApplication.getInstance());
            // The previous handler runs last, as the restart ends the process; it only runs where
            // the process lives on.
            if (defaultUncaughtExceptionHandler != null) {
                try {
                    defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        });

        // Same key the crash handler writes to.
        final String P_NAME = "PLG_LAST_JAVA_CRASH_INFO";

        String lastCrashInfo = EncryptedPrefs.getInstance(PluginApplication.getInstance()).getString(P_NAME, null);
        if (TextUtils2.isNotEmpty(lastCrashInfo)) {
            // Cleared before parsing and reporting, so a malformed entry or a failed report is not
            // retried: each saved crash is tried at most once.
            EncryptedPrefs.getInstance(PluginApplication.getInstance()).putStringWithMode(P_NAME, null, false);
            EncryptedPrefs.getInstance(PluginApplication.getInstance()).removeWithMode(P_NAME, false);
            try {
                JSONObject jo = JSON.parseObject(lastCrashInfo);

                String m_lastCrashJavaName = jo.getString("name");
                String m_lastCrashJavaInfo = jo.getString("errMsg");

                Log.e("statistics", " ==================== report last java error  ====================");
                Log.e("statistics", m_lastCrashJavaName);
                Log.e("statistics", m_lastCrashJavaInfo);

                // Goes through the Analytics singleton with showDialog false, so the saved text is
                // sent without a header and the crash name becomes c_n.
                Analytics.getInstance().trackError(PluginApplication.getInstance(), m_lastCrashJavaName,
                        m_lastCrashJavaInfo, false, (b, d) -> {
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void trackEvent(Context context, String eventName) {
        // Ends as a click event with value 1, sent only while tracking is enabled.
        trackEventWithParams(context, eventName, new HashMap());
    }

    @Override
    public void setConfig(Context context, JSONObject config) {
        // config must be non-null; missing keys leave the fields null.
        appId = config.getString("matomo_app_id");
        channel = config.getString("channel");

        // The device id is made once and persisted, even when appId is empty: an IdGenerator id
        // from two random arguments 0 to 30, written as 8 big-endian bytes and hex-encoded.
        deviceId = EncryptedPrefs.getInstance(context).getString("PLG_STATISCS_MATOMO_DEVICE_ID", null);

        if (TextUtils2.isEmpty(deviceId)) {
            deviceId = ByteUtils.toHex(ByteBuffer.allocate(8)
                    .putLong(new IdGenerator(random.nextInt(31), random.nextInt(31)).nextId())
                    .array());
            EncryptedPrefs.getInstance(context).putString("PLG_STATISCS_MATOMO_DEVICE_ID", deviceId);
        }

        // Without an app id the user agent, version, language and resolution stay null.
        if (TextUtils2.isEmpty(appId)) {
            return;
        }

        if (TextUtils2.isEmpty(channel)) {
            // Kept as spelled, since it is the exact channel value sent.
            channel = "unkown";
        }

        try {
            String api_level = Build.VERSION.RELEASE;
            String app_name = AppUtils.getAppName(context);
            // The two %s slots receive the Android release and the app name, in that order.
            userAgent = TextUtils2.format2(
                    "Mozilla/5.0 (Linux; Android %s; %s) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36",
                    api_level,
                    app_name);
            appVersion = AppUtils.getVersionName(context);
            language = AppUtils.getLanguage(context);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            // Width then height in pixels, e.g. 1080x2340.
            resolution = "" + dm.widthPixels + "x" + dm.heightPixels;
        } catch (Exception e) {
            // Any failure leaves the remaining fields null, and sendRequest then omits them.
            e.printStackTrace();
        }
    }

    public void trackEventWithParams(Context context, String eventName, Map params) {
        // Read on each call, so switching tracking off takes effect at once.
        boolean enabled = Analytics.getInstance().isTrackingEnabled();

        if (enabled) {
            trackClickEvent(context, eventName);
        }
    }
}
