/*
 * Shakes a view sideways for one second: the CycleInterpolator runs five sine cycles over the
 * 10-pixel translation, swinging up to 10 px each way.
 */
package app.util2;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public abstract class ViewShake {
    public static void shake(View view) {
        Animation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setInterpolator(new CycleInterpolator(5.0f));
        shake.setDuration(1000);
        view.startAnimation(shake);
    }
}
