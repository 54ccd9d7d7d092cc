package com.garrolix.libs.android.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ads.AdManager;

import com.garrolix.libs.android.common.activity.MediaPlayerActivity;

import app.account.AccountManager;

import java.io.File;

import plugins.statistics.Analytics;

/**
 * Media player with ads for non-VIP accounts: a banner in the player's ad slot on resume.
 */
public class AdMediaPlayerActivity extends MediaPlayerActivity {

    /**
     * Plays one local file; the player reads the same TITLE and PLAY_URIS extras as
     * MediaPlayerActivity.startWithFile writes.
     */
    public static void startWithFile(Activity activity, String title, String filePath) {
        Intent intent = new Intent(activity, AdMediaPlayerActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("PLAY_URIS", new String[]{Uri.fromFile(new File(filePath)).toString()});
        activity.startActivity(intent);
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
