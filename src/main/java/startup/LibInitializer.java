package startup;

import android.app.Application;

import app.util2.AppUtils;
import app.util2.UiUtils;

/**
 * Installs the shared libraries' static helpers. Called from attachBaseContext, before any of them
 * is used: UiUtils gets the main thread's handler, AppUtils the application for its context-free
 * checks.
 */
public abstract class LibInitializer {

    public static void install(Application application) {
        UiUtils.init(application);
        AppUtils.init(application);
    }
}
