/*
 * Drives the account centre's complaint form, its promoted tip and its customer-service entry
 * under Robolectric, then checks what reached the ApiServer that TestHost.pointApp returns in
 * setUp. Each test builds activities by hand, clicks views, and either idles the main looper or
 * polls with TestHost.waitFor until the app's asynchronous work shows. Results are read from the
 * server's recorded feedbacks and uploaded objects, from started Intents, from the clipboard and
 * from dialogs and toasts. Tests that set server custom data clear it again in a finally block.
 * openComplaint logs in before opening the form, so the posted feedback carries a user id.
 */
package com.garrolix.imagetools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.imagetools.activity.PCAccountCenterActivity;
import com.garrolix.libs.android.plugins.activity.AdComplaintActivity;
import com.garrolix.libs.android.plugins.activity.AdFileLibraryActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyKefuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import apiserver.ApiServer;
import app.account.AccountManager;
import app.callback.LoginCallback;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {
    private PCApp app;
    /**
     * Tests record getFeedbacks().size() before submitting and read the new entry at that index,
     * so entries left by earlier work never affect a check.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        // setUp runs before every test, so each one works against the server this call returns.
        server = TestHost.pointApp(app);
    }

    @Test
    public void complaintWithTwoImagesUploadsBothAndPostsTheirUrls() throws Exception {
        // the complaint's own default folder (no SAVE_PATH_ROOT from the account centre)
        File dir = new File(app.getAppFilePath());
        // The mkdirs result is ignored: it is false when the folder already exists, and only the
        // folder's presence matters to the writes below.
        dir.mkdirs();
        // a .png and a .jpg: the object key is the upload second plus the extension
        File png = image(new File(dir, "a.png"), Bitmap.CompressFormat.PNG);
        // The two fills use different colours, so the two files differ and the byte comparisons
        // further down cannot pass with the keys swapped.
        File jpg = image(new File(dir, "b.jpg"), Bitmap.CompressFormat.JPEG);

        AdComplaintActivity complaint = openComplaint();
        complaint.findViewById(com.garrolix.libs.android.plugins.R.id.itv_add_img).performClick();
        // The add-image button must launch the file library as the picker, capped at 5 files.
        Intent pick = shadowOf(complaint).getNextStartedActivity();
        assertEquals(AdFileLibraryActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(5, pick.getIntExtra("KEY_REQUEST_MAX_FILES", 0));

        AdFileLibraryActivity library = Robolectric.buildActivity(AdFileLibraryActivity.class, pick).setup().get();
        RecyclerView items = library.findViewById(com.garrolix.libs.android.common.R.id.rv_items);
        // Two rows means the library listed exactly the two files written above and nothing else
        // from that folder.
        assertTrue(TestHost.waitFor(() -> TestHost.layout(items) == 2, 5000));
        // Rows 0 and 1 are both selected, so their order on screen doesn't matter.
        items.getChildAt(0).performClick();
        items.getChildAt(1).performClick();
        shadowOf(library).clickMenuItem(com.garrolix.libs.android.common.R.id.menu_done);
        assertTrue(TestHost.waitFor(library::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        // The library's result Intent is handed back to the complaint form against the same pick
        // Intent, as the platform would deliver it; idling then lets the form add the picked
        // images.
        shadowOf(complaint).receiveResult(pick, Activity.RESULT_OK, shadowOf(library).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup images = complaint.findViewById(com.garrolix.libs.android.plugins.R.id.llc_imgs);
        // Two picked images give three children in the strip, one more than the number of picks.
        assertEquals(3, images.getChildCount());

        fill(complaint, "Ad covers the button", "me@example.com", "10001");
        int before = server.getFeedbacks().size();
        complaint.findViewById(com.garrolix.libs.android.plugins.R.id.btn_submit).performClick();
        // The 10 s limit covers both image uploads as well as the feedback post.
        assertTrue(TestHost.waitFor(() -> server.getFeedbacks().size() > before, 10000));

        JSONObject feedback = server.getFeedbacks().get(before);
        // The (long) cast makes both arguments long, so assertEquals compares numbers and not
        // boxed objects of different types.
        assertEquals((long) app.getUser().getUserId(), feedback.getLongValue("accountId"));
        assertEquals("me@example.com", feedback.getString("contact"));
        String content = feedback.getString("content");
        assertTrue(content.contains("Ad covers the button"));
        assertTrue(content.contains("10001"));
        // both screenshots, in path order, each the access URL of the object holding that file
        List<String> keys = new ArrayList<>();
        Matcher urls = Pattern.compile("https://" + Pattern.quote(ApiServer.COS_HOST) + "/(\\S+)").matcher(content);
        while (urls.find()) {
            keys.add(urls.group(1));
        }
        assertEquals(2, keys.size());
        // The first URL must hold the png's bytes and the second the jpg's, which pins the content
        // to the picking order.
        assertArrayEquals(Files.readAllBytes(png.toPath()), server.getUploadedObject(keys.get(0)));
        assertArrayEquals(Files.readAllBytes(jpg.toPath()), server.getUploadedObject(keys.get(1)));

        // the success dialog
        String thanks = app.getString(com.garrolix.libs.android.plugins.R.string.lib_plugins_tstjcgwmhz7ggzrncl);
        // getLatestDialog is read again on every poll, because the dialog can appear only after
        // the post returns.
        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && TestHost.holdsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), thanks), 2000));
    }

    @Test
    public void freeTextReasonLeftEmptyIsRefusedBeforeAnyUpload() throws Exception {
        AdComplaintActivity complaint = openComplaint();
        Spinner reasons = complaint.findViewById(com.garrolix.libs.android.plugins.R.id.acs_reason);
        // The last spinner entry is the one that reveals the free-text reason field, as the
        // visibility check below confirms.
        reasons.setSelection(reasons.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        EditText reason = complaint.findViewById(com.garrolix.libs.android.plugins.R.id.acet_reason);
        assertEquals(View.VISIBLE, reason.getVisibility());
        // fill leaves acet_reason untouched, so the reason text the selected entry asks for stays
        // empty.
        fill(complaint, "Details", "me@example.com", "10001");

        int before = server.getFeedbacks().size();
        complaint.findViewById(com.garrolix.libs.android.plugins.R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the error toast is the app's own view: an icon and the message
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_tips);
        assertEquals(complaint.getString(com.garrolix.libs.android.plugins.R.string.lib_plugins_qsrtsyy),
                toast.getText().toString());
        // No feedback is posted and the form stays open, so the refusal happens before any network
        // work.
        assertEquals(before, server.getFeedbacks().size());
        assertFalse(complaint.isFinishing());
    }

    @Test
    public void pushActionFiveFromTheAccountCentreCopiesItsText() throws Exception {
        JSONObject tip = new JSONObject();
        tip.put("title", "Get the desktop app");
        tip.put("actionType", 5);
        tip.put("downloadUrl", "https://download.example/desktop.exe");
        tip.put("successMessage", "Link copied: open it on your computer.");
        // The tip is set on the server before startApp runs and before the account centre is
        // built, so the view below can show its title.
        server.setCustomData("score_ad_item", tip);
        try {
            TestHost.startApp(app);
            PCAccountCenterActivity center = Robolectric.buildActivity(PCAccountCenterActivity.class).setup().get();
            TextView tipView = center.findViewById(com.garrolix.libs.android.plugins.R.id.tv_score_ad);
            assertEquals(View.VISIBLE, tipView.getVisibility());
            assertEquals("Get the desktop app", tipView.getText().toString());
            tipView.performClick();
            shadowOf(Looper.getMainLooper()).idle();

            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            // getPrimaryClip returns null when nothing was copied, so a missing copy fails here
            // with an exception rather than an assertion message.
            assertEquals("https://download.example/desktop.exe",
                    clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            assertTrue(dialog.isShowing());
            assertTrue(TestHost.holdsText(dialog.getWindow().getDecorView(), "Link copied: open it on your computer."));
        } finally {
            // Cleared in finally so later tests never see the tip, even when an assertion above
            // fails.
            server.setCustomData("score_ad_item", null);
        }
    }

    @Test
    public void kefuChatLinkCarriesATicketFromTheServer() throws Exception {
        JSONObject kefu = new JSONObject();
        kefu.put("actionType", 2);
        // The template carries {chatId} and {xgmticket}; only the tk value is checked, after the
        // server's ticket is filled in.
        kefu.put("actionUrl", "http://127.0.0.1/kefu?chat={chatId}&tk={xgmticket}");
        server.setCustomData("xgm_kefu_ad", kefu);
        try {
            TestHost.startApp(app);
            PCAccountCenterActivity center = Robolectric.buildActivity(PCAccountCenterActivity.class).setup().get();
            RecyclerView menus = center.findViewById(com.garrolix.libs.android.plugins.R.id.clv_menus);
            TestHost.layout(menus);
            TestHost.row(menus, app.getString(com.garrolix.libs.android.plugins.R.string.lib_plugins_zxkf)).performClick();
            UnifyKefuActivity service = Robolectric.buildActivity(UnifyKefuActivity.class, shadowOf(center).getNextStartedActivity()).setup().get();
            service.findViewById(com.garrolix.libs.android.plugins.R.id.btn_kefu).performClick();
            // the notification prompt declined, the chat page opens with the ticket the server issued
            shadowOf(Looper.getMainLooper()).idle();
            TestHost.shownAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // A one-element array lets the lambda below keep the Intent it took.
            Intent[] page = new Intent[1];
            // getNextStartedActivity removes each Intent it returns, so started Intents without
            // KEY_URL are skipped and the next poll takes the following one.
            assertTrue(TestHost.waitFor(() -> (page[0] = shadowOf(app).getNextStartedActivity()) != null && page[0].hasExtra("KEY_URL"), 5000));
            // The URL is passed as the failure message; matches() needs the whole string to match,
            // so the ticket, TK plus 16 lowercase hex digits, must end the URL.
            assertTrue(page[0].getStringExtra("KEY_URL"), page[0].getStringExtra("KEY_URL").matches(".*&tk=TK[0-9a-f]{16}"));
        } finally {
            server.setCustomData("xgm_kefu_ad", null);
        }
    }

    /** Logged in (the app's anonymous login), the account centre's complaint entry opens the form. */
    private AdComplaintActivity openComplaint() throws Exception {
        PCAccountCenterActivity center = Robolectric.buildActivity(PCAccountCenterActivity.class).setup().get();
        // Login comes after the centre is built and before its menu is laid out, so the complaint
        // form opens for a logged-in user.
        login(center);
        RecyclerView menus = center.findViewById(com.garrolix.libs.android.plugins.R.id.clv_menus);
        TestHost.layout(menus);
        // The row is found by its displayed string, so a renamed string resource changes which row
        // is clicked.
        View entry = TestHost.row(menus, app.getString(com.garrolix.libs.android.plugins.R.string.lib_plugins_jbhts));
        assertNotNull(entry);
        entry.performClick();
        Intent intent = shadowOf(center).getNextStartedActivity();
        assertEquals(AdComplaintActivity.class.getName(), intent.getComponent().getClassName());
        AdComplaintActivity complaint = Robolectric.buildActivity(AdComplaintActivity.class, intent).setup().get();
        // A form that closes itself on start would be finishing at this point.
        assertFalse(complaint.isFinishing());
        return complaint;
    }

    private void login(Activity activity) throws Exception {
        // Both callbacks are empty: success is detected by polling app.getUser(), so a failed
        // login shows only as a 5 s timeout at the assertion below.
        AccountManager.getInstance().loginWithType(activity, 9, new HashMap<>(), new LoginCallback() {
            @Override
            public void onSuccess(int loginType, java.util.Map data) {
            }

            @Override
            public void onError(int loginType, int errCode, String errMsg) {
            }
        });
        assertTrue(TestHost.waitFor(() -> app.getUser() != null, 5000));
    }

    /**
     * Fills detail, contact and account id only; tests that need a reason set it through the
     * spinner.
     */
    private static void fill(AdComplaintActivity complaint, String detail, String contact, String accountId) {
        ((EditText) complaint.findViewById(com.garrolix.libs.android.plugins.R.id.acet_detail)).setText(detail);
        ((EditText) complaint.findViewById(com.garrolix.libs.android.plugins.R.id.acet_contact)).setText(contact);
        ((EditText) complaint.findViewById(com.garrolix.libs.android.plugins.R.id.acet_account_id)).setText(accountId);
    }

    private static File image(File file, Bitmap.CompressFormat format) throws Exception {
        // A 24x16 picture is enough for a valid encoded file; for PNG the quality value 90 is
        // ignored, since PNG is lossless.
        Bitmap bitmap = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(format == Bitmap.CompressFormat.PNG ? 0xFF3366CC : 0xFFCC6633);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }
}
