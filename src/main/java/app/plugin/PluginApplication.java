/*
 * Application base class that, when the SDK initializes, decrypts a bundled asset into the local
 * config, opens an encrypted SQLite database, records launch statistics and resolves the API base
 * URL. It keeps app-wide state in fields that other code reads through the static getInstance(),
 * which is only set in onCreate. A lifecycle callback counts started activities. Coming back to
 * the foreground after long enough may overlay a splash ad, and stopping the last activity records
 * the background time. Remote config values, set from outside, steer the splash delay, the
 * xgm_kefu_ad entry, the hang threshold and native crash handling.
 */
package app.plugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.account.AccountManager;
import app.agreement.BaseAgreementActivity;
import app.model.PushMessage;
import app.util.AsyncExecutor;
import app.util.FileUtils;
import app.util.TextUtils2;
import app.util2.AppUtils;
import app.util2.Logger;

import app.codec.StringCodec;

import ads.AdManager;
import ads.BaseCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;
import com.garrolix.libs.android.plugins.utils.BunkerCrypto;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import app.base.AppContextHolder;

import app.entity.AdConfig;
import user.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.db.DbHelper;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import plugins.statistics.Analytics;

import app.crash.CrashReporter;

public abstract class PluginApplication extends AppContextHolder {
    private static final Logger LOG = Logger.forClass(PluginApplication.class);

    /**
     * Set in onCreate and null before it, so callers running earlier than the application's
     * onCreate get null from getInstance.
     */
    private static PluginApplication instance = null;

    /**
     * Opened in initSdk and handed to DbHelper both statically and through dbHelper; null until
     * then.
     */
    private SQLiteDatabase database = null;
    /**
     * Decrypted bundled config. initSdk loads it only if it is still null, and it stays null when
     * reading the asset fails.
     */
    protected JSONObject config = null;
    /**
     * Stays -1 until loadConfig reads channelId; isSpecialChannel and the terms, VIP and privacy
     * URLs all build on it.
     */
    private int channelId = -1;
    private String apiUrl = null;

    private String updateUrl = null;

    private List pluginList = new ArrayList();
    private boolean logEnabled = false;

    private boolean kefuEnabled = false;

    private String tutorialUrl = null;

    private String feedbackUrl = null;
    private String shareContent = null;
    private String qrcodeUrl = null;

    private String vipUrl = null;
    /**
     * Starts as an empty object so reads made before setRemoteConfig find no keys instead of
     * hitting null.
     */
    private JSONObject remoteConfig = new JSONObject();

    private UserInfo user = null;

    private boolean adApkDownloadConfirm = false;
    /**
     * Started-but-not-stopped activities; 0 means no activity is visible, which the callbacks
     * treat as background.
     */
    private int activeCount = 0;
    /**
     * Compared with the current time in showSplashAd to decide whether the app was away long
     * enough for a splash ad.
     */
    private long backgroundTime = 0L;

    private int adRound = 10;

    private DbHelper dbHelper = null;
    /**
     * Volatile because startSession(true) writes it from a background thread while other threads
     * may read it.
     */
    private volatile long sessionStart = 0;
    private String sessionId = null;
    private boolean updateRequired = false;

    private boolean splashEnabled = false;
    private AdConfig adConfig = null;

