/*
 * Settings screen that stores each switch as a boolean in EncryptedPrefs, with a row that clears
 * cache directories and a line showing the storage location. refreshSettings reads the values back
 * and sets each switch with its listener detached, so showing the stored state does not fire the
 * handlers. Handlers that ask for confirmation call refreshSettings after one second, which also
 * flips the switch back when the user cancels. bindViews attaches listeners once from initPage;
 * onResume refreshes the state and schedules a feed ad.
 */
package com.garrolix.imagetools.activity;

import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.garrolix.imagetools.R;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import app.util2.Logger;
import app.storage3.StorageUtils;
import app.util.AsyncExecutor;
import app.util.FileUtils;

import java.io.File;

public class PCOtherSettingActivity extends BasePluginActivity {

    private static final Logger LOG = Logger.forClass(PCOtherSettingActivity.class);

    private ViewGroup contentLayout = null;
    private ViewGroup clearCacheRow = null;
    private TextView cacheSizeText = null;
    private TextView fileNameExampleText = null;
    private SwitchCompat timestampSwitch = null;
    private SwitchCompat hiddenFilesSwitch = null;
    private View premiumRow = null;
    private ViewGroup adSection = null;
    private SwitchCompat personalizedSwitch = null;
    private SwitchCompat autoSaveSwitch = null;
    private SwitchCompat inAppStorageSwitch = null;

    /**
     * Attaches each switch's handler and the clear-cache click; channel 111007 hides the premium
     * row and the ad section.
     */
    private void bindViews() {
        contentLayout = findViewCompat(R.id.viewGroup);
        clearCacheRow = findViewCompat(R.id.llLayout3);
        cacheSizeText = findViewCompat(R.id.textView6);
        fileNameExampleText = findViewCompat(R.id.tvFileNameExample);
        timestampSwitch = findViewCompat(R.id.sc1);
        hiddenFilesSwitch = findViewCompat(R.id.sc2);
        premiumRow = findViewCompat(R.id.llLayout2);
        adSection = findViewCompat(R.id.llLayout4);
        personalizedSwitch = findViewCompat(R.id.sc3);
        autoSaveSwitch = findViewCompat(R.id.sc4);
        inAppStorageSwitch = findViewCompat(R.id.sc5);

        clearCacheRow.setOnClickListener(v -> onClearCacheClicked());
        timestampSwitch.setOnCheckedChangeListener((compoundButton, checked) -> onTimestampChanged(compoundButton, checked));
        hiddenFilesSwitch.setOnCheckedChangeListener((compoundButton, checked) -> onHiddenFilesChanged(compoundButton, checked));
        personalizedSwitch.setOnCheckedChangeListener((compoundButton, checked) -> onPersonalizedChanged(compoundButton, checked));
        autoSaveSwitch.setOnCheckedChangeListener((compoundButton, checked) -> onAutoSaveToAlbumChanged(compoundButton, checked));
        inAppStorageSwitch.setOnCheckedChangeListener((compoundButton, checked) -> onInAppStorageChanged(compoundButton, checked));
        if (getApp().getChannelId() == 111007) {
            premiumRow.setVisibility(View.GONE);
            adSection.setVisibility(View.GONE);
        }
    }

    /**
     * Saved at once, with no confirmation, unlike the timestamp and personalized switches.
     */
    private void onAutoSaveToAlbumChanged(CompoundButton compoundButton, boolean checked) {
        EncryptedPrefs.getInstance(this).putBoolean("PREF_KEY_AUTO_SAVE_TO_ALBUM", checked);
    }

    /**
     * Sums the sizes of six cache and temp directories on a background thread, deletes them, then
     * reports the formatted total in a toast.
     */
    private void onClearCacheClicked() {
        showLoading(R.string.cleaning_cache);
        AsyncExecutor.execute(() -> {
            // The total is measured before deleting, so the toast reports the amount freed; the
            // toast and hideLoading are called from inside the executor task.
            String cleared = getString(R.string.qchcgyscl,
                    FileUtils.formatFileSize(FileUtils.sizeOf(StorageUtils.getCoverCacheDir(getApp()))
                                    + FileUtils.sizeOf(StorageUtils.getMetaCacheDir(getApp()))
                                    + FileUtils.sizeOf(StorageUtils.getImportsDir(getApp()))
                                    + FileUtils.sizeOf(StorageUtils.getImportImagesDir(getApp()))
                                    + FileUtils.sizeOf(StorageUtils.getUriFileCacheDir(getApp()))
                                    + FileUtils.sizeOf(app.getWorkDir())
                    ));
            for (File dir : new File[]{StorageUtils.getCoverCacheDir(getApp()), StorageUtils.getMetaCacheDir(getApp()),
                    StorageUtils.getImportsDir(getApp()), StorageUtils.getUriFileCacheDir(getApp()), app.getWorkDir()}) {
                FileUtils.delete(dir);
            }
            showSuccessToast(cleared);
            hideLoading();
        });
    }

    /**
     * Saved at once; refreshSettings reads it back with a default of true.
     */
    private void onHiddenFilesChanged(CompoundButton compoundButton, boolean checked) {
        EncryptedPrefs.getInstance(this).putBoolean("PREF_KEY_INCLUDE_HIDDEN_FILES", checked);
    }

