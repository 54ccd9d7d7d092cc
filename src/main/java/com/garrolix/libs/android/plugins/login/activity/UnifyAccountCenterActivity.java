/*
 * Shows the account page: a profile header with avatar, nickname, account id, VIP level, score and
 * a sign-in button, then a menu list built from remote config and app flags, an optional ad tip,
 * and a delayed feed ad. initPage inflates the layout and calls initViews, which binds the views,
 * fills mItems and hands the list to a MenuAdapter that calls back into onMenuItemClick and
 * showNativeAd. Each onResume fetches account info through AccountManager, whose callback
 * re-renders the header through refreshProfile. It also schedules feedAdTask, which onPause
 * cancels. Actions that need an account check app.isUserMissing() or getUser() and open the login
 * page instead.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountManager;
import app.model.PushMessage;
import app.plugin.PluginApplication;
import app.util.TextUtils2;
import app.util2.AppUtils;
import app.util2.DensityUtils;
import app.util2.ShareUtils;

import ads.AdManager;
import ads.RewardAdListener;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.common.widgets.IconTextView;
import com.garrolix.libs.android.common.widgets.RoundImageView;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.AdComplaintActivity;
import com.garrolix.libs.android.plugins.activity.AdFeedbackTucaoActivity;
import com.garrolix.libs.android.plugins.activity.AdWebViewActivity;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import com.garrolix.libs.android.plugins.ad.activity.AppRecommendActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyDonateActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyOrderActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyPayVipActivity;

import adapter.BaseRecyclerAdapter;

import model.MenuEntry;
import app.model.RedeemResult;
import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import dialog.DialogUtils;

import image.ImageLoader;

import pay.PaymentManager;

import ui.ActivityCallback;

public class UnifyAccountCenterActivity extends BasePluginActivity implements ActivityCallback {

    private RoundImageView avatarView = null;        // 头像
    private View vipLayout = null;                   // vip显示区域
    private View iapScoreLayout = null;              // 积分显示区域
    private TextView nickView = null;                // 账户昵称
    private TextView accountIdView = null;           // 账户ID
    private TextView levelView = null;               // 账户等级
    private TextView levelHintView = null;           // 账户等级提示
    private TextView goldLabelView = null;           // 金币标签(后面拼接一些其他内容)
    private TextView goldView = null;                // 金币显示
    private TextView goldChangeView = null;          // 金币变化
    private Button loginButton = null;
    private Button signButton = null;
    private TextView adTipView = null;               // 广告提示
    private TextView versionView = null;             // 版本号
    /**
     * Holds the feed ad. It is also the view whose queue carries feedAdTask, so both the post in
     * onResume and the removal in onPause must go through this same view.
     */
    private ViewGroup adView = null;
    // Posted 2000 ms after each resume and taken back on pause. shouldShowAd() is checked when it
    // runs, not when posted.
    private final Runnable feedAdTask = () -> {
        if (shouldShowAd()) {
            showFeedAd(adView);
        }
    };
    private View pushMessageView = null;             // 右上角的推送信息
    private RecyclerView menuView = null;            // 菜单列表
    private BaseRecyclerAdapter mAdapter = null;     // 菜单适配器
    /**
     * The same list object is passed to setItems in initViews. reloadMenuItems clears and refills
     * this instance rather than replacing it.
     */
    private List mItems = new ArrayList();           // 菜单项数据
    /**
     * Built once in initViews from the score_ad_item config. The tip's click handler reads this
     * field when tapped.
     */
    private PushMessage adTipMessage = null;         // 广告提示消息

    @Override
    protected void initPage(Bundle savedInstanceState) {
        // The layout must be set before initViews, because every findViewCompat lookup there reads
        // from it.
        setContentView(R.layout.lib_plugins_activity_unify_account_center);
        initToolbar();
        setTitle(R.string.lib_plugins_wd);
        initViews();
    }

    /**
     * 显示账户信息
     */
    private void refreshProfile() {
        UserInfo user = getApp().getUser();
        // A null user means nobody is signed in. The else branch fills the header with dash
        // placeholders and shows the login button instead of the nickname.
        if (user != null) {
            if (TextUtils2.isNotEmpty(user.getAvatarUrl())) {
                // The avatar is requested as an 80 dp square converted with dpToPx. With an empty
                // URL no load is started, and the view keeps whatever image it already had.
                int size = DensityUtils.dpToPx(this, 80.0F);
                ImageLoader.ImageSize imageSizeSmall = new ImageLoader.ImageSize(size, size);
                ImageLoader.display(user.getAvatarUrl(), avatarView, imageSizeSmall, true, null);
            }

            nickView.setText(user.getNickname());
            nickView.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);

            accountIdView.setText(getString(R.string.lib_plugins_zhid, "  " + user.getAccountId().toString()));
            if (user.isVip()) {
                levelView.setText(R.string.lib_plugins_zxhy2);
                levelHintView.setText(getString(R.string.lib_plugins_yxqdst, user.getVipExpireDate()));
            } else {
                levelView.setText(R.string.lib_plugins_ptyh);
                levelHintView.setText(R.string.lib_plugins_dj);
            }
            // 改变会员等级颜色
            int levelTextColor = getResources().getColor(user.isVip() ? R.color.lib_plugins_text_vip_active : R.color.lib_common_text_normal);
            levelView.setTextColor(levelTextColor);

            goldView.setText(user.getScore() + "");
            // The label gets the suffix and warning colour only when app.isKefuEnabled() and
            // score_mall_enable both hold. The score area's click handler uses the same test to
            // pick the mall over the score list.
            if (app.isKefuEnabled() && app.getRemoteConfig().getBooleanValue("score_mall_enable")) {
                goldLabelView.setText(getString(R.string.lib_plugins_hyjf) + "(" + getString(R.string.lib_plugins_lp) + ")");
                goldLabelView.setTextColor(getResources().getColor(R.color.lib_common_warning));
            }

            // The sign button has three states. If the user has not signed in today, it shows the
            // sign-in text, is enabled and shows +getSignInScore(). If the user has signed in and
            // the reward-ad option is off or no reward ad is ready, it shows the signed text and
            // is disabled. If the user has signed in and app.isKefuEnabled(),
            // reward_ad_score_enable and isRewardReady() all hold, it is enabled and shows
            // +getRewardAdScore(). onAddScoreClick follows the same split.
            if (!user.isSignedInToday()) {
                signButton.setText(R.string.lib_plugins_qiand);
                signButton.setEnabled(true);
                goldChangeView.setText(getString(R.string.lib_plugins_jfbh, "+" + user.getSignInScore()));
            } else {
                if (!app.isKefuEnabled() || !app.getRemoteConfig().getBooleanValue("reward_ad_score_enable") || !AdManager.getInstance().isRewardReady()) {
                    signButton.setText(R.string.lib_plugins_yqd);
                    signButton.setEnabled(false);
                    goldChangeView.setText(getString(R.string.lib_plugins_jfbh, "+" + user.getSignInScore()));
                } else {
                    signButton.setText(R.string.lib_plugins_kgg);
                    signButton.setEnabled(true);
                    goldChangeView.setText(getString(R.string.lib_plugins_jfbh, "+" + user.getRewardAdScore()));
                }
            }
        } else {
            // The sign button stays enabled while logged out, so a tap reaches onAddScoreClick,
            // which sends a null user to login.
            avatarView.setImageResource(R.mipmap.ic_launcher);
            nickView.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);

            accountIdView.setText(getString(R.string.lib_plugins_zhid, "  - - - -"));
            levelView.setText("- - - -");
            goldView.setText("- - - -");
            signButton.setText(R.string.lib_plugins_qiand);
            signButton.setEnabled(true);
            goldChangeView.setText(getString(R.string.lib_plugins_jfbh, "+?"));
        }
    }

    private void refreshPushMessageIcon() {
        // pushMessageView is set only after onCreateOptionsMenu finds the action item, so onResume
        // can reach this point before it exists.
        if (pushMessageView == null) return;
        TextView tv_dot = pushMessageView.findViewById(R.id.tv_dot);
        IconTextView itv_icon = pushMessageView.findViewById(R.id.itv_icon);
        // When PluginApplication's getSessionStart() is above zero, the dot is shown with the
        // closed-mail icon. Zero or less hides the dot and shows the open-mail icon.
        tv_dot.setVisibility(PluginApplication.getInstance().getSessionStart() > 0 ? View.VISIBLE : View.GONE);
        itv_icon.setText(PluginApplication.getInstance().getSessionStart() > 0 ? R.string.ion_ios_mail : R.string.ion_ios_mail_open);
    }

    private void redeemCode(String code) {
        if (app.isUserMissing()) {
            login();
            return;
        }
        // showLoading() is paired with hideLoading() at the end of the callback, which runs on both
        // outcomes.
        showLoading();
        AccountManager.getInstance().redeemCode(getApp(), code, (isOk, result, errCode) -> {
            // The result is cast without a type check and may be null, so each field is
            // null-checked. For example, a success with getVipDays() 30 and getScore() 0 gives the
            // success line plus a VIP-days line, with no score line.
            RedeemResult redeemResult = (RedeemResult) result;
            StringBuilder sb = new StringBuilder();

            final String title;
            // 兑换成功
            if (isOk) {
                title = "^_^";
                sb.append(getString(R.string.lib_plugins_gxndhcg));
                if (redeemResult != null && redeemResult.getVipDays() != null && redeemResult.getVipDays() > 0) {
                    sb.append("\n");
                    sb.append(getString(R.string.lib_plugins_hysjzjdst, redeemResult.getVipDays()));
                }
                if (redeemResult != null && redeemResult.getScore() != null && redeemResult.getScore() > 0) {
                    sb.append("\n");
                    sb.append(getString(R.string.lib_plugins_hyjfzjds, redeemResult.getScore()));
                }
                // Re-fetches account info so the header picks up the new VIP status and score
                // after the dialog.
                loadAccountInfo();
            } else {
                title = getString(R.string.lib_plugins_dhsb);

                // Each of the five listed error codes has its own message. Any other code, such as
                // 100021, falls to the generic failure text, which is also the title.
                switch (errCode) {
                    case 100016: {
                        sb.append(getString(R.string.lib_plugins_wxdhm));
                        break;
                    }
                    case 100017: {
                        sb.append(getString(R.string.lib_plugins_ybtrdh));
                        break;
                    }
                    case 100018: {
                        sb.append(getString(R.string.lib_plugins_dhmbnyycyy));
                        break;
                    }
                    case 100019: {
                        sb.append(getString(R.string.lib_plugins_zhbcz));
                        break;
                    }
                    case 100020: {
                        sb.append(getString(R.string.lib_plugins_dhmygq));
                        break;
                    }
                    default: {
                        sb.append(getString(R.string.lib_plugins_dhsb));
                        break;
                    }
                }
            }
            showMessageDialog(title, sb.toString(), getString(R.string.lib_common_qd));
            hideLoading();
        });
    }

    private void openVipPage() {
        if (app.isUserMissing()) {
            login();
            return;
        }
        Intent intent = new Intent(this, UnifyPayVipActivity.class);
        startActivity(intent);
    }

    /**
     * 初始化显示布局
     */
    private void initViews() {
        vipLayout = findViewCompat(R.id.ll_vip);
        iapScoreLayout = findViewCompat(R.id.ll_scores);
        avatarView = (RoundImageView) findViewCompat(R.id.iv_avatar);
        nickView = (TextView) findViewCompat(R.id.tv_nick);
        accountIdView = (TextView) findViewCompat(R.id.tv_account_id);
        levelView = (TextView) findViewCompat(R.id.tv_level);
        levelHintView = (TextView) findViewCompat(R.id.tv_level_hint);
        goldLabelView = (TextView) findViewCompat(R.id.tv_points_label);
        goldView = (TextView) findViewCompat(R.id.tv_points);
        goldChangeView = (TextView) findViewCompat(R.id.tv_point_change);
        loginButton = (Button) findViewCompat(R.id.btn_login);
        signButton = (Button) findViewCompat(R.id.btn_add_score); // 签到/领取按钮
        menuView = (RecyclerView) findViewCompat(R.id.clv_menus);
        adTipView = (TextView) findViewCompat(R.id.tv_score_ad);
        versionView = (TextView) findViewCompat(R.id.tv_version);
        adView = (ViewGroup) findViewCompat(R.id.ll_ad);

        //显示版本号
        String versionName = AppUtils.getVersionName(app).toLowerCase().trim();
        // The version name is lower-cased and trimmed before the "v" prefix is added.
        versionView.setText("v" + versionName);
        // 小广告使用跑马灯来显示
        adTipView.setSelected(true);

        avatarView.setOnClickListener(v -> openProfile());
        nickView.setOnClickListener(v -> openProfile());
        accountIdView.setOnClickListener(v -> openProfile());
        loginButton.setOnClickListener(v -> login());
        signButton.setOnClickListener(v -> onAddScoreClick());
        // Opens the mall under the same two conditions that relabel the score in refreshProfile.
        // Otherwise it opens the score list, which requires login.
        iapScoreLayout.setOnClickListener(v -> {
            if (app.isKefuEnabled() && app.getRemoteConfig().getBooleanValue("score_mall_enable")) {
                openScoreMall();
            }else{
                openScoreList();
            }
        });
        // Nothing happens when app.isKefuEnabled() is false. Otherwise openVipPage runs, which
        // sends a logged-out user to login first.
        vipLayout.setOnClickListener(v -> {
            if (app.isKefuEnabled()) {
                openVipPage();
            }
        });

        // 初始化菜单列表
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        menuView.setLayoutManager(layoutManager);
        // The divider drawable comes from a colour resource. MenuDividerDecoration draws it under
        // each visible row except the last.
        MenuDividerDecoration divider = new MenuDividerDecoration(getResources().getDrawable(R.color.lib_common_text_hint));
        menuView.addItemDecoration(divider);

        // The radius is a dimension resource in pixels and is applied to all four corners.
        RoundCornerDecoration decoration = new RoundCornerDecoration();
        decoration.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.lib_plugins_profile_corner));
        menuView.addItemDecoration(decoration);

        // View type 1 is the menu row layout and 5 is the ad layout, matching the two cases
        // MenuAdapter.bindMenuItem handles. Every entry built in buildMenuItems passes 1 as its
        // last argument.
        mAdapter = new MenuAdapter(this);
        mAdapter.registerLayout(1, R.layout.lib_plugins_activity_unify_account_center_menu_item);
        mAdapter.registerLayout(5, R.layout.lib_plugins_list_ad_item);

        // 初始化菜单项目
        reloadMenuItems();

        // reloadMenuItems has already filled the list, so the adapter receives every entry before
        // it is attached.
        mAdapter.setItems(mItems);
        menuView.setAdapter(mAdapter);

        // Runs only after all views are looked up, because it writes to them. It uses the current
        // getUser(); onResume then fetches fresh account info.
        refreshProfile();

        //显示积分广告提示
        JSONObject scoreAdMessage = getApp().getRemoteConfig().getJSONObject("score_ad_item");
        // The tip is shown only when app.isKefuEnabled() holds and the score_ad_item config
        // exists. A tap passes the stored adTipMessage to PushMessage.handleAction.
        if (getApp().isKefuEnabled() && scoreAdMessage != null) {
            adTipView.setVisibility(View.VISIBLE);
            adTipMessage = new PushMessage(scoreAdMessage);
            adTipView.setText(adTipMessage.getTitle());
            adTipView.setOnClickListener(v -> {
                PushMessage.handleAction(this, adTipMessage);
            });
        } else {
            adTipView.setVisibility(View.GONE);
        }
    }

    private void onAddScoreClick() {
        UserInfo user = getApp().getUser();
        if (user == null) {
            login();
            return;
        }

        // If the user has not signed in today, sign-in runs. Of the failure codes, only 100004
        // gets a dialog, and its confirm button reloads account info. Other failures just hide the
        // loader.
        if (!user.isSignedInToday()) {
            showLoading();
            AccountManager.getInstance().signIn(getApp(), (isOk, result) -> {
                // hideLoading runs first on both outcomes, before any toast or dialog appears.
                hideLoading();
                if (isOk) {
                    showSuccessToastRes(R.string.lib_plugins_qdcg);
                    loadAccountInfo();
                } else {
                    Integer errCode = (Integer) result;
                    if (errCode != null) {
                        if (errCode.equals(100004)) {
                            showConfirmDialogRes(R.string.lib_common_wc, R.string.lib_plugins_jtyqd, R.string.lib_common_qd, (dialog, which) -> {
                                loadAccountInfo();
                            });
                        }
                    }
                }
            });
            return;
        }

        // 领取IAP奖励
        if (getApp().isKefuEnabled() && app.getRemoteConfig().getBooleanValue("reward_ad_score_enable")) {
            showLoading(R.string.lib_common_jzz);
            AdManager.getInstance().showRewardAd(this, new RewardAdListener() {
                @Override
                public void onRewardFailed(int errorCode) {
                    hideLoading();
                    showErrorToastResShort(R.string.lib_plugins_ggjzsbqshcs);
                }
            });
            return;
        }
    }

    private void login() {
        AccountManager.getInstance().openLoginActivity(this);
    }

    private void openScoreMall() {
        Intent intent = new Intent(this, UnifyScoreMallActivity.class);
        startActivity(intent);
    }

    private void openScoreList() {
        if (app.isUserMissing()) {
            login();
            return;
        }
        Intent intent = new Intent(this, UnifyScoreListActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.plugins_menu_account_center, menu);
        // The action view is kept so refreshPushMessageIcon can update its dot and icon later,
        // including from onResume.
        MenuItem itemPushMessage = menu.findItem(R.id.action_push_message);
        if (itemPushMessage != null) {
            pushMessageView = itemPushMessage.getActionView();
            refreshPushMessageIcon();
        }
        // An item with a custom action view does not send its clicks to onOptionsItemSelected on
        // its own, so each one forwards them. menuItem is declared inside the loop, so each lambda
        // captures its own item.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            View actionView = menuItem.getActionView();
            if (actionView != null) {
                actionView.setOnClickListener(v -> {
                    onOptionsItemSelected(menuItem);
                });
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_push_message) {
            Intent intent = new Intent(this, UnifyPushMessageActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads account info on every return to the page, such as after login, payment or
        // sharing, so the header stays current.
        loadAccountInfo();
        // The feed ad is requested 2000 ms later on the UI thread (feedAdTask).
        adView.postDelayed(feedAdTask, 2000);
        // Re-evaluates the unread dot. It does nothing until the options menu has been created.
        refreshPushMessageIcon();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending task keeps a paused page from showing the feed ad. Because every
        // resume posts again, a pause followed by a resume leaves one pending post, not two.
        adView.removeCallbacks(feedAdTask);
    }

    /**
     * 加载账户信息
     */
    public void loadAccountInfo() {
        // The callback ignores isOK and data. refreshProfile re-reads getApp().getUser() on the UI
        // thread, so after a failed fetch the header shows whatever getUser() returns.
        AccountManager.getInstance().fetchAccountInfo(getApp(), (isOK, data) -> {
            runOnUiThreadSafe(() -> refreshProfile());
        });
    }

    /**
     * 是否显示广告
     */
    public boolean shouldShowAd() {
        // Returns true in every case, so feedAdTask calls showFeedAd whenever it runs.
        return true;
    }

    public void openProfile() {
        if (app.isUserMissing()) {
            login();
            return;
        }
        Intent intent = new Intent(this, UnifyAccountProfileActivity.class);
        startActivity(intent);
    }

    public void buildMenuItems(List items) {
        // Entries are appended in display order, each behind its own condition, and the first
        // argument is the type onMenuItemClick switches on. Types 9, 14 and 15 are always added.
        // The others depend on app.isKefuEnabled(), payment channels, the user or remote config.
        UserInfo user = getApp().getUser();
        // A non-empty payment channel list is required for types 1, 10 and 3. Type 10 also needs
        // score_mall_enable.
        if (app.isKefuEnabled() && PaymentManager.getInstance().getChannelNames().size() > 0) {
            items.add(new MenuEntry(1, R.string.ion_ios_ribbon, getString(R.string.lib_plugins_gmxfhy), 1));
        }

        if (app.isKefuEnabled() && PaymentManager.getInstance().getChannelNames().size() > 0 && app.getRemoteConfig().getBooleanValue("score_mall_enable")) {
            items.add(new MenuEntry(10, R.string.ion_ios_gift, getString(R.string.lib_plugins_lpdh), 1));
        }

        // Type 2 appears only for a signed-in user, yet its case in onMenuItemClick still checks
        // login.
        if (user != null && app.isKefuEnabled()) {
            items.add(new MenuEntry(2, R.string.ion_ios_rose, getString(R.string.lib_plugins_wddd), 1));
        }

        items.add(new MenuEntry(9, R.string.ion_ios_ice_cream, getString(R.string.lib_plugins_wdjf), 1));

        if (app.isKefuEnabled() && PaymentManager.getInstance().getChannelNames().size() > 0) {
            items.add(new MenuEntry(3, R.string.ion_ios_beer, getString(R.string.lib_plugins_dygs), 1));
        }

        if (app.isKefuEnabled() && !AppUtils.isYybChannel()) {
            items.add(new MenuEntry(4, R.string.ion_md_thumbs_up, getString(R.string.lib_plugins_zmwm), 1));
            items.add(new MenuEntry(5, R.string.ion_ios_send, getString(R.string.lib_plugins_fxgpy), 1));
        }

        items.add(new MenuEntry(14, R.string.ion_ios_contact, getString(R.string.lib_plugins_zhxx), 1));

        if (app.isKefuEnabled() && getApp().getPluginList() != null && getApp().getPluginList().size() > 0) {
            items.add(new MenuEntry(11, R.string.ion_md_apps, getString(R.string.lib_plugins_gdgn), 1));
        }

        if (app.isKefuEnabled() && (TextUtils2.isNotEmpty(app.getTutorialUrl()) || app.getRemoteConfig().containsKey("tutorial_ad_item"))) {
            items.add(new MenuEntry(12, R.string.ion_ios_help_circle_outline, getString(R.string.lib_plugins_cjwt), 1));
        }

        // Off the channel where AppUtils.isYybChannel() is true, either xgm_kefu_ad alone, or
        // wx_corp_id and wx_corp_kefu_url together, suffice. On that channel hasKeFu is
        // overwritten by the yyb_wx_kefu_url check alone. For example, xgm_kefu_ad present and
        // yyb_wx_kefu_url absent gives true elsewhere but false there.
        boolean hasKeFu = app.getRemoteConfig().containsKey("xgm_kefu_ad");
        if (!hasKeFu) {
            hasKeFu = app.getRemoteConfig().containsKey("wx_corp_id") && app.getRemoteConfig().containsKey("wx_corp_kefu_url");
        }

        if (AppUtils.isYybChannel()) {
            hasKeFu = app.getRemoteConfig().containsKey("yyb_wx_kefu_url");
        }

        if (app.isKefuEnabled() && hasKeFu) {
            items.add(new MenuEntry(6, R.string.ion_ios_chatbubbles, getString(R.string.lib_plugins_zxkf), 1));
        }

        // Feedback needs the feedback page's URL, which AdFeedbackTucaoActivity opens.
        if (TextUtils2.isNotEmpty(app.getFeedbackUrl())) {
            items.add(new MenuEntry(7, R.string.ion_ios_chatboxes, getString(R.string.lib_plugins_fklx), 1));
        }
        items.add(new MenuEntry(15, R.string.ion_ios_umbrella, getString(R.string.lib_plugins_jbhts), 1));

        // Type 8 needs app.isKefuEnabled() and a non-empty feedback_qq_group_key. Case 8 of
        // onMenuItemClick reads the same key again when tapped.
        String qq_group_key = app.getRemoteConfig().getString("feedback_qq_group_key");
        if (app.isKefuEnabled() && TextUtils2.isNotEmpty(qq_group_key)) {
            items.add(new MenuEntry(8, R.string.ion_ios_chatbubbles, getString(R.string.lib_plugins_fkjlq), 1));
        }

        if (app.getRemoteConfig().getBooleanValue("redeem_enable")) {
            items.add(new MenuEntry(13, R.string.ion_md_key, getString(R.string.lib_plugins_dhm), 1));
        }
    }

    /**
     * 重新加载菜单项
     */
    public void reloadMenuItems() {
        // Clearing first keeps repeated calls from duplicating entries in the shared list.
        mItems.clear();
        buildMenuItems(mItems);
    }

    public void onMenuItemClick(MenuEntry item) {
        // Switches on the entry's type, the first argument given in buildMenuItems. Types that
        // need an account check login inside their case or in the helper they call.
        switch (item.getType()) {

            case 6:
                startActivity(new Intent(this, UnifyKefuActivity.class));
                break;

            case 12: {
                if (app.getRemoteConfig().containsKey("tutorial_ad_item")) {
                    JSONObject mobileJson = app.getRemoteConfig().getJSONObject("tutorial_ad_item");
                    PushMessage push = new PushMessage(mobileJson);
                    PushMessage.handleAction(this, push);
                } else {
                    // This entry exists only when the tutorial key or a non-empty tutorial URL is
                    // present, so here the tutorial URL is opened.
                    String url = app.getTutorialUrl();
                    AdWebViewActivity.start(this, url, getString(R.string.lib_plugins_xsjc));
                }
                break;
            }

            case 13: {
                showRedeemDialog();
                break;
            }

            case 15: {
                if (app.isUserMissing()) {
                    AccountManager.getInstance().openLoginActivity(this);
                } else {
                    Intent intent = new Intent(this, AdComplaintActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, if an AdComplaintActivity is already in the
                    // task, the activities above it are closed and that instance is brought
                    // forward rather than a second copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            }

            case 8: {
                String key = getApp().getRemoteConfig().getString("feedback_qq_group_key");
                openQqQrCode(key);
                break;
            }

            case 7: {
                String channel_id = app.getChannelId() + "";
                AdFeedbackTucaoActivity.startSimple(this, app.getFeedbackUrl(), getString(R.string.lib_plugins_fklx), channel_id);
                break;
            }

            // The share text comes from app.getShareContent(). setPendingRefresh is called after
            // the share starts, as with type 11.
            case 5: {
                String url = app.getShareContent();
                ShareUtils.shareText(this, url);
                setPendingRefresh();
                break;
            }

            case 4: {
                AppUtils.openAppMarket(this);
                break;
            }

            case 2: {
                if (app.isUserMissing()) {
                    login();
                    return;
                }
                Intent intent = new Intent(this, UnifyOrderActivity.class);
                startActivity(intent);
                break;
            }

            case 14:
                openProfile();
                break;

            case 3: {
                // Donation stays open to logged-out users unless donate_after_login is true.
                if (app.isUserMissing() && app.getRemoteConfig().getBooleanValue("donate_after_login")) {
                    AccountManager.getInstance().openLoginActivity(this);
                    return;
                }

                Intent intent = new Intent(this, UnifyDonateActivity.class);
                startActivity(intent);
                break;
            }

            case 11: {
                Intent intent = new Intent(this, AppRecommendActivity.class);
                startActivity(intent);
                setPendingRefresh();
                break;
            }

            case 9: {
                openScoreList();
                break;
            }

            case 10: {
                openScoreMall();
                break;
            }

            case 1: {
                openVipPage();
                break;
            }
        }
    }

    /**
     * Draws the drawable as a horizontal line over the list. Each line spans the padded width,
     * starting just below a child's bottom margin and lasting the drawable's intrinsic height.
     */
    class MenuDividerDecoration extends RecyclerView.ItemDecoration {

        private Drawable drawable;

        public MenuDividerDecoration(Drawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            // The loop stops at childCount - 2, so no line is drawn under the last visible child.
            // With 5 children on screen, 4 lines are drawn; with 0 or 1, none.
            for (int i = 0; i <= childCount - 2; i++) {
                View childView = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) childView.getLayoutParams();
                int top = childView.getBottom() + params.bottomMargin;
                int bottom = top + drawable.getIntrinsicHeight();
                drawable.setBounds(left, top, right, bottom);
                drawable.draw(c);
            }
        }
    }

    /**
     * Clips the list canvas to a rounded rectangle covering the whole RecyclerView. The clip is
     * set in onDraw, before the rows are drawn, and is never restored, so it also bounds the rows.
     */
    class RoundCornerDecoration extends RecyclerView.ItemDecoration {

        private RectF rect = new RectF();
        private Path path = new Path();

        /**
         * One radius per corner. setCornerRadius sets all four to the same value, and each is used
         * for both x and y, giving circular corners.
         */
        private int radiusTopLeft = 0;
        private int radiusTopRight = 0;
        private int radiusBottomRight = 0;
        private int radiusBottomLeft = 0;

        public void setCornerRadius(int cornerRadius) {
            this.radiusTopLeft = cornerRadius;
            this.radiusTopRight = cornerRadius;
            this.radiusBottomRight = cornerRadius;
            this.radiusBottomLeft = cornerRadius;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            rect.set(0, 0, parent.getWidth(), parent.getHeight());
            path.reset();
            // The radii array holds x and y pairs for top-left, top-right, bottom-right and
            // bottom-left, the order Path.addRoundRect reads them in.
            path.addRoundRect(rect, new float[]{radiusTopLeft, radiusTopLeft, radiusTopRight, radiusTopRight, radiusBottomRight, radiusBottomRight, radiusBottomLeft, radiusBottomLeft}, Path.Direction.CCW);
            c.clipRect(rect);
            // API 26 and above use the single-argument clipPath, which intersects with the clip
            // set just before. Older versions pass Region.Op.REPLACE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                c.clipPath(path);
            } else {
                c.clipPath(path, Region.Op.REPLACE);
            }
        }
    }

    public void showRedeemDialog() {
        if (app.isUserMissing()) {
            login();
            return;
        }
        DialogUtils.showInputDialog(this, R.string.lib_plugins_dhm, new DialogUtils.InputCallback() {
            @Override
            public void onInput(String content) {
                // Empty input shows a toast and reopens the dialog, so the prompt returns until a
                // code is entered or the dialog is cancelled. Cancelling does nothing.
                if (TextUtils2.isEmpty(content)) {
                    showErrorToastResShort(R.string.lib_plugins_qsrdhm);
                    showRedeemDialog();
                } else {
                    redeemCode(content);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
