package com.garrolix.libs.android.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import ads.AdManager;

import com.garrolix.libs.android.common.activity.WebFileServerActivity;

import app.account.AccountManager;

import plugins.statistics.Analytics;

/**
 * Wi-Fi transfer with ads for non-VIP accounts: a banner in the screen's ad slot on resume.
 */
public class AdWebFileServerActivity extends WebFileServerActivity {

    /**
     * Serves rootPath on port 8888 and returns to the file library under request code 103, which
     * refreshes the folder on return (the ports and codes of FileLibraryActivity.startFileServer).
     */
    public static void start(Activity from, String rootPath) {
        Intent intent = new Intent(from, AdWebFileServerActivity.class);
        intent.putExtra("ROOT_PATH", rootPath);
        intent.putExtra("PORT", 8888);
        from.startActivityForResult(intent, 103);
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