    /**
     * Turning the switch off asks first and saves false only on confirm. Either button refreshes
     * after one second, and on cancel the stored true checks the switch again. Turning it on saves
     * at once.
     */
    private void onTimestampChanged(CompoundButton compoundButton, boolean checked) {
        if (!checked) {
            showConfirmDialogResFull(
                    R.string.tsh,
                    R.string.tsccyjxytjsj_yzlztpccj,
                    R.string.guan_bi,
                    (dlg, which) -> {
                        EncryptedPrefs.getInstance(PCOtherSettingActivity.this).putBoolean("PREF_KEY_FILE_NAME_TIMESTAMP", Boolean.FALSE);
                        fileNameExampleText.postDelayed(() -> refreshSettings(), 1000);
                    },
                    R.string.cancel,
                    (dlg, which) -> fileNameExampleText.postDelayed(() -> refreshSettings(), 1000));
            return;
        }
        EncryptedPrefs.getInstance(PCOtherSettingActivity.this).putBoolean("PREF_KEY_FILE_NAME_TIMESTAMP", Boolean.TRUE);
        fileNameExampleText.postDelayed(() -> refreshSettings(), 1000);
    }

    /**
     * Same confirm pattern as the timestamp switch, plus a success toast on confirm.
     * PCMainActivity.loadMenuItems reads this key on channel 111014 when isKefuEnabled is false.
     */
    private void onPersonalizedChanged(CompoundButton compoundButton, boolean checked) {
        if (!checked) {
            showConfirmDialogResFull(
                    R.string.tsh,
                    R.string.djqr_gbgrhjzt,
                    R.string.guan_bi,
                    (dlg, which) -> {
                        EncryptedPrefs.getInstance(PCOtherSettingActivity.this).putBoolean("PREF_KEY_PERSONALIZED_RECOMMENDATION", Boolean.FALSE);
                        personalizedSwitch.postDelayed(() -> refreshSettings(), 1000);
                        showSuccessToastRes(R.string.shezh_gbgrhjzt);
                    },
                    R.string.cancel,
                    (dlg, which) -> personalizedSwitch.postDelayed(() -> refreshSettings(), 1000));
            return;
        }
        // On this path checked is always true, so it stores true.
        EncryptedPrefs.getInstance(PCOtherSettingActivity.this).putBoolean("PREF_KEY_PERSONALIZED_RECOMMENDATION", checked);
        personalizedSwitch.postDelayed(() -> refreshSettings(), 1000);
    }

    private void onInAppStorageChanged(CompoundButton compoundButton, boolean checked) {
        EncryptedPrefs.getInstance(this).putBoolean("PREF_KEY_USE_IN_APP_STORAGE", checked);
        // Refreshes at once so the storage location text follows the new choice.
        refreshSettings();
    }

    /**
     * Each preference defaults to true when unset, so a fresh install shows the timestamp, hidden
     * files, auto-save and personalized switches all checked.
     */
    private void refreshSettings() {
        boolean timestampEnabled = EncryptedPrefs.getInstance(this).getBoolean("PREF_KEY_FILE_NAME_TIMESTAMP", Boolean.TRUE);
        boolean includeHiddenFiles = EncryptedPrefs.getInstance(this).getBoolean("PREF_KEY_INCLUDE_HIDDEN_FILES", Boolean.TRUE);
        boolean autoSaveToAlbum = EncryptedPrefs.getInstance(this).getBoolean("PREF_KEY_AUTO_SAVE_TO_ALBUM", Boolean.TRUE);
        // The sample file name shows the suffix only while timestamps are on.
        fileNameExampleText.setText(getString(R.string.timestamp_about_en, timestampEnabled ? "file_205742.jpg" : "file.jpg"));
        // Detaching the listener before setChecked stops the reload from running the handler,
        // which would write the pref again or open the confirm dialog.
        timestampSwitch.setOnCheckedChangeListener(null);
        timestampSwitch.setChecked(timestampEnabled);
        timestampSwitch.setOnCheckedChangeListener((compoundButton, checked) -> onTimestampChanged(compoundButton, checked));
        hiddenFilesSwitch.setOnCheckedChangeListener(null);
        hiddenFilesSwitch.setChecked(includeHiddenFiles);
        hiddenFilesSwitch.setOnCheckedChangeListener((compoundButton, checked) -> onHiddenFilesChanged(compoundButton, checked));

        boolean personalizedPush = EncryptedPrefs.getInstance(getApp()).getBoolean("PREF_KEY_PERSONALIZED_RECOMMENDATION", Boolean.TRUE);
        personalizedSwitch.setOnCheckedChangeListener(null);
        personalizedSwitch.setChecked(personalizedPush);
        personalizedSwitch.setOnCheckedChangeListener((compoundButton, checked) -> onPersonalizedChanged(compoundButton, checked));
        autoSaveSwitch.setOnCheckedChangeListener(null);
        autoSaveSwitch.setChecked(autoSaveToAlbum);
        autoSaveSwitch.setOnCheckedChangeListener((compoundButton, checked) -> onAutoSaveToAlbumChanged(compoundButton, checked));

        // Read through StorageUtils rather than straight from the preference key written by
        // onInAppStorageChanged.
        boolean useInAppStorage = StorageUtils.isUseInAppStorage(getApp());
        inAppStorageSwitch.setOnCheckedChangeListener(null);
        inAppStorageSwitch.setChecked(useInAppStorage);
        inAppStorageSwitch.setOnCheckedChangeListener((compoundButton, checked) -> onInAppStorageChanged(compoundButton, checked));
        if (useInAppStorage) {
            cacheSizeText.setText(R.string.ysybb_ysn);
        } else {
            String rootPath = StorageUtils.getRootPath(this);
            // Strips the external storage root prefix, so /storage/emulated/0/X shows as /X.
            String varPath = rootPath.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
            cacheSizeText.setText(getString(R.string.htt) + varPath);
        }
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tab_setting3);
        initToolbar();
        setTitle(R.string.tab5_title_en);
        // bindViews only wires listeners; switch states are filled by refreshSettings in onResume.
        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The feed ad is placed into contentLayout one second after each resume.
        contentLayout.postDelayed(() -> showFeedAd(contentLayout), 1000);
        refreshSettings();
    }
}
