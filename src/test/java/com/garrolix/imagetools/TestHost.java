package com.garrolix.imagetools;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.garrolix.imagetools.activity.PCWelcomeActivity;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import net.renrofen.WelcomePresenter;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * The host's part for tests: the API server stand-in (one for the whole run), the outside hosts that the hosts file
 * (-Djdk.net.hosts.file, see pom.xml) points at this machine, and the app pointed at the stand-in through its own
 * api_url setting.
 */
public final class TestHost {
    private static ApiServer api;
    private static ApiServer outside;

    private TestHost() {
    }

    /** The API stand-in on a free port of 127.0.0.1. */
    public static synchronized ApiServer api() throws Exception {
        if (api == null) {
            ApiServer.writeHostsFile(Paths.get(System.getProperty("jdk.net.hosts.file")));
            ApiServer.trustStandInCertificate();
            api = ApiServer.start(0);
        }
        return api;
    }

    /** The stand-in's HTTPS listener on port 443, which answers for the outside hosts (network probe, statistics). */
    public static synchronized ApiServer outsideHosts() throws Exception {
        api();
        if (outside == null) {
            outside = ApiServer.start(0, 443);
        }
        return outside;
    }

    /**
     * Points the running app at the stand-in, as a stored api_url setting does, and forgets the FileProvider roots and
     * the encrypted preferences of an earlier test's app (both are kept in static fields; each test has its own files
     * folder and preferences, as a new install has).
     */
    public static ApiServer pointApp(PCApp app) throws Exception {
        ApiServer server = api();
        Field prefs = EncryptedPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        EncryptedPrefs.getInstance(app).putString("api_url", server.getUrl());
        app.initApiUrl();
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
        return server;
    }

    /**
     * Starts the app from its launcher as a returning user (terms accepted earlier) and returns once it is logged in.
     * Without the hidden _fycfg the channel id is -1 and the launcher closes before it asks for the remote config
     * (GUIDE section 4), so this runs that step on the launcher itself, WelcomePresenter.loadConfig with the app's own
     * channel id: the config is applied (pay channels included), then the token login and its anonymous fallback run
     * as the launcher runs them.
     */
    public static PCWelcomeActivity startApp(PCApp app) throws Exception {
        EncryptedPrefs.getInstance(app).putBoolean("APP_USER_AGREEMENT", Boolean.TRUE);
        PCWelcomeActivity launcher = Robolectric.buildActivity(PCWelcomeActivity.class).setup().get();
        new WelcomePresenter(app, launcher).loadConfig(app.getChannelId());
        if (!waitFor(() -> app.getUser() != null, 10000)) {
            throw new AssertionError("the app did not log in");
        }
        return launcher;
    }

    /**
     * Runs the main looper until the condition holds; the app's background work runs on real threads meanwhile. The
     * timeout counts real sleeps: System.currentTimeMillis is Robolectric's paused clock here and may never move.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long waited = 0; waited < timeoutMs; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
