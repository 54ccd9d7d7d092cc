/*
 * Exercises the account center, the other-settings screen, daily check-in and redeem codes under
 * Robolectric, with the app pointed at a local server. start runs the app's startup and opens the
 * main screen. openAccountCenter clicks the main screen's entry and builds the center from the
 * recorded intent. clickMenu, alert and text are the shared ways to act on those screens and read
 * them. checkInElsewhere signs in through AccountManager directly, so the server's state moves
 * ahead of what an open screen shows and tests can check that the screen fetches again on resume.
 */
package com.garrolix.imagetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garrolix.imagetools.activity.PCAccountCenterActivity;
import com.garrolix.imagetools.activity.PCMainActivity;
import com.garrolix.imagetools.activity.PCOtherSettingActivity;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import adapter.BaseRecyclerAdapter;
import adapter.RecyclerViewHolder;
import app.account.AccountManager;
import app.storage3.StorageUtils;
import app.util.FileUtils;
import model.MenuEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Settings, the account center reached from the main screen, daily sign-in, redeem codes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {
    /**
     * Set in setUp; helpers and tests read strings, the user and stored prefs through it.
     */
    private PCApp app;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        // The returned server is not kept, because these tests observe results only through the
        // app's screens, prefs and AccountManager.
        TestHost.pointApp(app);
    }

    /** The account center started the account's heartbeat timer: stopped, as the app's end would. */
    @After
    public void tearDown() {
        // @After runs after every test, including failed ones, so the timer started by an opened
        // account center is always stopped.
        AccountManager.getInstance().stopPing();
    }

    /** The start (TestHost.startApp: config, then the anonymous fallback of the token login) and its main screen. */
    private PCMainActivity start() throws Exception {
        TestHost.startApp(app);
        // Built from an explicit intent naming PCMainActivity; setup takes it through create,
        // start and resume.
        return Robolectric.buildActivity(PCMainActivity.class, new Intent(app, PCMainActivity.class)).setup().get();
    }

    /** The account center as the main screen's avatar / login entry opens it. */
    private PCAccountCenterActivity openAccountCenter(PCMainActivity main) {
        main.findViewById(R.id.button1).performClick();
        // The click's intent is recorded, not launched, so its target class is checked before the
        // center is built from it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PCAccountCenterActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PCAccountCenterActivity.class, next).setup().get();
    }

    private static String text(Activity activity, int id) {
        // The cast fails if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the account center's menu row with this title, as its adapter binds it. */
    private static void clickMenu(Activity center, String title) {
        RecyclerView menu = center.findViewById(R.id.clv_menus);
        BaseRecyclerAdapter menuAdapter = (BaseRecyclerAdapter) menu.getAdapter();
        List<?> items = menuAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (title.equals(((MenuEntry) items.get(i)).getTitle())) {
                // A fresh holder is created and bound for the matched position instead of using
                // laid-out children, which the RecyclerView does not have until measured. The bind
                // attaches the row's click handling, which performClick then runs.
                RecyclerViewHolder holder = menuAdapter.createViewHolder(menu, menuAdapter.getItemViewType(i));
                menuAdapter.bindViewHolder(holder, i);
                holder.itemView.performClick();
                return;
            }
        }
        // Reached only when no item's title equals the given one.
        throw new AssertionError("no menu entry " + title);
    }

    /** The newest showing alert dialog, once its message is this one (null: any). */
    private static AlertDialog alert(String message) throws Exception {
        // Waits up to 5 s for a shown alert whose message view matches; a null message accepts the
        // first alert that shows.
        assertTrue("dialog: " + message, TestHost.waitFor(() -> TestHost.shownAlert() != null
                && (message == null || message.equals(TestHost.alertText(android.R.id.message))), 5000));
        // Read again after the wait, so the dialog returned is the one that matched.
        return TestHost.shownAlert();
    }


    @Test
    public void timestampSwitchConfirmsStoresThePrefAndTheOutputNameFollows() throws Exception {
        PCAccountCenterActivity center = openAccountCenter(start());
        clickMenu(center, app.getString(R.string.str_other_setting));
        Intent next = shadowOf(center).getNextStartedActivity();
        assertEquals(PCOtherSettingActivity.class.getName(), next.getComponent().getClassName());
        PCOtherSettingActivity settings = Robolectric.buildActivity(PCOtherSettingActivity.class, next).setup().get();
        SwitchCompat timestamp = settings.findViewById(R.id.sc1);
        // The switch starts on: with no stored pref, the TRUE default applies and output names
        // carry a six-digit suffix, for example photo_123456.jpg.
        assertTrue(timestamp.isChecked());
        assertTrue(StorageUtils.buildOutputFile(app, "photo.jpg", null).getName().matches("photo_\\d{6}\\.jpg"));

        // turning it off asks first; cancel keeps the stored value and the switch comes back on
        timestamp.performClick();
        alert(app.getString(R.string.tsccyjxytjsj_yzlztpccj)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Advances the main looper by 1.1 s, so tasks the dialog's button posts with a delay up to
        // that length have run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(timestamp.isChecked());
        assertTrue(EncryptedPrefs.getInstance(app).getBoolean("PREF_KEY_FILE_NAME_TIMESTAMP", Boolean.TRUE));

        // confirmed: stored off, the example and the next output name have no time
        timestamp.performClick();
        alert(app.getString(R.string.tsccyjxytjsj_yzlztpccj)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(EncryptedPrefs.getInstance(app).getBoolean("PREF_KEY_FILE_NAME_TIMESTAMP", Boolean.TRUE));
        assertFalse(timestamp.isChecked());
        assertEquals(app.getString(R.string.timestamp_about_en, "file.jpg"), text(settings, R.id.tvFileNameExample));
        assertEquals("photo.jpg", StorageUtils.buildOutputFile(app, "photo.jpg", null).getName());
    }

    @Test
    public void clearCacheDeletesTheCachedFilesAndReportsTheirSize() throws Exception {
        File preview = new File(app.getWorkDir(), "preview.png");
        File copy = new File(StorageUtils.getUriFileCacheDir(app), "copy.jpg");
        // Two files of 1024 bytes each, one in the work dir and one in the URI copy cache, so the
        // reported total is 2048 bytes as FileUtils.formatFileSize renders it.
        Files.write(preview.toPath(), new byte[1024]);
        Files.write(copy.toPath(), new byte[1024]);
        PCOtherSettingActivity settings = Robolectric.buildActivity(PCOtherSettingActivity.class).setup().get();
        settings.findViewById(R.id.llLayout3).performClick();

        String cleared = app.getString(R.string.qchcgyscl, FileUtils.formatFileSize(2048));
        // The result comes as a custom toast whose tv_tips text must equal that formatted string.
        assertTrue(TestHost.waitFor(() -> ShadowToast.showedCustomToast(cleared, R.id.tv_tips), 5000));
        assertFalse(preview.exists());
        assertFalse(copy.exists());
    }

    /** A check-in made elsewhere (the app's own sign-in call), which the app's cached user does not know of. */
    private void checkInElsewhere() throws Exception {
        // The reference stays null until the callback runs, so the wait separates completion from
        // failure; the assert after it then requires ok to be true.
        AtomicReference<Boolean> done = new AtomicReference<>();
        AccountManager.getInstance().signIn(app, (ok, result) -> done.set(ok));
        assertTrue(TestHost.waitFor(() -> done.get() != null, 5000));
        assertTrue(done.get());
    }

    @Test
    public void accountCenterFromTheMainScreenShowsTheStandInsAccount() throws Exception {
        PCMainActivity main = start();
        // Read before opening the center because the nick and account id lines are built from it.
        long id = app.getUser().getAccountId();
        checkInElsewhere();
        PCAccountCenterActivity center = openAccountCenter(main);
        // fetched on resume: the stand-in's score and check-in, not the cached user's
        assertTrue(TestHost.waitFor(() -> "10".equals(text(center, R.id.tv_points)), 5000));
        assertEquals(app.getString(R.string.lib_plugins_yqd), text(center, R.id.btn_add_score));
        assertEquals("Guest " + id, text(center, R.id.tv_nick));
        // The id is formatted into the string with two leading spaces, so the text must match
        // exactly.
        assertEquals(app.getString(R.string.lib_plugins_zhid, "  " + id), text(center, R.id.tv_account_id));
        assertEquals(app.getString(R.string.lib_plugins_ptyh), text(center, R.id.tv_level));
        // the app's own entries are dispatched by the PC screen
        clickMenu(center, app.getString(R.string.str_about_us));
        assertEquals("com.garrolix.imagetools.activity.PCAboutUsActivity",
                shadowOf(center).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInTwiceGivesTheAlreadySignedMessage() throws Exception {
        PCAccountCenterActivity center = openAccountCenter(start());
        // Waiting for the sign-in label first ensures the screen loaded its state before the
        // check-in elsewhere, so the click below reaches a server that has already recorded
        // today's check-in.
        assertTrue(TestHost.waitFor(() -> app.getString(R.string.lib_plugins_qiand).equals(text(center, R.id.btn_add_score)), 5000));
        // signed in once already while this screen still offers it
        checkInElsewhere();
        center.findViewById(R.id.btn_add_score).performClick();
        // The server's refusal of the second check-in shows as this alert; its positive button
        // triggers the reload checked next.
        alert(app.getString(R.string.lib_plugins_jtyqd)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK reloads the account: the day's points and a spent button
        assertTrue(TestHost.waitFor(() -> "10".equals(text(center, R.id.tv_points)), 5000));
        assertEquals(app.getString(R.string.lib_plugins_yqd), text(center, R.id.btn_add_score));
        assertFalse(center.findViewById(R.id.btn_add_score).isEnabled());
    }

    @Test
    public void aSpentSignInButtonOffersSignInAgainOnceLoggedOut() throws Exception {
        PCMainActivity main = start();
        main.findViewById(R.id.button1).performClick();
        // Kept as a controller, not only as the activity, so the test can pause and resume it.
        ActivityController<PCAccountCenterActivity> controller = Robolectric.buildActivity(PCAccountCenterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        PCAccountCenterActivity center = controller.get();
        checkInElsewhere();
        // The resume fetches the account again, and the button becomes disabled once the check-in
        // is seen.
        controller.pause().resume();
        assertTrue(TestHost.waitFor(() -> !center.findViewById(R.id.btn_add_score).isEnabled(), 5000));
        // logged out meanwhile: back on the page the button offers sign-in, which takes the user to the login
        AccountManager.getInstance().logout(app);
        controller.pause().resume();
        // Checked straight after resume with no wait, so the label and the enabled state are
        // expected to change during the resume itself once logout has cleared the user.
        assertEquals(app.getString(R.string.lib_plugins_qiand), text(center, R.id.btn_add_score));
        assertTrue(center.findViewById(R.id.btn_add_score).isEnabled());
    }

    @Test
    public void unknownRedeemCodeShowsTheCodesMessage() throws Exception {
        PCAccountCenterActivity center = openAccountCenter(start());
        clickMenu(center, app.getString(R.string.lib_plugins_dhm));
        // The code input is the first alert to show, so no message is required to match it.
        AlertDialog input = alert(null);
        // TestHost.editText finds the input field in the dialog's view tree.
        TestHost.editText(input.getWindow().getDecorView()).setText("NOSUCHCODE");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alert(app.getString(R.string.lib_plugins_wxdhm));
        // Both the error alert's message and its title are checked.
        assertEquals(app.getString(R.string.lib_plugins_dhsb), TestHost.alertText(androidx.appcompat.R.id.alertTitle));
    }
}
