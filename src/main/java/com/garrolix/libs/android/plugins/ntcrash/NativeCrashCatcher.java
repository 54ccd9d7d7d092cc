/*
 * Connects native signal catching to a Java crash handler. catchSignals stores the Application and
 * an OnNativeCrashHandler in static fields, then hands the signal numbers to the native
 * catchSignalsInner. onNativeException dispatches a signal and its message to that handler as
 * either an ANR or a native crash. The last-activity and last-crash setters reach the handler only
 * when it is a NativeCrashReporter.
 */
package com.garrolix.libs.android.plugins.ntcrash;

import android.app.Application;

import com.garrolix.libs.java.annotations.NotProguard;

import annotations.KeepClass;

import app.util.TextUtils2;

import app.crash.NativeCrashReporter;
import app.crash.OnNativeCrashHandler;

@NotProguard
@KeepClass
public class NativeCrashCatcher {
    /**
     * Static and shared by every method here; setOnNativeCrashHandler replaces the handler but
     * leaves the application as catchSignals last stored it, or null if catchSignals never ran.
     */
    private static Application application = null;
    private static OnNativeCrashHandler onNativeCrashHandler = null;

    public static void catchSignals(Application app, int[] sigs, OnNativeCrashHandler handler) {
        // Both fields are assigned before catchSignalsInner, so they are in place before native
        // registration starts.
        application = app;
        onNativeCrashHandler = handler;
        catchSignalsInner(sigs);
    }

    public static OnNativeCrashHandler getOnNativeCrashHandler() {
        return onNativeCrashHandler;
    }

    public static native void _exit(int code);

    public static native void throwNativeCrash(int signal);

    public static void onNativeException(int signal, String msg) {
        // signal 3 goes to onAnr when the handler accepts it, everything else to onNativeCrash
        if (signal == 3 && onNativeCrashHandler != null && onNativeCrashHandler.checkIsAnr()) {
            // An empty message is passed on as "", in both branches.
            onNativeCrashHandler.onAnr(application, TextUtils2.isEmpty(msg) ? "" : msg);
        } else if (onNativeCrashHandler != null) {
            onNativeCrashHandler.onNativeCrash(application, signal, TextUtils2.isEmpty(msg) ? "" : msg);
        }
    }

    public static native void catchSignalsInner(int[] sigs);

    public static void setLastActivityName(String lastActivityName) {
        // For any other handler type, or a null handler, this does nothing; the same holds for
        // setLastNativeCrashInfo.
        if (onNativeCrashHandler instanceof NativeCrashReporter) {
            ((NativeCrashReporter) onNativeCrashHandler).setCustomInfo(lastActivityName);
        }
    }

    public static void setLastNativeCrashInfo(String lastNativeCrashInfo) {
        if (onNativeCrashHandler instanceof NativeCrashReporter) {
            ((NativeCrashReporter) onNativeCrashHandler).setCustomMessage(lastNativeCrashInfo);
        }
    }

    public static void setOnNativeCrashHandler(OnNativeCrashHandler onNativeCrashHandler) {
        NativeCrashCatcher.onNativeCrashHandler = onNativeCrashHandler;
    }
}
