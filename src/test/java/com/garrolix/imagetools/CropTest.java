/*
 * Tests the crop tool: opening the crop screen with a picture, running the crop screen it starts
 * for a result, and saving the cropped copy as a record. The ApiServer that TestHost.pointApp
 * returns is set through setCustomData with crop_vip and crop_score, which switch the save between
 * VIP-only, priced and free; tearDown clears both. crop() types a size, clicks Crop, runs
 * CropImageActivity until it finishes and hands its result back to the crop screen. The outcome is
 * checked through RecordDao records, the shown alert, toasts and the signed-in user's score.
 */
package com.garrolix.imagetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.garrolix.imagetools.activity.PCAccountCenterActivity;
import com.garrolix.imagetools.activity.PCCropActivity;
import com.garrolix.imagetools.activity.PCRecordActivity;
import com.garrolix.libs.android.common.imagepicker.activity.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import apiserver.ApiServer;
import app.account.AccountManager;
import app.storage.FileRecord;
import storage.dao.RecordDao;

/**
 * The crop tile, the crop screen (CropImageActivity) and saving the result as a record.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {
    private PCApp app;
    /**
     * Kept so each test can set crop_vip or crop_score on the same server object and tearDown can
     * clear them.
     */
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        api = TestHost.pointApp(app);
    }

    @After
    public void tearDown() {
        // Both keys go back to null after every test so the next one starts with neither the
        // VIP-only nor the priced setting.
        api.setCustomData("crop_vip", null);
        api.setCustomData("crop_score", null);
    }

    private File image(int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A single solid colour is enough here; only sizes are checked, not compressed lengths.
        bitmap.eraseColor(0xFF3366CC);
        // Always photo.jpg, so each call overwrites the previous picture.
        File file = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private PCCropActivity openCrop(File file) throws Exception {
        // The intent comes from TestHost.openTool for 6 and must target PCCropActivity.
        Intent intent = TestHost.openTool(app, 6, file);
        assertEquals(PCCropActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PCCropActivity.class, intent).setup().get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Enters the size, clicks Crop and runs the crop screen it opens; its result comes back to the crop screen. */
    private void crop(PCCropActivity screen, String width, String height) throws Exception {
        ((EditText) screen.findViewById(R.id.et_width_input)).setText(width);
        ((EditText) screen.findViewById(R.id.et_height_input)).setText(height);
        screen.findViewById(R.id.btn_crop).performClick();
        // The request for a result carries the intent CropImageActivity is built from.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // Drains the same start from the plain started list, so the later getNextStartedActivity
        // after saving returns the records screen and not this crop start.
        shadowOf(screen).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), request.intent.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
        // CropImageActivity ends itself once it has cropped; the wait gives it up to 5 s.
        assertTrue(TestHost.waitFor(cropper::isFinishing, 5000));
        // Its result code and intent are delivered to the crop screen as its activity result, the
        // way the system would return them.
        shadowOf(screen).receiveResult(request.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // A short pause so the crop screen can load the returned picture before the caller checks
        // it.
        TestHost.waitFor(() -> false, 200);
    }

    private List<FileRecord> records() {
        return new RecordDao(app, app.getDatabase()).findAll();
    }


    /**
     * With a 5-point price, the save must cost the user exactly 5.
     */
    @Test
    public void cropTileCropsToTheAskedSizeSavesOneRecordAndUsesTheScore() throws Exception {
        api.setCustomData("crop_score", 5);
        File source = image(300, 200);
        PCCropActivity screen = openCrop(source);
        assertEquals(source.getAbsolutePath(), text(screen, R.id.tv_path_text));
        assertEquals("300x200px", text(screen, R.id.tv_dimensions_text));
        // Save stays hidden until a crop has come back.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_save).getVisibility());
        // the daily sign-in gives the plain user the 10 points that the save costs 5 of
        Boolean[] signedIn = new Boolean[1];
        // The sign-in callback fetches account info again, so app.getUser() shows the new score
        // once the wait below succeeds.
        AccountManager.getInstance().signIn(app, (ok, data) -> {
            signedIn[0] = ok;
            AccountManager.getInstance().fetchAccountInfo(app, null);
        });
        // Score 10 after sign-in; the save will take it to 5.
        assertTrue(TestHost.waitFor(() -> signedIn[0] != null && app.getUser().getScore() == 10, 5000));

        crop(screen, "100", "100");
        // The crop screen now shows the returned picture's size and offers Save.
        assertEquals("100x100px", text(screen, R.id.tv_dimensions_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_save).getVisibility());

        int before = records().size();
        screen.findViewById(R.id.btn_save).performClick();
        String saved = app.getString(R.string.str_copy_to_img_library_ok);
        // Success appears as the str_copy_to_img_library_ok alert title.
        assertTrue(TestHost.waitFor(() -> saved.equals(TestHost.alertText(R.id.alertTitle)), 5000));
        List<FileRecord> after = records();
        assertEquals(before + 1, after.size());
        // The test takes the first record from findAll as the new one and decodes its bounds,
        // which must be 100x100.
        File output = after.get(0).getFile();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(output.getAbsolutePath(), bounds);
        assertEquals(100, bounds.outWidth);
        assertEquals(100, bounds.outHeight);
        // 10 - 5 = 5 once the server has charged the save.
        assertTrue(TestHost.waitFor(() -> app.getUser().getScore() == 5, 5000));

        // the dialog's button opens the records screen and closes this one
        TestHost.shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work, after which PCRecordActivity has been started and
        // the crop screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PCRecordActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void invalidSizeIsRefused() throws Exception {
        File source = image(120, 80);
        // Opened directly with SRC_FILE_PATHS_JSON, skipping openTool, since only the size check
        // is tested.
        Intent intent = new Intent(app, PCCropActivity.class)
                .putExtra("SRC_FILE_PATHS_JSON", JSON.toJSONString(Collections.singletonList(source.getAbsolutePath())));
        PCCropActivity screen = Robolectric.buildActivity(PCCropActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.et_width_input)).setText("0");
        ((EditText) screen.findViewById(R.id.et_height_input)).setText("50");
        screen.findViewById(R.id.btn_crop).performClick();
        TestHost.waitFor(() -> false, 200);
        // A width of 0 gives the crop_invalid_size custom toast, and no crop screen is started.
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.crop_invalid_size), R.id.tv_tips));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void vipOnlyCropStopsAPlainUser() throws Exception {
        // With crop_vip set, the plain user's save must stop at editors_vip_only and add no
        // record.
        api.setCustomData("crop_vip", true);
        PCCropActivity screen = openCrop(image(300, 200));
        crop(screen, "60", "40");
        int before = records().size();
        screen.findViewById(R.id.btn_save).performClick();
        TestHost.waitFor(() -> false, 300);
        assertEquals(app.getString(R.string.editors_vip_only), TestHost.alertText(android.R.id.message));
        assertEquals(before, records().size());
    }

    @Test
    public void cropWithoutEnoughScoreShowsThePointsPrompt() throws Exception {
        api.setCustomData("crop_score", 5);
        PCCropActivity screen = openCrop(image(300, 200));
        // A fresh user has 0 points, so the 5-point save cannot be paid.
        assertEquals(0, app.getUser().getScore());
        crop(screen, "60", "40");
        int before = records().size();
        screen.findViewById(R.id.btn_save).performClick();
        TestHost.waitFor(() -> false, 300);
        // The prompt is lib_plugins_ndjfyjbzhymjf filled with the price 5, and no record is added.
        assertEquals(app.getString(R.string.lib_plugins_ndjfyjbzhymjf, 5), TestHost.alertText(android.R.id.message));
        assertEquals(before, records().size());

        // "Get points", then "Check in" (not checked in today) opens the account center
        TestHost.shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> false, 200);
        // The item's label is lib_plugins_qwqdhqdsjf filled with the user's checkin score as text.
        // Clicking it must start PCAccountCenterActivity.
        TestHost.clickItem(TestHost.shownAlert(), app.getString(R.string.lib_plugins_qwqdhqdsjf, "" + app.getUser().getCheckinScore()));
        assertEquals(PCAccountCenterActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
