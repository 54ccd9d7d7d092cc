/*
 * Callbacks for a fatal native signal, an ANR check and an ANR report.
 */
package app.crash;

import android.content.Context;

public interface OnNativeCrashHandler {
    void onNativeCrash(Context context, int sig, String error);
    boolean checkIsAnr();
    void onAnr(Context context, String error);
}
