/*
 * Extends the file library with static launchers for two modes, a picker-based permission helper,
 * hand-offs to the media player and the web file server, analytics, and ads for accounts that are
 * not VIP. Each resume shows a banner and restarts the interstitial chain through the shared
 * adRetry runnable posted on adBottomLayout.
 */
package com.garrolix.libs.android.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import ads.AdManager;

import com.garrolix.libs.android.common.activity.FileLibraryActivity;
import com.garrolix.libs.android.plugins.utils.AdAlbumPickerProvider;

import app.account.AccountManager;

import model.FileItem;

import picker.PickerHelper;

import plugins.statistics.Analytics;

public class AdFileLibraryActivity extends FileLibraryActivity {

    private AdAlbumPickerProvider imagePicker = new AdAlbumPickerProvider();
    /**
     * A single shared Runnable, so that removeCallbacks in onResume can cancel the pending step of
     * an earlier chain.
     */
    private final Runnable adRetry = () -> scheduleAdRetry();

    public static void startWithExtensions(Activity context, String rootPath, String[] extensions, int maxSelect, int requestCode) {
        // The check ignores case; a root under external storage sets
        // NEED_EXTERNAL_STORAGE_PERMISSION.
        boolean isSdcardPath = rootPath.toLowerCase()
                .startsWith(Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase());
        startInternal(context, rootPath, extensions, maxSelect, isSdcardPath, requestCode);
    }

    public static void startInternal(Activity context, String rootPath, String[] extensions, int maxSelect, boolean needRequestStoragePermission, int requestCode) {
        Intent intent = new Intent(context, AdFileLibraryActivity.class);
        intent.putExtra("ROOT_PATH", rootPath);
        intent.putExtra("NEED_EXTERNAL_STORAGE_PERMISSION", needRequestStoragePermission);
        // Mode 1 carries an extension filter and a file limit; the picker launchers use mode 2
        // without them.
        intent.putExtra("KEY_MODE", 1);
        intent.putExtra("KEY_EXTENTIONS", extensions);
        intent.putExtra("KEY_REQUEST_MAX_FILES", maxSelect);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * The first interstitial comes 15 s after resume, then one every 60 s. The chain stops once
     * the activity is destroyed or the account becomes VIP. A resume starts the chain over, so one
     * chain runs at a time.
     */
    private void scheduleAdRetry() {
        if (isDestroyed() || AccountManager.isVip(getAppInstance())) {
            return;
        }
        AdManager.getInstance().showInterstitialAd(this);
        adBottomLayout.postDelayed(adRetry, 60000L);
    }

    public static void startPicker(Activity context, String startPath) {
        // A request code of -1 makes startPickerActivity use startActivity, so no result comes
        // back.
        startPickerWithRequest(context, startPath, -1);
    }

    public static void startPickerWithRequest(Activity context, String rootPath, int requestCode) {
        boolean isSdcardPath = rootPath.toLowerCase()
                .startsWith(Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase());
        startPickerActivity(context, rootPath, isSdcardPath, requestCode);
    }

    public static void startPickerActivity(Activity context, String rootPath, boolean needRequestStoragePermission, int requestCode) {
        Intent intent = new Intent(context, AdFileLibraryActivity.class);
        intent.putExtra("ROOT_PATH", rootPath);
        intent.putExtra("NEED_EXTERNAL_STORAGE_PERMISSION", needRequestStoragePermission);
        intent.putExtra("KEY_MODE", 2);
        // Only a positive request code asks for a result; 0 or less starts the activity without
        // one.
        if (requestCode > 0) {
            context.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    public PickerHelper getPermissionHelper() {
        // The album picker provider also serves as the permission helper.
        return imagePicker;
    }

    @Override
    public void startFileServer(String startPath) {
        AdWebFileServerActivity.start(this, startPath);
    }

    @Override
    public boolean playMedia(FileItem fileItem) {
        // openFile calls this for audio and video; returning true tells it the file was handled.
        AdMediaPlayerActivity.startWithFile(this, fileItem.getFile().getName(), fileItem.getFile().getAbsolutePath());
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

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
        // VIP accounts get neither the banner nor a new chain; a chain already running ends at its
        // next step, because scheduleAdRetry checks VIP.
        if (!AccountManager.isVip(getAppInstance())) {
            AdManager.getInstance().showBannerAd(this, adBottomLayout);
            adBottomLayout.removeCallbacks(adRetry);
            adBottomLayout.postDelayed(adRetry, 15000L);
        }
    }
}
