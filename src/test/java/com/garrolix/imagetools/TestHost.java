package com.garrolix.imagetools;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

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
     * Points the running app at the stand-in, as a stored api_url setting does, and forgets the FileProvider roots of
     * an earlier test's app (FileProvider keeps them in a static cache; each test has its own files folder).
     */
    public static ApiServer pointApp(PCApp app) throws Exception {
        ApiServer server = api();
        EncryptedPrefs.getInstance(app).putString("api_url", server.getUrl());
        app.initApiUrl();
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
        return server;
    }

    /** Runs the main looper until the condition holds; the app's background work runs on real threads meanwhile. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
