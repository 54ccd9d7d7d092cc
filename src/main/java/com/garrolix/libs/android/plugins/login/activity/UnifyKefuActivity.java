/*
 * Customer-service screen with one main contact button and a menu of alternatives. Each contact
 * route is chosen from remote config keys and from AppUtils.isYybChannel, with string resources as
 * fallbacks when a configured value is empty. Routes that hand off to another app call
 * setPendingRefresh afterwards. A feed ad is posted to adContainer 2000 ms after each resume and
 * cancelled on pause, so initPage must have bound adContainer before onResume runs.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import app.util.TextUtils2;

import app.account.AccountManager;

import app.plugin.PluginApplication;

import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppUtils;

import app.util2.ClipboardUtils;

public class UnifyKefuActivity extends BasePluginActivity {
    private Button kefuButton = null;
    private ImageButton moreButton = null;
    private ViewGroup adContainer = null;
    /**
     * One shared instance, so removeCallbacks in onPause cancels exactly the Runnable that
     * onResume posted.
     */
    private final Runnable feedAdTask = () -> showFeedAd(adContainer);

    private void sendKefuEmail() {
        // Stays empty when nobody is signed in, so the [accountId] placeholder is then replaced by
        // nothing.
        String accountId = "";
        if (app.getUser() != null) {
            accountId = app.getUser().getId().toString();
        }
        String email = app.getRemoteConfig().getString("kefu_email");
        if (TextUtils2.isEmpty(email)) {
            email = getString(R.string.lib_plugins_email);
        }

        // On that channel the address is copied to the clipboard and shown in a toast instead of
        // handing off to an email app.
        if (AppUtils.isYybChannel()) {
            ClipboardUtils.copyText(getApplicationContext(), email);
            showSuccessToast(email + "\r\n" + getString(R.string.lib_plugins_fzcg));
        } else {
            // Both template placeholders are filled; there is no order here, so [orderId] becomes
            // empty, and account 1024 puts 1024 where [accountId] stood.
            openOtherApp(email, "", getString(R.string.lib_plugins_email_content_payfail)
                    .replace("[accountId]", accountId)
                    .replace("[orderId]", ""));
            setPendingRefresh();
        }
    }

    private void onKefuClick(View v) {
        // Routes are tried in order: the wx_corp route (only off the Yyb channel and with both
        // keys present), then yyb_wx_kefu_url on that channel, then xgm_kefu_ad; if no key
        // matches, the click does nothing.
        if (!AppUtils.isYybChannel() && getApp().getRemoteConfig().containsKey("wx_corp_id") && getApp().getRemoteConfig().containsKey("wx_corp_kefu_url")) {
            openWxCorpKefu();
        } else if (AppUtils.isYybChannel() && getApp().getRemoteConfig().containsKey("yyb_wx_kefu_url")) {
            openYybWxKefu();
        } else if (getApp().getRemoteConfig().containsKey("xgm_kefu_ad")) {
            // Shared by every branch below: loading is shown while getApp().loadKefuAd runs, and
            // its callback hides it whatever the result.
            Runnable runnable = () -> {
                showLoading();
                getApp().loadKefuAd((object, t) -> {
                    setPendingRefresh();
                    hideLoading();
                });
            };
            // A stored refusal skips the permission prompt from then on, since the flag is only
            // ever set to true here.
            if (EncryptedPrefs.getInstance(getApp()).getBoolean("NOTIFICATION_PERMISSION_DENY", false)) {
                runnable.run();
            } else {
                // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below
                // that, or when it is already granted, the load starts at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    boolean granted = !lacksPermissionInstance(Manifest.permission.POST_NOTIFICATIONS);
                    if (!granted) {
                        // Only the cancel button records the refusal and goes on to load; the
                        // grant button issues the request with code 2001 and starts no load from
                        // here.
                        showDialogFull(getString(R.string.lib_common_sqts), getString(R.string.lib_common_wlsmyyjysqsmqx, getString(R.string.lib_plugins_jshdkfxxhf), getString(R.string.lib_plugins_xxtzqx)), getString(R.string.lib_common_qsq), (dialogInterface, i) -> {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2001);
                        }, getString(R.string.lib_common_qx), (dialog, which) -> {
                            EncryptedPrefs.getInstance(getApp()).putBoolean("NOTIFICATION_PERMISSION_DENY", true);
                            runnable.run();
                        });
                    } else {
                        runnable.run();
                    }
                } else {
                    runnable.run();
                }
            }
        }
    }

    private void showKefuMenu(View v) {
        PluginApplication pluginApp = PluginApplication.getInstance();

        // Kept as parallel lists: item i in menuItems runs runnables.get(i), so every add must
        // come in a pair and in the same order.
        List<Runnable> runnables = new ArrayList<>();
        List<String> menuItems = new ArrayList<>();

        String wx = pluginApp.getRemoteConfig().getString("kefu_wx_id");
        if (TextUtils2.isEmpty(wx)) {
            wx = getString(R.string.lib_plugins_wx);
        }
        String qq = pluginApp.getRemoteConfig().getString("kefu_qq_id");
        if (TextUtils2.isEmpty(qq)) {
            qq = getString(R.string.lib_plugins_qq);
        }
        String email = pluginApp.getRemoteConfig().getString("kefu_email");
        if (TextUtils2.isEmpty(email)) {
            email = getString(R.string.lib_plugins_email);
        }
        String wxItem = getString(R.string.lib_plugins_wxzxkf, wx);
        String qqItem = getString(R.string.lib_plugins_qqzxkf, qq);
        String emailItem = getString(R.string.lib_plugins_emailyx, email);

        // Same wx conditions as onKefuClick; when neither holds, the wx item is left out of the
        // menu.
        if (!AppUtils.isYybChannel() && pluginApp.getRemoteConfig().containsKey("wx_corp_id") && pluginApp.getRemoteConfig().containsKey("wx_corp_kefu_url")) {
            menuItems.add(wxItem);
            runnables.add(this::openWxCorpKefu);
        } else if (AppUtils.isYybChannel() && getApp().getRemoteConfig().containsKey("yyb_wx_kefu_url")) {
            menuItems.add(wxItem);
            runnables.add(this::openYybWxKefu);
        }

        if (!pluginApp.isSpecialChannel() && !AppUtils.isYybChannel()) {
            menuItems.add(qqItem);
            runnables.add(this::copyQqId);
        }

        // Email is always offered and the cancel entry is always last with a no-op action; e.g. on
        // the Yyb channel with yyb_wx_kefu_url set the menu is wx, email, cancel, and tapping
        // index 1 runs sendKefuEmail.
        menuItems.add(emailItem);
        runnables.add(this::sendKefuEmail);

        menuItems.add(getString(R.string.qx));
        runnables.add(() -> {
        });

        new AlertDialog.Builder(this).setItems(menuItems.toArray(new String[0]), (dialog, which) -> {
            runnables.get(which).run();
        }).create().show();
    }

    private void copyQqId() {
        String qq = app.getRemoteConfig().getString("kefu_qq_id");
        if (TextUtils2.isEmpty(qq)) {
            qq = getString(R.string.lib_plugins_qq);
        }
        // Opens the chat with the configured id or, when it is empty, the resource fallback.
        openQqChat(qq);
        setPendingRefresh();
    }

    private void openWxCorpKefu() {
        String corpId = getApp().getRemoteConfig().getString("wx_corp_id");
        String kefuUrl = getApp().getRemoteConfig().getString("wx_corp_kefu_url");
        // containsKey in the callers does not rule out empty values, so both are checked again
        // here; KefuLinkCallback opens kefuUrl directly if the service launch fails.
        if (TextUtils2.allNotEmpty(corpId, kefuUrl)) {
            AccountManager.getInstance().openWeixinCustomerService(this, corpId, kefuUrl, new KefuLinkCallback(this, kefuUrl));
            setPendingRefresh();
        }
    }

    private void openYybWxKefu() {
        String wxKefuUrl = getApp().getRemoteConfig().getString("yyb_wx_kefu_url");
        AppUtils.openUrl(this, wxKefuUrl);
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.lib_plugins_activity_unify_kefu);

        initToolbar();

        setTitle( R.string.lib_plugins_zxkf);

        kefuButton = (Button) findViewCompat(R.id.btn_kefu);
        adContainer = (ViewGroup) findViewCompat(R.id.ll_ad);
        moreButton = (ImageButton) findViewCompat(R.id.btn_more);

        kefuButton.setOnClickListener(this::onKefuClick);
        moreButton.setOnClickListener(this::showKefuMenu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shown 2000 ms after each resume; a pause takes it back.
        adContainer.postDelayed(feedAdTask, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adContainer.removeCallbacks(feedAdTask);
    }
}
