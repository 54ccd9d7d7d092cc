package app.util2;

import android.content.Context;

public abstract class DensityUtils {
    /**
     * dp to whole pixels for the context's screen density, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
