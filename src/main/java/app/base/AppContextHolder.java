package app.base;

import android.app.Application;

import java.io.File;

/**
 * Application base of the app and its libraries. onCreate runs initSdk, where subclasses set up
 * their SDKs, and isInitialized turns true once that has finished.
 */
public abstract class AppContextHolder extends Application {

    private volatile boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initialized = initSdk();
    }

    /**
     * Subclasses override this, call super first and return its result. Runs on the main thread
     * from onCreate. The base has nothing to set up and returns true.
     */
    public boolean initSdk() {
        return true;
    }

    /**
     * False until onCreate's initSdk has returned true.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The app's display name.
     */
    public abstract String getAppName();

    /**
     * Address of the page that explains importing files on YYB PC, or null when there is none.
     */
    public abstract String getYybImportUrl();

    /**
     * Whether the file library offers to import files with the system file picker.
     */
    public boolean isFilePickerEnabled() {
        return true;
    }

    /**
     * Directory for intermediate files of image work, created if missing.
     */
    public File getWorkDir() {
        return makeDir(new File(getCacheDir(), "work"));
    }

    /**
     * Directory for cached thumbnails, created if missing.
     */
    public File getThumbDir() {
        return makeDir(new File(getCacheDir(), "thumbs"));
    }

    private static File makeDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
