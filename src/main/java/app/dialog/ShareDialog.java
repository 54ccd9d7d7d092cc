/*
 * Bottom sheet that lets the user share a file to one of two mini-app targets or open it in an
 * external viewer. Each share button appears only when AccountManager reports its share type as
 * enabled. If neither type is enabled, or the file is over 20 MB and has no share code yet, show()
 * skips the sheet and opens the file directly. To share, the user must be logged in and a share
 * code is needed. A code passed to showDialog is reused; otherwise ShareUploadTask uploads the
 * file and shareCode keeps the returned code for later clicks. The code is wrapped into a
 * landing-page path, a 375x300 bitmap is loaded from the file, and AccountManager performs the
 * share before the dialog closes.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import androidx.core.content.FileProvider;

import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;

import app.account.AccountManager;
import app.imagetask.ShareUploadTask;
import app.util.FileUtils;
import app.util.TextUtils2;
import app.util2.AppUtils;

import processor.ShareHelper;

import imaging.BitmapSaver;
import image.ImageLoader;

import java.io.File;

import ui.BaseDialog;

import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

public class ShareDialog extends BaseDialog {

    private BasePluginActivity activity;
    /**
     * A non-empty value makes share clicks skip the upload. It is set by showDialog or after a
     * successful upload.
     */
    private String shareCode = null;
    /**
     * Must be non-null before show(), which reads the file's length.
     */
    private File file = null;
    private View wechatButton = null;
    private View qqButton = null;
    private View openButton = null;
    /**
     * Both flags are read once in initViews; show() uses them to decide whether the sheet appears.
     */
    private boolean wechatEnabled = false;
    private boolean qqEnabled = false;
    private ShareHelper shareHelper = null;

    public ShareDialog(BasePluginActivity activity) {
        super(activity);
        this.activity = activity;

        initViews(activity);
        shareHelper = new ShareUploadTask((PCApp) activity.getApp(), null);
    }

    private void initViews(Context context) {
        setContentView(R.layout.layout_share_dialog);

        wechatButton = findView(R.id.ll_wechat);
        qqButton = findView(R.id.ll_qq);
        openButton = findView(R.id.ll_open);

        wechatButton.setOnClickListener(v -> onWechatClick());
        qqButton.setOnClickListener(v -> onQqClick());
        openButton.setOnClickListener(v -> openFile());

        // Share type 1 controls the wechat button and share type 2 the qq button. A disabled
        // target's button is set to GONE, so it takes no space.
        wechatEnabled = AccountManager.getInstance().isShareEnabled(1);
        wechatButton.setVisibility(wechatEnabled  ? View.VISIBLE : View.GONE);

        qqEnabled = AccountManager.getInstance().isShareEnabled(2);
        qqButton.setVisibility(qqEnabled ? View.VISIBLE : View.GONE);
    }

    private void openFile() {
        launchViewer();
    }

    /**
     * If no user is logged in, the login screen opens and nothing is shared. With a known code the
     * share starts at once. Otherwise the file is uploaded under a loading indicator; on success
     * the code is stored and the share runs on the UI thread. A failed upload only shows an error
     * toast, and the dialog stays open.
     */
    private void onQqClick() {
        PCApp app = (PCApp) activity.getApp();
        if (app.isUserMissing()) {
            AccountManager.getInstance().openLoginActivity(activity);
            return;
        }

        if (TextUtils2.isNotEmpty(shareCode)) {//已上传
            shareToQq(shareCode);
            return;
        }

        activity.showLoading(R.string.正在上传);
        shareHelper.uploadFile(file, (success, result) -> {
            activity.hideLoading();
            if (!success) {
                activity.showErrorToastRes(R.string.错误_图片上传失败);
                return;
            }

            shareCode = result.getFileCode();
            activity.runOnUiThread(() -> {
                shareToQq(shareCode);
            });
        });
    }

    /**
     * Follows the same login, reuse and upload steps as onQqClick, ending in shareToWechat.
     */
    private void onWechatClick() {
        PCApp app = (PCApp) activity.getApp();
        if (app.isUserMissing()) {
            AccountManager.getInstance().openLoginActivity(activity);
            return;
        }

        if (TextUtils2.isNotEmpty(shareCode)) {//已上传
            shareToWechat(shareCode);
            return;
        }

        activity.showLoading(R.string.正在上传);
        shareHelper.uploadFile(file, (success, result) -> {
            activity.hideLoading();
            if (!success) {
                activity.showErrorToastRes(R.string.错误_图片上传失败);
                return;
            }

            shareCode = result.getFileCode();
            activity.runOnUiThread(() -> {
                shareToWechat(shareCode);
            });
        });
    }

    private void launchViewer() {
        String ext = FileUtils.getExtension(file.getName());

        Uri fileUri = null;
        // fileUri stays null when the file does not exist and is still passed to openWithMime.
        if (FileUtils.exists(file)) {
            // A content URI from the app's FileProvider authority lets the external app read the
            // file.
            fileUri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authorities), file);
        }

        if (FileUtils.VIDEO_EXTENSIONS.contains(ext)) {
            AppUtils.openWithMime(activity, fileUri, "video/*");
        } else if (FileUtils.AUDIO_EXTENSIONS.contains(ext)) {
            AppUtils.openWithMime(activity, fileUri, "audio/*");
        } else if (FileUtils.IMAGE_EXTENSIONS.contains(ext)) {
            AppUtils.openWithMime(activity, fileUri, "image/*");
        } else if (TextUtils2.isNotEmpty(ext) && ext.trim().toLowerCase().endsWith(".zip")) {
            AppUtils.openWithMime(activity, fileUri, "application/zip");
        } else {
            AppUtils.openWithMime(activity, fileUri, "*/*");
        }

        // Once the viewer is launched, the dialog closes and the activity is flagged to refresh.
        dismiss();
        activity.setPendingRefresh();
    }

    /**
     * setFile runs before show() because show() reads the file's length.
     */
    public static void showDialog(BasePluginActivity activity, File file, String shareCode) {
        ShareDialog dialog = new ShareDialog(activity);
        dialog.setFile(file);
        dialog.setShareCode(shareCode);
        dialog.show();
    }

    private void shareToQq(String shareCode) {
        // The landing path with the code is URL-encoded and nested as the toUrl parameter of the
        // welcome page. The welcome page opens first, with the landing page as its target.
        String urlPath = "/lib-uniapp-common/pages/sharelanding/ImageLanding?fileCode=" + shareCode;
        String encodeUrlPath = TextUtils2.urlEncode(urlPath);
        String newUrlPath = "/lib-uniapp-common/pages/welcome/Welcome?toUrl=" + encodeUrlPath;

        activity.showLoading();
        ImageLoader.loadBitmap(file.getAbsolutePath(), new ImageLoader.ImageSize(375, 300), bitmap -> {

            // The cover goes to a fixed cache file, deleted first so an old cover is not sent. It
            // is saved as JPEG, and the share gets a Uri parsed from its path.
            File coverFile = new File(activity.getCacheDir().getAbsolutePath() + "/tmp_share_cover.jpg");
            FileUtils.delete(coverFile);

            BitmapSaver.save(bitmap, coverFile.getAbsolutePath(), Bitmap.CompressFormat.JPEG);
            Uri imageUri = Uri.parse(coverFile.getAbsolutePath());

            activity.hideLoading();

            activity.runOnUiThread(() -> {
                AccountManager.getInstance().shareMiniAppWithUri(activity, "YOUR_QQ_APP_ID", newUrlPath, "https://www.share.example", "图片去水印王", "我制作了一张图片，能帮我看一下吗^_^", imageUri, null);
                this.dismiss();
            });
        });
    }

    /**
     * Builds the same nested path as shareToQq, but passes the loaded bitmap directly and writes
     * no cover file.
     */
    private void shareToWechat(String shareCode) {
        String urlPath = "/lib-uniapp-common/pages/sharelanding/ImageLanding?fileCode=" + shareCode;
        String encodeUrlPath = TextUtils2.urlEncode(urlPath);
        String newUrlPath = "/lib-uniapp-common/pages/welcome/Welcome?toUrl=" + encodeUrlPath;

        activity.showLoading();
        ImageLoader.loadBitmap(file.getAbsolutePath(), new ImageLoader.ImageSize(375, 300), bitmap -> {
            activity.hideLoading();
            activity.runOnUiThread(() -> {

                AccountManager.getInstance().shareMiniAppWithBitmap(activity, "YOUR_WECHAT_MINI_PROGRAM_ID", newUrlPath, "https://www.share.example", "我制作了一张图片，能帮我看一下吗^_^", bitmap, null);
                this.dismiss();
            });
        });
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }

    @Override
    public void show() {
        // The sheet shows only when a share target is enabled and, with no share code, the file is
        // at most 20 * 1024 * 1024 = 20,971,520 bytes. An existing code lifts the size limit
        // because no upload is needed.
        boolean showDialog = true;
        if (!wechatEnabled && !qqEnabled)
            showDialog = false;
        if (TextUtils2.isEmpty(shareCode) && file.length() > 1024 * 1024 * 20)//文件大于20M
            showDialog = false;

        if (showDialog == true) {
            // The backdrop is translucent black at alpha 140 of 255; the window is then pinned to
            // the bottom at full width.
            Window window = this.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.argb(140, 0, 0, 0)));
            }

            Window dialogWindow = getWindow();
            android.view.WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            dialogWindow.setAttributes(lp);
            super.show();
        } else {
            // When the dialog is skipped, launchViewer opens the file, dismisses, and calls
            // activity.setPendingRefresh.
            openFile();
        }
    }
}
