package com.garrolix.imagetools;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.garrolix.imagetools.activity.PCMainActivity;
import com.garrolix.imagetools.activity.PCWelcomeActivity;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import app.account.AccountManager;
import app.util.AsyncExecutor;
import pay.PaymentManager;

import net.renrofen.WelcomePresenter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import model.MenuEntry;

/**
 * The host's part for tests: the API server stand-in (one for the whole run), the outside hosts that the hosts file
 * (-Djdk.net.hosts.file, see pom.xml) points at this machine, and the app pointed at the stand-in through its own
 * api_url setting.
 */
public final class TestHost {
    private static ApiServer api;
    private static ApiServer outside;

    private TestHost() {
    }

    /** The API stand-in on a free port of 127.0.0.1. */
    public static synchronized ApiServer api() throws Exception {
        if (api == null) {
            ApiServer.writeHostsFile(Paths.get(System.getProperty("jdk.net.hosts.file")));
            ApiServer.trustStandInCertificate();
            api = ApiServer.start(0);
        }
        return api;
    }

    /** The stand-in's HTTPS listener on port 443, which answers for the outside hosts (network probe, statistics). */
    public static synchronized ApiServer outsideHosts() throws Exception {
        api();
        if (outside == null) {
            outside = ApiServer.start(0, 443);
        }
        return outside;
    }

    /**
     * Points the running app at the stand-in, as a stored api_url setting does, and forgets the FileProvider roots and
     * the encrypted preferences of an earlier test's app (both are kept in static fields; each test has its own files
     * folder and preferences, as a new install has).
     */
    public static ApiServer pointApp(PCApp app) throws Exception {
        ApiServer server = api();
        // a new process: no account, payment or preferences state of an earlier test's app, and a worker pool of its
        // own (an earlier test's start may still hold workers, e.g. in the 30 s network probe)
        AsyncExecutor.resize(4);
        AccountManager.getInstance().stopPing();
        for (Class<?> type : new Class<?>[]{EncryptedPrefs.class, AccountManager.class, PaymentManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        EncryptedPrefs.getInstance(app).putString("api_url", server.getUrl());
        app.initApiUrl();
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
        return server;
    }

    /**
     * Starts the app from its launcher as a returning user (terms accepted earlier) and returns once it is logged in.
     * Without the hidden _fycfg the channel id is -1 and the launcher closes before it asks for the remote config
     * (GUIDE section 4), so this runs that step on the launcher itself, WelcomePresenter.loadConfig with the app's own
     * channel id: the config is applied (pay channels included), then the token login and its anonymous fallback run
     * as the launcher runs them.
     */
    public static PCWelcomeActivity startApp(PCApp app) throws Exception {
        EncryptedPrefs.getInstance(app).putBoolean("APP_USER_AGREEMENT", Boolean.TRUE);
        PCWelcomeActivity launcher = Robolectric.buildActivity(PCWelcomeActivity.class).setup().get();
        new WelcomePresenter(app, launcher).loadConfig(app.getChannelId());
        if (!waitFor(() -> app.getUser() != null, 10000)) {
            throw new AssertionError("the app did not log in");
        }
        return launcher;
    }

    /**
     * Starts the app (startApp), opens its main screen, clicks the first tool tile of this type (MenuEntry types: 1
     * compress, 2 rotate, 3 flip, 4 dewatermark, 5 ID photo, 6 crop) and answers the file picker it opens with these
     * files, as the file library's Done does (FileLibraryActivity.returnSelected). Returns the intent the main screen
     * then starts its tool screen with, or null if it starts none.
     */
    public static Intent openTool(PCApp app, int tileType, File... files) throws Exception {
        startApp(app);
        PCMainActivity main = Robolectric.buildActivity(PCMainActivity.class, new Intent(app, PCMainActivity.class)).setup().get();
        GridView grid = main.findViewById(R.id.gridView);
        int tile = 0;
        while (((MenuEntry) grid.getAdapter().getItem(tile)).getType() != tileType) {
            tile++;
        }
        grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, tile);
        ShadowActivity shadow = shadowOf(main);
        if (!waitFor(() -> shadow.peekNextStartedActivityForResult() != null, 5000)) {
            throw new AssertionError("the tile opened no file picker");
        }
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        File selection = new File(app.getCacheDir(), "tmp_" + System.nanoTime() + ".js");
        Files.write(selection.toPath(), JSON.toJSONString(paths).getBytes(StandardCharsets.UTF_8));
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("KEY_SELECTED_FILES", selection.getAbsolutePath()));
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent started = shadow.getNextStartedActivity();
            if (started != null && !started.filterEquals(picker)) {
                next[0] = started;
            }
            return next[0] != null;
        }, 5000);
        return next[0];
    }

    /** The newest alert dialog (the app's message and confirm dialogs) that is showing, or null. */
    public static AlertDialog shownAlert() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && dialogs.get(i).isShowing()) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    /** Clicks the entry of a list dialog that has this label. */
    public static void clickItem(AlertDialog dialog, String label) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no entry " + label);
    }

    /** The text of a view of the newest showing alert dialog (android.R.id.message, R.id.alertTitle), or null. */
    public static String alertText(int id) {
        AlertDialog dialog = shownAlert();
        return dialog == null ? null : text(dialog.getWindow().getDecorView(), id);
    }

    /** The text of the view with this id under root, or null when there is none. */
    public static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The message of the newest toast (the app's own toast layout), or null when none was shown. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : text(toast.getView(), R.id.tv_tips);
    }

    /** The first EditText in the view tree, or null. */
    public static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds; the app's background work runs on real threads meanwhile. The
     * timeout counts real sleeps: System.currentTimeMillis is Robolectric's paused clock here and may never move.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long waited = 0; waited < timeoutMs; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Lays the list out on a tall screen and returns how many rows it shows. */
    public static int layout(RecyclerView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view.getChildCount();
    }

    /** The shown row that holds a text view with this text. */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holdsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static boolean holdsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holdsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The app context of a build that has a WeChat app id (this build's lib_plugins_wx_app_id is empty). */
    public static Context withWeixinAppId(PCApp app, String appId) {
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.lib_plugins_wx_app_id ? appId : super.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /** The main looper's waiting messages whose callback is a lambda of this class (a screen's delayed ads). */
    public static int pendingLambdas(Class<?> owner) throws Exception {
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int count = 0;
        Message message = (Message) head.get(Looper.getMainLooper().getQueue());
        for (; message != null; message = (Message) next.get(message)) {
            if (message.getCallback() != null
                    && message.getCallback().getClass().getName().startsWith(owner.getName() + "$$Lambda")) {
                count++;
            }
        }
        return count;
    }
}
