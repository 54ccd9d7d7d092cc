/*
 * Base activity for plugin screens that sets up shared services, gates functions behind VIP status
 * or points, shows ads and handles app updates. The final onCreate fills app and the loading
 * dialog, registers with AdManager, Analytics and ActivityHelper, and only then calls the
 * subclass's initPage. Each later lifecycle callback forwards to AdManager and Analytics, and the
 * network receiver is registered in onResume and unregistered in onPause. Updates run
 * runWithVipCheck, then handleDownloadUrl, then ensureStoragePermission, then downloadApk and
 * finally an install hand-off. Ad helpers skip VIPs unless forced, and pendingRefresh defers a
 * forced interstitial to the next onResume.
 */
package com.garrolix.libs.android.plugins.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.account.AccountManager;

import ads.AdManager;
import ads.RewardAdListener;

import app.util2.AppUtils;
import app.util2.UiUtils;

import app.base.BaseActivity;

import ui.ActivityCallback;

import com.garrolix.libs.android.common.activity.FileLibraryActivity;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.pay.activity.UnifyPayVipActivity;
import com.garrolix.libs.android.plugins.utils.BunkerCrypto;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import dialog.LoadingDialog;

import crypto.HashUtils;

import http.DownloadCallback;
import http.UserAgentUtils;

import lifecycle.ActivityHelper;

import app.plugin.PluginApplication;

import app.storage3.StorageUtils;

import plugins.statistics.Analytics;

import user.UserInfo;

import app.util.FileUtils;
import app.util.TextUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply only initPage, because onCreate is final and fixes the setup order before any
 * page code runs.
 */
