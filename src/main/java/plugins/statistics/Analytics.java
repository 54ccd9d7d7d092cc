package plugins.statistics;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;

import app.crash.CrashReporter;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Entry point the app calls for statistics. It hands page views, events and errors to the
 * StatisticsService backend (MatomoStatistics), which exists only after init has been given the
 * app config; before that, every call here does nothing.
 */
public class Analytics {

    private static final Analytics instance = new Analytics();

    private volatile StatisticsService service = null;
    private volatile boolean started = false;

    // The remote config sets both flags. Until it does, they hold the values the config reader
    // uses for absent keys: events off, errors on.
    private volatile boolean trackingEnabled = false;
    private volatile boolean errorTrackingEnabled = true;

    public static Analytics getInstance() {
        return instance;
    }

    /**
     * Creates the backend and gives it the app config. Nothing is sent yet: that waits for start,
     * which runs once the user has agreed to the terms.
     */
    public synchronized void init(Context context, JSONObject config) {
        StatisticsService statistics = new MatomoStatistics();
        statistics.setConfig(context, config);
        service = statistics;
    }

    /**
     * Runs the backend's own init once per process: the launch page view, the Java crash handler
     * and the upload of the crash saved by the previous run.
     */
    public synchronized void start(Activity activity) {
        if (service == null || started) {
            return;
        }
        started = true;
        // The application context, because the crash handler keeps it for the whole process.
        service.init(activity.getApplicationContext());
    }

    public void logEvent(Context context, String eventName) {
        if (service != null) {
            service.trackEvent(context, eventName);
        }
    }

    public void onActivityCreated(Activity activity) {
        if (service != null) {
            service.onActivityCreated(activity);
        }
    }

    public void onActivityStarted(Activity activity) {
        if (service != null) {
            service.onActivityStarted(activity);
        }
    }

    /**
     * Each time a screen comes to the front it is sent as a page view.
     */
    public void onResume(Activity activity) {
        if (service != null) {
            service.onActivityResumed(activity);
            service.trackActivity(activity);
        }
    }

    public void onPause(Activity activity) {
        if (service != null) {
            service.onActivityPaused(activity);
        }
    }

    public void onActivityStopped(Activity activity) {
        if (service != null) {
            service.onActivityStopped(activity);
        }
    }

    public void onActivityDestroyed(Activity activity) {
        // StatisticsService has no hook for a destroyed activity, so there is nothing to pass on.
    }

    public void setTrackEvent(boolean trackEvent) {
        this.trackingEnabled = trackEvent;
    }

    public void setTrackError(boolean trackError) {
        this.errorTrackingEnabled = trackError;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public boolean isErrorTrackingEnabled() {
        return errorTrackingEnabled;
    }

    /**
     * The remote config allows catching native crashes and ANRs: the crash reporter starts to.
     */
    public void enableCrashReport() {
        CrashReporter.getInstance().catchNativeCrashes();
    }

    public void trackError(Context context, String url, String exception, boolean showDialog,
            OnLoadDataCallback callback) {
        if (service != null) {
            service.trackError(context, url, exception, showDialog, callback);
        }
    }

    /**
     * The full printStackTrace text, causes included. A null throwable gives "".
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
