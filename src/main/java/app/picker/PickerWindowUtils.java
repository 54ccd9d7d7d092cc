package app.picker;

import android.view.WindowManager;

public abstract class PickerWindowUtils {

    /**
     * layoutInDisplayCutoutMode exists only from API 28, so callers must check the SDK level.
     */
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }

}
