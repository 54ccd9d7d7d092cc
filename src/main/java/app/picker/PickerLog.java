package app.picker;

import android.util.Log;

public abstract class PickerLog {
    /**
     * 调试日志开关
     */
    private static boolean debugEnabled = false;

    /**
     * 打印日志
     */
    public static void logDebug(Object message) {
        if (!debugEnabled) {
            return;
        }
        // toString() runs only after the flag check, so a null message fails only when debugging
        // is on.
        Log.d("AndroidPicker", message.toString());
    }

}
