/*
 * initPage builds the screen once: the title, the list and an adapter with a single row layout
 * filled from the app's plugin list. Each resume schedules a banner in the ad container. A tapped
 * row is handed to openApp, which tries its fallbacks in order and stops at the first that works.
 */
package com.garrolix.libs.android.plugins.ad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import adapter.AdapterItem;
import adapter.BaseRecyclerAdapter;
import adapter.RecyclerViewHolder;

import app.model.BannerItem;
import app.util.TextUtils2;
import app.util2.AppUtils;

/**
 * Lists the recommended apps the remote config sent (PluginApplication.getPluginList). A row
 * opens the app when it is installed, otherwise its link, otherwise its market page. The title is
 * the "CUSTOM_TITLE" extra when given.
 */
public class AppRecommendActivity extends BasePluginActivity {

    /**
     * Both views are set in initPage; onResume relies on adView already being set.
     */
    private RecyclerView appList = null;
    private ViewGroup adView = null;

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.lib_plugins_activity_app_recommend);
        initToolbar();
        String customTitle = getIntent().getStringExtra("CUSTOM_TITLE");
        // A null or empty extra falls back to the default title string.
        if (TextUtils2.isNotEmpty(customTitle)) {
            setTitle(customTitle);
        } else {
            setTitle(R.string.lib_plugins_gdgn);
        }

        appList = (RecyclerView) findViewCompat(R.id.rv_apps);
        adView = (ViewGroup) findViewCompat(R.id.ll_ad);
        appList.setLayoutManager(new LinearLayoutManager(this));

        BaseRecyclerAdapter adapter = new BaseRecyclerAdapter() {
            @Override
            public void onBind(RecyclerViewHolder holder, AdapterItem data, int position, int type) {
                BannerItem item = (BannerItem) data;
                holder.setText(R.id.tv_title, item.getTitle());
                holder.setText(R.id.tv_info, item.getInfo());
                // Rows without an icon URL show the launcher icon instead of keeping an old image.
                if (TextUtils2.isNotEmpty(item.getIconUrl())) {
                    holder.setImageUrl(R.id.iv_icon, item.getIconUrl());
                } else {
                    holder.setImageResource(R.id.iv_icon, R.mipmap.ic_launcher);
                }
                // The lambda captures this row's item; a rebound holder gets a new listener.
                holder.itemView.setOnClickListener(v -> openApp(item));
            }
        };
        // BannerItem rows are all of item type 1.
        adapter.registerLayout(1, R.layout.lib_plugins_activity_app_recommend_item);
        adapter.setItems(getApp().getPluginList());
        appList.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on the view, so it runs on the UI thread 2000 ms later; each resume posts another
        // request.
        adView.postDelayed(() -> showBannerAd(adView), 2000);
    }

    private void openApp(BannerItem item) {
        String pkgName = item.getPkgName();
        if (TextUtils2.isNotEmpty(pkgName)) {
            // Null when the package is missing or has no launcher activity; the link is tried
            // next.
            Intent launch = getPackageManager().getLaunchIntentForPackage(pkgName);
            if (launch != null) {
                startActivity(launch);
                return;
            }
        }
        // A true result from openUrl means a link was opened; on false the market page is the last
        // try.
        if (AppUtils.openUrl(this, item.getLinkUrl())) {
            return;
        }
        if (TextUtils2.isNotEmpty(pkgName)) {
            // When the link fails and there is no package name, the tap does nothing.
            AppUtils.openUrl(this, "market://details?id=" + pkgName);
        }
    }
}
