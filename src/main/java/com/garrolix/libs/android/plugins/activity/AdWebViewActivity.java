package com.garrolix.libs.android.plugins.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ads.AdManager;

import com.garrolix.libs.android.common.activity.WebViewActivity;

import app.account.AccountManager;

import plugins.statistics.Analytics;

/**
 * In-app web page with ads for non-VIP accounts: a banner in the page's ad slot on resume.
 */
public class AdWebViewActivity extends WebViewActivity {

    public static void start(Context context, String url) {
        start(context, url, null);
    }

    /**
     * A null or empty title lets the page's own title show once it has loaded.
     */
    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, AdWebViewActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("KEY_URL", url);
        intent.putExtra("KEY_TITLE", title);
        context.startActivity(intent);
    }

    @Override
    protected void onPause() {
        Analytics.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().onResume(this);
        if (!AccountManager.isVip(getAppInstance())) {
            AdManager.getInstance().showBannerAd(this, adLayout);
        }
    }
}
