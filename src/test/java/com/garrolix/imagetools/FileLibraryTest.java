/*
 * Covers the file library and the screens it opens: listing with sizes, icons and thumbnails, the
 * saved grid or list choice, search, refresh and hidden files, pick-mode limits, manage-mode
 * rename and delete, imports from the document picker and album picker, the Wi-Fi file server over
 * real sockets, and the image viewer, media player and web page activities. setUp takes root from
 * StorageUtils.getRootPath; tests write files there, open the library, then poll TestHost.layout
 * until the expected row count appears, because listing completes asynchronously. latestDialog
 * idles the main looper before reading the newest dialog, so a dialog posted by a click exists by
 * then.
 */
package com.garrolix.imagetools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.garrolix.imagetools.TestHost.clickItem;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.garrolix.imagetools.activity.PCAccountCenterActivity;
import com.garrolix.imagetools.activity.PCOtherSettingActivity;
import com.garrolix.libs.android.common.activity.FileLibraryActivity;
import com.garrolix.libs.android.common.activity.ImageViewerActivity;
import com.garrolix.libs.android.common.activity.WebFileServerActivity;
import com.garrolix.libs.android.common.imagepicker.activity.AlbumPickerActivity;
import com.garrolix.libs.android.plugins.activity.AdAlbumPickerActivity;
import com.garrolix.libs.android.plugins.activity.AdComplaintActivity;
import com.garrolix.libs.android.plugins.activity.AdFileLibraryActivity;
import com.garrolix.libs.android.plugins.activity.AdImageViewerActivity;
import com.garrolix.libs.android.plugins.activity.AdMediaPlayerActivity;
import com.garrolix.libs.android.plugins.activity.AdWebFileServerActivity;
import com.garrolix.libs.android.plugins.activity.AdWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.account.AccountManager;
import app.callback.LoginCallback;

