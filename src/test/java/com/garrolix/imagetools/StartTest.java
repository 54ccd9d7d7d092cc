package com.garrolix.imagetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.imagetools.activity.PCMainActivity;
import com.garrolix.imagetools.activity.PCWelcomeActivity;
import com.garrolix.libs.android.plugins.activity.AdFileLibraryActivity;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import model.MenuEntry;

import net.renrofen.WelcomePresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** The launcher, consent, remote config and auto-login, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private PCApp app;
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        api = TestHost.pointApp(app);
    }

    private PCWelcomeActivity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<PCWelcomeActivity> controller = Robolectric.buildActivity(PCWelcomeActivity.class, intent).setup();
        return controller.get();
    }

    private static Dialog consentDialog() throws Exception {
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the terms and privacy dialog shows on first launch", dialog);
        return dialog;
    }

    private boolean agreed() {
        return EncryptedPrefs.getInstance(app).getBoolean("APP_USER_AGREEMENT", Boolean.FALSE);
    }

    @Test
    public void consentAgreedAfterTickingRunsTheNetworkCheckAndStopsAtTheMissingChannel() throws Exception {
        TestHost.outsideHosts();
        PCWelcomeActivity activity = launch();
        Dialog dialog = consentDialog();

        // agree without the box ticked: warning, the dialog stays
        dialog.findViewById(R.id.tv_agree).performClick();
        assertTrue(dialog.isShowing());
        assertFalse(agreed());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(app.getString(R.string.lib_plugins_gxts),
                ((TextView) toast.getView().findViewById(R.id.tv_tips)).getText().toString());

        ((CheckBox) dialog.findViewById(R.id.accb_agree)).setChecked(true);
        dialog.findViewById(R.id.tv_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(agreed());
        // The probe of the outside hosts answers; then the config needs the channel id of the hidden local config,
        // which is absent here, so the start screen closes as the code does (GUIDE section 4).
        assertTrue(TestHost.waitFor(activity::isFinishing, 15000));
    }

    @Test
    public void disagreeClosesTheAppAndSecondLaunchSkipsTheDialog() throws Exception {
        PCWelcomeActivity first = launch();
        consentDialog().findViewById(R.id.tv_disagree).performClick();
        assertTrue(first.isFinishing());
        assertFalse(agreed());

        EncryptedPrefs.getInstance(app).putBoolean("APP_USER_AGREEMENT", Boolean.TRUE);
        ShadowDialog.reset();
        launch();
        TestHost.waitFor(() -> false, 600);
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void remoteConfigLogsInAndTheMainScreenShowsItsAnnouncementAndCarousel() throws Exception {
        JSONArray carousel = new JSONArray();
        for (String n : new String[]{"1", "2"}) {
            carousel.add(new JSONObject().fluentPut("title", n).fluentPut("actionType", 1)
                    .fluentPut("actionUrl", "https://example.org/" + n)
                    .fluentPut("imageUrls", new JSONArray().fluentAdd(api.getUrl() + "/carousel/" + n + ".png")));
        }
        api.setCustomData("announcement", "Maintenance tonight");
        api.setCustomData("carousel_ads", carousel);
        EncryptedPrefs.getInstance(app).putBoolean("APP_USER_AGREEMENT", Boolean.TRUE);
        PCWelcomeActivity welcome = launch();

        // the config step, which the launcher reaches only with the hidden local config's channel id (TestHost.startApp)
        new WelcomePresenter(app, welcome).loadConfig(app.getChannelId());
        assertTrue(TestHost.waitFor(welcome::isFinishing, 10000));
        // token login failed (no token yet) and the config allows the anonymous fallback
        assertNotNull(app.getUser());
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PCMainActivity.class.getName(), next.getComponent().getClassName());

        PCMainActivity main = Robolectric.buildActivity(PCMainActivity.class, next).setup().visible().get();
        TestHost.waitFor(() -> false, 300);
        TextView announcement = main.findViewById(R.id.textView);
        assertEquals(View.VISIBLE, announcement.getVisibility());
        assertEquals("Maintenance tonight", announcement.getText().toString());
        // the carousel pages are the config's items (each opens its action), not the three built-in banners
        ViewPager pager = main.findViewById(R.id.layoutPager);
        assertTrue(pager.getChildCount() > 0);
        assertTrue(pager.getChildAt(0).findViewById(2131362240).hasOnClickListeners());

        // a tool tile for a plain (non-VIP) user: the 3-file limit toast, then the picker with at most 3 files
        GridView grid = main.findViewById(R.id.gridView);
        int compress = 0;
        while (((MenuEntry) grid.getAdapter().getItem(compress)).getType() != 1) {
            compress++;
        }
        grid.performItemClick(grid.getAdapter().getView(compress, null, grid), compress, compress);
        TestHost.waitFor(() -> false, 300);
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.zdjmycxcz2ztpz, 3), R.id.tv_tips)
                || ShadowToast.showedCustomToast(app.getString(R.string.zdjzzwjxwxgsxzztpswnxzt, 3, app.getString(R.string.cdjkt)), R.id.tv_tips));
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(AdFileLibraryActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(3, picker.getIntExtra("KEY_REQUEST_MAX_FILES", -1));
    }

    /** The launcher's config step (TestHost.startApp): the screen it starts next, or null when it starts none. */
    private String nextAfterConfig() throws Exception {
        PCWelcomeActivity welcome = launch();
        new WelcomePresenter(app, welcome).loadConfig(app.getChannelId());
        TestHost.waitFor(welcome::isFinishing, 10000);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Versions compare part by part as numbers: 1.9.0 is below a current 1.10.0 (no agreement stop), 1.10.0 is not
     * below a min of 1.9.0 (no forced update); a config without min_version logs in too, and one without a key the
     * code needs is reported as the network error instead of leaving the start screen waiting.
     */
    @Test
    public void configComparesVersionsAsNumbersAndReportsABrokenConfig() throws Exception {
        EncryptedPrefs.getInstance(app).putBoolean("APP_USER_AGREEMENT", Boolean.TRUE);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        api.setConfigValue("current_version", "1.10.0");
        api.setConfigValue("min_version", "1.9.0");
        try {
            for (String installed : new String[]{"1.9.0", "1.10.0"}) {
                info.versionName = installed;
                assertEquals(installed, PCMainActivity.class.getName(), nextAfterConfig());
            }
            api.omitConfigValue("min_version");
            assertEquals(PCMainActivity.class.getName(), nextAfterConfig());

            api.setConfigValue("menu_support", null);
            PCWelcomeActivity welcome = launch();
            new WelcomePresenter(app, welcome).loadConfig(app.getChannelId());
            assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing(), 10000));
            assertEquals(app.getString(R.string.lib_plugins_wlcxyc), ((TextView) ShadowDialog.getLatestDialog()
                    .findViewById(android.R.id.message)).getText().toString());
            assertNull(shadowOf(welcome).getNextStartedActivity());
        } finally {
            api.setConfigValue("current_version", null);
            api.setConfigValue("min_version", null);
            api.setConfigValue("menu_support", true);
        }
    }
}
