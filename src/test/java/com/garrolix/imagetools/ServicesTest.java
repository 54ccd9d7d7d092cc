package com.garrolix.imagetools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.imagetools.activity.PCMainActivity;
import com.garrolix.imagetools.activity.PCWelcomeActivity;
import com.garrolix.libs.android.plugins.login.PluginFirebaseMessagingService;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import apiserver.ApiServer;
import app.account.AccountManager;
import app.billing.Order;
import net.renrofen.WelcomePresenter;
import pay.PaymentManager;
import plugins.statistics.Analytics;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static final String CRASH_KEY = "PLG_LAST_JAVA_CRASH_INFO";
    private PCApp app;
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        api = TestHost.pointApp(app);
    }

    @After
    public void tearDown() {
        api.setConfigValue("min_version", null);
    }

    /**
     * Analytics is created only from the local config (the hidden _fycfg), so here the code stops at PluginApplication
     * .initSdk: the remote config's flags are applied, but with no statistics backend a screen's page view sends
     * nothing, the Java crash handler is not installed and a crash stored by an earlier run stays unsent.
     */
    @Test
    public void withoutTheLocalConfigNoEventOrStoredCrashReachesTheStatisticsHost() throws Exception {
        ApiServer statistics = TestHost.outsideHosts();
        int hits = statistics.getStatisticHits().size();
        JSONObject crash = new JSONObject();
        crash.put("name", "java_crash_v1.0");
        crash.put("errMsg", "java.lang.IllegalStateException: boom");
        EncryptedPrefs.getInstance(app).putStringWithMode(CRASH_KEY, crash.toJSONString(), false);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        TestHost.startApp(app);
        assertEquals(-1, app.getChannelId());
        assertTrue(Analytics.getInstance().isTrackingEnabled());
        assertTrue(Analytics.getInstance().isErrorTrackingEnabled());
        Robolectric.buildActivity(PCMainActivity.class).setup();

        assertFalse(TestHost.waitFor(() -> statistics.getStatisticHits().size() > hits, 1500));
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(crash.toJSONString(), EncryptedPrefs.getInstance(app).getString(CRASH_KEY, null));
    }

    @Test
    public void updateDialogDownloadsTheApkAndOpensIt() throws Exception {
        // a build above this one is required: the config's update prompt with its apk_url
        api.setConfigValue("min_version", "99");
        // Android's layout: the public Download folder lies in external storage (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        PCWelcomeActivity launcher = Robolectric.buildActivity(PCWelcomeActivity.class).setup().get();
        new WelcomePresenter(app, launcher).loadConfig(app.getChannelId());
        assertTrue(TestHost.waitFor(() -> alert("A new version is available.") != null, 10000));
        alert("A new version is available.").findViewById(android.R.id.button1).performClick();
        assertTrue(TestHost.waitFor(launcher::isFinishing, 10000));

        File apks = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "vendorapp/apks");
        // named by the URL's hash and the code's suffix literal (a hidden string: the Bunker stand-in leaves it as is)
        File[] files = apks.listFiles();
        assertEquals(1, files.length);
        try (InputStream served = new URL(api.getUrl() + "/download/app-release.apk").openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(files[0].toPath()));
        }
        Intent open = startedWith(launcher, Intent.ACTION_VIEW);
        assertNotNull(open);
        assertEquals(FileProvider.getUriForFile(app, app.getString(R.string.file_provider_authorities), files[0]),
                open.getData());
    }

    @Test
    public void updateDownloadRunsWhenTheWriteTestFailsWithNoPermissionToAsk() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // a file holds the name of the write test's folder under Download; Android 13 and later have no storage
        // permission to ask for
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.mkdirs() || downloads.isDirectory());
        assertTrue(new File(downloads, app.getPackageName()).createNewFile());
        PCWelcomeActivity launcher = Robolectric.buildActivity(PCWelcomeActivity.class).setup().get();
        // as the update prompt's button calls it
        launcher.handleDownloadUrl(api.getUrl() + "/download/app-release.apk");
        // downloaded, then handed to the installer
        assertTrue(TestHost.waitFor(() -> startedWith(launcher, Intent.ACTION_VIEW) != null, 10000));
    }

    /**
     * A VIP user's eighth main-screen resume asks for a review. The channel id is hidden (-1, not a special channel),
     * so accepting keeps no flag for the month and the prompt comes back eight resumes later.
     */
    @Test
    public void reviewPromptComesOnEveryEighthResumeOfAVipUser() throws Exception {
        PCWelcomeActivity launcher = TestHost.startApp(app);
        // VIP through the stand-in's own path: an order paid, then the app's own refresh
        Order[] order = {null};
        PaymentManager.getInstance().createVipOrder(launcher, app.getUser().getAccountId(), 1L,
                (String) PaymentManager.getInstance().getChannelNames().get(0), (ok, data) -> order[0] = (Order) data);
        assertTrue(TestHost.waitFor(() -> order[0] != null, 5000));
        assertTrue(api.markOrderPaid(order[0].getTradeNo()));
        AccountManager.getInstance().fetchAccountInfo(app, null);
        assertTrue(TestHost.waitFor(() -> app.getUser().isVip(), 5000));

        String ask = app.getString(R.string.zchpgn);
        ActivityController<PCMainActivity> main = Robolectric.buildActivity(PCMainActivity.class).setup();
        resumes(main, 7, ask);
        Dialog prompt = alert(ask);
        assertNotNull(prompt);
        prompt.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = startedWith(main.get(), Intent.ACTION_VIEW);
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());

        resumes(main, 8, ask);
        assertNotNull(alert(ask));
    }

    @Test
    public void newPushTokenIsKeptAndSyncedToTheAccount() throws Exception {
        TestHost.startApp(app);
        PluginFirebaseMessagingService service = Robolectric.buildService(PluginFirebaseMessagingService.class)
                .create().get();
        // as FCM hands the app a new token (the stand-in of FCM's base never does)
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", app.getSessionId());
        // the account as the server now holds it, read back by the app's own refresh
        assertTrue(TestHost.waitFor(() -> {
            AccountManager.getInstance().fetchAccountInfo(app, null);
            return "fcm-token-1".equals(app.getUser().getPushToken());
        }, 5000));
    }

    /** Pauses and resumes the screen `count` times; no dialog with this message shows meanwhile. */
    private static void resumes(ActivityController<?> screen, int count, String message) {
        for (int i = 0; i < count; i++) {
            assertNull(alert(message));
            screen.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The showing dialog with this message, or null. */
    private static Dialog alert(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (text != null && message.contentEquals(text.getText())) {
                return dialog;
            }
        }
        return null;
    }

    /** The first activity intent with this action that the screen started, or null. */
    private static Intent startedWith(Activity activity, String action) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
