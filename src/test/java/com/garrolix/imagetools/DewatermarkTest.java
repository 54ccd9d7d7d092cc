/*
 * Exercises the dewatermark screen: opening it from the tool tile, painting a mask by touch,
 * resetting, and saving, which uploads the source and the mask and creates one media task on the
 * ApiServer from setUp. The helpers open and createSurface call surfaceCreated on every registered
 * SurfaceHolder callback, and end calls surfaceDestroyed; each test that created a surface calls
 * end in a finally block. Outcomes are read from the server's media tasks and uploaded objects,
 * from the text of the shown alert, and from custom toasts found through R.id.tv_tips.
 */
package com.garrolix.imagetools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.imagetools.activity.PCDewatermarkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import apiserver.ApiServer;

/**
 * The dewatermark tile, the mask painting, the uploads of source and mask (CosUploader, Tencent COS stand-in)
 * and the task on the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DewatermarkTest {
    private PCApp app;
    private ApiServer api;
    /**
     * Set by createSurface and read by open and end, so end only works after createSurface has run
     * in the same test.
     */
    private SurfaceView surface;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        api = TestHost.pointApp(app);
    }

    /**
     * Every call writes the same marked.jpg in the files folder, replacing any earlier one; the
     * tests ask for 200x150.
     */
    private File image(int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        File file = new File(app.getFilesDir(), "marked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Opens the screen and plays the platform's part: its surface appears, so the render thread starts and the
     * picture is fitted into the laid-out screen. The test ends the surface (and that thread) in end().
     */
    private PCDewatermarkActivity open(Intent intent) throws Exception {
        PCDewatermarkActivity screen = Robolectric.buildActivity(PCDewatermarkActivity.class, intent).setup().visible().get();
        createSurface(screen);
        // Polled rather than checked once, because the surface's width is set after the surface
        // appears and not during this call; the limit is 5 s.
        assertTrue(TestHost.waitFor(() -> surface.getLayoutParams().width > 0, 5000));
        return screen;
    }

    private void createSurface(PCDewatermarkActivity screen) {
        surface = screen.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Every registered callback is called, in the holder's order, whoever registered it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private void end() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    /**
     * One stroke from (10,10) to (60,40) in view pixels: down, move and up share downTime t and
     * occur at t, t+10 and t+20.
     */
    private static void paint(PCDewatermarkActivity screen) {
        SurfaceView surface = screen.findViewById(R.id.surfaceView);
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    @Test
    public void paintedMaskGoesUpWithTheSourceAndOneTaskIsCreated() throws Exception {
        File source = image(200, 150);
        Intent intent = TestHost.openTool(app, 4, source);
        assertEquals(PCDewatermarkActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(source.getAbsolutePath(), intent.getStringExtra("KSFP"));
        PCDewatermarkActivity screen = open(intent);
        try {
            // The brush starts at 15, and the label shows that value through the
            // dewatermark_brush_size format.
            assertEquals(15, ((SeekBar) screen.findViewById(R.id.brushSeekBar)).getProgress());
            assertEquals(app.getString(R.string.dewatermark_brush_size, 15), ((TextView) screen.findViewById(R.id.sizeLabel)).getText().toString());
            // The task count is noted before saving, so the check below counts only the task this
            // save creates.
            int tasks = api.getMediaTasks().size();

            paint(screen);
            screen.findViewById(R.id.saveButton).performClick();
            String submitted = app.getString(R.string.dewatermark_submitted);
            // The wait covers both uploads and the task request, up to 10 s.
            assertTrue(TestHost.waitFor(() -> submitted.equals(TestHost.alertText(android.R.id.message)), 10000));

            assertEquals(tasks + 1, api.getMediaTasks().size());
            JSONObject task = api.getMediaTasks().get(tasks);
            assertEquals("IMAGE_DEWATERMARK", task.getJSONObject("params").getString("action"));
            String sourceKey = task.getJSONArray("inputs").getString(0);
            String maskKey = task.getJSONObject("params").getString("maskImage");
            // The mask and the source are uploaded as separate objects.
            assertNotEquals(sourceKey, maskKey);
            assertArrayEquals(Files.readAllBytes(source.toPath()), api.getUploadedObject(sourceKey));
            // the mask is a picture of the source's size
            byte[] mask = api.getUploadedObject(maskKey);
            // inJustDecodeBounds reads only the size, so the mask's dimensions are checked without
            // decoding its pixels.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(mask, 0, mask.length, bounds);
            // 200x150 is the source's size, although the stroke was given in view coordinates of
            // the fitted picture.
            assertEquals(200, bounds.outWidth);
            assertEquals(150, bounds.outHeight);

            TestHost.shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The positive button of the submitted alert closes the screen.
            assertTrue(screen.isFinishing());
        } finally {
            // Ending the surface in finally also runs when an assertion above fails.
            end();
        }
    }

    @Test
    public void savingWithNoStrokesOrAfterResetIsRefused() throws Exception {
        TestHost.startApp(app);
        PCDewatermarkActivity screen = open(new Intent(app, PCDewatermarkActivity.class).putExtra("KSFP", image(200, 150).getAbsolutePath()));
        try {
            int tasks = api.getMediaTasks().size();
            String paintFirst = app.getString(R.string.dewatermark_paint_first);
            screen.findViewById(R.id.saveButton).performClick();
            // A condition that is never true makes waitFor a plain 200 ms pause; its false result
            // is ignored.
            TestHost.waitFor(() -> false, 200);
            assertTrue(ShadowToast.showedCustomToast(paintFirst, R.id.tv_tips));

            // Clearing the toasts makes the second check prove a new refusal rather than find the
            // first toast again.
            ShadowToast.reset();
            paint(screen);
            screen.findViewById(R.id.resetButton).performClick();
            screen.findViewById(R.id.saveButton).performClick();
            TestHost.waitFor(() -> false, 200);
            assertTrue(ShadowToast.showedCustomToast(paintFirst, R.id.tv_tips));
            // A further pause gives any late upload time to reach the server before the count is
            // compared.
            TestHost.waitFor(() -> false, 500);
            assertEquals(tasks, api.getMediaTasks().size());
        } finally {
            end();
        }
    }

    @Test
    public void strokesOutliveASurfaceThatComesBack() throws Exception {
        TestHost.startApp(app);
        PCDewatermarkActivity screen = open(new Intent(app, PCDewatermarkActivity.class).putExtra("KSFP", image(200, 150).getAbsolutePath()));
        try {
            int tasks = api.getMediaTasks().size();
            paint(screen);
            // the app goes to the background and comes back: the surface goes and a new one comes
            end();
            createSurface(screen);
            TestHost.waitFor(() -> false, 500);
            screen.findViewById(R.id.saveButton).performClick();
            String submitted = app.getString(R.string.dewatermark_submitted);
            assertTrue(TestHost.waitFor(() -> submitted.equals(TestHost.alertText(android.R.id.message)), 10000));
            assertEquals(tasks + 1, api.getMediaTasks().size());
        } finally {
            end();
        }
    }

    @Test
    public void brushAndResetBeforeThePictureIsShownDoNoHarm() throws Exception {
        // no surface yet, so the picture is neither decoded nor fitted
        PCDewatermarkActivity screen = Robolectric.buildActivity(PCDewatermarkActivity.class,
                new Intent(app, PCDewatermarkActivity.class).putExtra("KSFP", image(200, 150).getAbsolutePath())).setup().visible().get();
        SeekBar brush = screen.findViewById(R.id.brushSeekBar);
        // The seek bar only has a width because the activity was made visible.
        assertTrue(brush.getWidth() > 0);
        float y = brush.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A tap at the middle of the bar moves the progress away from its starting 15.
        brush.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, brush.getWidth() / 2f, y, 0));
        brush.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, brush.getWidth() / 2f, y, 0));
        assertNotEquals(15, brush.getProgress());
        // The size label must follow the new progress even though no picture was loaded.
        assertEquals(app.getString(R.string.dewatermark_brush_size, brush.getProgress()), ((TextView) screen.findViewById(R.id.sizeLabel)).getText().toString());

        // there is nothing to reset yet
        screen.findViewById(R.id.resetButton).performClick();
    }

    /**
     * With Robolectric's native graphics mode the file's bytes are really decoded, so the text
     * written below fails to decode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUnreadablePictureClosesTheScreen() throws Exception {
        File bad = new File(app.getFilesDir(), "unreadable.jpg");
        Files.write(bad.toPath(), "not a picture".getBytes());
        PCDewatermarkActivity screen = Robolectric.buildActivity(PCDewatermarkActivity.class,
                new Intent(app, PCDewatermarkActivity.class).putExtra("KSFP", bad.getAbsolutePath())).setup().visible().get();
        createSurface(screen);
        try {
            // The screen must close itself within 5 s of getting its surface, and show
            // task_error_msg in a custom toast.
            assertTrue(TestHost.waitFor(screen::isFinishing, 5000));
            assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.task_error_msg), R.id.tv_tips));
        } finally {
            end();
        }
    }

    @Test
    public void failedSourceUploadShowsTheError() throws Exception {
        TestHost.startApp(app);
        File source = image(200, 150);
        PCDewatermarkActivity screen = open(new Intent(app, PCDewatermarkActivity.class).putExtra("KSFP", source.getAbsolutePath()));
        try {
            int tasks = api.getMediaTasks().size();
            paint(screen);
            // the picture is gone by the time it is uploaded
            assertTrue(source.delete());
            screen.findViewById(R.id.saveButton).performClick();
            String failed = app.getString(R.string.dewatermark_upload_failed);
            assertTrue(TestHost.waitFor(() -> failed.equals(TestHost.alertText(android.R.id.message)), 10000));
            // A failed source upload must not lead to a media task.
            assertEquals(tasks, api.getMediaTasks().size());
        } finally {
            end();
        }
    }
}
