/*
 * Tests for the login screen and its account flows, each run against the API server that
 * TestHost.pointApp points the app at. Each test either brings the app through its launcher config
 * step (the private start, or TestHost.startApp) or applies a config straight to AccountManager,
 * then opens the login or profile screen from the intent the previous screen started, clicks it as
 * a user would and checks the app's user, stored token and the server's accounts. The
 * AccountManager singleton is shared state, so it is dropped before and after every test, and
 * server settings a test changes are put back in a finally block.
 */
package com.garrolix.imagetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;


import com.alibaba.fastjson.JSONObject;
import com.garrolix.image.compressor.android.wxapi.WXEntryActivity;
import com.garrolix.imagetools.activity.PCAccountCenterActivity;
import com.garrolix.imagetools.activity.PCMainActivity;
import com.garrolix.imagetools.activity.PCWelcomeActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyAccountProfileActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyLoginActivity;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.account.AccountManager;
import app.callback.LoginCallback;
import apiserver.ApiServer;
import net.renrofen.WelcomePresenter;
import user.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login screen and providers, anonymous login and the token login of a restart, profile, WeChat callback. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private PCApp app;
    /**
     * Each test changes its config values or custom data for its own case and restores them
     * afterwards.
     */
    private ApiServer api;

    /**
     * Runs before each test, so a test starts with no AccountManager left from an earlier one.
     */
    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        api = TestHost.pointApp(app);
        forgetAccountManager();
    }

    /**
     * Runs again after each test, so a later test class in the same process does not inherit this
     * one's account state either.
     */
    @After
    public void tearDown() throws Exception {
        forgetAccountManager();
    }

    /** A new process has a new AccountManager (its heartbeat stopped): no provider or flag of an earlier test. */
    private static void forgetAccountManager() throws Exception {
        // The heartbeat is stopped first, while getInstance still returns the object that runs it;
        // once the field is cleared, the call could no longer reach that object.
        AccountManager.getInstance().stopPing();
        Field instance = AccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The launcher's config step as TestHost.startApp runs it, for a start that may end without a login; returns
     *  once the config is applied. */
    private PCWelcomeActivity start() throws Exception {
        // The terms are stored as already accepted, as after an earlier run of the app.
        EncryptedPrefs.getInstance(app).putBoolean("APP_USER_AGREEMENT", Boolean.TRUE);
        PCWelcomeActivity welcome = Robolectric.buildActivity(PCWelcomeActivity.class).setup().get();
        // The config request is made directly with the app's channel id, so the test does not
        // depend on the welcome screen's own timing.
        new WelcomePresenter(app, welcome).loadConfig(app.getChannelId());
        // The presence of auto_annm_login marks the remote config as applied; after 10 s without
        // it the assertion fails the test.
        assertTrue(TestHost.waitFor(() -> app.getRemoteConfig().containsKey("auto_annm_login"), 10000));
        return welcome;
    }

    /** The login screen as every "login required" point opens it. */
    private static UnifyLoginActivity openLogin(Activity from) {
        AccountManager.getInstance().openLoginActivity(from);
        // The login screen is built from the exact intent that openLoginActivity started, so any
        // extras it carries reach the screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(UnifyLoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(UnifyLoginActivity.class, next).setup().get();
    }

    private static boolean shown(Activity activity, int id) {
        // GONE and INVISIBLE both count as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }


    /** Whether the newest showing alert dialog has this message. */
    private static boolean alertShows(String message) {
        // Calling equals on message turns a null from TestHost.alertText into false rather than an
        // exception.
        return message.equals(TestHost.alertText(android.R.id.message));
    }

    private static void confirm(String message) throws Exception {
        // Waits up to 5 s for the alert, clicks its positive button, then runs the main looper so
        // the work the click posts is done before the test goes on.
        assertTrue(message, TestHost.waitFor(() -> alertShows(message), 5000));
        TestHost.shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anonymousLoginCreatesAnAccountAndARestartLogsItBackInWithItsToken() throws Exception {
        // With automatic anonymous login off, the start leaves no user, so the test can log in by
        // hand.
        api.setCustomData("auto_annm_login", false);
        try {
            PCWelcomeActivity welcome = start();
            assertNull(app.getUser());
            UnifyLoginActivity login = openLogin(welcome);

            // the terms box unticked: a warning, no login
            login.findViewById(R.id.btn_login_anonymous).performClick();
            // Without the ticked box the click only shows a toast; the confirmation alert of an
            // anonymous login must not appear.
            assertEquals(app.getString(R.string.lib_plugins_nbxtyyy), TestHost.toastText());
            assertFalse(alertShows(app.getString(R.string.lib_plugins_nmzhdlts)));

            ((CheckBox) login.findViewById(R.id.accb_agree)).setChecked(true);
            login.findViewById(R.id.btn_login_anonymous).performClick();
            // The login goes ahead only after the confirmation alert is accepted; the screen then
            // closes and a toast reports the result.
            confirm(app.getString(R.string.lib_plugins_nmzhdlts));
            assertTrue(TestHost.waitFor(login::isFinishing, 5000));
            assertEquals(app.getString(R.string.lib_plugins_dlcg), TestHost.toastText());
            UserInfo user = app.getUser();
            // The account id the app now holds must exist on the server, which proves the login
            // created it.
            assertTrue(api.hasAccount(user.getAccountId()));

            // restart: a new process has no user in memory; the launcher logs in with the stored token
            app.setUser(null);
            forgetAccountManager();
            start();
            assertTrue(TestHost.waitFor(() -> app.getUser() != null, 5000));
            // The same account id and token show that the launcher logged in with the stored token
            // instead of creating a new anonymous account.
            assertEquals(user.getAccountId(), app.getUser().getAccountId());
            assertEquals(user.getToken(), app.getUser().getToken());
        } finally {
            api.setCustomData("auto_annm_login", true);
        }
    }

    @Test
    public void loginButtonsFollowTheEnabledProviders() throws Exception {
        // Three providers are switched on in the server config before the app starts, so the first
        // config the app loads already has them.
        api.setConfigValue("can_facebook_login", true);
        api.setConfigValue("can_pwd_login", true);
        api.setConfigValue("can_wx_login", true);
        try {
            UnifyLoginActivity login = openLogin(TestHost.startApp(app));
            assertTrue(shown(login, R.id.btn_login_facebook));
            assertTrue(shown(login, R.id.btn_login_pwd));
            assertTrue(shown(login, R.id.et_pwd));
            assertTrue(shown(login, R.id.btn_login_anonymous));
            // Google sign-in was not enabled by this config, so its button stays hidden.
            assertFalse(shown(login, R.id.btn_login_google));
            // WeChat, QQ and Douyin need an app id too, which this build does not have
            assertFalse(shown(login, R.id.btn_login_weixin));
            assertFalse(shown(login, R.id.btn_login_qq));
            assertFalse(shown(login, R.id.btn_login_douyin));

            // Facebook's sign-in is not installed: its message shows and nobody is logged in anew
            UserInfo before = app.getUser();
            ((CheckBox) login.findViewById(R.id.accb_agree)).setChecked(true);
            login.findViewById(R.id.btn_login_facebook).performClick();
            // The exact toast text is checked, and the user must be the same object as before the
            // click.
            assertEquals("Facebook login is not installed", TestHost.toastText());
            assertEquals(before, app.getUser());

            // a later config without anonymous and password login hides them; a provider once made stays
            api.setConfigValue("can_annm_login", false);
            api.setConfigValue("can_pwd_login", false);
            PCWelcomeActivity again = start();
            // The wait until isProviderAvailable(9) turns false marks that the new config has been
            // applied before the login screen is opened.
            assertTrue(TestHost.waitFor(() -> !AccountManager.getInstance().isProviderAvailable(9), 5000));
            login = openLogin(again);
            assertFalse(shown(login, R.id.btn_login_anonymous));
            assertFalse(shown(login, R.id.btn_login_pwd));
            // The Facebook button stays visible because its provider, made by the first config, is
            // not removed by a later one.
            assertTrue(shown(login, R.id.btn_login_facebook));
        } finally {
            // All provider flags go back to their defaults, anonymous login on and the rest off,
            // even when an assertion failed.
            api.setConfigValue("can_facebook_login", false);
            api.setConfigValue("can_pwd_login", false);
            api.setConfigValue("can_wx_login", false);
            api.setConfigValue("can_annm_login", true);
        }
    }

    /** The profile, as the account center opens it from the avatar, for the account the start logged in. */
    private UnifyAccountProfileActivity openProfile() throws Exception {
        TestHost.startApp(app);
        // The account center is reached the way a user reaches it, through a click on button1 of
        // the main screen, and each screen is built from the intent the previous one started.
        PCMainActivity main = Robolectric.buildActivity(PCMainActivity.class, new Intent(app, PCMainActivity.class)).setup().get();
        main.findViewById(R.id.button1).performClick();
        PCAccountCenterActivity center = Robolectric.buildActivity(PCAccountCenterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        center.findViewById(R.id.iv_avatar).performClick();
        Intent next = shadowOf(center).getNextStartedActivity();
        assertEquals(UnifyAccountProfileActivity.class.getName(), next.getComponent().getClassName());
        UnifyAccountProfileActivity profile = Robolectric.buildActivity(UnifyAccountProfileActivity.class, next).setup().get();
        // The profile must show the logged-in account's id and nickname, which proves it opened
        // for that account.
        assertEquals("" + app.getUser().getAccountId(), ((TextView) profile.findViewById(R.id.tv_val_id)).getText().toString());
        assertEquals(app.getUser().getNick(), ((TextView) profile.findViewById(R.id.tv_val_nick)).getText().toString());
        return profile;
    }

    @Test
    public void logoutClearsTheAccountHere() throws Exception {
        UnifyAccountProfileActivity profile = openProfile();
        // The id is read before logout, since afterwards the app has no user.
        long id = app.getUser().getAccountId();
        profile.findViewById(R.id.btn_logout).performClick();
        confirm(app.getString(R.string.lib_plugins_qdtcdqzhm));
        assertTrue(profile.isFinishing());
        assertNull(app.getUser());
        // Logout leaves an empty token and account id 0 in storage, so a later start finds nothing
        // to log back in with.
        assertEquals("", AccountManager.getInstance().getUserToken(app));
        assertEquals(0L, (long) AccountManager.getInstance().getAccountId(app));
        // logout is local: the account stays on the server
        assertTrue(api.hasAccount(id));
    }

    @Test
    public void unregisterRemovesTheAccountOnTheServer() throws Exception {
        // Opens the profile through the same path as the logout test, so the two differ only in
        // the button they click.
        UnifyAccountProfileActivity profile = openProfile();
        long id = app.getUser().getAccountId();
        profile.findViewById(R.id.btn_delete).performClick();
        confirm(app.getString(R.string.lib_plugins_zxtsnr));
        // Unlike logout, unregistering waits up to 5 s for the screen to close, since it first
        // needs an answer from the server.
        assertTrue(TestHost.waitFor(profile::isFinishing, 5000));
        assertEquals(app.getString(R.string.lib_plugins_ndzhyjzxcg), TestHost.toastText());
        assertNull(app.getUser());
        assertEquals("", AccountManager.getInstance().getUserToken(app));
        assertFalse(api.hasAccount(id));
    }

    @Test
    public void weChatAuthResponseReachesThePluginsCallback() throws Exception {
        String appId = "wx0123456789abcdef";
        // The WeChat app id and the can_wx_login flag are applied to AccountManager directly,
        // without loading any config from the server.
        AccountManager.getInstance().applyConfig(TestHost.withWeixinAppId(app, appId), new JSONObject().fluentPut("can_wx_login", true));
        PCWelcomeActivity welcome = Robolectric.buildActivity(PCWelcomeActivity.class).setup().get();
        UnifyLoginActivity login = openLogin(welcome);
        assertTrue(shown(login, R.id.btn_login_weixin));

        // the WeChat login as the screen's button starts it; with no WeChat app here it takes the QR path, whose
        // signing request the API stand-in does not serve
        List<String> events = new CopyOnWriteArrayList<>();
        // The callback records each result as a string; the list is thread-safe because the
        // callback may run on a thread other than the test's.
        AccountManager.getInstance().loginWithType(login, 1, new HashMap<>(), new LoginCallback() {
            @Override
            public void onSuccess(int loginType, Map data) {
                events.add("ok " + loginType + " " + data.get("WEIXIN_LOGIN_CODE"));
            }

            @Override
            public void onError(int loginType, int errCode, String errMsg) {
                events.add("error " + loginType + " " + errCode);
            }
        });
        // The first attempt must end in the error that the test waits for before the simulated
        // WeChat answer is sent.
        assertTrue(TestHost.waitFor(() -> events.contains("error 1 2"), 5000));

        // WeChat answers the auth request by starting WXEntryActivity, as its SDK channel sends it
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "auth-code-1";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The bundle holds the response plus the token key that the SDK channel puts in a message,
        // so the app accepts it as coming from WeChat.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=" + appId;
        args.bundle = bundle;
        // send returns whether the message could be handed to the target package; the activity it
        // starts is then read from the app's started intents.
        assertTrue(MMessageActV2.send(app, args));
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        // WXEntryActivity finishes at once after passing the response on, and the callback that
        // failed before now receives the auth code as a success.
        assertTrue(entry.isFinishing());
        assertTrue(events.contains("ok 1 auth-code-1"));
    }
}
