/*
 * Adds analytics pause and resume reporting to the inherited album picker, and shows a banner ad
 * in adContainer on each resume for accounts that are not VIP.
 */
package com.garrolix.libs.android.plugins.activity;

import ads.AdManager;

import com.garrolix.libs.android.common.imagepicker.activity.AlbumPickerActivity;

import app.account.AccountManager;

import plugins.statistics.Analytics;

public class AdAlbumPickerActivity extends AlbumPickerActivity {

    @Override
    protected void onPause() {
        // Analytics pauses before the superclass pauses, while onResume reports after super.
        Analytics.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().onResume(this);
        if (!AccountManager.isVip(getAppInstance())) {
            AdManager.getInstance().showBannerAd(this, adContainer);
        }
    }
}
