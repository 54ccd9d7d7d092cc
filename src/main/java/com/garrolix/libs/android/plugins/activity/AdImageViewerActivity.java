/*
 * Shows images from a list of URIs stored in a JSON cache file, opening at a given index, and
 * reports analytics. For accounts that are not VIP it shows a banner on each resume, plus
 * interstitials starting 15 s after creation and then every 60 s.
 */
package com.garrolix.libs.android.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ads.AdManager;

import com.garrolix.libs.android.common.activity.ImageViewerActivity;

import app.account.AccountManager;

import plugins.statistics.Analytics;

public class AdImageViewerActivity extends ImageViewerActivity {

    /**
     * A single URI opens as a one-item list at index 0.
     */
    public static void startViewer(Activity activity, Uri uri) {
        Uri[] allUris = new Uri[]{uri};
        int selectedIndex = 0;
        startViewerAt(activity, allUris, selectedIndex);
    }

    public static void startViewerAt(Activity activity, Uri[] allUri, int selectedIndex) {
        Intent intent = new Intent(activity, AdImageViewerActivity.class);
        // The intent carries the path of the cache file, not the URIs themselves.
        String jsonFile = ImageViewerActivity.writeUrisToCache(activity, allUri);
        intent.putExtra("IMAGE_URIS_JSON_FILES", jsonFile);
        intent.putExtra("SELECTED_INDEX", selectedIndex);
        activity.startActivity(intent);
    }

    private void scheduleAdRetry() {
        if (isDestroyed() || AccountManager.isVip(getAppInstance())) {
            return;
        }
        AdManager.getInstance().showInterstitialAd(this);
        // Each step posts a new lambda, and the chain ends only when the activity is destroyed or
        // the account is VIP.
        adBottomLayout.postDelayed(() -> scheduleAdRetry(), 60000L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AccountManager.isVip(getAppInstance())) {
            // The chain starts once, at creation, so it is not restarted on resume.
            adBottomLayout.postDelayed(() -> scheduleAdRetry(), 15000L);
        }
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
            AdManager.getInstance().showBannerAd(this, adBottomLayout);
        }
    }
}
