/*
 * Builds the home screen of an image tool app, with a collapsing app bar, a banner carousel and
 * announcement from remote config, and a grid of tool entries chosen by config, resource flags and
 * account state. Tapping a tool calls a start method. It sends logged-out users to login;
 * otherwise it runs, through runWithVipCheck, a task that stores a tool code in pendingAction and
 * calls pickFiles. onFilesPicked reads pendingAction to open the matching editor screen with the
 * picked paths, then clears it. The carousel advances every five seconds unless a touch is in
 * progress, and onResume rebuilds the grid and refreshes the avatar and VIP views.
 */
package com.garrolix.imagetools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.garrolix.imagetools.R;
import com.garrolix.libs.android.plugins.activity.AdWebViewActivity;
import com.garrolix.libs.android.plugins.ad.activity.AppRecommendActivity;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import app.account.AccountManager;
import adapter.ItemAdapter;
import app.records.BannerPagerAdapter;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import holder.ViewHolder;
import image.ImageLoader;
import model.MenuEntry;
import app.model.PushMessage;
import pay.PaymentManager;
import plugins.statistics.Analytics;
import app.util.FileUtils;
import app.util.TextUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Listens to app bar offsets so the collapsed title appears only near full collapse.
 */
public class PCMainActivity extends BasePluginActivity implements AppBarLayout.OnOffsetChangedListener {

    // Menu item backgrounds, cycled by position
    private static final int[] itemIconRes = new int[]{
            R.drawable.ic_menu_item_1,
            R.drawable.ic_menu_item_2,
            R.drawable.ic_menu_item_3,
            R.drawable.ic_menu_item_4
    };

    private AppBarLayout appBarLayout = null;
    private CollapsingToolbarLayout collapsingToolbar = null;
    private Toolbar toolbar = null;
    private ViewPager viewPager = null;
    private BannerPagerAdapter carouselAdapter = null;
    private TextView announcementText = null;
    private TextView vipStatusText = null;
    private GridView menuGrid = null;
    private View vipBadgeView = null;
    private View profileView = null;
    private View loginEntryView = null;
    private ImageView avatarImage = null;

    /**
     * touchListener clears this on finger down and restores it on up or cancel; autoScrollCarousel
     * checks it on each tick instead of stopping its loop.
     */
    private boolean autoScrollEnabled = true;
    /**
     * Tool code set just before pickFiles: 1 scale, 2 rotation, 3 flip, 4 dewatermark, 5 ID photo
     * compress, 6 crop; onFilesPicked resets it to 0 on success and on failure.
     */
    private int pendingAction = 0;

    private ItemAdapter menuAdapter = null;

