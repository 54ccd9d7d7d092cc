/*
 * Robolectric tests for the screen that lists the account's server-side media tasks, checking
 * status, download, viewer, delete and session expiry. setUp points the app at the ApiServer,
 * starts the app so that a user session exists, and drops the launch intents so that later checks
 * see only what a test starts. createTask makes a real task through DewatermarkTask, then tests
 * change server state (completing the task, expiring the session, adding a download URL), open the
 * screen and find the single task row by its tv_status view. view() clicks View, follows the
 * started viewer intent and decodes the picture it points to.
 */
package com.garrolix.imagetools;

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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.imagetools.activity.PCRecordsRemoteActivity;
import com.garrolix.libs.android.plugins.activity.AdImageViewerActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import apiserver.ApiServer;
import app.imagetask.DewatermarkTask;
import app.util.FileUtils;
import model.MediaTask;
import views.DewatermarkView;

/** The account's server tasks, their status, the download and viewer, delete, an expired session. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRecordsTest {
    private PCApp app;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        server = TestHost.pointApp(app);
        TestHost.startApp(app);
        // the launcher went on to the main screen
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Builds in-memory PNG bytes of a given size; the tests check the sizes, e.g. a 64×48 output.
     */
    private static byte[] png(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * A dewatermark task made as the dewatermark screen's Save makes it, through its presenter:
     * the picture and its mask uploaded, then the task posted to the stand-in.
     */
    private long createTask(String name) throws Exception {
        File source = new File(app.getFilesDir(), name);
        File mask = new File(app.getFilesDir(), "mask.jpg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(png(40, 30));
        }
        try (FileOutputStream out = new FileOutputStream(mask)) {
            out.write(png(40, 30));
        }
        Object[] result = new Object[1];
        // A proxy view: every call returns null, and only showResult or showError keeps its last
        // argument, so result[0] gets set on success or failure.
        DewatermarkView view = (DewatermarkView) Proxy.newProxyInstance(DewatermarkView.class.getClassLoader(),
                new Class<?>[]{DewatermarkView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("showResult") || method.getName().equals("showError")) {
                        result[0] = args[args.length - 1];
                    }
                    return null;
                });
        // Uploads the picture and mask, then posts the task; the view calls arrive asynchronously.
        new DewatermarkTask(app, view).process(source, mask);
        assertTrue(TestHost.waitFor(() -> result[0] != null, 10000));
        // An error argument instead of a MediaTask fails here with a ClassCastException, stopping
        // the test.
        return ((MediaTask) result[0]).getId();
    }

    private PCRecordsRemoteActivity open() throws Exception {
        PCRecordsRemoteActivity activity = Robolectric.buildActivity(PCRecordsRemoteActivity.class,
                new Intent(app, PCRecordsRemoteActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.lv_records);
        // The wait is not asserted, so open() returns even when no task row ever loads, as in the
        // expired session test.
        TestHost.waitFor(() -> list.getAdapter().getCount() > 2, 5000);
        return activity;
    }

    /** The task row the list shows for a task: the one row with the action buttons. */
    private static View taskRow(PCRecordsRemoteActivity activity) {
        ListView list = activity.findViewById(R.id.lv_records);
        View found = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only task rows have a tv_status view, so header and footer rows are skipped.
            if (row.findViewById(R.id.tv_status) != null) {
                // A second task row fails the test, keeping each test to one task.
                assertNull("one task row", found);
                found = row;
            }
        }
        // Null when the list shows no task, e.g. after a delete or a failed load.
        return found;
    }


    @Test
    public void aTaskCreatedOnTheServerListsWithItsStatus() throws Exception {
        createTask("photo.png");
        PCRecordsRemoteActivity activity = open();

        View row = taskRow(activity);
        // A new task shows the clz status string.
        assertEquals(app.getString(R.string.clz), TestHost.text(row, R.id.tv_status));
        // the type, then the name of the uploaded picture
        assertTrue(TestHost.text(row, R.id.tv_filename).startsWith("[" + app.getString(R.string.rt_dewatermark) + "]"));
        // The extension comes from the uploaded picture, photo.png.
        assertEquals("png", TestHost.text(row, R.id.tv_fileext));
        // a task still being worked on has no file to view yet
        row.findViewById(R.id.btn_view).performClick();
        // With no output yet, View starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The one file the stand-in keeps under the key. */
    private static File storedObject(String key) throws Exception {
        // Walks the directory named by the cos.standin.dir system property; get() throws if no
        // stored file ends with the key.
        try (Stream<Path> files = Files.walk(Paths.get(System.getProperty("cos.standin.dir")))) {
            return files.filter(p -> p.toString().endsWith(key)).findFirst().get().toFile();
        }
    }

    /** Clicks View on the task row and returns the picture the viewer it opens shows, after checking the viewer. */
    private Bitmap view(PCRecordsRemoteActivity activity) throws Exception {
        taskRow(activity).findViewById(R.id.btn_view).performClick();
        Intent[] started = new Intent[1];
        // The output is downloaded before the viewer starts, so the test polls for up to 10
        // seconds.
        assertTrue(TestHost.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        assertEquals(AdImageViewerActivity.class.getName(), started[0].getComponent().getClassName());
        AdImageViewerActivity viewer = Robolectric.buildActivity(AdImageViewerActivity.class, started[0]).setup().get();
        assertEquals("1/1", ((Toolbar) viewer.findViewById(R.id.toolbar)).getTitle().toString());
        String uri = JSON.parseArray(FileUtils.readText(new File(started[0].getStringExtra("IMAGE_URIS_JSON_FILES"))), String.class).get(0);
        // Opening the URI through the content resolver decodes exactly what the viewer was given.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(uri))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void aDoneTaskDownloadsItsFileOnceAndOpensItInTheViewer() throws Exception {
        long taskId = createTask("photo.png");
        byte[] output = png(64, 48);
        // Marks the task done with clean.png as its output.
        assertTrue(server.completeTask(taskId, "clean.png", output));
        PCRecordsRemoteActivity activity = open();
        View row = taskRow(activity);
        assertEquals(app.getString(R.string.gh), TestHost.text(row, R.id.tv_status));
        // The size text is width x height, then the formatted byte length of the output.
        assertEquals("64x48, " + FileUtils.formatFileSize(output.length), TestHost.text(row, R.id.tv_size));

        Bitmap shown = view(activity);
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());

        // once downloaded, the copy opens again without the server
        assertTrue(storedObject("/" + taskId + "/clean.png").delete());
        assertEquals(64, view(activity).getWidth());
    }

    @Test
    public void aDoneTaskRowShowsItsThumbnailAgainWhenBoundAgain() throws Exception {
        long taskId = createTask("photo.png");
        assertTrue(server.completeTask(taskId, "clean.png", png(64, 48)));
        // the output's download address, as a server that gives one lists it
        JSONObject output = server.getMediaTasks().stream().filter(t -> t.getLongValue("id") == taskId).findFirst().get()
                .getJSONArray("outputs").getJSONObject(0);
        // Builds the URL from the server address, "/cos/", the part of COS_HOST before ".cos." and
        // the output path; a host of the form name.cos.rest gives "/cos/name" followed by the
        // path.
        output.put("url", server.getUrl() + "/cos/" + ApiServer.COS_HOST.substring(0, ApiServer.COS_HOST.indexOf(".cos.")) + output.getString("path"));
        PCRecordsRemoteActivity activity = open();
        // the list's row loads the picture; a row bound again, as when scrolled back, shows it from the loader's cache
        assertTrue(TestHost.waitFor(() -> ((ImageView) taskRow(activity).findViewById(R.id.iv_thumb)).getDrawable() instanceof BitmapDrawable, 10000));
    }

    @Test
    public void deleteRemovesTheTaskFromTheListAndTheServer() throws Exception {
        long taskId = createTask("photo.png");
        PCRecordsRemoteActivity activity = open();
        taskRow(activity).findViewById(R.id.btn_more).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Index 4 of the more menu is the delete this test depends on; the positive button on the
        // next line confirms it.
        items.performItemClick(items.getAdapter().getView(4, null, items), 4, 4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // The row disappears once the background delete and refresh are done.
        assertTrue(TestHost.waitFor(() -> taskRow(activity) == null, 5000));
        // The server no longer holds a task with this id.
        for (JSONObject task : server.getMediaTasks()) {
            assertFalse(task.getLong("id") == taskId);
        }
    }

    @Test
    public void anExpiredSessionGoesToLogin() throws Exception {
        createTask("photo.png");
        // Invalidates the current user's token on the server, so the list request fails.
        assertTrue(server.expireSession(app.getUser().getToken()));
        PCRecordsRemoteActivity activity = open();

        // the list answers 100003: the screen asks to log in again, and OK opens the login screen
        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message must be the lib_plugins_qxdlzh string.
        assertEquals(app.getString(R.string.lib_plugins_qxdlzh), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the start of the login screen that the OK click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnifyLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The list never loaded, so no task row is shown.
        assertNull(taskRow(activity));
    }
}
