package app.crash;

import app.plugin.PluginApplication;

import android.os.Handler;
import android.os.Looper;

import com.garrolix.libs.android.plugins.ntcrash.NativeCrashCatcher;

import app.util2.Logger;
import app.util2.AppUtils;

/**
 * ANR detector. 在后台线程持续向主线程发 Handler 心跳，
 *  若主线程在 ANR 时长（anrDurationMs）内未响应，通过 native crash handler 上报一次 ANR。
 */
public abstract class AnrDetector {
    private static final Logger LOG = Logger.forClass(AnrDetector.class);

    /**
     * Only the monitor thread sets this flag, and this class never clears it, so the loop runs for
     * the rest of the process.
     */
    private static volatile boolean running = false;
    /** Main-thread Handler used as the ping target. */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Whether the previous heartbeat has been processed by the main thread. */
    private static volatile boolean heartbeatIdle = true;
    /** Ensures ANR only reported once per detector lifetime. */
    private static volatile boolean anrReported = false;
    /** Timestamp of the last successful main-thread heartbeat. */
    private static volatile long lastHeartbeat = 0L;

    /**
     * Start the ANR detector on a daemon background thread.
     * Does nothing if the detector is already running.
     */
    public static void start() {
        if (isRunning()) return;
        // A daemon thread, so it never keeps the process alive on its own.
        Thread t = new Thread(AnrDetector::monitorLoop);
        t.setName("AnrDetector");
        t.setDaemon(true);
        t.start();
    }

    /** Returns true if the detector is currently running. */
    public static boolean isRunning() {
        return running;
    }

    private static void monitorLoop() {
        running = true;
        heartbeatIdle = true;
        lastHeartbeat = System.currentTimeMillis();

        while (running) {
            // 1. Ping the main thread via Handler once the previous ping was handled.
            // 主线程回调会设置 heartbeatIdle=true 并更新 lastHeartbeat。
            if (heartbeatIdle) {
                heartbeatIdle = false;
                mainHandler.post(() -> {
                    heartbeatIdle = true;
                    lastHeartbeat = System.currentTimeMillis();
                });
            }

            // 2. Wait 500ms between checks.
            AppUtils.sleep(500L);

            // 3. Read the ANR duration on each iteration.
             long anrDurationMs = PluginApplication.getInstance().getAnrDurationMs();

            // 4. 若某个心跳已发出但未被消费，且距离上次心跳已超过 ANR 等待时长，且从未上报过 ANR ，则判定为 ANR：获取 handler 并通知。
            if (!heartbeatIdle && System.currentTimeMillis() - lastHeartbeat >= anrDurationMs && !anrReported) {
                // Set before the handler runs, so at most one ANR is ever reported.
                anrReported = true;
                OnNativeCrashHandler handler = NativeCrashCatcher.getOnNativeCrashHandler();
                if (handler != null) {
                    handler.onAnr(PluginApplication.getInstance(), "anr");
                }
            }

        }
    }
}
