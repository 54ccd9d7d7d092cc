package imaging;

import android.app.Application;

/**
 * Entry of the image engine. init keeps where the engine writes its intermediate files and how
 * many threads it may use.
 */
public abstract class ImageUtils {
    private static Application application = null;
    private static String workDir = null;
    private static int threadCount = 0;

    /**
     * Called once at start, from initSdk.
     */
    public static void init(Application app, String workDir, int threadCount) {
        ImageUtils.application = app;
        ImageUtils.workDir = workDir;
        ImageUtils.threadCount = threadCount;
    }
}