public abstract class BasePluginActivity
        extends BaseActivity
        implements ActivityCallback {
    /**
     * Assigned from getApplication in onCreate and null before that, so getApp, isAdFree and every
     * remote-config check must run only after onCreate.
     */
    public PluginApplication app = null;

    /**
     * Created in onCreate and reused by every showLoading(String) call, so repeated calls such as
     * download progress update one dialog instead of stacking new ones.
     */
    private LoadingDialog loadingDialog2 = null;
    /**
     * Set by setPendingRefresh and consumed in onResume, which shows a forced interstitial and
     * clears the flag so it fires once per mark.
     */
    private boolean pendingRefresh = false;
    /**
     * Holds the action from ensureStoragePermission while request 88 is pending; it runs once on
     * grant and is then cleared, and it is kept when permission is denied.
     */
    private Runnable pendingPermissionAction = null;

    // request code of pickFiles; the result goes to onFilesPicked
    private static final int REQUEST_PICK_FILES = 1002;

    /**
     * Called last in onCreate, so app, loadingDialog2 and the ad and analytics registrations are
     * already available to the page.
     */
    protected abstract void initPage(Bundle savedInstanceState);

    /**
     * Any connectivity broadcast, and any intent with no action, leads to showNetworkErrorDialog,
     * which shows a dialog only when no network is connected.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    showNetworkErrorDialog();
                }
            } else {
                showNetworkErrorDialog();
            }
        }
    };

    /**
     * Downloads the URL into a file under Downloads/vendorapp/apks, shows percent progress in the
     * loading dialog, then hands the file to AppUtils.openFile and finishes this screen; on error
     * it shows the message as a toast and hides the loading dialog.
     */
    private void downloadApk(String url) {
        // 确定根存储目录
        File downloadDir    = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File root           = new File(downloadDir.getAbsolutePath() + "/vendorapp/apks");

        // 确保目录存在
        if (!root.exists()) {
            root.mkdirs();
        }

        showLoading();

        // 基于 URL 哈希生成初始文件
        String suffix = BunkerCrypto.encryptToBase64("LmFwaw==");
        // The base name is the hash of the URL plus the suffix from BunkerCrypto, so repeat
        // downloads of one URL land on the same name.
        File apkFile            = new File(root.getAbsolutePath() + "/" + HashUtils.hash(url) + suffix);

        // 如果已经存在则尝试删除；仍存在则递增索引生成新文件名
        int index               = 0;
        // An existing file is deleted and its name reused. If deletion fails, names hash_00
        // through hash_99 are tried in turn: each failure assigns the next name and increments
        // index, and once hash_99 is assigned index reaches 100 and the loop exits with that name
        // whether or not the file exists.
        while (true) {
            // 尝试删除已存在文件
            if (apkFile.exists()) {
                try {
                    if (apkFile.delete()) {
                        break; // 删除成功，使用此文件
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 如果文件仍然存在（未能删除），尝试新文件名
            if (apkFile.exists()) {
                apkFile         = new File(TextUtils2.format2("%s/%s_%02d%s", root.getAbsolutePath(), HashUtils.hash(url), index, suffix));
                index++;
                // 防止无限循环：最多尝试 100 次
                if (index > 99) {
                    break;
                }
            } else {
                // 文件不存在，可以直接使用
                break;
            }
        }

        // 确保父目录存在
        if (!apkFile.getParentFile().exists()) {
            apkFile.getParentFile().mkdirs();
        }

        Map<String, String> extraHeaders = new HashMap<>();
        // The only extra header is the User-Agent from UserAgentUtils.
        extraHeaders.put("User-Agent", UserAgentUtils.getUserAgent());

        // UI work in these callbacks is posted through runOnUiThreadSafe.
        HttpUtils.download(url, extraHeaders, apkFile, true, false, new DownloadCallback() {
                    @Override
                    public void onError(int code, String message, Object extra) {
                        // The error's extra object is cast to File, and showDownloadError uses
                        // only the message.
                        showDownloadError(code, message, (File) extra);
                    }

                    @Override
                    public void onStart(long total) {

                    }

                    @Override
                    public void onDownloadProgress(long cur, long total) {
                        runOnUiThreadSafe(() -> {
                            // The percentage uses long integer division, so it truncates; for
                            // example cur 512000 and total 2048000 give 51200000 / 2048000 = 25,
                            // shown as "25%".
                            showLoading((cur * 100 / total) + "%");
                        });
                    }

                    @Override
                    public void onSuccess(Object obj) {
                        // The success object is cast to File and treated as the downloaded file.
                        installApk((File) obj);
                    }

                    public void showDownloadError(int code, String message, File file) {
                        showToastText(message);
                        // 在主线程关闭加载框
                        runOnUiThreadSafe(BasePluginActivity.this::hideLoading);
                    }

                    public void installApk(File file) {
                        // The string from BunkerCrypto is passed as the third argument of
                        // AppUtils.openFile. Afterwards the loading dialog is hidden and the
                        // activity finished on the UI thread.
                        String arg = BunkerCrypto.encryptToBase64("YXBwbGljYXRpb24vdm5kLmFuZHJvaWQucGFja2FnZS1hcmNoaXZl");
                        AppUtils.openFile(BasePluginActivity.this, file, arg);
                        runOnUiThreadSafe(() -> {
                            hideLoading();
                            finish(); // 关闭当前页面
                        });
                    }
        });
    }

    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered with the exported flag for CONNECTIVITY_ACTION on every onResume; it pairs
        // with the unregister in onPause.
        ContextCompat.registerReceiver(this, networkReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
    }

    private void unregisterNetworkReceiver() {
        // Called from onPause only, matching the single registration made in each onResume.
        unregisterReceiver(networkReceiver);
    }

    /**
     * Logs "network_close" and shows a retry dialog only while offline. Its button calls this
     * method again, so the dialog keeps reappearing until a connection exists.
     */
    private void showNetworkErrorDialog() {
        if (isNetworkUnavailable()) {
            Analytics.getInstance().logEvent(this, "network_close");

            showConfirmDialogRes(R.string.ts, R.string.lib_plugins_jzsjsb, R.string.lib_plugins_cxjz, (dialog, which) -> showNetworkErrorDialog());
        }
    }

    /**
     * True only when neither the mobile nor the Wi-Fi NetworkInfo reports connected, and a null
     * info counts as disconnected; for example Wi-Fi connected with mobile null gives false.
     */
    protected boolean isNetworkUnavailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return !((mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) || (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()));
    }

    public void onAccountCenter() {
        // The points menu's check-in entry calls this, so any subclass that can show that entry
        // must override it.
        throw new RuntimeException("onAccountCenter not implement");
    }

    /**
     * Whether the remote config marks a function as VIP only, e.g. "compress_vip". False when the
     * key is absent.
     */
    public boolean isVipFunction(String key) {
        return getApp().getRemoteConfig().getBooleanValue(key);
    }

    /**
     * Whether the user may use a function: true unless the remote config marks it VIP only (see
     * isVipFunction, e.g. "flip_vip") and the user is no VIP.
     */
    public boolean hasVipAccess(String vipKey) {
        return !isVipFunction(vipKey) || isAdFree();
    }

    /**
     * Opens the VIP offer for a function that is VIP only.
     */
    public void showVipDialog() {
        showConfirmDialogResNeutral(R.string.lib_common_ts, R.string.editors_vip_only, R.string.lib_plugins_gmxfhy, (dialog, which) -> {
            // The positive button opens UnifyPayVipActivity.
            startActivity(new Intent(this, UnifyPayVipActivity.class));
        }, R.string.lib_common_qx);
    }

    /**
     * Whether a function that costs points cannot run yet. The remote config gives its cost under
     * scoreKey (e.g. "flip_score"; absent or 0: free). VIPs pay no points; others need a user with
     * at least the cost.
     */
    public boolean needsScore(String scoreKey) {
        int cost = getApp().getRemoteConfig().getIntValue(scoreKey);
        if (cost <= 0 || isAdFree()) {
            return false;
        }
        UserInfo userInfo = getApp().getUser();
        // For example, with a cost of 10 a non-VIP user with a score of 8 gets true, and a
        // logged-out user (null) gets true for any positive cost.
        return userInfo == null || userInfo.getScore() < cost;
    }

    /**
     * Tells the user that the function's points (the remote config's scoreKey) are missing and
     * offers ways to get points.
     */
    public void showScoreDialog(String scoreKey) {
        // The cost is always passed as a non-null Integer, so showPointsPrompt picks a
        // cost-specific text, and "reward_ad_score_enable" chooses between the two variants.
        showPointsPrompt(getApp().getRemoteConfig().getIntValue(scoreKey), getApp().getRemoteConfig().getBooleanValue("reward_ad_score_enable"));
    }

    /**
     * Deducts the function's points (the remote config's scoreKey) on the server after a
     * successful use, with reason as the record's text. Nothing is deducted from VIPs or for a
     * free function.
     */
    public void consumeScore(String scoreKey, String reason) {
        int cost = getApp().getRemoteConfig().getIntValue(scoreKey);
        if (cost <= 0 || isAdFree()) {
            return;
        }
        // Uses the same cost and VIP test as needsScore, so anything needsScore treats as free is
        // never charged here; the last argument is null.
        AccountManager.getInstance().deductScore(getApp(), cost, reason, null);
    }

    /**
     * Whether this screen shows ads; not for VIPs (ads off). Screens may override it.
     */
    public boolean shouldShowAd() {
        return !isAdFree();
    }

    /**
     * Lets the user pick files with these extensions from the app's file library, at most
     * maxFiles of them (0 or less: no cap). The paths come back through onFilesPicked, with false
     * and null when the pick was cancelled or returned nothing.
     */
    public void pickFiles(Set<String> extensions, int maxFiles) {
        // The extension Set is turned into an array in its iteration order. The result returns to
        // onActivityResult under REQUEST_PICK_FILES.
        AdFileLibraryActivity.startWithExtensions(this, StorageUtils.getRootPath(getApp()), extensions.toArray(new String[0]), maxFiles, REQUEST_PICK_FILES);
    }

    @Override
    public void showLoading(String text) {
        // Posted to the UI thread because download progress calls this from callback code.
        runOnUiThreadSafe(() -> {
            loadingDialog2.setMessage(text);
            loadingDialog2.show();
        });

    }

    /**
     * Runs l on the UI thread only when a network is connected. Otherwise the retry button
     * re-enters this method, so l runs only after the user retries online and never if the dialog
     * is left another way.
     */
    public void runWithNetworkCheck(Runnable l) {
        runOnUiThreadSafe(() -> {
            // 判断网络状态
            if (isNetworkUnavailable()) {
                showConfirmDialogRes(R.string.ts, R.string.lib_plugins_jzsjsb, R.string.lib_plugins_cxjz, (dialog, which) -> {
                    runWithNetworkCheck(l);
                });

                return;
            }

            l.run();
        });
    }

    /**
     * Gates l on two checks, neither of which tests VIP status. When the app requires an update, l
     * is dropped and a dialog offers handleDownloadUrl with the app's update URL; otherwise l goes
     * through runWithNetworkCheck.
     */
    public void runWithVipCheck(Runnable l) {
        BasePluginActivity self = this;
        runOnUiThreadSafe(() -> {
            if (self.app.isUpdateRequired()) {
                self.showConfirmDialogResNeutral(R.string.lib_plugins_bbbjr, R.string.lib_plugins_csbbgj, R.string.lib_plugins_qsj, (dialog, which) -> {
                    String url = self.getApp().getUpdateUrl();
                    self.handleDownloadUrl(url);
                }, R.string.lib_plugins_zb);
                return;
            }

            self.runWithNetworkCheck(l);
        });
    }

    /**
     * Checks storage by writing a small probe file under Downloads/<package>/apks and runs the
     * action at once if the write succeeds. Otherwise, below Android 13, it requests
     * WRITE_EXTERNAL_STORAGE when not granted and stores the action.
     */
    public void ensureStoragePermission(Runnable runnable) {

        File downloadDir    = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File root           = new File(downloadDir.getAbsolutePath() + "/" + getPackageName() + "/apks");
        try {
            if (!root.exists()) {
                root.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The name comes from the current time in milliseconds, and the file is deleted whatever
        // the write result.
        File testFile       = new File(root.getAbsolutePath() + "/" + System.currentTimeMillis() + ".dat");
        boolean writeTest   = false;
        try {
            // 写入测试文件
            byte[] content  = "test".getBytes();
            writeTest       = FileUtils.writeBytes(content, testFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 清理测试文件
        FileUtils.delete(testFile);

        if (writeTest) {
            runnable.run();
            return;
        }

        // 仅在 Android 13 以下申请 WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // 保存待执行的任务并申请权限
                pendingPermissionAction = runnable;
                // Request code 88 must match the check in onRequestPermissionsResult, or the
                // stored action never runs.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 88);
                return;
            }
        }
        // No permission to ask for: the action runs and reports its own failure
        runnable.run();
    }

    protected void openOtherApp(final String packageName, final String className, final String par) {
        // A toast is shown only when AppUtils.openApp reports failure.
        if (!AppUtils.openApp(this, packageName, className, par)) {
            showInfoToastRes(R.string.wfdkyxapp);
        }
    }

    public void showBannerAd(final ViewGroup flAD) {
        showBannerAd(flAD, false);
    }

    public void showBannerAd(final ViewGroup flAD, final boolean forceShow) {
        // 本地 VIP（广告免费）前置判断 - 如果已经是 VIP，不显示广告
        if (!forceShow && isAdFree()) {
            return;
        }
        BasePluginActivity self = this;
        runOnUiThreadSafe(() -> AdManager.getInstance().showBannerAd(self, flAD));
    }

    public void showFeedAd(final ViewGroup flAD) {
        showFeedAd(flAD, false);
    }

    public void showFeedAd(final ViewGroup flAD, final boolean forceShow) {
        // 本地 VIP（广告免费）前置判断 - 如果已经是 VIP，不显示广告
        if (!forceShow && isAdFree()) {
            return;
        }
        BasePluginActivity self = this;
        runOnUiThreadSafe(() -> AdManager.getInstance().showFeedAd(self, flAD));
    }

    public void showSplashAd(final ViewGroup flAD) {
        showSplashAd(flAD, false);
    }

    public void showSplashAd(final ViewGroup flAD, final boolean forceShow) {
        // 本地 VIP（广告免费）前置判断 - 如果已经是 VIP，不显示广告
        if (!forceShow && isAdFree()) {
            return;
        }
        BasePluginActivity self = this;
        runOnUiThreadSafe(() -> AdManager.getInstance().showSplashAd(self, flAD));
    }

    public void showNativeAd(final ViewGroup flAD) {
        showNativeAd(flAD, false);
    }

    public void showNativeAd(final ViewGroup flAD, final boolean forceShow) {
        // 本地 VIP（广告免费）前置判断 - 如果已经是 VIP，不显示广告
        if (!forceShow && isAdFree()) {
            return;
        }
        BasePluginActivity self = this;
        runOnUiThreadSafe(() -> AdManager.getInstance().showNativeAd(self, flAD));
    }

    public void showInterstitialAd() {
        showInterstitialAd(false, false);
    }

    public void showDefaultPointsPrompt() {
        // A null cost selects the generic insufficient-points text.
        showPointsPrompt(null, false);
    }

    public void showInterstitialAd(final boolean forceShow, final boolean viewRemote) {
        // 本地 VIP（广告免费）前置判断 - 如果已经是 VIP，不显示广告
        if (!forceShow && isAdFree()) {
            return;
        }
        BasePluginActivity self = this;
        // viewRemote is passed through unchanged; onResume passes true for a pending refresh.
        runOnUiThreadSafe(() -> AdManager.getInstance().showInterstitialAd(self, viewRemote));
    }

    @Override
    public void showMessage(String message) {
        showDialogWithListener(getString(R.string.ts), message, getString(R.string.qd), (dialog, which) ->
        {
            // Confirming finishes every activity in this task's affinity, not only this screen.
            ActivityCompat.finishAffinity(this);
        });
    }

    public void setPendingRefresh() {
        // 默认参数为false
        setPendingRefresh(false);
    }

    public void setPendingRefresh(boolean forceEnable) {
        // 如果用户被标记为VIP用户，不设置待刷新广告（除非强制启用）
        if (!forceEnable && isAdFree()) {
            return;
        }
        pendingRefresh = true;
    }


    public void showInterstitialDelayed(long delayed) {
        showInterstitialDelayed(delayed, false);
    }

    /**
     * Shows an interstitial now (skipped for VIPs unless forced) and reschedules itself. A remote
     * "interstitial_interval" replaces delayed, and the chain repeats while the screen is not
     * inactive and the delay is positive; for example 30000 repeats roughly every 30 seconds.
     */
    public void showInterstitialDelayed(long delayed, boolean forceShow) {
        // 如果用户非广告免费用户，或者强制显示，则直接调用 showInterstitialAd
        if (forceShow || !isAdFree()) {
            showInterstitialAd(forceShow, false);
        }

        if (getApp().getRemoteConfig().containsKey("interstitial_interval")) {
            delayed = getApp().getRemoteConfig().getLongValue("interstitial_interval");
        }
        if (!this.inactive && delayed > 0) {
            BasePluginActivity self = this;
            long finalDelayed = delayed;
            UiUtils.runOnUiThreadDelayed(() -> self.showInterstitialDelayed(finalDelayed, forceShow), (int) delayed);
        }
    }

    /**
     * Logged-out users get the login dialog instead. Names and listeners are built as parallel
     * lists indexed by the tapped row, so each name added must be matched by exactly one listener,
     * in the same order.
     */
    public void showPointsMenu() {
        UserInfo userInfo = getApp().getUser();
        if (userInfo == null) {
            showLoginDialog();
            return;
        }

        List<String> nameList = new ArrayList<>();
        List<DialogInterface.OnClickListener> listenerList = new ArrayList<>();

        // The buy option appears only when isKefuEnabled is true.
        if (app.isKefuEnabled()) {
            nameList.add(getString(R.string.lib_plugins_qwgmjf));
            listenerList.add((dialog, which) -> {
                startActivity(new Intent(this, UnifyPayVipActivity.class));
            });

        }

        // 观看广告获取积分选项
        if (app.isKefuEnabled() && app.getRemoteConfig().getBooleanValue("reward_ad_score_enable")) {
            // Offered only when a reward ad is ready. The listener handles only failure, which
            // hides the loading dialog and shows an error toast.
            if (AdManager.getInstance().isRewardReady()) {
                nameList.add(getString(R.string.lib_plugins_gkgghdjf, "" + userInfo.getRewardAdScore()));
                listenerList.add((dialog, which) -> {
                    showLoading(R.string.lib_common_jzz);
                    AdManager.getInstance().showRewardAd(this, new RewardAdListener() {
                        @Override
                        public void onRewardFailed(int errorCode) {
                            hideLoading();
                            showErrorToastResShort(R.string.lib_plugins_ggjzsbqshcs);
                        }
                    });
                });
            }
        }

        // The check-in option is shown only when the user is not checked in, and it routes to
        // onAccountCenter.
        if (!userInfo.isCheckedIn()) {
            nameList.add(getString(R.string.lib_plugins_qwqdhqdsjf, "" + userInfo.getCheckinScore()));
            listenerList.add((dialog, which) -> onAccountCenter());
        }

        nameList.add(getString(R.string.lib_common_qx));

        // The cancel row needs its own no-op listener so the row index still matches listenerList.
        listenerList.add((dialog, which) -> {
        });

        runOnUiThreadSafe(() -> {
            String[] nameArray = nameList.toArray(new String[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.lib_common_qxz);
            builder.setItems(nameArray, (dialog, which) -> {
                // which is the tapped row's position and indexes straight into listenerList.
                DialogInterface.OnClickListener listener = listenerList.get(which);
                listener.onClick(dialog, which);
            });
            builder.create().show();
        });
    }

    public void showLoginDialog() {
        showConfirmDialogResNeutral(R.string.lib_common_ts, R.string.lib_plugins_qxdlzh, R.string.lib_plugins_qdl, (dialog, which) -> {
            AccountManager.getInstance().startLogin(this);
        }, R.string.lib_common_qx);
    }

    @Override
    public void onRefreshDone() {
    }

    @Override
    public void finishActivity() {
        // When AdManager.handleFinish returns true, the normal finish is skipped here.
        if (AdManager.getInstance().handleFinish(this)) {
            return;
        }
        super.finishActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_FILES) {
            // Cancellation or missing data give null; null and an empty list both report false
            // with no paths.
            List<String> paths = resultCode == RESULT_OK && data != null ? FileLibraryActivity.getSelectedFiles(data) : null;
            if (paths == null || paths.isEmpty()) {
                onFilesPicked(false, null);
            } else {
                onFilesPicked(true, paths.toArray(new String[0]));
            }
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The order is fixed: super, app, dialog, AdManager, Analytics, ActivityHelper, then
        // initPage.
        super.onCreate(savedInstanceState);
        app = (PluginApplication) getApplication();
        loadingDialog2 = new LoadingDialog(this);
        AdManager.getInstance().onActivityCreated(this);
        AdManager.getInstance().bindActivity(this);
        Analytics.getInstance().onActivityCreated(this);
        ActivityHelper.getInstance().addActivity(this);
        initPage(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.getInstance().onActivityDestroyed(this);
        Analytics.getInstance().onActivityDestroyed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdManager.getInstance().onActivityPaused(this);
        Analytics.getInstance().onPause(this);
        // Pairs with registerNetworkReceiver in onResume.
        unregisterNetworkReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 88) {
            // The permission is checked again instead of reading grantResults.
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED) {
                if (pendingPermissionAction != null) {
                    pendingPermissionAction.run();
                    pendingPermissionAction = null;
                }
            } else {
                // On denial a dialog offers this app's details settings page; the stored action
                // stays in place and does not run.
                showConfirmDialogResNeutral(R.string.lib_common_ts, R.string.lib_plugins_wmxywjglqxcnjx, R.string.lib_plugins_qsq, (dialog, which) -> {
                    try {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        // The package URI makes the settings action open this app's own details
                        // page.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }, R.string.lib_common_qx);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.getInstance().onActivityResumed(this);
        AdManager.getInstance().bindActivity(this);
        Analytics.getInstance().onResume(this);
        // Registered on every resume to balance the unregister in onPause.
        registerNetworkReceiver();
        
        // 如果有待刷新的广告，立即展示
        if (pendingRefresh) {
            showInterstitialAd(true, true);
            pendingRefresh = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdManager.getInstance().onActivityStarted(this);
        Analytics.getInstance().onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.getInstance().onActivityStopped(this);
        Analytics.getInstance().onActivityStopped(this);
    }

    /**
     * Chooses the text: a null cost gives the generic message, otherwise withAdOption picks one of
     * two cost-formatted messages. The positive button opens showPointsMenu.
     */
    public void showPointsPrompt(Integer cost, boolean withAdOption) {
        String ts = getString(R.string.lib_plugins_wxts);
        String content = getString(R.string.lib_plugins_jfbzts);
        if (cost != null) {
            if (withAdOption) {
                content = getString(R.string.lib_plugins_ndjfyjbz, cost);
            } else {
                content = getString(R.string.lib_plugins_ndjfyjbzhymjf, cost);
            }
        }
        showDialogWithNeutral(ts, content, getString(R.string.lib_plugins_hqjf), (dialog, which) -> {
            showPointsMenu();
        }, getString(R.string.lib_plugins_hd));
    }

    public boolean openQqChat(String qq) {
        boolean result = true;
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The id is appended unencoded to a fixed chat URI; the method returns false when
        // startActivity throws, for example when no installed app handles the scheme.
        i.setData(Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq));
        try {
            this.startActivity(i);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        // The dismiss is posted to the UI thread, so it also works from download callbacks.
        runOnUiThreadSafe(loadingDialog2::dismiss);
    }

    /**
     * An empty URL opens the app market, and a URL with either of the two fixed prefixes goes to
     * AppUtils.openUrl. Any other URL is downloaded after the storage check.
     */
    public void handleDownloadUrl(String downloadUrl) {
        // 下载链接为空
        if (TextUtils2.isEmpty(downloadUrl)) {
            runOnUiThreadSafe(() -> {
                AppUtils.openAppMarket(this);
            });
            return;
        } else {
            // 指定站点的短链接交给 AppUtils 打开，其余链接直接下载
            String lowerUrl = downloadUrl.toLowerCase().trim();
            String target = "https://api.download-site.example/s/";
            String target2 = "http://api.download-site.example/s/";
            if (lowerUrl.startsWith(target)
                    || lowerUrl.startsWith(target2)) {
                AppUtils.openUrl(this, downloadUrl);
                return;
            }
        }

        ensureStoragePermission(() -> {
            downloadApk(downloadUrl);
        });
    }

    public PluginApplication getApp() {
        return app;
    }

    /**
     * 检查当前用户是否已经是 VIP（广告免费）用户
     * @return true 表示用户已经是 VIP，false 表示普通用户
     */
    public boolean isAdFree() {
        // A logged-out user (null) is never treated as VIP.
        UserInfo userInfo = getApp().getUser();
        return userInfo != null && userInfo.isVip();
    }

    public boolean openQqQrCode(String key) {
        boolean result = true;
        Intent intent = new Intent();
        // The key is appended unencoded to the end of a fixed URI, and the method returns false
        // when startActivity throws.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));

        try {
            this.startActivity(intent);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
}
