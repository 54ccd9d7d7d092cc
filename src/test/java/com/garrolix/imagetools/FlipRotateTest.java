/*
 * Robolectric tests that drive the flip and rotation editors the way a user would, with native
 * graphics so real PNGs can be drawn, saved and decoded. Each test builds its source pictures in
 * the app's files folder, opens the editor and watches the work folder for new preview pictures.
 * It then confirms through the OK menu and checks what reached the parameter objects, the
 * on-screen result and the record store. A record count taken before any action is compared again
 * at the end to show that nothing was saved.
 */
package com.garrolix.imagetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.garrolix.imagetools.activity.PCFlipActivity;
import com.garrolix.imagetools.activity.PCRotationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.records.RecordPagerAdapter;
import app.records.ViewListPagerAdapter;
import params.FlipParams;
import params.RotationParams;
import storage.dao.RecordDao;

/**
 * Batch flip and rotate from their tiles. The command templates (script_flip, script_rotation) live in the
 * hidden _ecripts config, which stays absent: the previews are made, and the tasks fail through their own error path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlipRotateTest {
    private static final int RED = Color.RED;
    private static final int BLUE = Color.BLUE;

    /**
     * Set again before every test, so each test starts from the application that TestHost.pointApp
     * has prepared.
     */
    private PCApp app;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        TestHost.pointApp(app);
    }

    /** A PNG whose left half is red and right half blue. */
    private File image(String name, int w, int h) throws Exception {
        // With w = 40, columns 0 to 19 are red and 20 to 39 blue, so a horizontal flip or a
        // rotation shows up in single pixel checks.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(x, y, x < w / 2 ? RED : BLUE);
            }
        }
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private Set<File> workFiles() {
        // listFiles gives null when the folder does not exist yet, which becomes an empty set
        // rather than an error.
        File[] files = app.getWorkDir().listFiles();
        return files == null ? new HashSet<>() : new HashSet<>(Arrays.asList(files));
    }

    /** Waits for a new picture in the work folder (a preview) and returns it decoded. */
    private Bitmap newPreview(Set<File> before) throws Exception {
        // A one-element array lets the lambda hand back the decoded picture, since a lambda can
        // only use effectively final locals.
        Bitmap[] preview = new Bitmap[1];
        assertTrue(TestHost.waitFor(() -> {
            for (File file : workFiles()) {
                // A file that does not decode yet is not added to the set, so it is tried again on
                // the next poll; only a readable picture counts as the new preview.
                if (!before.contains(file) && (preview[0] = BitmapFactory.decodeFile(file.getAbsolutePath())) != null) {
                    // Marking the file as seen changes the caller's set, so repeated calls with
                    // the same set each wait for the next preview and not an earlier one.
                    before.add(file);
                    return true;
                }
            }
            return false;
        }, 5000));
        return preview[0];
    }

    private int recordCount() {
        // Counts every stored record, so the tests can show that neither a preview nor a failed
        // task adds one.
        return new RecordDao(app, app.getDatabase()).findAll().size();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    /** Clicks OK in the menu and returns the confirm dialog's message. */
    private static String confirm(Activity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        // The condition is never true, so this only lets 200 ms pass for the dialog to appear.
        TestHost.waitFor(() -> false, 200);
        String message = TestHost.alertText(android.R.id.message);
        TestHost.shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posts before the caller checks
        // its results.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static boolean shows(View view, String text) {
        // Depth-first search of the view tree for a TextView showing exactly this text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void flipPagesPreviewTheChoiceAndOkCarriesItToEveryFile() throws Exception {
        // Two sources of different sizes give two pages, and the test checks the choice reaches
        // both of them.
        Intent intent = TestHost.openTool(app, 3, image("a.png", 40, 20), image("b.png", 30, 30));
        assertEquals(PCFlipActivity.class.getName(), intent.getComponent().getClassName());
        PCFlipActivity screen = Robolectric.buildActivity(PCFlipActivity.class, intent).setup().visible().get();
        ViewPager pager = screen.findViewById(R.id.viewPager);
        assertTrue(TestHost.waitFor(() -> pager.getAdapter().getCount() == 2, 5000));
        // the first page's editor is bound a second after the pages are made
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1/2", title(screen));
        List<?> items = ((ViewListPagerAdapter) pager.getAdapter()).getItems();
        int records = recordCount();

        // a box is a preview of the source flipped that way: nothing is saved yet
        Set<File> before = workFiles();
        pager.findViewWithTag(0).findViewById(R.id.horizontalCheck).performClick();
        Bitmap preview = newPreview(before);
        assertEquals(40, preview.getWidth());
        // After a horizontal flip of the 40 by 20 source, column 0 holds the former blue right
        // edge and column 39 the former red left edge.
        assertEquals(BLUE, preview.getPixel(0, 10));
        assertEquals(RED, preview.getPixel(39, 10));
        // The second file's parameters stay unchanged, so a preview touches only its own page
        // until OK is pressed.
        assertFalse(((FlipParams) items.get(1)).isHorizontal());
        for (Object item : items) {
            assertFalse(((FlipParams) item).getOutputFile().exists());
        }
        assertEquals(records, recordCount());

        // OK, confirmed: the page's choice goes to every file; without the hidden template each one fails
        assertEquals(app.getString(R.string.flip_confirm), confirm(screen));
        for (Object item : items) {
            assertTrue(((FlipParams) item).isHorizontal());
            assertFalse(((FlipParams) item).isVertical());
        }
        // The expected text is formatted with 0 and 2, matching two files where every task fails.
        String result = app.getString(R.string.editor_batch_result, 0, 2);
        assertTrue(TestHost.waitFor(() -> shows(screen.getWindow().getDecorView(), result), 5000));
        for (Object item : items) {
            assertFalse(((FlipParams) item).getOutputFile().exists());
        }
        assertEquals(records, recordCount());
    }

    @Test
    public void rotationButtonsAndSliderGiveTheAngleTheTaskGets() throws Exception {
        Intent intent = TestHost.openTool(app, 2, image("r.png", 40, 20));
        assertEquals(PCRotationActivity.class.getName(), intent.getComponent().getClassName());
        PCRotationActivity screen = Robolectric.buildActivity(PCRotationActivity.class, intent).setup().visible().get();
        // No page count is awaited here, so this short pause lets the single page be built before
        // it is looked up.
        TestHost.waitFor(() -> false, 200);
        ViewPager pager = screen.findViewById(R.id.viewPager);
        assertEquals("1/1", title(screen));
        View page = pager.findViewWithTag(0);
        RotationParams params = ((RecordPagerAdapter) pager.getAdapter()).getItems().get(0);
        int records = recordCount();

        Set<File> before = workFiles();
        page.findViewById(R.id.rotateRightButton).performClick();
        Bitmap preview = newPreview(before);
        // A 90 degree turn swaps the sides, so the 40 by 20 source gives a 20 by 40 preview.
        assertEquals(90, params.getRotation());
        assertEquals(20, preview.getWidth());
        assertEquals(40, preview.getHeight());
        page.findViewById(R.id.rotateLeftButton).performClick();
        newPreview(before);
        page.findViewById(R.id.rotateLeftButton).performClick();
        newPreview(before);
        // From 90, two left turns end at 270 and not at -90, so the angle wraps round.
        assertEquals(270, params.getRotation());

        // a drag on the slider sets the angle it stops at
        SeekBar slider = page.findViewById(R.id.angleBar);
        // A zero width would place every touch on the same spot, and the drag would then prove
        // nothing.
        assertTrue(slider.getWidth() > 0);
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The drag starts near the bar's left end and stops at its middle, on a vertical line
        // through the bar's centre.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, slider.getWidth() / 2f, y, 0));
        newPreview(before);
        int angle = slider.getProgress();
        // Starting from 270, a value strictly between 0 and 270 shows that the drag set a new
        // angle.
        assertTrue(angle > 0 && angle < 270);
        assertEquals(angle, params.getRotation());

        // OK, confirmed: the task gets that angle; without the hidden template it fails and keeps no record
        assertEquals(app.getString(R.string.rotation_confirm), confirm(screen));
        assertEquals(angle, params.getRotation());
        // A single file reports failure with a custom toast, and no batch result text is shown.
        assertTrue(TestHost.waitFor(() -> ShadowToast.showedCustomToast(app.getString(R.string.editor_single_failed), R.id.tv_tips), 5000));
        assertFalse(params.getOutputFile().exists());
        assertEquals(records, recordCount());
    }

    @Test
    public void aSourceThatCannotBeConvertedEndsTheLoadingWithTheError() throws Exception {
        // a name other than .png/.jpg is converted for the preview first; this one holds no picture
        File bad = new File(app.getFilesDir(), "bad.bmp");
        // The .bmp name forces the conversion step, and plain text content makes that conversion
        // fail.
        Files.write(bad.toPath(), "not a picture".getBytes());
        // The intent is built directly with a JSON list of paths under the extra key the editors
        // read, instead of going through openTool.
        String paths = JSON.toJSONString(Collections.singletonList(bad.getAbsolutePath()));
        String error = app.getString(R.string.task_error_msg);

        PCFlipActivity flip = Robolectric.buildActivity(PCFlipActivity.class, new Intent(app, PCFlipActivity.class).putExtra("SRC_FILE_PATHS_JSON", paths)).setup().visible().get();
        ViewPager pager = flip.findViewById(R.id.viewPager);
        assertTrue(TestHost.waitFor(() -> pager.getAdapter().getCount() == 1, 5000));
        // the first page's editor is bound a second after the pages are made
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TestHost.waitFor(() -> ShadowToast.showedCustomToast(error, R.id.tv_tips), 5000));

        // Clearing the toasts keeps the flip editor's error from satisfying the rotation editor's
        // check.
        ShadowToast.reset();
        Robolectric.buildActivity(PCRotationActivity.class, new Intent(app, PCRotationActivity.class).putExtra("SRC_FILE_PATHS_JSON", paths)).setup().visible();
        assertTrue(TestHost.waitFor(() -> ShadowToast.showedCustomToast(error, R.id.tv_tips), 5000));
    }
}
