package app.crash;

import app.plugin.PluginApplication;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.ntcrash.NativeCrashCatcher;

/**
 * Native crash and ANR side of crash reporting. init sets up the reporter, which uploads the crash
 * saved by the previous run; signals and ANRs are caught only once the remote config allows it
 * (Analytics.enableCrashReport). Java crashes are handled by the statistics backend.
 */
public class CrashReporter {

    private static final CrashReporter instance = new CrashReporter();

    /**
     * SIGQUIT (an ANR when the main queue is stuck), SIGILL, SIGTRAP, SIGABRT, SIGBUS, SIGFPE and
     * SIGSEGV.
     */
    private static final int[] SIGNALS = {3, 4, 5, 6, 7, 8, 11};

    private PluginApplication app = null;
    private NativeCrashReporter reporter = null;
    private boolean catching = false;

    public static CrashReporter getInstance() {
        return instance;
    }

    public synchronized void init(PluginApplication app, JSONObject config) {
        if (reporter != null) {
            return;
        }
        this.app = app;
        reporter = new NativeCrashReporter(app);
    }

    /**
     * Registers the reporter for native signals and starts the ANR detector, once. Does nothing
     * before init.
     */
    public synchronized void catchNativeCrashes() {
        if (reporter == null || catching) {
            return;
        }
        catching = true;
        NativeCrashCatcher.catchSignals(app, SIGNALS, reporter);
        AnrDetector.start();
    }
}