    /**
     * Masking with ACTION_MASK drops the pointer index bits, so multi-touch events still match
     * ACTION_DOWN and ACTION_UP.
     */
    private View.OnTouchListener touchListener = (view, motionEvent) -> {
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                autoScrollEnabled = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                autoScrollEnabled = true;
                break;
        }
        // Returning false leaves the event unconsumed, so the pager still handles swipes; only the
        // auto-scroll flag changes.
        return false;
    };

    /**
     * A non-empty "announcement" value is shown and opens a dialog with the full text when tapped;
     * an empty or missing value hides the view.
     */
    private void showAnnouncement() {
        final String announcement = app.getRemoteConfig().getString("announcement");
        if (TextUtils2.allNotEmpty(announcement)) {
            announcementText.setText(announcement);
            announcementText.setVisibility(View.VISIBLE);
            announcementText.setOnClickListener(view -> showMessageDialog(getString(R.string.tsh), announcement, getString(R.string.guan_bi)));
        } else {
            announcementText.setVisibility(View.GONE);
        }
    }

    /**
     * Runs from a post() in initPage, because the pager width is 0 until the first layout pass
     * has run.
     */
    private void loadCarousel() {
        JSONArray ads = app.getRemoteConfig().getJSONArray("carousel_ads");
        List<PushMessage> banners = new ArrayList<>();

        // With no "carousel_ads" key or an empty array, the list stays empty and the adapter is
        // still built with no pages.
        if (ads != null && ads.size() > 0) {
            for (int i = 0; i < ads.size(); i++) {
                banners.add(new PushMessage(ads.getJSONObject(i)));
            }
        }

        carouselAdapter = new BannerPagerAdapter(this, banners);
        int pagerWidth = viewPager.getWidth();
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        lp.width = pagerWidth;
        // Height is width divided by about 1.78, a 16:9 frame; a 1080 px wide pager gets 607 px
        // after int truncation.
        lp.height = (int) (pagerWidth / 1.777777777777778);
        viewPager.setLayoutParams(lp);
        viewPager.setAdapter(carouselAdapter);

        viewPager.setCurrentItem(2);

        // This is the only caller that starts the self-rescheduling loop, and loadCarousel runs
        // once from initPage.
        autoScrollCarousel();
    }

    /**
     * Rebuilds the whole entry list and a new adapter on each call; initPage and onResume both
     * call it, so entries follow the current config, VIP flags and preferences. The order of the
     * adds sets the grid order and the background cycling.
     */
    private void loadMenuItems() {
        JSONObject conf = app.getRemoteConfig();

        List<MenuEntry> menuItems = new ArrayList<>();
        // Type 998 appears only when a QR code URL is set, and a tap opens that URL in
        // AdWebViewActivity.
        if (TextUtils2.allNotEmpty(app.getQrcodeUrl())) {
            menuItems.add(new MenuEntry(998, false, R.mipmap.pic_menu_extra_2, R.string.zdjmh, R.string.bankaidao, itemIconRes[menuItems.size() % itemIconRes.length]));
        }
        boolean idPhotoEnabled = getResources().getBoolean(R.bool.z4_3);
        boolean vipSupported = app.isKefuEnabled();
        // True when isKefuEnabled is true or the user is ad-free; it gates two type-4 entries, and
        // both open startDewatermark because clicks dispatch on type alone.
        boolean showDewatermark = vipSupported || isAdFree();
        if (idPhotoEnabled) {
            // Type 5 checks the "compress_vip" flag, the same one as both type-1 entries.
            menuItems.add(new MenuEntry(5, isVipFunction("compress_vip"), R.mipmap.pic_menu_extra_5, R.string.zjysxxh, R.string.cdjzjysxxh, itemIconRes[menuItems.size() % itemIconRes.length]));
        }
        menuItems.add(new MenuEntry(1, isVipFunction("compress_vip"), R.mipmap.pic_menu_item_compress, R.string.ysxxh, R.string.cdjysxxh, itemIconRes[menuItems.size() % itemIconRes.length]));
        menuItems.add(new MenuEntry(6, isVipFunction("crop_vip"), R.mipmap.pic_menu_item_crop, R.string.jqh, R.string.cdjjqh, itemIconRes[menuItems.size() % itemIconRes.length]));
        if (showDewatermark) {
            menuItems.add(new MenuEntry(4, false, R.mipmap.pic_menu_extra_1, R.string.qdsyh, R.string.cdjqdsyh, itemIconRes[menuItems.size() % itemIconRes.length]));
            menuItems.add(new MenuEntry(4, false, R.mipmap.pic_menu_extra_3, R.string.mbzh, R.string.cdjmbzh, itemIconRes[menuItems.size() % itemIconRes.length]));
        }
        menuItems.add(new MenuEntry(2, isVipFunction("rotation_vip"), R.mipmap.pic_menu_item_rotation, R.string.xzfzh, R.string.cdjxzfzh, itemIconRes[menuItems.size() % itemIconRes.length]));
        menuItems.add(new MenuEntry(3, isVipFunction("flip_vip"), R.mipmap.pic_menu_item_flip, R.string.fzfzh, R.string.cdjfzfzh, itemIconRes[menuItems.size() % itemIconRes.length]));
        // A second type-1 entry with its own icon and text; a tap takes the same startImageScale
        // path as the first.
        menuItems.add(new MenuEntry(1, isVipFunction("compress_vip"), R.mipmap.pic_menu_item_compress_jpeg, R.string.ysxxh_jpeg, R.string.cdjysxxh_jpeg, itemIconRes[menuItems.size() % itemIconRes.length]));
        boolean appVipSupported = getApp().isKefuEnabled();
        // Only app 111014 without VIP support reads the user's preference
        boolean personalized_push = !appVipSupported && getApp().getChannelId() == 111014
                ? EncryptedPrefs.getInstance(getApp()).getBoolean("PREF_KEY_PERSONALIZED_RECOMMENDATION", Boolean.TRUE).booleanValue()
                : appVipSupported;
        // If isKefuEnabled is true, personalized_push is true; if it is false on any channel but
        // 111014, it is false. The entry also needs a non-null, non-empty plugin list.
        boolean showRecommend = personalized_push && getApp().getPluginList() != null && getApp().getPluginList().size() > 0;
        if (showRecommend) {
            menuItems.add(new MenuEntry(999, false, R.mipmap.pic_menu_item_recommend, R.string.zztj, R.string.cdjzztj, itemIconRes[menuItems.size() % itemIconRes.length]));
        }

        // Read once per rebuild; fastjson's getBooleanValue yields false when the key is missing.
        final boolean show_vip_mark = conf.getBooleanValue("show_vip_mark");
        menuAdapter = new ItemAdapter<MenuEntry>(this, R.layout.item_tool_menu, menuItems) {
            @Override
            public void convert(ViewHolder holder, MenuEntry menuEntry, int position) {
                View llLayout = holder.getItemView();
                ImageView ivIcon = (ImageView) holder.getView(R.id.ivIcon);
                ImageView ivVipMask = (ImageView) holder.getView(R.id.vipMask);
                TextView tvTitle = (TextView) holder.getView(R.id.textView1);
                TextView tvDesc = (TextView) holder.getView(R.id.textView2);
                llLayout.setBackgroundResource(menuEntry.getBackgroundRes());
                tvTitle.setText(menuEntry.getTitleRes());
                tvDesc.setText(menuEntry.getDescRes());
                ivIcon.setImageResource(menuEntry.getIcon());
                // VIP entries show the VIP icon only when show_vip_mark is true, while type 999
                // always shows the "new" image; for example, a crop entry flagged VIP with
                // show_vip_mark false shows no mask.
                if ((menuEntry.isVip() && show_vip_mark) || menuEntry.getType() == 999) {
                    ivVipMask.setVisibility(View.VISIBLE);
                    if (menuEntry.getType() == 999) {
                        ivVipMask.setImageResource(R.mipmap.pic_new);
                    } else {
                        ivVipMask.setImageResource(R.mipmap.ic_vip);
                    }
                } else {
                    ivVipMask.setVisibility(View.GONE);
                }
            }
        };
        menuGrid.setAdapter(menuAdapter);
        // Maps the tapped position back to its MenuEntry and dispatches only on its type.
        menuGrid.setOnItemClickListener((adapterView, view, i, l) -> {
            MenuEntry menuEntry = (MenuEntry) menuAdapter.getItem(i);
            onMenuItemClicked(menuEntry.getType());
        });
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Advances one page with animation when no touch is active, then reschedules itself in every
     * case. A release is picked up on the next tick, at most five seconds later.
     */
    private void autoScrollCarousel() {
        if (autoScrollEnabled) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
        viewPager.postDelayed(() -> autoScrollCarousel(), 5 * 1000);
    }

    /**
     * A logged-out user goes to login and nothing else runs. Otherwise non-ad-free users get a
     * pick limit of 3 and a toast whose text depends on isKefuEnabled; ad-free users pass -1 to
     * pickFiles.
     */
    private void startImageScale() {
        if (app.isUserMissing()) {
            AccountManager.getInstance().openLoginActivity(this);
            return;
        } else {
            runWithVipCheck(() -> {
                int max = -1;
                if (!isAdFree()) {
                    max = 3;
                    if (getApp().isKefuEnabled()) {
                        showInfoToast(getString(R.string.zdjzzwjxwxgsxzztpswnxzt, max, getString(R.string.cdjkt)));
                    } else {
                        showInfoToast(getString(R.string.zdjmycxcz2ztpz, max));
                    }
                }
                // This must be set before pickFiles so that onFilesPicked knows which screen to
                // open.
                pendingAction = 1;
                pickFiles(new HashSet<>(FileUtils.IMAGE_EXTENSIONS), max);
            });
            // The event is recorded as soon as the task is handed to runWithVipCheck, whether or not
            // files are picked.
            Analytics.getInstance().logEvent(getApp(), "app_006");
        }
    }

    /**
     * Same login gate as the other tools, but the limit is always 1 and there is no ad-free toast;
     * code 6.
     */
    private void startCrop() {
        if (app.isUserMissing()) {
            AccountManager.getInstance().openLoginActivity(this);
            return;
        } else {
            runWithVipCheck(() -> {
                pendingAction = 6;
                pickFiles(new HashSet<>(FileUtils.IMAGE_EXTENSIONS), 1);
            });
            Analytics.getInstance().logEvent(getApp(), "app_006");
        }
    }

    /**
     * Single-image pick with code 4, like startCrop, but no analytics event is logged.
     */
    private void startDewatermark() {
        if (app.isUserMissing()) {
            AccountManager.getInstance().openLoginActivity(this);
            return;
        } else {
            runWithVipCheck(() -> {
                pendingAction = 4;
                pickFiles(new HashSet<>(FileUtils.IMAGE_EXTENSIONS), 1);
            });
        }
    }

    /**
     * Same flow as startImageScale, with code 3 and event "app_008".
     */
    private void startFlip() {
        if (app.isUserMissing()) {
            AccountManager.getInstance().openLoginActivity(this);
            return;
        } else {
            runWithVipCheck(() -> {
                int max = -1;
                if (!isAdFree()) {
                    max = 3;
                    if (getApp().isKefuEnabled()) {
                        showInfoToast(getString(R.string.zdjzzwjxwxgsxzztpswnxzt, max, getString(R.string.cdjkt)));
                    } else {
                        showInfoToast(getString(R.string.zdjmycxcz2ztpz, max));
                    }
                }
                pendingAction = 3;
                pickFiles(new HashSet<>(FileUtils.IMAGE_EXTENSIONS), max);
            });
            Analytics.getInstance().logEvent(getApp(), "app_008");
        }
    }

    /**
     * Same flow as startImageScale, with code 5; it logs "app_006", the event also used by scale
     * and crop.
     */
    private void startIdPhotoCompress() {
        if (app.isUserMissing()) {
            AccountManager.getInstance().openLoginActivity(this);
            return;
        } else {
            runWithVipCheck(() -> {
                int max = -1;
                if (!isAdFree()) {
                    max = 3;
                    if (getApp().isKefuEnabled()) {
                        showInfoToast(getString(R.string.zdjzzwjxwxgsxzztpswnxzt, max, getString(R.string.cdjkt)));
                    } else {
                        showInfoToast(getString(R.string.zdjmycxcz2ztpz, max));
                    }
                }
                pendingAction = 5;
                pickFiles(new HashSet<>(FileUtils.IMAGE_EXTENSIONS), max);
            });
            Analytics.getInstance().logEvent(getApp(), "app_006");
        }
    }

    /**
     * Types with no case fall out of the switch and do nothing.
     */
    private void onMenuItemClicked(int id) {
        switch (id) {
            case 998: {
                AdWebViewActivity.start(this, app.getQrcodeUrl(), getString(R.string.zdjmh));
                break;
            }
            case 999: {
                openRecommendedApp();
                break;
            }
            case 1: {
                startImageScale();
                break;
            }
            case 2: {
                startRotation();
                break;
            }
            case 3: {
                startFlip();
                break;
            }
            case 4: {
                startDewatermark();
                break;
            }
            case 5: {
                startIdPhotoCompress();
                break;
            }
            case 6: {
                startCrop();
                break;
            }
        }
    }

    private void openRecommendedApp() {
        Intent intent = new Intent(this, AppRecommendActivity.class);
        // Passes the recommendation title through the "CUSTOM_TITLE" extra.
        intent.putExtra("CUSTOM_TITLE", getString(R.string.zztj));
        startActivity(intent);
    }

    /**
     * Same flow as startImageScale, with code 2 and event "app_007".
     */
    private void startRotation() {
        if (app.isUserMissing()) {
            AccountManager.getInstance().openLoginActivity(this);
            return;
        } else {
            runWithVipCheck(() -> {
                int max = -1;
                if (!isAdFree()) {
                    max = 3;
                    if (getApp().isKefuEnabled()) {
                        showInfoToast(getString(R.string.zdjzzwjxwxgsxzztpswnxzt, max, getString(R.string.cdjkt)));
                    } else {
                        showInfoToast(getString(R.string.zdjmycxcz2ztpz, max));
                    }
                }
                pendingAction = 2;
                pickFiles(new HashSet<>(FileUtils.IMAGE_EXTENSIONS), max);
            });
            Analytics.getInstance().logEvent(getApp(), "app_007");
        }
    }

    /**
     * profileView and vipBadgeView stay null until onCreateOptionsMenu assigns them, so calls
     * before then update only the main avatar.
     */
    private void refreshVipViews() {
        // The || short-circuits, so getUser() is called only when isUserMissing is false; a
        // missing user or empty avatar URL gets the placeholder.
        if (app.isUserMissing() || TextUtils2.isEmpty(app.getUser().getAvatarUrl())) {
            avatarImage.setImageResource(R.mipmap.pic_user);
        } else {
            ImageLoader.loadImage(app.getUser().getAvatarUrl(), avatarImage);
        }
        if (profileView != null) {
            ImageView profileImage = profileView.findViewById(R.id.profile_image);
            if (app.isUserMissing() || TextUtils2.isEmpty(app.getUser().getAvatarUrl())) {
                profileImage.setImageResource(R.mipmap.pic_user);
            } else {
                ImageLoader.loadImage(app.getUser().getAvatarUrl(), profileImage);
            }
        }
        if (vipBadgeView != null) {
            TextView tvName = vipBadgeView.findViewById(R.id.tvName);
            // Ad-free status chooses both the badge label and its background.
            if (isAdFree()) {
                tvName.setText(R.string.year_vip);
                vipBadgeView.setBackgroundResource(R.drawable.s_cunw);
            } else {
                tvName.setText(R.string.no_vip);
                vipBadgeView.setBackgroundResource(R.drawable.s_cw);
            }
        }
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        // Keeps the screen on while this window is visible.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        setContentView(R.layout.activity_main);
        toolbar = findViewCompat(R.id.toolbar);
        appBarLayout = findViewCompat(R.id.appbarLayout);
        collapsingToolbar = findViewCompat(R.id.collapsingToolbar);
        announcementText = findViewCompat(R.id.textView);
        viewPager = findViewCompat(R.id.layoutPager);
        menuGrid = findViewCompat(R.id.gridView);
        loginEntryView = findViewCompat(R.id.button1);
        avatarImage = findViewCompat(R.id.imageView);
        // These lookups must come before any listener or loader below uses these fields.
        vipStatusText = findViewCompat(R.id.textView2);

        setSupportActionBar(toolbar);

        viewPager.setOnTouchListener(touchListener);

        // The status text depends only on isKefuEnabled, not on the user's VIP state.
        if (getApp().isKefuEnabled()) {
            vipStatusText.setText(R.string.available_forever);
        } else {
            vipStatusText.setText(R.string.countless_day);
        }

        viewPager.post(() -> loadCarousel());

        showAnnouncement();

        loadMenuItems();

        // Routes app bar offsets to onOffsetChanged for the collapsed title.
        appBarLayout.addOnOffsetChangedListener(this);

        loginEntryView.setOnClickListener(view -> onAccountCenter());
        // Lets the grid send nested scroll events to its parent layout, so scrolling it can move
        // the app bar.
        ViewCompat.setNestedScrollingEnabled(menuGrid, true);
    }

    /**
     * The avatar / login entry and the points menu's check-in open the app's account center.
     */
    @Override
    public void onAccountCenter() {
        startActivity(new Intent(this, PCAccountCenterActivity.class));
    }

    /**
     * Acts only on success with at least one path; in every case pendingAction ends at 0.
     */
    @Override
    public void onFilesPicked(boolean success, String[] srcFilePaths) {
        if (success && srcFilePaths != null && srcFilePaths.length > 0) {
            // Serialized once as a JSON array string; for example, paths /a.jpg and /b.jpg become
            // ["/a.jpg","/b.jpg"] under "SRC_FILE_PATHS_JSON".
            String pathsJson = JSON.toJSONString(Arrays.asList(srcFilePaths));
            switch (pendingAction) {
                case 1: {
                    // Each screen opens inside runWithVipCheck again, after the check already made
                    // before picking.
                    runWithVipCheck(() -> {
                        Intent ifeIntent = new Intent(PCMainActivity.this, PCScaleParamsActivity.class);
                        ifeIntent.putExtra("SRC_FILE_PATHS_JSON", pathsJson);
                        startActivity(ifeIntent);
                    });
                    break;
                }
                case 2: {
                    runWithVipCheck(() -> {
                        Intent ifeIntent = new Intent(PCMainActivity.this, PCRotationActivity.class);
                        ifeIntent.putExtra("SRC_FILE_PATHS_JSON", pathsJson);
                        startActivity(ifeIntent);
                    });
                    break;
                }
                case 3: {
                    runWithVipCheck(() -> {
                        Intent ifeIntent = new Intent(PCMainActivity.this, PCFlipActivity.class);
                        ifeIntent.putExtra("SRC_FILE_PATHS_JSON", pathsJson);
                        startActivity(ifeIntent);
                    });
                    break;
                }
                case 4: {
                    runWithVipCheck(() -> {
                        Intent ifeIntent = new Intent(PCMainActivity.this, PCDewatermarkActivity.class);
                        // Dewatermark takes only the first path, as a plain string under "KSFP",
                        // not the JSON list.
                        ifeIntent.putExtra("KSFP", srcFilePaths[0]);
                        startActivity(ifeIntent);
                    });
                    break;
                }
                case 5: {
                    runWithVipCheck(() -> {
                        Intent ifeIntent = new Intent(PCMainActivity.this, PCIdPhotoCompressActivity.class);
                        ifeIntent.putExtra("SRC_FILE_PATHS_JSON", pathsJson);
                        startActivity(ifeIntent);
                    });
                    break;
                }
                case 6: {
                    runWithVipCheck(() -> {
                        Intent ifeIntent = new Intent(PCMainActivity.this, PCCropActivity.class);
                        ifeIntent.putExtra("SRC_FILE_PATHS_JSON", pathsJson);
                        startActivity(ifeIntent);
                    });
                    break;
                }
            }
            pendingAction = 0;
        } else {
            pendingAction = 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The VIP item is removed when there are no payment channels or isKefuEnabled is false, so
        // findItem then returns null and the badge view is never set.
        if (PaymentManager.getInstance().getChannelNames().size() <= 0 || !getApp().isKefuEnabled()) {
            menu.removeItem(R.id.action_vip);
        }
        MenuItem actionVip = menu.findItem(R.id.action_vip);
        if (actionVip != null) {
            vipBadgeView = actionVip.getActionView();
            // refreshVipViews may run twice here, once per action view found, so each newly
            // captured view is filled at once.
            refreshVipViews();
        }
        MenuItem actionProfile = menu.findItem(R.id.action_profile);
        if (actionProfile != null) {
            profileView = actionProfile.getActionView();
            refreshVipViews();
        }

        // Taps on a custom action view do not reach onOptionsItemSelected by themselves, so each
        // view gets a listener that forwards its item.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            View view = item.getActionView();
            if (view != null) {
                view.setOnClickListener(v -> onOptionsItemSelected(item));
            }
        }
        return true;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // The offset is 0 when expanded and grows negative as the bar collapses. With a range of
        // 300 the threshold is 200, so -150 clears the title and -250 shows it.
        if (Math.abs(offset) <= appBarLayout.getTotalScrollRange() * 2 / 3) {
            this.collapsingToolbar.setTitle("");
        } else {
            this.collapsingToolbar.setTitle(this.getTitle());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ad-free users trigger requestAppReview; the callback ignores its result.
        if (isAdFree()) {
            AccountManager.getInstance().requestAppReview(this, (code, message) -> {
            });
        }

        // The menu is rebuilt so changes to VIP state, config or the personalized recommendation
        // preference made elsewhere show on return.
        loadMenuItems();
        refreshVipViews();

        if (app.isUserMissing() || TextUtils2.isEmpty(app.getUser().getAvatarUrl())) {
            avatarImage.setImageResource(R.mipmap.pic_user);
        } else {
            ImageLoader.loadImage(app.getUser().getAvatarUrl(), avatarImage);
        }
    }
}
