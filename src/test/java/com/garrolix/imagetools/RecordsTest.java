/*
 * Robolectric tests that drive the local records screen end to end, checking results against files
 * on disk, the dao and the ApiServer. Each test first writes real PNG files and their database
 * rows through record(), then builds the screen with open(), which waits for the asynchronous list
 * load. Rows are read by binding every adapter position through rows() and rowOf(). Row buttons,
 * option menu items and list dialogs (via chooseItem) are clicked directly. setUp must run before
 * record(), since record() stores through the dao it creates.
 */
package com.garrolix.imagetools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.imagetools.activity.PCDewatermarkActivity;
import com.garrolix.imagetools.activity.PCPhotoViewerAcitivty;
import com.garrolix.imagetools.activity.PCRecordActivity;
import com.garrolix.imagetools.activity.PCScaleParamsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import apiserver.ApiServer;
import app.account.AccountManager;
import app.dialog.ShareDialog;
import app.model.ExternalFile;
import app.storage.FileRecord;
import app.storage3.StorageUtils;
import app.util.FileUtils;
import app.util.TextUtils2;
import crypto.HashUtils;
import storage.dao.RecordDao;

/** The local records screen, its rows, rename, delete, the preview, share, zip export and clear. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * One day in milliseconds (24 × 3600 × 1000 = 86,400,000), used to date a record one day back
     * so that it falls under a separate date header.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private PCApp app;
    private RecordDao dao;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        // The server the app now talks to; the share test reads its stored shares and fetches
        // shared files from it.
        server = TestHost.pointApp(app);
        // The dao writes into the app's own database, so records added here are the ones the
        // screen loads.
        dao = new RecordDao(app, app.getDatabase());
    }

    /** A real PNG in the app's output folder and its record, as a tool leaves them. */
    private File record(String name, int w, int h, long created) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The fill colour comes from the size, e.g. 40×30 gives rgb(40, 30, 90), so files of
        // different sizes also differ in their bytes.
        bitmap.eraseColor(Color.rgb(w % 256, h % 256, 90));
        // The file goes into the folder StorageUtils.getRootPath gives, where the app keeps its
        // outputs.
        File file = new File(StorageUtils.getRootPath(app), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FileRecord record = new FileRecord();
        record.setFile(file);
        // The creation date decides which date header the row falls under and where it sorts.
        record.setDate(new Date(created));
        dao.add(record);
        return file;
    }

    private PCRecordActivity open() throws Exception {
        PCRecordActivity activity = Robolectric.buildActivity(PCRecordActivity.class,
                new Intent(app, PCRecordActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.lv_records);
        // The list keeps a footer row even when empty, so a count above 1 means at least one
        // record is bound; with no records this assertion fails after 5 seconds.
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() > 1, 5000));
        return activity;
    }

    /** The rows the list shows, each as the adapter binds it. */
    private List<View> rows(PCRecordActivity activity) {
        ListView list = activity.findViewById(R.id.lv_records);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh view for every position, headers
            // and footer included, so each returned row is independent.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }


    private View rowOf(PCRecordActivity activity, String name) {
        for (View row : rows(activity)) {
            // name.equals is called on the argument, so a row whose item_name text comes back null
            // simply does not match.
            if (name.equals(TestHost.text(row, R.id.item_name))) {
                return row;
            }
        }
        // Null when no row shows the name, which the delete test relies on.
        return null;
    }

    /** Clicks item `which` of the list dialog on top. */
    private static void chooseItem(int which) {
        // The latest dialog is the one the last click opened; the cast fails if it is not an
        // appcompat AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // Binds a fresh view for position which and clicks it, passing the position as the id too.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
    }


    @Test
    public void recordsOfTwoDaysShowUnderTwoHeadersNewestFirst() throws Exception {
        // Both dates come from one reading, so the two records are always exactly one day apart.
        long now = System.currentTimeMillis();
        record("today.png", 40, 30, now);
        record("yesterday.png", 20, 10, now - DAY);
        PCRecordActivity activity = open();

        List<View> rows = rows(activity);
        // header, today's record, header, yesterday's record, footer
        assertEquals(5, rows.size());
        // Headers show the record date as yyyy-MM-dd, newest day first, each followed by its
        // records.
        assertEquals(TextUtils2.formatDate(new Date(now), "yyyy-MM-dd"), TestHost.text(rows.get(0), R.id.tv_date_title));
        assertEquals("today.png", TestHost.text(rows.get(1), R.id.item_name));
        // The resolution text is the PNG's pixel size, width then height, 40 and 30 here.
        assertEquals("40 x 30", TestHost.text(rows.get(1), R.id.item_resolution));
        assertEquals(TextUtils2.formatDate(new Date(now - DAY), "yyyy-MM-dd"), TestHost.text(rows.get(2), R.id.tv_date_title));
        assertEquals("yesterday.png", TestHost.text(rows.get(3), R.id.item_name));
    }

    /** Rename on the row of `name`: the input dialog starts from the name without its extension. */
    private void rename(PCRecordActivity activity, String name, String newName) {
        rowOf(activity, name).findViewById(R.id.btn_rename).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = TestHost.editText(dialog.getWindow().getDecorView());
        // Expects the name shortened by as many characters as getExtension returns; for a name
        // with no extension that is zero, so the whole name is expected.
        assertEquals(name.substring(0, name.length() - FileUtils.getExtension(name).length()), input.getText().toString());
        input.setText(newName);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm click posted (toast, file move, list refresh) before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }


    @Test
    public void renameChangesTheFileTheRecordAndTheRow() throws Exception {
        File file = record("before.png", 40, 30, System.currentTimeMillis());
        PCRecordActivity activity = open();
        rename(activity, "before.png", "after");

        File renamed = new File(file.getParentFile(), "after.png");
        assertFalse(file.exists());
        assertTrue(renamed.exists());
        // Only one record exists, so the first stored record is the renamed one and its path must
        // be the new file.
        assertEquals(renamed, dao.findAll().get(0).getFile());
        assertNotNull(rowOf(activity, "after.png"));
    }

    @Test
    public void renameRefusesAnEmptyNameAndAnotherFilesName() throws Exception {
        File taken = record("taken.png", 20, 20, System.currentTimeMillis() - 1000);
        File file = record("mine.png", 40, 30, System.currentTimeMillis());
        PCRecordActivity activity = open();
        // "taken" collides with taken.png, so the rename is refused with the rename failure toast.
        rename(activity, "mine.png", "taken");
        assertEquals(app.getString(R.string.rename_fialure), TestHost.toastText());
        // A name of one space is refused the same way.
        rename(activity, "mine.png", " ");
        assertEquals(app.getString(R.string.rename_fialure), TestHost.toastText());

        assertTrue(file.exists());
        // taken.png still decodes 20 wide rather than the 40 of mine.png, so the refused rename
        // did not overwrite it.
        assertEquals(20, BitmapFactory.decodeFile(taken.getAbsolutePath()).getWidth());
        assertNotNull(rowOf(activity, "mine.png"));
    }

    @Test
    public void renameOfANameWithoutExtensionOffersTheWholeName() throws Exception {
        File file = record("plain", 40, 30, System.currentTimeMillis());
        // With no extension to keep, the new name is used as it stands, giving "flat" and not
        // "flat" plus an extension.
        rename(open(), "plain", "flat");
        assertTrue(new File(file.getParentFile(), "flat").exists());
    }

    @Test
    public void aRecordOfAContentUriKeepsItsUriWhenUpdated() throws Exception {
        File file = new File(StorageUtils.getRootPath(app), "shared.png");
        FileUtils.writeText("png", file);
        ExternalFile info = new ExternalFile();
        // The record is built from a FileProvider content URI held in an ExternalFile rather than
        // from a File.
        info.setUri(FileProvider.getUriForFile(app, app.getString(R.string.file_provider_authorities), file));
        FileRecord record = new FileRecord();
        record.setInfo(info);
        record.setDate(new Date());
        dao.add(record);

        FileRecord stored = dao.findAll().get(0);
        // A round trip through update must leave the stored URI unchanged.
        dao.update(stored);
        assertEquals(info.getUri(), dao.findAll().get(0).getInfo().getUri());
    }

    @Test
    public void movingAFolderRewritesOnlyThePathsUnderIt() throws Exception {
        for (String path : new String[]{"/x/Photo/a.png", "/x/Photo2/b.png", "/y/x/Photo/c.png"}) {
            FileRecord record = new FileRecord();
            record.setFile(new File(path));
            record.setDate(new Date());
            dao.add(record);
        }
        // Only whole folder prefixes are replaced: /x/Photo/a.png becomes /z/Root/a.png, while
        // /x/Photo2/b.png shares the string but not the folder and /y/x/Photo/c.png holds it
        // mid-path, so both stay.
        RecordDao.replaceTargetFile(app.getDatabase(), "/x/Photo", "/z/Root");
        List<String> paths = new ArrayList<>();
        for (FileRecord record : dao.findAll()) {
            paths.add(record.getFile().getPath());
        }
        // The message prints every stored path if the check fails.
        assertTrue(paths.toString(), paths.containsAll(Arrays.asList("/z/Root/a.png", "/x/Photo2/b.png", "/y/x/Photo/c.png")));
    }

    @Test
    public void theRowButtonsOpenTheEditorsAndTheViewerWithTheFile() throws Exception {
        File file = record("pic.png", 40, 30, System.currentTimeMillis());
        PCRecordActivity activity = open();
        rowOf(activity, "pic.png").findViewById(R.id.btn_scale).performClick();
        Intent scale = shadowOf(activity).getNextStartedActivity();
        assertEquals(PCScaleParamsActivity.class.getName(), scale.getComponent().getClassName());
        // The scale screen receives its sources as a JSON array of absolute paths.
        assertEquals(Arrays.asList(file.getAbsolutePath()), JSON.parseArray(scale.getStringExtra("SRC_FILE_PATHS_JSON"), String.class));
        // The records screen finishes after opening the scale screen, so a fresh activity is
        // opened for each later button.
        assertTrue(activity.isFinishing());

        activity = open();
        rowOf(activity, "pic.png").findViewById(R.id.btn_dewatermark).performClick();
        Intent dewatermark = shadowOf(activity).getNextStartedActivity();
        assertEquals(PCDewatermarkActivity.class.getName(), dewatermark.getComponent().getClassName());
        // The dewatermark screen receives the single absolute path under the KSFP extra.
        assertEquals(file.getAbsolutePath(), dewatermark.getStringExtra("KSFP"));

        activity = open();
        rowOf(activity, "pic.png").findViewById(R.id.btn_preview).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PCPhotoViewerAcitivty.class.getName(), preview.getComponent().getClassName());
        // The viewer is built from the very intent the preview button started, so its title shows
        // position and count, "1/1" for one image.
        PCPhotoViewerAcitivty viewer = Robolectric.buildActivity(PCPhotoViewerAcitivty.class, preview).setup().get();
        assertEquals("1/1", ((Toolbar) viewer.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList(Uri.fromFile(file).toString()),
                JSON.parseArray(FileUtils.readText(new File(preview.getStringExtra("IMAGE_URIS_JSON_FILES"))), String.class));
    }

    @Test
    public void deleteRemovesTheRecordAndItsFile() throws Exception {
        File keep = record("keep.png", 40, 30, System.currentTimeMillis() - 1000);
        File file = record("gone.png", 40, 30, System.currentTimeMillis());
        PCRecordActivity activity = open();
        rowOf(activity, "gone.png").findViewById(R.id.btn_more).performClick();
        // Index 4 of the row's more menu, then index 0 of the list dialog that follows, are the
        // delete and its confirmation this test depends on.
        chooseItem(4);
        chooseItem(0);

        assertFalse(file.exists());
        assertTrue(keep.exists());
        assertEquals(1, dao.findAll().size());
        // The deleted row is gone from the list while the other record's row stays.
        assertNull(rowOf(activity, "gone.png"));
        assertNotNull(rowOf(activity, "keep.png"));
    }

    @Test
    public void exportZipsEveryRecordAndSharesTheArchive() throws Exception {
        long now = System.currentTimeMillis();
        record("one.png", 10, 10, now - 2000);
        File two = record("two.png", 20, 20, now - 1000);
        record("three.png", 30, 30, now);
        PCRecordActivity activity = open();
        // a record renamed on the screen is exported under its new name
        rename(activity, "two.png", "kite small");
        File kite = new File(two.getParentFile(), "kite small.png");
        shadowOf(activity).clickMenuItem(R.id.action_export_zip);

        Intent[] shared = new Intent[1];
        // The share chooser is started from the application after the export finishes in the
        // background, so the test polls for up to 5 seconds; the array lets the lambda keep the
        // intent.
        assertTrue(TestHost.waitFor(() -> (shared[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shared[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Exactly one archive must sit in the archive folder under the app name, and the shared
        // URI must point at it.
        File[] zips = new File(StorageUtils.getArchiveDir(app), app.getString(R.string.app_name)).listFiles();
        assertEquals(1, zips.length);
        assertTrue(uri.getPath().endsWith(zips[0].getName()));
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            zip.stream().forEach(e -> names.add(e.getName()));
            // The entry under the new name holds the renamed file's bytes.
            assertArrayEquals(Files.readAllBytes(kite.toPath()), zip.getInputStream(zip.getEntry("/kite small.png")).readAllBytes());
        }
        // ZipCompressor names each entry "/" + the file's name
        assertEquals(3, names.size());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("/one.png", "/kite small.png", "/three.png")));
    }

    @Test
    public void clearHistoryWithoutFilesKeepsThemAndEmptiesTheList() throws Exception {
        File a = record("a.png", 10, 10, System.currentTimeMillis() - 1000);
        File b = record("b.png", 10, 10, System.currentTimeMillis());
        PCRecordActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_clear_history);
        // Index 1 is the clear option that keeps the files, as the test's name states.
        chooseItem(1);

        ListView list = activity.findViewById(R.id.lv_records);
        // only the footer is left
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        assertEquals(0, dao.findAll().size());
        // Both files are still on disk after their records are cleared.
        assertTrue(a.exists() && b.exists());
    }

    @Test
    public void shareOfASmallFileGetsAShareCodeFromTheServer() throws Exception {
        // Runs the app start so that a logged-in session exists for the upload.
        TestHost.startApp(app);
        // the WeChat channel on, as the remote config turns it on in a build with a WeChat app id
        AccountManager.getInstance().applyConfig(TestHost.withWeixinAppId(app, "wx0123456789abcdef"), new JSONObject().fluentPut("can_wx_login", true));
        File file = record("small.png", 40, 30, System.currentTimeMillis());
        PCRecordActivity activity = open();
        rowOf(activity, "small.png").findViewById(R.id.btn_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
        dialog.findViewById(R.id.ll_wechat).performClick();

        // looked up by md5, uploaded, then shared: the code is handed on to WeChat and the dialog closes
        String md5 = HashUtils.md5(file).toLowerCase();
        // The dialog closes once lookup, upload and share are done, allowing up to 10 seconds.
        assertTrue(TestHost.waitFor(() -> !dialog.isShowing(), 10000));
        JSONObject share = server.getShares().stream().filter(s -> md5.equals(s.getString("md5"))).findFirst().get();
        // The server serves the shared file at /s/ plus its fileCode, and the bytes must equal the
        // local file.
        try (InputStream in = new URL(server.getUrl() + "/s/" + share.getString("fileCode")).openStream()) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }
}