    /**
     * Reads asset _fycfg as UTF-8 text, decrypts it with BunkerCrypto and parses the JSON into
     * config. An IOException is only printed, leaving config null and channelId at -1.
     */
    private void loadConfig() {
        try {
            InputStream is = getAssets().open("_fycfg");
            String _infoContent = FileUtils.readString(is, "UTF-8");
            String _infoJson = BunkerCrypto.decryptToBase64(_infoContent);
            config = JSON.parseObject(_infoJson);

            // fastjson's getIntValue gives 0 when the key is absent, so a config without channelId
            // yields channel 0, not -1.
            this.channelId = config.getIntValue("channelId");

            if (AppUtils.isYybPc()) {
                String channel = config.getString("channel");
                // On the yybpc case the channel gets a suffix, e.g. "abc" becomes "abc_yybpc",
                // before analytics and crash reporting read the config.
                config.put("channel", channel + "_yybpc");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static PluginApplication getInstance() {
        return instance;
    }

    /**
     * App-private folder named after app_name with spaces turned into underscores, e.g. "My App"
     * gives <filesDir>/My_App. The directory is not created here.
     */
    public String getAppFilePath() {
        String appName = getString(R.string.app_name).replace(" ", "_");
        return getFilesDir().getAbsolutePath() + "/" + appName;
    }

    public String getShareContent() {
        return shareContent;
    }

    public String getTermsUrl() {
        // Picks zh for any locale string starting with zh (such as zh_CN or zh_TW) and en
        // otherwise; the channel id goes into the path, so -1 appears if no config was loaded.
        String locate = getResources().getConfiguration().locale.toString();

        String url = TextUtils2.format2("https://api.vendor.example/app/protocol/terms/%s/%s", "" + channelId, "en");
        if (locate.startsWith("zh")) {
            url = TextUtils2.format2("https://api.vendor.example/app/protocol/terms/%s/%s", "" + channelId, "zh");
        }
        return url;
    }

    public String getTutorialUrl() {
        return tutorialUrl;
    }

    public long getSessionStart() {
        return sessionStart;
    }

    public UserInfo getUser() {
        return user;
    }

    public String getVipProtocolUrl() {
        String locate = getResources().getConfiguration().locale.toString();
        String url = TextUtils2.format2("https://api.vendor.example/app/protocol/vip/%s/%s", "" + channelId, "en");

        if (locate.startsWith("zh")) {
            url = TextUtils2.format2("https://api.vendor.example/app/protocol/vip/%s/%s", "" + channelId, "zh");
        }
        return url;
    }

    public String getVipUrl() {
        return vipUrl;
    }

    /**
     * Prefers the API URL cached in EncryptedPrefs when it starts with http (ignoring case and
     * surrounding spaces). Otherwise it takes the decrypted lib_plugins_api_url resource, or a
     * built-in fallback when that is empty or not http, and caches the choice. Because a valid
     * cache wins, a changed resource only takes effect once the cached value is rejected.
     */
    public void initApiUrl() {
        String defaultApiUrl = BunkerCrypto.decryptToBase64(getString(R.string.lib_plugins_api_url));
        if (TextUtils2.isEmpty(defaultApiUrl) || !defaultApiUrl.toLowerCase().trim().startsWith("http")) {
            defaultApiUrl = BunkerCrypto.encryptToBase64("aHR0cHM6Ly9hcGkueGlnZW1lLmNvbQ==");
        }
        String cacheApiUrl = EncryptedPrefs.getInstance(this).getString("api_url", null);
        String apiUrl;
        if (!TextUtils2.isEmpty(cacheApiUrl) && cacheApiUrl.toLowerCase().trim().startsWith("http")) {
            apiUrl = cacheApiUrl;
        } else {
            apiUrl = defaultApiUrl;
            EncryptedPrefs.getInstance(this).putString("api_url", defaultApiUrl);
        }
        // getApiUrl re-checks this value, so a non-http result here still leads callers to the
        // built-in default.
        setApiUrl(apiUrl);
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isSpecialChannel() {
        // True when the last decimal digit is 1, e.g. 21 or 101; in Java -21 % 10 is -1, so
        // negative ids, including the unloaded -1, never match.
        return channelId % 10 == 1;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    public boolean isSplashShown() {
        return this.splashEnabled;
    }

    public boolean isKefuEnabled() {
        return kefuEnabled;
    }

    /**
     * Needs a remote xgm_kefu_ad object with a non-empty action URL, then chains two async calls:
     * the chat id lookup and, on success, the ticket fetch. It then fills {cid}, {aid}, {chatId}
     * (decrypted, URL-encoded) and {xgmticket} (empty when no ticket) and runs the action. Every
     * failure path reports false with code 100010 and success reports true with null; the callback
     * may be null.
     */
    public void loadKefuAd(OnLoadDataCallback callback) {
        if (getRemoteConfig().containsKey("xgm_kefu_ad")) {
            PushMessage kefuAd = new PushMessage(getRemoteConfig().getJSONObject("xgm_kefu_ad"));
            if (TextUtils2.isNotEmpty(kefuAd.getActionUrl())) {
                String cid = "" + getChannelId();
                // With no user, {aid} becomes an empty string rather than "null".
                String aid = isUserMissing() ? "" : ("" + user.getUserId());
                AccountManager.getInstance().getKefuChatId(this, (ok, data) -> {
                    if (TextUtils2.isNotEmpty((String) data)) {
                        AccountManager.getInstance().fetchTicket(this, (tk) -> {
                            kefuAd.setActionUrl(kefuAd.getActionUrl()
                                    .replace("{cid}", cid)
                                    .replace("{aid}", aid)
                                    .replace("{chatId}", TextUtils2.urlEncode(BunkerCrypto.decryptString((String) data)))
                                    .replace("{xgmticket}", TextUtils2.urlEncode(TextUtils2.isNotEmpty(tk) ? tk : "")));
                            PushMessage.handleAction(instance, kefuAd);
                            if (callback != null) {
                                callback.onLoadData(true, null);
                            }
                        });
                    } else {
                        if (callback != null) {
                            callback.onLoadData(false, 100010);
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.onLoadData(false, 100010);
                }
            }
        } else {
            if (callback != null) {
                callback.onLoadData(false, 100010);
            }
        }
    }

    public boolean isUserMissing() {
        return user == null;
    }

    public void onBackground(Activity activity) {

    }

    /**
     * Called when the first activity starts. It overlays a full-screen FrameLayout on the decor
     * view, lets AdManager show an ad in it and removes the container in onFinish. Any exception
     * is printed and the activity is left untouched.
     */
    public void showSplashAd(Activity activity) {
        try {
            long duration = System.currentTimeMillis() - backgroundTime;
            boolean isLoggedIn = AccountManager.isLoggedIn(this);

            // Default gap of 10000 ms, overridden by remote splash_at_foreground_duration; e.g.
            // returning after 8 s with the default shows no ad, after 12 s it may.
            long miniDuration = 10000L;
            if (getRemoteConfig() != null && getRemoteConfig().containsKey("splash_at_foreground_duration")) {
                miniDuration = getRemoteConfig().getLongValue("splash_at_foreground_duration");
            }

            // All must hold: not logged in, away at least miniDuration, config loaded, and a real
            // activity with a window that is not an agreement screen; the bundled
            // splash_at_foreground flag is checked next.
            if (!isLoggedIn && duration >= miniDuration && config != null && activity != null && !(activity instanceof BaseAgreementActivity) && activity.getWindow() != null) {
                boolean splashAtForeground = config.getBooleanValue("splash_at_foreground");
                View v = activity.getWindow().getDecorView();
                if (splashAtForeground && v instanceof ViewGroup) {
                    FrameLayout container = new FrameLayout(activity);
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    container.setLayoutParams(flp);
                    ((ViewGroup) v).addView(container);

                    AdManager.getInstance().showAd(activity, container, null, new BaseCallback() {
                        @Override
                        public void onFinish(int id) {
                            super.onFinish(id);
                            ((ViewGroup) v).removeView(container);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAdApkDownloadConfirm(boolean adApkDownloadConfirm) {
        this.adApkDownloadConfirm = adApkDownloadConfirm;
    }

    public void setAdRound(int adRound) {
        this.adRound = adRound;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setPluginList(List pluginList) {
        this.pluginList = pluginList;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setRemoteConfig(JSONObject remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    public void setFeedbackUrl(String feedbackUrl) {
        this.feedbackUrl = feedbackUrl;
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }

    public void setSplashShown(boolean splashShown) {
        this.splashEnabled = splashShown;
    }

    public void setQrcodeUrl(String qrcodeUrl) {
        this.qrcodeUrl = qrcodeUrl;
    }

    /**
     * The page the home screen's promo tile opens (remote "qrcode_url"); null or empty hides the
     * tile.
     */
    public String getQrcodeUrl() {
        return qrcodeUrl;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    @Override
    public boolean initSdk() {
        boolean r = super.initSdk();

        BunkerCrypto.init(this);

        // Skips the asset read when a subclass or earlier call already set config.
        if (config == null) {
            loadConfig();
        }

        // The sqlcipher native library must be loaded before the database is opened.
        System.loadLibrary("sqlcipher");
        String path = getFilesDir().getAbsolutePath() + "/plg_db";
        File databaseFile = new File(path);
        database = SQLiteDatabase.openOrCreateDatabase(databaseFile,
                getPackageName() + ".plg_db", null, null, null);
        // DbHelper must have the database before startSession queries the last session just below.
        DbHelper.setDatabase(database);
        dbHelper = new DbHelper(database);

        // 开启会话
        startSession(true);

        // Analytics and crash reporting start only when the bundled config was read.
        if (config != null) {
            Analytics.getInstance().init(this, config);
            CrashReporter.getInstance().init(this, config);
        }

        // 首次启动应用的时间戳
        long firstStartTime = EncryptedPrefs.getInstance(this).getLong("pref_istt", -1L);
        // Stored only when no positive value exists, so later launches keep the first timestamp.
        if (firstStartTime <= 0) {
            EncryptedPrefs.getInstance(this).putLong("pref_istt", System.currentTimeMillis());
        }

        // 每次启动应用前，启动次数累加
        long launchCount = EncryptedPrefs.getInstance(this).getLong("pref_lacc", 0L);
        // Counts each initSdk call; the first launch stores 1 because the default read is 0.
        EncryptedPrefs.getInstance(this).putLong("pref_lacc", launchCount + 1L);

        initApiUrl();
        return r;
    }

    public void setKefuEnabled(boolean kefuEnabled) {
        this.kefuEnabled = kefuEnabled;
    }

    public void setTutorialUrl(String tutorialUrl) {
        this.tutorialUrl = tutorialUrl;
    }

    @Override
    public String getYybImportUrl() {
        return getRemoteConfig().getString("yyb_import_file_url");
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public void setVipUrl(String vipUrl) {
        this.vipUrl = vipUrl;
    }

    public boolean shouldSwallowNativeCrash() {
        // False when remoteConfig is null or lacks the key, since getBooleanValue gives false for
        // a missing entry.
        return remoteConfig != null && remoteConfig.getBooleanValue("swallow_native_crash");
    }

    /**
     * With init true the last session is queried on AsyncExecutor, so sessionStart keeps its old
     * value (0 at startup) until that finishes; with false the query runs on the calling thread.
     * Both need dbHelper from initSdk.
     */
    public void startSession(boolean init) {
        if (!init) {
            sessionStart = dbHelper.queryLastSession();
        } else {
            AsyncExecutor.execute(()->{
                sessionStart = dbHelper.queryLastSession();
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PluginApplication.instance = this;

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Runs the splash check before counting, so it fires on cold start and on every
                // return from background.
                if (activeCount == 0) {
                    showSplashAd(activity);
                }
                activeCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                activeCount--;
                // Only the last stop records the time and calls the onBackground hook, which does
                // nothing here.
                if (activeCount == 0) {
                    backgroundTime = System.currentTimeMillis();
                    onBackground(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        // Starts the timer at creation, so at cold start the gap is near zero and the default
        // 10000 ms threshold keeps the splash ad from showing.
        backgroundTime = System.currentTimeMillis();
    }
    
    public long getAnrDurationMs() {
        // Defaults to 5000 ms when remote config has no anr_duration_ms.
        if (!getRemoteConfig().containsKey("anr_duration_ms")) return 5000L;
        return getRemoteConfig().getLongValue("anr_duration_ms");
    }
    
    /**
     * Returns apiUrl only when it starts with http; otherwise it decodes the built-in base64
     * constant with StringCodec flag 0 and returns it as UTF-8 text.
     */
    public String getApiUrl() {
        if (!TextUtils2.isEmpty(apiUrl) && apiUrl.toLowerCase().trim().startsWith("http")) {
            return apiUrl;
        }
        byte[] urlBs = StringCodec.decode("aHR0cHM6Ly9hcGkueGlnZW1lLmNvbQ==", 0);
        return TextUtils2.bytesToUtf8String(urlBs);
    }
    
    public String getUpdateUrl() {
        return updateUrl;
    }
    
    public List getPluginList() {
        return pluginList;
    }
    
    public int getChannelId() {
        return channelId;
    }
    
    public JSONObject getRemoteConfig() {
        return remoteConfig;
    }
    
    public String getSessionId() {
        return sessionId;
    }

    /**
     * The device's push token (FCM), which fetchAccountInfo syncs to the account.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    
    public String getFeedbackUrl() {
        return feedbackUrl;
    }
    
    public String getPrivacyUrl() {
        String locate = getResources().getConfiguration().locale.toString();
        String url = TextUtils2.format2("https://api.vendor.example/app/protocol/privacy/%s/%s", "" + channelId, "en");
        if (locate.startsWith("zh")) {
            url = TextUtils2.format2("https://api.vendor.example/app/protocol/privacy/%s/%s", "" + channelId, "zh");
        }
        return url;
    }
    
    public DbHelper getDbHelper() {
        return dbHelper;
    }
}
