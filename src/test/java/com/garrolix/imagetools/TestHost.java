package com.garrolix.imagetools;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * The host's part for tests: one API server stand-in for the whole run (HTTP on a free port, HTTPS on 443 for the
 * outside hosts that the hosts file points here), and the app pointed at it through its own api_url setting.
 */
public final class TestHost {
    private static ApiServer server;

    private TestHost() {
    }

    public static synchronized ApiServer api() throws Exception {
        if (server == null) {
            ApiServer.writeHostsFile(Paths.get(System.getProperty("jdk.net.hosts.file")));
            ApiServer.trustStandInCertificate();
            server = ApiServer.start(0, 443);
        }
        return server;
    }

    /** Points the running app at the stand-in, as a stored api_url setting does. */
    public static ApiServer pointApp(PCApp app) throws Exception {
        ApiServer api = api();
        EncryptedPrefs.getInstance(app).putString("api_url", api.getUrl());
        app.initApiUrl();
        return api;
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