import app.storage3.StorageUtils;
import app.util.FileUtils;
import app.util2.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class FileLibraryTest {

    private PCApp app;
    /**
     * Row counts in the tests such as 2 or 3 assume root holds only the files each test writes.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        TestHost.pointApp(app);
        root = new File(StorageUtils.getRootPath(app));
    }

    @Test
    public void accountCenterEntryListsImageVideoAndText() throws Exception {
        image(new File(root, "photo.png"), 40, 30);
        File clip = new File(root, "clip.mp4");
        // 2048 zero bytes are no real video; the metadata registered next is what the library
        // reads for it.
        Files.write(clip.toPath(), new byte[2048]);
        // what the platform's retriever would read from a real 320x240, 5 s video
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // its frame; Robolectric's retriever answers getFrameAtTime() with the frame it holds at time 1
        ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 1, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        Files.write(new File(root, "notes.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        PCAccountCenterActivity center = Robolectric.buildActivity(PCAccountCenterActivity.class).setup().get();
        RecyclerView menus = center.findViewById(R.id.clv_menus);
        TestHost.layout(menus);
        TestHost.row(menus, app.getString(R.string.str_file_library)).performClick();
        Intent intent = shadowOf(center).getNextStartedActivity();
        assertEquals(AdFileLibraryActivity.class.getName(), intent.getComponent().getClassName());

        AdFileLibraryActivity library = Robolectric.buildActivity(AdFileLibraryActivity.class, intent).setup().get();
        RecyclerView items = library.findViewById(R.id.rv_items);
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 3, 5000));
        // A picture's info starts with its width x height and two spaces.
        assertTrue(info(items, "photo.png").startsWith("40x30  "));
        // Pictures show a thumbnail, so their type icon is hidden.
        assertEquals(View.GONE, TestHost.row(items, "photo.png").findViewById(R.id.itv_icon).getVisibility());
        // The video's info appears later, so it is polled: width x height, two spaces, the
        // duration as stored (5000), two spaces, then the rest.
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 3 && info(items, "clip.mp4").startsWith("320x240  5000  "), 5000));
        assertEquals(app.getString(R.string.ion_md_film), text(TestHost.row(items, "clip.mp4"), R.id.itv_icon));
        assertEquals(app.getString(R.string.ion_ios_document), text(TestHost.row(items, "notes.txt"), R.id.itv_icon));
        // A text file's info is only its formatted size: 5 bytes for "hello".
        assertEquals(FileUtils.formatFileSize(5), info(items, "notes.txt"));
        // thumbnails: the picture itself, and the video's frame
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 3 && thumbnail(items, "photo.png") && thumbnail(items, "clip.mp4"), 5000));
    }

    @Test
    public void theViewTypeIsKeptSearchFiltersAndRefreshFindsNewFiles() throws Exception {
        image(new File(root, "photo.png"), 20, 20);
        Files.write(new File(root, "notes.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        AdFileLibraryActivity library = openLibrary();
        RecyclerView items = library.findViewById(R.id.rv_items);
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 2, 5000));
        // The grid is the default layout.
        assertTrue(items.getLayoutManager() instanceof GridLayoutManager);

        // Switching the view type saves KEY_USE_LIST_VIEW, so a library opened next starts in list
        // layout.
        library.findViewById(R.id.itv_view_type).performClick();
        assertFalse(items.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(PrefsUtils.getPreferences(app).getBoolean("KEY_USE_LIST_VIEW", false));
        RecyclerView again = openLibrary().findViewById(R.id.rv_items);
        assertFalse(again.getLayoutManager() instanceof GridLayoutManager);

        Toolbar toolbar = library.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("NOTE", false);
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 1 && TestHost.row(items, "notes.txt") != null, 5000));

        // a pull to refresh lists the folder again, whole
        Files.write(new File(root, "later.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // Called directly, so the refresh runs without a pull gesture; the new file shows up with
        // the earlier two.
        library.onRefresh();
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 3 && TestHost.row(items, "later.txt") != null, 5000));

        // hidden files are listed while Settings' "show hidden files" is on (the default), and left out once it is off
        image(new File(root, ".dot_hidden.png"), 20, 20);
        library.onRefresh();
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 4 && TestHost.row(items, ".dot_hidden.png") != null, 5000));
        // Clicking sc2 in the other-settings screen turns "show hidden files" off, which the next
        // refresh follows.
        Robolectric.buildActivity(PCOtherSettingActivity.class).setup().get().findViewById(R.id.sc2).performClick();
        library.onRefresh();
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 3 && TestHost.row(items, ".dot_hidden.png") == null, 5000));
    }

    @Test
    public void comingBackToTheLibraryKeepsOneChainOfInterstitials() throws Exception {
        ActivityController<AdFileLibraryActivity> library = Robolectric.buildActivity(AdFileLibraryActivity.class,
                new Intent(app, AdFileLibraryActivity.class).putExtra("ROOT_PATH", root.getAbsolutePath())).setup();
        // the user leaves the library and comes back, twice
        library.pause().resume().pause().resume();
        // After two returns TestHost.pendingLambdas must still count 1 for the library class, so a
        // resume never adds another to what the previous one left.
        assertEquals(1, TestHost.pendingLambdas(AdFileLibraryActivity.class));
    }

    @Test
    public void withoutRootPathTheLibraryClosesWithAToast() {
        // KEY_MODE is given but no ROOT_PATH, so the library closes and shows lib_common_cscw.
        AdFileLibraryActivity library = Robolectric.buildActivity(AdFileLibraryActivity.class,
                new Intent(app, AdFileLibraryActivity.class).putExtra("KEY_MODE", 2)).setup().get();
        assertTrue(library.isFinishing());
        assertEquals(app.getString(R.string.lib_common_cscw), text(ShadowToast.getLatestToast().getView(), R.id.tv_tips));
    }

    @Test
    public void pickModeKeepsToTheLimitAndTheAcceptedKinds() throws Exception {
        image(new File(root, "a.png"), 20, 20);
        image(new File(root, "b.png"), 20, 20);
        Files.write(new File(root, "readme.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Accepts only png with a limit of 1, as the "1/1" check below confirms; the request goes
        // out with startActivityForResult.
        AdFileLibraryActivity.startWithExtensions(host, root.getAbsolutePath(), new String[]{"png"}, 1, 7);
        AdFileLibraryActivity library = Robolectric.buildActivity(AdFileLibraryActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView items = library.findViewById(R.id.rv_items);
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 3, 5000));
        // Select-all is hidden in pick mode.
        assertEquals(View.GONE, library.findViewById(R.id.btn_all).getVisibility());
        // readme.txt is listed but marked as not selectable, since txt is not an accepted kind.
        assertEquals(View.VISIBLE, TestHost.row(items, "readme.txt").findViewById(R.id.tv_un_selectable).getVisibility());

        TestHost.row(items, "readme.txt").performClick();
        AlertDialog refused = latestDialog();
        assertTrue(refused.isShowing());
        // Tapping the unselectable row shows a dialog that names the accepted extensions, here
        // "png".
        assertEquals(app.getString(R.string.lib_common_zyxxzsmgswj, "png"),
                text(refused.getWindow().getDecorView(), android.R.id.message));
        refused.dismiss();

        TestHost.row(items, "a.png").performClick();
        // Re-lays out the list after the first click, so row() finds the view as it was rebound.
        TestHost.layout(items);
        TestHost.row(items, "b.png").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1/1", text(library, R.id.tv_selected_info));
        // The second png is refused: the count stays "1/1" and the toast states the limit, 1.
        assertEquals(app.getString(R.string.lib_common_nzdxzjztp, 1), text(ShadowToast.getLatestToast().getView(), R.id.tv_tips));
    }

    @Test
    public void complaintPicksTwoImagesAndReadsTheirPathsBack() throws Exception {
        // This login waits for onSuccess; onError throws, so a failed login fails the test with
        // its message.
        login();
        // as the account center starts it
        AdComplaintActivity complaint = Robolectric.buildActivity(AdComplaintActivity.class,
                new Intent(app, AdComplaintActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
        // The complaint form's default folder: the picker must list exactly the three files
        // written here.
        File folder = new File(app.getAppFilePath());
        folder.mkdirs();
        File a = image(new File(folder, "a.png"), 20, 20);
        File b = image(new File(folder, "b.jpg"), 30, 20);
        image(new File(folder, "c.png"), 10, 10);

        complaint.findViewById(R.id.itv_add_img).performClick();
        Intent pick = shadowOf(complaint).getNextStartedActivityForResult().intent;
        // The form opens the library in mode 1 with a limit of 5.
        assertEquals(1, pick.getIntExtra("KEY_MODE", 0));
        assertEquals(5, pick.getIntExtra("KEY_REQUEST_MAX_FILES", 0));
        AdFileLibraryActivity library = Robolectric.buildActivity(AdFileLibraryActivity.class, pick).setup().get();
        RecyclerView items = library.findViewById(R.id.rv_items);
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 3, 5000));

        TestHost.row(items, "a.png").performClick();
        TestHost.layout(items);
        TestHost.row(items, "b.jpg").performClick();
        TestHost.layout(items);
        TestHost.row(items, "c.png").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The selected-info text reads selected/limit.
        assertEquals("3/5", text(library, R.id.tv_selected_info));
        // c.png taken off again from the strip of selected files
        RecyclerView strip = library.findViewById(R.id.rv_selected);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(3, TestHost.layout(strip));
        // Tapping the icon of c.png in the strip of selected files drops it from the selection.
        TestHost.row(strip, "c.png").findViewById(R.id.itv_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/5", text(library, R.id.tv_selected_info));

        shadowOf(library).clickMenuItem(R.id.menu_done);
        assertTrue(TestHost.waitFor(library::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        Intent result = shadowOf(library).getResultIntent();
        // Compared as sets, so the order of the returned paths doesn't matter, only that c.png is
        // gone.
        assertEquals(new HashSet<>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath())),
                new HashSet<>(FileLibraryActivity.getSelectedFiles(result)));

        // The library's result is handed back to the form against the same pick Intent.
        shadowOf(complaint).receiveResult(pick, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup attached = complaint.findViewById(R.id.llc_imgs);
        // the two pictures, then the add button
        assertEquals(3, attached.getChildCount());
    }

    @Test
    public void manageModeRenamesFromTheMoreMenuAndDeletesTheSelection() throws Exception {
        File photo = image(new File(root, "photo.png"), 20, 20);
        Files.write(new File(root, "notes.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        AdFileLibraryActivity library = openLibrary();
        RecyclerView items = library.findViewById(R.id.rv_items);
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 2, 5000));

        // A long click opens the more menu; entry 2 of the more-items array is the one that asks
        // for a new name.
        TestHost.row(items, "notes.txt").performLongClick();
        clickItem(latestDialog(), app.getResources().getStringArray(R.array.lib_common_file_library_more_items)[2]);
        // a name that is taken is refused and the name is asked again
        answerInput("photo.png");
        assertTrue(new File(root, "notes.txt").exists());
        answerInput("todo.txt");
        assertFalse(new File(root, "notes.txt").exists());
        // The rename keeps the content under the new name.
        assertEquals("hello", new String(Files.readAllBytes(new File(root, "todo.txt").toPath()), StandardCharsets.UTF_8));
        TestHost.layout(items);
        assertNotNull(TestHost.row(items, "todo.txt"));

        // select all, then tap todo.txt off again: only the picture is deleted
        library.findViewById(R.id.btn_all).performClick();
        // Select-all in manage mode has no limit, so the count reads just "2".
        assertTrue(TestHost.waitFor(() -> "2".equals(text(library, R.id.tv_selected_info)), 5000));
        TestHost.layout(items);
        TestHost.row(items, "todo.txt").findViewById(R.id.cb_selected).performClick();
        assertEquals("1", text(library, R.id.tv_selected_info));
        shadowOf(library).clickMenuItem(R.id.menu_delete);
        shadowOf(Looper.getMainLooper()).idle();
        // Delete asks for confirmation, and only the positive button removes the file.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(() -> !photo.exists() && TestHost.layout(items) == 1, 5000));
        assertNotNull(TestHost.row(items, "todo.txt"));
    }

    @Test
    public void importFromTheDocumentPickerCopiesUnderAFreeName() throws Exception {
        image(new File(root, "photo.png"), 20, 20);
        // The picked file has the same name as one already in root but a different size, so the
        // copy can be told from the original.
        File picked = image(new File(app.getCacheDir(), "photo.png"), 50, 40);
        // The Uri goes through the app's FileProvider, as another app's picker would hand one
        // back.
        Uri uri = FileProvider.getUriForFile(app, app.getString(R.string.file_provider_authorities), picked);
        AdFileLibraryActivity library = openLibrary();
        RecyclerView items = library.findViewById(R.id.rv_items);
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 1, 5000));

        library.findViewById(R.id.btn_import).performClick();
        clickItem(latestDialog(), app.getString(R.string.lib_common_cxtwjglqdr));
        ShadowActivity.IntentForResult request = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(library).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // photo.png is taken, so the import is stored as photo_1.png.
        File copy = new File(root, "photo_1.png");
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 2, 5000));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
        // 50x40 marks the copy, 20x20 the original.
        assertTrue(info(items, "photo_1.png").startsWith("50x40"));
        assertTrue(info(items, "photo.png").startsWith("20x20"));

        // the app's own picker (the album picker) hands its Uris back the same way
        library.findViewById(R.id.btn_import).performClick();
        clickItem(latestDialog(), app.getString(R.string.lib_common_cnzwjglqdr));
        request = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(AdAlbumPickerActivity.class.getName(), request.intent.getComponent().getClassName());
        ArrayList<Uri> albumPick = new ArrayList<>(Collections.singletonList(uri));
        shadowOf(library).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(AlbumPickerActivity.KEY_SELECTED_URIS, albumPick));
        // After photo.png and photo_1.png, the album import takes photo_2.png; it gets up to 15 s.
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 3 && new File(root, "photo_2.png").exists(), 15000));
    }

    @Test
    public void wifiTransferListsServesAndTakesAnUpload() throws Exception {
        File photo = image(new File(root, "photo.png"), 20, 20);
        connectWifi("192.168.1.23");
        AdFileLibraryActivity library = openLibrary();
        RecyclerView items = library.findViewById(R.id.rv_items);
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 1, 5000));

        library.findViewById(R.id.btn_import).performClick();
        clickItem(latestDialog(), app.getString(R.string.lib_common_cddsc));
        ShadowActivity.IntentForResult request = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(AdWebFileServerActivity.class.getName(), request.intent.getComponent().getClassName());
        // The app asks for port 8888.
        assertEquals(8888, request.intent.getIntExtra("PORT", 0));
        // the app's port, moved to a free one so that nothing else on this machine holds it
        int port = freePort();
        ActivityController<AdWebFileServerActivity> server = Robolectric.buildActivity(AdWebFileServerActivity.class,
                new Intent(request.intent).putExtra("PORT", port)).setup();
        assertEquals("http://192.168.1.23:" + port, text(server.get(), R.id.tv_url));

        String base = "http://127.0.0.1:" + port + "/";
        // The listing page links each file by its name.
        assertTrue(new String(http("GET", base, null), StandardCharsets.UTF_8).contains(">photo.png</a>"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), http("GET", base + "photo.png", null));
        // URLEncoder turns the space into "+", and the file must arrive under the decoded name
        // "from pc.txt".
        http("POST", base + "?name=" + URLEncoder.encode("from pc.txt", "UTF-8"), "sent".getBytes(StandardCharsets.UTF_8));
        assertEquals("sent", new String(Files.readAllBytes(new File(root, "from pc.txt").toPath()), StandardCharsets.UTF_8));

        server.get().findViewById(R.id.btn_stop).performClick();
        assertTrue(server.get().isFinishing());
        // The rest of the lifecycle runs down to destroy before the test checks that the port no
        // longer answers.
        server.pause().stop().destroy();
        try {
            http("GET", base, null);
            fail("the server still answers after Stop");
        } catch (ConnectException expected) {
        }
        // A cancelled result with no data still makes the library list again, now with the
        // uploaded file.
        shadowOf(library).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 2, 5000));
        assertNotNull(TestHost.row(items, "from pc.txt"));
    }

    @Test
    public void wifiTransferShowsTheFailureWhenThePortIsTakenAndRetryStartsIt() throws Exception {
        connectWifi("192.168.1.23");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 lets the system pick a free port, which this socket holds so the server cannot
        // bind it.
        ServerSocket taken = new ServerSocket(0);
        int port = taken.getLocalPort();
        WebFileServerActivity.start(host, root.getAbsolutePath(), port, 103);
        ActivityController<WebFileServerActivity> server = Robolectric.buildActivity(WebFileServerActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup();
        // The failed start shows lib_common_qdfwqsb in place of an address, together with a
        // visible retry button.
        assertEquals(app.getString(R.string.lib_common_qdfwqsb), text(server.get(), R.id.tv_url));
        assertEquals(View.VISIBLE, server.get().findViewById(R.id.btn_retry).getVisibility());

        // Freeing the port before retry lets the second start succeed on the same port.
        taken.close();
        server.get().findViewById(R.id.btn_retry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://192.168.1.23:" + port, text(server.get(), R.id.tv_url));
        assertEquals(View.GONE, server.get().findViewById(R.id.btn_retry).getVisibility());
        assertEquals(200, code("http://127.0.0.1:" + port + "/"));
        // The lifecycle runs to destroy so the server does not keep the port past the test.
        server.pause().stop().destroy();
    }

    @Test
    public void openAndShareFromTheMoreMenu() throws Exception {
        File photo = image(new File(root, "photo.png"), 20, 20);
        File clip = new File(root, "clip.mp4");
        Files.write(clip.toPath(), new byte[2048]);
        Files.write(new File(root, "notes.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        AdFileLibraryActivity library = openLibrary();
        RecyclerView items = library.findViewById(R.id.rv_items);
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 3, 5000));
        // Entry 0 of the more-items array opens a file and entry 1 shares it.
        String[] actions = app.getResources().getStringArray(R.array.lib_common_file_library_more_items);
        String open = actions[0];
        String authority = app.getString(R.string.file_provider_authorities);

        // a text file goes to another app, and Share to the share sheet, both through the FileProvider
        TestHost.row(items, "notes.txt").findViewById(R.id.itv_more).performClick();
        clickItem(latestDialog(), open);
        // The started Intent is a chooser, so the real Intent is read from its EXTRA_INTENT.
        Intent view = shadowOf(library).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(authority, view.getData().getAuthority());
        // The list is laid out again before each row lookup, because the dialog clicks above can
        // rebind its rows.
        TestHost.layout(items);
        TestHost.row(items, "photo.png").findViewById(R.id.itv_more).performClick();
        clickItem(latestDialog(), actions[1]);
        Intent send = shadowOf(library).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(authority, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        TestHost.layout(items);
        TestHost.row(items, "photo.png").findViewById(R.id.itv_more).performClick();
        clickItem(latestDialog(), open);
        // A picture opens in the app's own image viewer rather than in a chooser.
        Intent viewer = shadowOf(library).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets its Uris as a JSON array of strings in a file named by
        // IMAGE_URIS_JSON_FILES; the first entry is the photo.
        Uri shared = Uri.parse(JSON.parseArray(FileUtils.readText(new File(viewer.getStringExtra("IMAGE_URIS_JSON_FILES"))), String.class).get(0));
        assertEquals(authority, shared.getAuthority());
        // Reading through the content resolver proves the provider Uri serves the original file's
        // bytes.
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }

        TestHost.layout(items);
        TestHost.row(items, "clip.mp4").findViewById(R.id.itv_more).performClick();
        clickItem(latestDialog(), open);
        Intent play = shadowOf(library).getNextStartedActivity();
        assertEquals(AdMediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        AdMediaPlayerActivity playerScreen = Robolectric.buildActivity(AdMediaPlayerActivity.class, play).setup().get();
        Player player = ((PlayerView) playerScreen.findViewById(R.id.pv_player_view)).getPlayer();
        assertEquals(1, player.getMediaItemCount());
        // The player gets a plain file Uri, not the provider Uri used for other apps.
        assertEquals(Uri.fromFile(clip), player.getMediaItemAt(0).localConfiguration.uri);
        assertTrue(player.getPlayWhenReady());
        assertEquals("clip.mp4", String.valueOf(((Toolbar) playerScreen.findViewById(R.id.toolbar)).getTitle()));
    }

    @Test
    public void imageViewerShowsOneOfTwoThenTwoOfTwo() throws Exception {
        File first = image(new File(root, "one.png"), 20, 20);
        File second = image(new File(root, "two.png"), 30, 20);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Started at index 0 of two Uris, so the title counts from 1: "1/2", then "2/2" after
        // paging.
        AdImageViewerActivity.startViewerAt(host, new Uri[]{Uri.fromFile(first), Uri.fromFile(second)}, 0);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AdImageViewerActivity.class.getName(), intent.getComponent().getClassName());

        AdImageViewerActivity viewer = Robolectric.buildActivity(AdImageViewerActivity.class, intent).setup().get();
        Toolbar toolbar = viewer.findViewById(R.id.toolbar);
        assertEquals("1/2", String.valueOf(toolbar.getTitle()));
        ViewPager pager = viewer.findViewById(R.id.vp_images);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/2", String.valueOf(toolbar.getTitle()));
    }

    @Test
    public void webPageLoadsItsAddressUnderItsTitle() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // as the about page opens the user agreement
        AdWebViewActivity.start(host, app.getTermsUrl(), app.getString(R.string.str_user_agreement));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AdWebViewActivity.class.getName(), intent.getComponent().getClassName());
        AdWebViewActivity page = Robolectric.buildActivity(AdWebViewActivity.class, intent).setup().get();
        // The WebView's last loaded URL must be the address passed to start, with the given title
        // shown above it.
        assertEquals(app.getTermsUrl(), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(app.getString(R.string.str_user_agreement), text(page, R.id.tv_title));
    }

    /** The file library in manage mode, started as the app starts it (AdFileLibraryActivity.startPicker). */
    private AdFileLibraryActivity openLibrary() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // startPicker opens the library in manage mode on root; the Intent it starts is built into
        // the library activity.
        AdFileLibraryActivity.startPicker(host, root.getAbsolutePath());
        return Robolectric.buildActivity(AdFileLibraryActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static AlertDialog latestDialog() {
        // Idling first lets a dialog posted by the last click show; the cast fails if the newest
        // dialog isn't an AppCompat AlertDialog, and the result is null when no dialog was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the text into the open input dialog and presses OK. */
    private static void answerInput(String text) {
        AlertDialog dialog = latestDialog();
        // TestHost.editText finds the input inside the dialog's window.
        EditText input = TestHost.editText(dialog.getWindow().getDecorView());
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    private void connectWifi(String address) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The address set here is what the file server screen shows in its URL.
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system choose; the socket closes on return, so the port is free
        // for the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean thumbnail(RecyclerView items, String name) {
        Drawable shown = ((ImageView) TestHost.row(items, name).findViewById(R.id.iv_image)).getDrawable();
        // True only for a BitmapDrawable that holds a bitmap; a placeholder of any other Drawable
        // type counts as no thumbnail.
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null;
    }

    private static int code(String url) throws Exception {
        // Returns the status without reading the body; disconnect runs even when the request
        // throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /** A browser's request; the body of a 200 answer. */
    private static byte[] http(String method, String url, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Five-second timeouts make a server that stopped answering fail quickly; a closed port
        // throws ConnectException from the request, which the Stop test expects.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            // Fixed-length streaming needs exactly body.length bytes written before the response
            // is read.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        try {
            // Any status other than 200 fails here, before the body is read.
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void login() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the callback set the flag the wait below reads.
        boolean[] done = {false};
        AccountManager.getInstance().loginWithType(host, 9, new HashMap<>(), new LoginCallback() {
            @Override
            public void onSuccess(int loginType, Map data) {
                done[0] = true;
            }

            @Override
            public void onError(int loginType, int errCode, String errMsg) {
                throw new AssertionError(errMsg);
            }
        });
        assertTrue(TestHost.waitFor(() -> done[0], 10000));
    }

    private static File image(File file, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A name ending in ".jpg" gets JPEG, any other name PNG; quality 100.
            bitmap.compress(file.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String info(RecyclerView items, String name) {
        View row = TestHost.row(items, name);
        // The info text under a row: dimensions for pictures and video, a formatted size for other
        // files.
        return ((TextView) row.findViewById(R.id.tv_info)).getText().toString();
    }
}
