package com.garrolix.imagetools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.garrolix.imagetools.activity.PCWelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import apiserver.ApiServer;

/**
 * The README's start (not part of the test run): the host's part of starting the app as Android would. It starts the
 * API server stand-in, points the app at it, opens the launcher activity (or the screen named by -Dlaunch, with
 * extras as name=value), follows the app's own flow (a user ticks the terms box and agrees), lets time pass and
 * redraws the screen as a device does, and saves a PNG of each screen it shows in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private final File screens = new File("target/screens");
    private int count = 0;

    @Test
    public void start() throws Exception {
        PCApp app = (PCApp) RuntimeEnvironment.getApplication();
        TestHost.outsideHosts();
        ApiServer api = TestHost.pointApp(app);
        System.out.println("API server stand-in: " + api.getUrl());
        screens.mkdirs();
        // the device's shared storage is target/sdcard, where a run finds the pictures that a screen is opened with
        ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());

        String launch = System.getProperty("launch", "");
        Intent intent;
        if (launch.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, PCWelcomeActivity.class.getName());
        } else {
            String[] parts = launch.split(",");
            intent = new Intent().setClassName(app, parts[0]);
            for (int i = 1; i < parts.length; i++) {
                String[] kv = parts[i].split("=", 2);
                intent.putExtra(kv[0], kv[1]);
            }
        }
        Activity activity = open(intent);

        Dialog shown = null;
        for (int step = 0; step < 600 && !activity.isFinishing(); step++) {
            pass(activity, 100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog != shown) {
                shown = dialog;
                save(dialog.getWindow().getDecorView(), "dialog");
                View agree = dialog.findViewById(R.id.tv_agree);
                if (agree != null) {
                    // the user ticks the terms box and agrees
                    ((CheckBox) dialog.findViewById(R.id.accb_agree)).setChecked(true);
                    agree.performClick();
                }
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = open(next);
            }
        }
        if (activity.isFinishing()) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                open(next);
            } else {
                System.out.println(activity.getClass().getSimpleName() + " closed and opened no other screen."
                        + (activity instanceof PCWelcomeActivity ? " The remote config needs the channel id of the"
                        + " hidden local config (_fycfg), which is absent (README)." : ""));
            }
        }
        System.out.println(count + " screen(s) saved in " + screens.getAbsolutePath());
    }

    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        pass(activity, 1500);
        System.out.println("screen: " + type.getName());
        save(activity.getWindow().getDecorView(), type.getSimpleName());
        return activity;
    }

    /**
     * Lets time pass as on a device: the main looper's clock moves on in steps of 50 ms (the app's background threads
     * run meanwhile) and the window is drawn again after each step, as a device does after an invalidate().
     */
    private void pass(Activity activity, long ms) throws Exception {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888));
        for (long passed = 0; passed < ms; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            window.draw(canvas);
            Thread.sleep(50);
        }
    }

    private void save(View view, String name) throws Exception {
        int width = 720;
        int height = 1280;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File file = new File(screens, String.format("%02d-%s.png", ++count, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
