/*
 * Drives the scale settings screen and the ID-photo screen from a list of picked files through
 * Start to the processing screen, then checks what that screen wrote. Each test makes real JPEGs
 * with image() and opens a settings screen with open(). It then sets the screen's controls and
 * calls start(), which clicks Start, catches the started intent, builds PCScaleProccessActivity
 * from it and polls until its action button reads task_done. Results are read back by decoding
 * output bounds with size(), reading the FileItems in the processing list through jobs(), reading
 * the record table through RecordDao, and checking scanned paths and toasts through Robolectric
 * shadows.
 */
package com.garrolix.imagetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.garrolix.imagetools.activity.PCIdPhotoCompressActivity;
import com.garrolix.imagetools.activity.PCScaleParamsActivity;
import com.garrolix.imagetools.activity.PCScaleProccessActivity;
import com.garrolix.imagetools.activity.PCScaleViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.storage.FileRecord;
import model.FileItem;
import storage.dao.RecordDao;

/**
 * Compress and ID-photo: the settings screens opened with their picked files, Start, and the processing screen it
 * opens, which writes the outputs and their records. Real decoders (native graphics): the legacy ones make a picture of
 * any file, so an unreadable input would not fail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompressTest {
    /**
     * The Robolectric application as PCApp: its files dir holds the test inputs and its database
     * holds the records that RecordDao reads.
     */
    private PCApp app;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        // Runs before each test builds any screen, so every screen opened below sees the app as
        // TestHost.pointApp leaves it.
        TestHost.pointApp(app);
    }

    /** A real JPEG with a busy pattern, so quality and size change its length. */
    private File image(String name, int w, int h) throws Exception {
        // An ARGB_8888 bitmap of exactly w by h, then filled one pixel at a time.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each channel mixes x and y differently, mod 256. For example, at x=10, y=2 the
                // colour is rgb((70+6)%256, 20%256, (22+10)%256) = rgb(76, 20, 32). Pixels that
                // vary this much keep the JPEG from shrinking to almost nothing, so quality and
                // size settings visibly change the output length.
                bitmap.setPixel(x, y, Color.rgb((x * 7 + y * 3) % 256, (x * y) % 256, (y * 11 + x) % 256));
            }
        }
        // Written under the given name in the app's files dir; calling this twice with one name
        // overwrites the first file.
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the source large. This is what lets fileSizeModeMeetsTheTarget
            // first assert that its 400x300 source is over 20 KB.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static int[] size(File file) {
        // Only the bounds are decoded, so no pixel memory is used; the result is {width, height}
        // of the file on disk.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), o);
        return new int[]{o.outWidth, o.outHeight};
    }

    /** Opens a screen as the main screen does once files are picked: their paths as SRC_FILE_PATHS_JSON. */
    private <T extends Activity> T open(Class<T> screen, File... files) {
        // Paths are added in argument order. anUnreadableInputFailsThatItemOnly checks jobs by
        // index in that same order.
        List<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }
        Intent intent = new Intent(app, screen);
        // The paths travel as one JSON string array under SRC_FILE_PATHS_JSON, the extra both
        // settings screens are opened with here.
        intent.putExtra("SRC_FILE_PATHS_JSON", JSON.toJSONString(paths));
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test types or clicks.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Clicks Start and runs the processing screen it opens until its jobs are done. */
    private PCScaleProccessActivity start(Activity settings, int startId) throws Exception {
        // startId is btn_start on the scale settings screen and start_button on the ID-photo
        // screen.
        settings.findViewById(startId).performClick();
        // A one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // removes the intent it returns, so it is captured inside the poll instead of being asked
        // for again afterwards.
        Intent[] next = new Intent[1];
        assertTrue(TestHost.waitFor(() -> (next[0] = shadowOf(settings).getNextStartedActivity()) != null, 5000));
        // Both settings screens must hand their jobs to PCScaleProccessActivity; any other target
        // fails here.
        assertEquals(PCScaleProccessActivity.class.getName(), next[0].getComponent().getClassName());
        // Built from the exact intent the settings screen started, so it receives the jobs that
        // screen packed.
        PCScaleProccessActivity process = Robolectric.buildActivity(PCScaleProccessActivity.class, next[0]).setup().get();
        TextView action = process.findViewById(R.id.task_action_button);
        // Polls for up to 10 s until the action button shows task_done. Every check after start()
        // depends on this, because outputs may not exist before then.
        assertTrue(TestHost.waitFor(() -> app.getString(R.string.task_done).equals(action.getText().toString()), 10000));
        return process;
    }

    /** The jobs as the processing screen's list holds them. */
    private static List<FileItem> jobs(PCScaleProccessActivity process) {
        // Jobs are read straight from the ListView's adapter and cast to FileItem, in list order,
        // so index 0 is the first job shown.
        ListView list = process.findViewById(R.id.task_list);
        List<FileItem> jobs = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            jobs.add((FileItem) list.getAdapter().getItem(i));
        }
        return jobs;
    }

    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Three sources of different shapes (120x90, 60x60, 90x120) all go through the screen's
     * starting mode with both sides entered.
     */
    @Test
    public void pixelModeWritesThreeOutputsOfTheAskedSizeAndThreeRecords() throws Exception {
        PCScaleParamsActivity settings = open(PCScaleParamsActivity.class,
                image("a.jpg", 120, 90), image("b.jpg", 60, 60), image("c.jpg", 90, 120));
        // With both width and height given, every output must come out exactly 40x30, even the
        // portrait 90x120 source.
        type(settings, R.id.scale_width_input, "40");
        type(settings, R.id.scale_height_input, "30");
        PCScaleProccessActivity process = start(settings, R.id.btn_start);

        // The progress text must equal task_result_fmt filled with 3 and 0; in
        // anUnreadableInputFailsThatItemOnly the same text takes 2 and 1 when one of three inputs
        // fails.
        assertEquals(app.getString(R.string.task_result_fmt, 3, 0), shown(process, R.id.task_progress_text));
        Set<String> outputs = new HashSet<>();
        for (FileItem job : jobs(process)) {
            assertEquals(4, job.getStatus());
            assertTrue(job.getOutputFile().getName().endsWith(".jpg"));
            assertEquals(40, size(job.getOutputFile())[0]);
            assertEquals(30, size(job.getOutputFile())[1]);
            outputs.add(job.getOutputFile().getAbsolutePath());
        }
        // Three distinct paths, so no two inputs were written over the same output file.
        assertEquals(3, outputs.size());
        Set<String> recorded = new HashSet<>();
        for (FileRecord record : new RecordDao(app, app.getDatabase()).findAll()) {
            recorded.add(record.getFile().getAbsolutePath());
        }
        // The record table must hold exactly the set of output paths: one record per output and
        // nothing else.
        assertEquals(outputs, recorded);
        // auto save to album is on by default: each output is scanned into the album
        assertEquals(outputs, new HashSet<>(ShadowMediaScannerConnection.getSavedPaths()));

        // "View results": the first page run again as PNG, 20 px wide, replaces its JPEG and keeps its one record
        process.findViewById(R.id.task_view_button).performClick();
        // The viewer is built from whatever intent the View button started on the processing
        // screen.
        PCScaleViewerActivity viewer = Robolectric.buildActivity(PCScaleViewerActivity.class, shadowOf(process).getNextStartedActivity()).setup().get();
        // A condition that never holds, used only as a 300 ms pause so the viewer can load its
        // pages before the clicks.
        TestHost.waitFor(() -> false, 300);
        // The expected result follows from these choices: PNG output, and width 20 with the ratio
        // kept, so the 40x30 first output becomes 20 by 30*20/40 = 15.
        viewer.findViewById(R.id.rb_format_2).performClick();
        viewer.findViewById(R.id.rb_size_mode_1).performClick();
        type(viewer, R.id.widthInput, "20");
        viewer.findViewById(R.id.confirmButton).performClick();
        File jpeg = jobs(process).get(0).getOutputFile();
        // The expected PNG sits at the JPEG's path with only its extension swapped.
        File png = new File(jpeg.getPath().replace(".jpg", ".png"));
        RecordDao dao = new RecordDao(app, app.getDatabase());
        // Waits until some record points at the PNG. The JPEG must then be gone and the count
        // still 3, so the viewer replaced the first record rather than adding a fourth.
        assertTrue(TestHost.waitFor(() -> dao.findAll().stream().anyMatch(r -> png.equals(r.getFile())), 10000));
        assertFalse(jpeg.exists());
        assertEquals(3, dao.findAll().size());
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A full decode also fills outMimeType, which confirms the bytes really are PNG and not
        // just named .png.
        BitmapFactory.decodeFile(png.getAbsolutePath(), o);
        assertEquals("image/png", o.outMimeType);
        assertEquals(20, o.outWidth);
        assertEquals(15, o.outHeight);
    }

    /**
     * A viewer size mode that needs a size gets none, so Confirm must stop at the field error.
     */
    @Test
    public void viewerSizeModeWithNoSizeRunsNothing() throws Exception {
        PCScaleParamsActivity settings = open(PCScaleParamsActivity.class, image("v.jpg", 60, 60));
        PCScaleProccessActivity process = start(settings, R.id.btn_start);
        process.findViewById(R.id.task_view_button).performClick();
        PCScaleViewerActivity viewer = Robolectric.buildActivity(PCScaleViewerActivity.class, shadowOf(process).getNextStartedActivity()).setup().get();
        TestHost.waitFor(() -> false, 300);
        viewer.findViewById(R.id.rb_size_mode_6).performClick();
        viewer.findViewById(R.id.confirmButton).performClick();

        // The refusal shows as texing_shuru on sizeInput.
        assertEquals(app.getString(R.string.texing_shuru), ((EditText) viewer.findViewById(R.id.sizeInput)).getError().toString());
        // a run again ends with one of these toasts
        TestHost.waitFor(() -> false, 1000);
        assertFalse(ShadowToast.showedCustomToast(app.getString(R.string.scale_saved), R.id.tv_tips));
        assertFalse(ShadowToast.showedCustomToast(app.getString(R.string.scale_failed), R.id.tv_tips));
    }

    /**
     * The viewer is opened directly with TASK_DATA, a JSON array of one FileItem.toJsonObject(),
     * with no settings or processing screen involved.
     */
    @Test
    public void viewerShowsTheErrorForAPictureThatCannotBeConverted() throws Exception {
        // a name other than .png/.jpg is converted for the preview first; this one holds no picture
        File bad = new File(app.getFilesDir(), "bad.bmp");
        // Plain text under a .bmp name, so the preview conversion has no picture to decode.
        Files.write(bad.toPath(), "not a picture".getBytes());
        FileItem job = new FileItem();
        job.setSourceFile(bad);
        job.setOutputFile(new File(app.getFilesDir(), "bad_out.jpg"));
        JSONArray data = new JSONArray();
        data.add(job.toJsonObject());
        Robolectric.buildActivity(PCScaleViewerActivity.class, new Intent(app, PCScaleViewerActivity.class).putExtra("TASK_DATA", data.toJSONString())).setup();

        // The failure must surface as the task_error_msg custom toast (text in tv_tips) within 5
        // s.
        assertTrue(TestHost.waitFor(() -> ShadowToast.showedCustomToast(app.getString(R.string.task_error_msg), R.id.tv_tips), 5000));
    }

    /**
     * Percent mode applies each side's own percentage to the matching source side: 50% of 120 is
     * 60, and 25% of 80 is 20.
     */
    @Test
    public void percentModeScalesEachSide() throws Exception {
        PCScaleParamsActivity settings = open(PCScaleParamsActivity.class, image("p.jpg", 120, 80));
        settings.findViewById(R.id.rb_mode_3).performClick();
        type(settings, R.id.scale_width_input, "50");
        type(settings, R.id.scale_height_input, "25");
        PCScaleProccessActivity process = start(settings, R.id.btn_start);

        FileItem job = jobs(process).get(0);
        assertEquals(4, job.getStatus());
        assertEquals(60, size(job.getOutputFile())[0]);
        assertEquals(20, size(job.getOutputFile())[1]);
    }

    @Test
    public void widthOnlyKeepsTheRatio() throws Exception {
        PCScaleParamsActivity settings = open(PCScaleParamsActivity.class, image("w.jpg", 120, 90));
        // rb_mode_1 hides height_row_2, so only a width can be entered.
        settings.findViewById(R.id.rb_mode_1).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.height_row_2).getVisibility());
        type(settings, R.id.scale_width_input, "60");
        FileItem job = jobs(start(settings, R.id.btn_start)).get(0);

        // The ratio is kept, so a width of 60 for the 120x90 source gives a height of 90*60/120 =
        // 45.
        assertEquals(60, size(job.getOutputFile())[0]);
        assertEquals(45, size(job.getOutputFile())[1]);
    }

    @Test
    public void aNameWithSeveralDotsKeepsItsExtension() throws Exception {
        // the first format tab keeps the source's type: the last piece of its name
        PCScaleParamsActivity settings = open(PCScaleParamsActivity.class, image("trip.2024.jpg", 40, 40));
        assertTrue(jobs(start(settings, R.id.btn_start)).get(0).getOutputFile().getName().endsWith(".jpg"));

        PCIdPhotoCompressActivity idPhoto = open(PCIdPhotoCompressActivity.class, image("id.2024.jpg", 40, 40));
        // The ID-photo screen is given both sides before its Start is clicked.
        type(idPhoto, R.id.widthInput, "20");
        type(idPhoto, R.id.heightInput, "20");
        assertTrue(jobs(start(idPhoto, R.id.start_button)).get(0).getOutputFile().getName().endsWith(".jpg"));
    }

    @Test
    public void fileSizeModeMeetsTheTarget() throws Exception {
        File source = image("big.jpg", 400, 300);
        // The source must start above the 20 KB that this assertion checks, so meeting the 8 KB
        // target requires real shrinking.
        assertTrue(source.length() > 20 * 1024);
        PCScaleParamsActivity settings = open(PCScaleParamsActivity.class, source);
        settings.findViewById(R.id.rb_mode_6).performClick();
        // The size unit spinner is set to position 1 (KB) on the next line, so "8" means a target
        // of 8 * 1024 = 8192 bytes.
        type(settings, R.id.scale_size_input, "8");
        ((Spinner) settings.findViewById(R.id.scale_size_unit_spinner)).setSelection(1); // KB
        PCScaleProccessActivity process = start(settings, R.id.btn_start);

        FileItem job = jobs(process).get(0);
        assertEquals(4, job.getStatus());
        assertTrue(job.getOutputFile().length() > 0);
        // The output must be non-empty and no longer than 8192 bytes.
        assertTrue(job.getOutputFile().length() <= 8 * 1024);
    }

    /**
     * Mode 6 with its size field left empty must block Start completely.
     */
    @Test
    public void fileSizeModeRefusesAnEmptySize() throws Exception {
        PCScaleParamsActivity settings = open(PCScaleParamsActivity.class, image("e.jpg", 40, 40));
        settings.findViewById(R.id.rb_mode_6).performClick();
        settings.findViewById(R.id.btn_start).performClick();
        // Idling the main looper lets anything the click posted run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // No activity was started, and the error appears both on the field (tip_input_filesize)
        // and in the latest custom toast (toast_parm_error).
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
        assertEquals(app.getString(R.string.tip_input_filesize),
                ((EditText) settings.findViewById(R.id.scale_size_input)).getError().toString());
        assertEquals(app.getString(R.string.toast_parm_error),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_tips)).getText().toString());
    }

    /**
     * One settings screen is run twice: first at its starting quality, then at a lower one,
     * comparing the two first outputs.
     */
    @Test
    public void lowerQualityGivesASmallerFile() throws Exception {
        PCScaleParamsActivity settings = open(PCScaleParamsActivity.class, image("q.jpg", 200, 150));
        long high = jobs(start(settings, R.id.btn_start)).get(0).getOutputFile().length();
        ((SeekBar) settings.findViewById(R.id.quality_seekbar)).setProgress(19);
        // The label reads the progress plus one, so progress 19 shows "20%".
        assertEquals("20%", shown(settings, R.id.percent_text));
        FileItem low = jobs(start(settings, R.id.btn_start)).get(0);

        assertEquals(4, low.getStatus());
        assertTrue(low.getOutputFile().length() > 0);
        // The lower-quality output must be strictly shorter than the first run's output.
        assertTrue(low.getOutputFile().length() < high);
    }

    /**
     * Two presets are saved from one screen, then a fresh screen must list them newest first and
     * restore every control from the one picked.
     */
    @Test
    public void presetIsSavedListedAndRestored() throws Exception {
        File source = image("s.jpg", 40, 40);
        PCScaleParamsActivity settings = open(PCScaleParamsActivity.class, source);
        // Preset "Half": percent 50 x 25, PNG, quality 50%
        settings.findViewById(R.id.rb_mode_3).performClick();
        type(settings, R.id.scale_width_input, "50");
        type(settings, R.id.scale_height_input, "25");
        ((ViewGroup) settings.findViewById(R.id.tab_container)).getChildAt(2).performClick();
        ((SeekBar) settings.findViewById(R.id.quality_seekbar)).setProgress(49);
        savePreset(settings, "Half");
        // Preset "Small": 64 KB, the same format and quality
        settings.findViewById(R.id.rb_mode_6).performClick();
        type(settings, R.id.scale_size_input, "64");
        ((Spinner) settings.findViewById(R.id.scale_size_unit_spinner)).setSelection(1);
        savePreset(settings, "Small");

        // A new screen lists both, newest first, and picking "Half" sets every control back.
        PCScaleParamsActivity next = open(PCScaleParamsActivity.class, source);
        Spinner presets = next.findViewById(R.id.source_spinner);
        // Polls until the preset spinner's adapter exists and holds exactly two names.
        assertTrue(TestHost.waitFor(() -> presets.getAdapter() != null && presets.getAdapter().getCount() == 2, 5000));
        assertEquals("Small", presets.getAdapter().getItem(0));
        assertEquals("Half", presets.getAdapter().getItem(1));
        // the newest is applied as the list comes in
        assertTrue(TestHost.waitFor(() -> ((RadioButton) next.findViewById(R.id.rb_mode_6)).isChecked(), 2000));
        assertEquals("64", shown(next, R.id.scale_size_input));
        assertEquals(1, ((Spinner) next.findViewById(R.id.scale_size_unit_spinner)).getSelectedItemPosition());
        // Picking position 1 ("Half") must restore mode 3, 50 by 25, the 50% label and format tab
        // 2.
        presets.setSelection(1);
        assertTrue(TestHost.waitFor(() -> ((RadioButton) next.findViewById(R.id.rb_mode_3)).isChecked(), 2000));
        assertEquals("50", shown(next, R.id.scale_width_input));
        assertEquals("25", shown(next, R.id.scale_height_input));
        assertEquals("50%", shown(next, R.id.percent_text));
        assertEquals(app.getResources().getStringArray(R.array.app_main6_tab_outfmt)[2], shown(next, R.id.tab_title_text));
    }

    private void savePreset(PCScaleParamsActivity settings, String name) throws Exception {
        Spinner presets = settings.findViewById(R.id.source_spinner);
        // Before any preset has loaded, the adapter may be null, which counts as 0.
        int before = presets.getAdapter() == null ? 0 : presets.getAdapter().getCount();
        settings.findViewById(R.id.save_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name goes into the EditText that TestHost.editText finds in the dialog's decor view,
        // then OK is clicked.
        TestHost.editText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save counts as done once the spinner lists one more name than before.
        assertTrue(TestHost.waitFor(() -> presets.getAdapter() != null && presets.getAdapter().getCount() == before + 1, 5000));
    }


    /**
     * Text bytes under a .jpg name sit between two real pictures; only that middle job may fail.
     */
    @Test
    public void anUnreadableInputFailsThatItemOnly() throws Exception {
        File bad = new File(app.getFilesDir(), "bad.jpg");
        Files.write(bad.toPath(), "not a picture".getBytes());
        PCScaleParamsActivity settings = open(PCScaleParamsActivity.class, image("one.jpg", 50, 50), bad, image("three.jpg", 50, 50));
        type(settings, R.id.scale_width_input, "20");
        type(settings, R.id.scale_height_input, "20");
        PCScaleProccessActivity process = start(settings, R.id.btn_start);

        // task_result_fmt with 2 and 1, matching the two jobs with status 4 and the one with
        // status 5 checked next.
        assertEquals(app.getString(R.string.task_result_fmt, 2, 1), shown(process, R.id.task_progress_text));
        List<FileItem> jobs = jobs(process);
        assertEquals(4, jobs.get(0).getStatus());
        assertEquals(5, jobs.get(1).getStatus());
        assertEquals(4, jobs.get(2).getStatus());
        // The failed job leaves no output file behind, and the job after it still runs to 20 px
        // wide.
        assertFalse(jobs.get(1).getOutputFile().exists());
        assertEquals(20, size(jobs.get(2).getOutputFile())[0]);
        // Only the two written outputs get records.
        assertEquals(2, new RecordDao(app, app.getDatabase()).findAll().size());
    }

    /**
     * The template dialog from template_button must list categories and templates, filter by
     * category, and fill the screen's fields with the pick.
     */
    @Test
    public void idPhotoTemplatePickedFillsTheFieldsAndIsApplied() throws Exception {
        PCIdPhotoCompressActivity screen = open(PCIdPhotoCompressActivity.class, image("id.jpg", 120, 160));
        screen.findViewById(R.id.template_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup categories = dialog.findViewById(R.id.rg_categories);
        RecyclerView templates = dialog.findViewById(R.id.rv_templates);
        // Waits for 2 categories and for 3 template rows in the category shown first.
        assertTrue(TestHost.waitFor(() -> categories.getChildCount() == 2 && templates.getChildCount() == 3, 5000));
        assertEquals("Visa", ((RadioButton) categories.getChildAt(1)).getText().toString());
        // Clicking the second category ("Visa") must cut the list to 2 rows.
        categories.getChildAt(1).performClick();
        assertTrue(TestHost.waitFor(() -> templates.getChildCount() == 2, 2000));
        assertEquals("US visa", ((TextView) templates.getChildAt(1).findViewById(R.id.tv_item_title)).getText().toString());
        templates.getChildAt(1).performClick();

        // Picking a row closes the dialog and copies its name, 600x600 and format_titles[1] into
        // the screen.
        assertFalse(dialog.isShowing());
        assertEquals("US visa", shown(screen, R.id.template_name_text));
        assertEquals("600", shown(screen, R.id.widthInput));
        assertEquals("600", shown(screen, R.id.heightInput));
        assertEquals(app.getResources().getStringArray(R.array.format_titles)[1], shown(screen, R.id.format_text));
        FileItem job = jobs(start(screen, R.id.start_button)).get(0);
        assertEquals(4, job.getStatus());
        assertTrue(job.getOutputFile().getName().endsWith(".jpg"));
        // The run then applies the template: a 120x160 source becomes a 600x600 .jpg.
        assertEquals(600, size(job.getOutputFile())[0]);
        assertEquals(600, size(job.getOutputFile())[1]);
    }

    @Test
    public void idPhotoWithoutFilesShowsTheNotice() throws Exception {
        // No SRC_FILE_PATHS_JSON extra is given, so the screen opens with nothing to work on and
        // shows xzyxgszlwk as the alert message.
        Robolectric.buildActivity(PCIdPhotoCompressActivity.class, new Intent(app, PCIdPhotoCompressActivity.class)).setup();
        assertEquals(app.getString(R.string.xzyxgszlwk), TestHost.alertText(android.R.id.message));
    }
}
