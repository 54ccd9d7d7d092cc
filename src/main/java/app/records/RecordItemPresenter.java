/*
 * Binds remote processing records into list rows and turns each row button into an action on the
 * record's first output file. Every file action goes through downloadThen. It checks the record
 * with showStatusError, uses a cached copy if one exists, otherwise downloads by direct URL or by
 * remote path, then hands the local file to a callback on the UI thread. The callbacks check the
 * file with isBlocked, and some also with isInvalidFile, before they open an editor activity, an
 * external app, a share path, a gallery copy or a path dialog. Editor launches finish the host
 * activity after starting the next screen.
 */
package app.records;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.garrolix.imagetools.R;
import com.garrolix.imagetools.activity.PCDewatermarkActivity;
import com.garrolix.imagetools.activity.PCFlipActivity;
import com.garrolix.imagetools.activity.PCRecordsRemoteActivity;
import com.garrolix.imagetools.activity.PCRotationActivity;
import com.garrolix.imagetools.activity.PCScaleParamsActivity;
import com.garrolix.libs.android.plugins.activity.AdImageViewerActivity;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import adapter.BaseListAdapter;
import app.callback.FileCallback;
import app.document.DocumentImporter;
import http.DownloadCallback;
import app.files.FileCache;
import app.files.PathUtils;
import image.ImageLoader;
import app.model.Record;
import app.model.RecordFile;
import app.model.RecordInput;
import app.dialog.ShareDialog;
import app.storage3.StorageUtils;
import app.util.AsyncExecutor;
import app.util.FileUtils;
import app.util.TextUtils2;
import app.util2.AppUtils;
import app.util2.DensityUtils;
import app.util2.Logger;
import app.util2.ShareUtils;
import app.util2.UriFileUtils;
import holder.ViewHolder;

import plugins.statistics.Analytics;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class RecordItemPresenter extends BaseListAdapter {

    private final static Logger logger = Logger.forClass(RecordItemPresenter.class);
    /**
     * Square thumbnail size in pixels, computed once in the constructor and passed to ImageLoader
     * for every record row.
     */
    private ImageLoader.ImageSize thumbSize = null;
    private File pendingFile = null;
    /**
     * Host screen that supplies the dialogs, toasts, loading indicator, record removal and ad
     * inflation used throughout.
     */
    private PCRecordsRemoteActivity activity;

    public RecordItemPresenter(PCRecordsRemoteActivity activity) {
        super(activity);
        this.activity = activity;
        // 46 dp is converted for the screen density, so at a density of 2.0 this gives roughly 92
        // px, and the thumbnail is 92x92.
        int w = DensityUtils.dpToPx(activity, 46.0f);
        int h = w;
        this.thumbSize = new ImageLoader.ImageSize(w, h);
    }

    /**
     * Acts only when result is true, isBatch is true, the list is non-empty and requestCode is 1;
     * in every other case it does nothing. Only the first URI is imported and any others are
     * ignored. A file-scheme URI is imported by its path, and any other scheme goes through the
     * context.
     */
    public void onFilesPicked(int requestCode, boolean result, boolean isBatch, List<Uri> uris) {
        if (result) {
            if (isBatch) {
                if (uris.size() > 0) {
                    Uri uri = uris.get(0);
                    if (requestCode == 1) {
                        if (UriFileUtils.isFileUri(uri)) {
                            DocumentImporter.importFile(new File(uri.getPath()));
                        } else {
                            DocumentImporter.importUri(context, uri);
                        }
                    }
                }
            }
        }
    }

    /**
     * The single path is sent as a JSON array string, so the editor receives a one-element list
     * such as ["/storage/.../a.png"]. finish() closes this list once the editor is started. The
     * analytics event is logged only after a launch, never for a blocked file.
     */
    private void openScaleParams(File file) {
        if (isBlocked(file)) {
            return;
        }

        Intent intent = new Intent(activity, PCScaleParamsActivity.class);
        intent.putExtra("SRC_FILE_PATHS_JSON", JSON.toJSONString(Arrays.asList(file.getAbsolutePath())));
        activity.startActivity(intent);
        activity.finish();

        Analytics.getInstance().logEvent(activity.getApp(), "app_043");
    }

    /**
     * Same launch pattern as openScaleParams, but it opens the flip editor and logs its own event.
     */
    private void openFlip(File file) {
        if (isBlocked(file)) {
            return;
        }

        Intent intent = new Intent(activity, PCFlipActivity.class);
        intent.putExtra("SRC_FILE_PATHS_JSON", JSON.toJSONString(Arrays.asList(file.getAbsolutePath())));
        activity.startActivity(intent);
        activity.finish();

        Analytics.getInstance().logEvent(activity.getApp(), "app_045");
    }

    /**
     * Same launch pattern as openScaleParams, but it opens the rotation editor and logs its own
     * event.
     */
    private void openRotation(File file) {
        if (isBlocked(file)) {
            return;
        }

        Intent intent = new Intent(activity, PCRotationActivity.class);
        intent.putExtra("SRC_FILE_PATHS_JSON", JSON.toJSONString(Arrays.asList(file.getAbsolutePath())));
        activity.startActivity(intent);
        activity.finish();

        Analytics.getInstance().logEvent(activity.getApp(), "app_044");
    }

    /**
     * Unlike the other editors, it also rejects null or unsupported file types, passes the plain
     * path under KSFP instead of a JSON list, and logs no event.
     */
    private void openDewatermark(File file) {
        if (isBlocked(file) || isInvalidFile(file)) {
            return;
        }

        Intent intent = new Intent(activity, PCDewatermarkActivity.class);
        intent.putExtra("KSFP", file.getAbsolutePath());
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The event is logged as soon as the dialog is shown, before the user decides. Only the
     * confirming button's listener removes the record.
     */
    private void confirmDelete(Record record) {
        Analytics.getInstance().logEvent(activity.getApp(), "point_169");

        activity.showConfirmDialogResNeutral(R.string.cz, R.string.sfsczl, R.string.ok, (dialog, which) -> {
            activity.removeRecord(record);
        }, R.string.da_cancel);
    }

    /**
     * Menu index mapping: 0 opens in an external app, 1 saves to the gallery, 2 only shows an
     * error toast without downloading, 3 shows the file path, and 4 asks to delete. Indexes 0, 1
     * and 3 download first through downloadThen, so their handlers always receive a local file.
     * Any other index does nothing.
     */
    private void showActionMenu(Record record) {
        new AlertDialog.Builder(activity)
                .setItems(2130903055, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            downloadThen(record, this::openInExternalApp);
                            break;
                        case 1:
                            downloadThen(record, this::saveFile);
                            break;
                        case 2:
                            activity.showErrorToastResShort(R.string.ysr);
                            break;
                        case 3:
                            downloadThen(record, this::showFilePath);
                            break;
                        case 4:
                            confirmDelete(record);
                            break;
                    }
                }).show();
    }

    private void openInExternalApp(File file) {
        if (isBlocked(file)) {
            return;
        }

        String fileName = file.getName();
        final Uri uri = FileProvider.getUriForFile(context, activity.getString(R.string.file_provider_authorities), file);
        try {
            String ext = FileUtils.getExtension(fileName);
            if (FileUtils.VIDEO_EXTENSIONS.contains(ext)) {
                AppUtils.openWithMime(activity, uri, "video/*");
            } else if (FileUtils.AUDIO_EXTENSIONS.contains(ext)) {
                AppUtils.openWithMime(activity, uri, "audio/*");
            } else if (FileUtils.IMAGE_EXTENSIONS.contains(ext)) {
                AppUtils.openWithMime(activity, uri, "image/*");
            } else if (TextUtils2.isNotEmpty(ext) && ext.trim().toLowerCase().endsWith(".zip")) {
                AppUtils.openWithMime(activity, uri, "application/zip");
            } else {
                AppUtils.openWithMime(activity, uri, "*/*");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity.notifyRecordChanged();
    }


    /**
     * The system share sheet is used when the remote flag disable_share_mini_app is true, when the
     * file is not shareable or not supported, or when it is 20 * 1024 * 1024 = 20,971,520 bytes or
     * larger. For example, a 25 MB image always takes that path. Otherwise ShareDialog receives
     * the file with the record's share code. notifyRecordChanged runs only on the system-share
     * path.
     */
    private void shareFile(File file, String shareCode) {
        if (isBlocked(file)) {
            return;
        }

        String fileName = file.getName();
        if (activity.getApp().getRemoteConfig().getBooleanValue("disable_share_mini_app")
                || !FileUtils.isShareableFile(file)
                || !FileUtils.isSupportedFile(fileName)
                || file.length() >= 20 * 1024 * 1024) {

            final Uri uri = FileProvider.getUriForFile(context, activity.getString(R.string.file_provider_authorities), file);
            String ext = FileUtils.getExtension(fileName);
            if (FileUtils.VIDEO_EXTENSIONS.contains(ext)) {
                ShareUtils.shareUri(activity, uri, "video/*");
            } else if (FileUtils.AUDIO_EXTENSIONS.contains(ext)) {
                ShareUtils.shareUri(activity, uri, "audio/*");
            } else if (FileUtils.IMAGE_EXTENSIONS.contains(ext)) {
                ShareUtils.shareUri(activity, uri, "image/*");
            } else if (TextUtils2.isNotEmpty(ext) && ext.trim().toLowerCase().endsWith(".zip")) {
                ShareUtils.shareUri(activity, uri, "application/zip");
            } else {
                ShareUtils.shareUri(activity, uri, "*/*");
            }

            activity.notifyRecordChanged();
        } else {
            ShareDialog.showDialog(activity, file, shareCode);
        }
    }

    private void openViewer(File file) {
        // The event is logged before the block check, so blocked files are counted too.
        // Unsupported files are handed to openInExternalAppOrText, which logs the same event a
        // second time.
        Analytics.getInstance().logEvent(activity, "point_171");

        if (isBlocked(file)) {
            return;
        }

        if (!FileUtils.isSupportedFile(file.getName())) {
            openInExternalAppOrText(file);
            return;
        }

        // The URI is built and the viewer launched on AsyncExecutor. Names ending in .bmp go to
        // openBitmapFile, and every other supported name goes to the image viewer. hideLoading is
        // called once that call returns.
        activity.showLoading();
        AsyncExecutor.execute(() -> {
            Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authorities), file);
            if (file.getName().toLowerCase().trim().endsWith(".bmp")) {
                AppUtils.openBitmapFile(context, uri);
            } else {
                AdImageViewerActivity.startViewer(activity, uri);
            }

            activity.hideLoading();
        });
    }

    /**
     * Same MIME selection as openInExternalApp, with one extra branch that maps a txt extension to
     * text/plain after the zip check. It is used as the fallback for file types the in-app viewer
     * does not support.
     */
    private void openInExternalAppOrText(File file) {
        Analytics.getInstance().logEvent(activity, "point_171");
        if (isBlocked(file)) {
            return;
        }

        String fileName = file.getName();
        final Uri uri = FileProvider.getUriForFile(context, activity.getString(R.string.file_provider_authorities), file);
        try {
            String ext = FileUtils.getExtension(fileName);
            if (FileUtils.VIDEO_EXTENSIONS.contains(ext)) {
                AppUtils.openWithMime(activity, uri, "video/*");
            } else if (FileUtils.AUDIO_EXTENSIONS.contains(ext)) {
                AppUtils.openWithMime(activity, uri, "audio/*");
            } else if (FileUtils.IMAGE_EXTENSIONS.contains(ext)) {
                AppUtils.openWithMime(activity, uri, "image/*");
            } else if (TextUtils2.isNotEmpty(ext) && ext.trim().toLowerCase().endsWith(".zip")) {
                AppUtils.openWithMime(activity, uri, "application/zip");
            } else if (TextUtils2.isNotEmpty(ext) && ext.trim().toLowerCase().endsWith(".txt")) {
                AppUtils.openWithMime(activity, uri, "text/plain");
            } else {
                AppUtils.openWithMime(activity, uri, "*/*");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.notifyRecordChanged();
    }

    private void showFilePath(File file) {
        Analytics.getInstance().logEvent(activity, "point_173");
        if (isBlocked(file)) {
            return;
        }

        String filePath = file.getAbsolutePath();
        // PathUtils turns the absolute path into its display form before it is shown in a plain
        // message dialog with one OK button.
        String displayFilePath = PathUtils.getDisplayPath(activity, filePath);
        activity.showMessageDialog(activity.getString(R.string.file_path), displayFilePath, activity.getString(R.string.ok));
    }

    private void saveFile(File file) {
        // Both checks must pass. isBlocked shows the restricted-file toast, and isInvalidFile
        // warns for a null file or an unsupported name, so the caller needs no toast of its own.
        if (isBlocked(file)) {
            return;
        }

        if (isInvalidFile(file)) {
            return;
        }

        // The gallery copy runs off the UI thread. hideLoading runs after the try, so progress
        // closes whether or not saving succeeded.
        activity.showLoading();
        AsyncExecutor.execute(() -> {
            try {
                File savedFile = AppUtils.saveToGallery(activity.getApp(), file);
                // A null result ends without any toast or record refresh. Only a thrown exception
                // reports failure.
                if (savedFile != null) {
                    boolean isVideo = FileUtils.isVideoName(file.getName());
                    // The toast text depends on whether the name is a video, so images and videos
                    // get different success messages.
                    activity.showSuccessToastRes(isVideo ? R.string.xdszlcg : R.string.xtpzjwrcg);
                    activity.notifyRecordChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
                activity.showErrorToastResShort(R.string.str_copy_to_img_library_failed);
            }
            activity.hideLoading();
        });
    }

    /**
     * Shared guard called first by every file action. It returns FileUtils.isRestrictedFile
     * unchanged, and when that is true it also logs an event and shows an info toast, so callers
     * only need to return.
     */
    public boolean isBlocked(File file) {
        boolean result = FileUtils.isRestrictedFile(file);
        if (result) {
            Analytics.getInstance().logEvent(activity.getApp(), "point_168");
            activity.showInfoToastRes(R.string.cxszggyl);
        }
        return result;
    }

    /**
     * Returns true, after one warning toast, for a null file or a name FileUtils does not support.
     * Both cases show the same message.
     */
    public boolean isInvalidFile(File file) {
        if (file == null) {
            activity.showWarningToastRes(R.string.yxwj);
            return true;
        }
        String fileName = file.getName();
        if (!FileUtils.isSupportedFile(fileName)) {
            activity.showWarningToastRes(R.string.yxwj);
            return true;
        }
        return false;
    }

    /**
     * Steps run in this order: status check, cache lookup, missing-file check, then download.
     * Because the cache is checked before isMissing, a cached file still opens even when the
     * remote file is marked missing. get(0) is reached only after showStatusError returned false,
     * which requires a non-empty file list. A cache hit is also posted through runOnUiThreadSafe,
     * so the callback always runs on the UI thread.
     */
    public void downloadThen(Record record, FileCallback callback) {
        if (showStatusError(record)) {
            return;
        }

        final RecordFile rf = record.getFiles().get(0);
        File file = FileCache.getCachedFile(activity.getApp(), rf.getRemotePath());
        if (file != null) {
            activity.runOnUiThreadSafe(() -> {
                callback.onFileReady(file);
            });
            return;
        }

        if(rf.isMissing()) {
            activity.showErrorToastResShort(R.string.workHasExpired);
            return;
        }

        // Keeps only the last path segment, so "out/2/img.png" becomes "img.png". A path without a
        // slash is used whole.
        String fileName = rf.getRemotePath();
        if (fileName.contains("/")) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }

        String fileExtName = FileUtils.getExtension(fileName);
        activity.showLoading(R.string.xzz);
        // The output file is built in app storage from the name and its extension. Both download
        // branches write into this same file.
        File outFile = StorageUtils.buildOutputFileWithSuffix(activity.getApp(), fileName, null, fileExtName);

        // A non-empty URL is downloaded directly, and otherwise FileCache fetches by remote path.
        // In this branch the result is stored in FileCache under the remote path, so the next call
        // for the same record is served by the cache lookup above.
        if(TextUtils2.isNotEmpty(rf.getUrl())) {
            HttpUtils.download(rf.getUrl(), outFile, true,false, new DownloadCallback<File>() {

                @Override
                public void onStart(long length) {
                }

                @Override
                public void onError(int errCode, String errMsg, File tempFile) {
                    // The URL failed: the progress UI is closed and the error shown, as for a
                    // failed download by remote path.
                    rf.setLocalPath(null);
                    activity.hideLoading();
                    activity.showErrorToastResShort(R.string.ljycs);
                }

                @Override
                public void onSuccess(File file) {
                    FileCache.putCachedFile(activity.getApp(), rf.getRemotePath(), file);
                    activity.hideLoading();
                    activity.runOnUiThreadSafe(() -> {
                        callback.onFileReady(file);
                    });
                }

                @Override
                public void onDownloadProgress(long progress, long max) {
                    // Integer division truncates, so 512 of 2048 bytes gives 51200 / 2048 = 25 and
                    // shows "25%".
                    long val = progress * 100 / max;
                    activity.showLoading(activity.getString(R.string.valper1, val + "%"));
                }
            });
        } else {
            FileCache.downloadFile(activity.getApp(), rf.getRemotePath(), outFile, new DownloadCallback<File>() {

                @Override
                public void onStart(long length) {
                    // Re-shows the generic loading text once the remote-path transfer starts. It
                    // is later replaced by the percentage updates.
                    activity.showLoading(R.string.xzz);
                }

                @Override
                public void onError(int errCode, String errMsg, File tempFile) {
                    activity.hideLoading();
                    activity.showErrorToastResShort(R.string.ljycs);
                }

                @Override
                public void onSuccess(File file) {
                    activity.hideLoading();
                    activity.runOnUiThreadSafe(() -> {
                        callback.onFileReady(file);
                    });
                }

                @Override
                public void onDownloadProgress(long progress, long max) {
                    long val = progress * 100 / max;
                    activity.showLoading(activity.getString(R.string.valper1, val + "%"));
                }
            });
        }
    }


    /**
     * Returns false only for status SUCCESS (compared without case) with a non-null, non-empty
     * file list. Every other case shows a toast and returns true. A SUCCESS record with no files
     * matches none of the named branches and ends in the final else. A null status also ends
     * there, because equalsIgnoreCase(null) is false. CREATING, READY, PROCESSING and DONE share
     * one message.
     */
    public boolean showStatusError(Record record) {
        if (record == null) {
            activity.showErrorToastResShort(R.string.record);
            return true;
        }
        if ("SUCCESS".equalsIgnoreCase(record.getStatus()) && record.getFiles() != null && record.getFiles().size() > 0) {

        } else if ("CANCEL".equalsIgnoreCase(record.getStatus())) {
            activity.showErrorToastResShort(R.string.ywrqxcz);
            return true;
        } else if ("DELETED".equalsIgnoreCase(record.getStatus())) {
            activity.showErrorToastResShort(R.string.rwjyg);
            return true;
        } else if ("CREATING".equalsIgnoreCase(record.getStatus())) {
            activity.showErrorToastResShort(R.string.wzbcrwhssydxz);
            return true;
        } else if ("READY".equalsIgnoreCase(record.getStatus())) {
            activity.showErrorToastResShort(R.string.wzbcrwhssydxz);
            return true;
        } else if ("PROCESSING".equalsIgnoreCase(record.getStatus())) {
            activity.showErrorToastResShort(R.string.wzbcrwhssydxz);
            return true;
        } else if ("DONE".equalsIgnoreCase(record.getStatus())) {
            activity.showErrorToastResShort(R.string.wzbcrwhssydxz);
            return true;
        } else if ("FAILD".equalsIgnoreCase(record.getStatus())) {
            activity.showErrorToastResShort(R.string.rwyc);
            return true;
        } else {
            activity.showErrorToastResShort(R.string.rwyc);
            return true;
        }
        return false;
    }

    /**
     * View types: 0 is a full record row, 1 shows the record title, 2 clears the container and
     * inflates an ad into it, and 3 is the footer text.
     */
    public void bindView(ViewHolder holder, Record record, int position, int viewType) {

        switch (viewType) {
            case 0: { // record
                final View v_btn_scale = holder.getView(R.id.btn_scale);
                final View v_btn_rotation = holder.getView(R.id.btn_rotation);
                final View v_btn_flip = holder.getView(R.id.btn_flip);
                final View ll_btn_dewatermark = holder.getView(R.id.btn_dewatermark);
                final View v_btn_view = holder.getView(R.id.btn_view);
                final View v_btn_share = holder.getView(R.id.btn_share);
                final View v_btn_fabu = holder.getView(R.id.btn_fabu);
                final View v_btn_more = holder.getView(R.id.btn_more);

                final TextView v_tv_status = (TextView) holder.getView(R.id.tv_status);
                final TextView v_tv_time = (TextView) holder.getView(R.id.tv_time);
                final TextView v_tv_size = (TextView) holder.getView(R.id.tv_size);
                final View v_tv_batch_1 = holder.getView(R.id.tv_batch_1);
                final View v_tv_batch_2 = holder.getView(R.id.tv_batch_2);

                final TextView v_tv_fileeext = (TextView) holder.getView(R.id.tv_fileext);
                final TextView v_tv_filename = (TextView) holder.getView(R.id.tv_filename);
                final TextView v_tv_operate = (TextView) holder.getView(R.id.tv_operate);
                final ImageView v_iv_thumb = (ImageView) holder.getView(R.id.iv_thumb);
                // The placeholder is set before loading, so a recycled row never keeps showing the
                // previous record's image while ImageLoader works. The URL is preferred over the
                // local path. Only a SUCCESS record whose first file is not missing gets a real
                // image.
                if ("SUCCESS".equalsIgnoreCase(record.getStatus())) {
                    if (record.getFiles() != null && record.getFiles().size() > 0) {
                        RecordFile recordFile = record.getFiles().get(0);
                        if(recordFile.isMissing()) {
                            v_iv_thumb.setImageResource(R.drawable.image_336);
                        } else {
                            String localPath = recordFile.getLocalPath();
                            v_iv_thumb.setImageResource(R.drawable.image_336);
                            ImageLoader.display(TextUtils2.isNotEmpty(recordFile.getUrl()) ? recordFile.getUrl() : localPath, v_iv_thumb, thumbSize, true, null);
                        }
                    } else {
                        v_iv_thumb.setImageResource(R.drawable.image_336);
                    }
                } else {
                    v_iv_thumb.setImageResource(R.drawable.image_336);
                }

                // Listeners are reassigned on every bind and capture this row's record, so a
                // recycled view always acts on the record it currently shows.
                v_btn_scale.setOnClickListener(v -> {
                    downloadThen(record, this::openScaleParams);
                });

                v_btn_rotation.setOnClickListener(v -> {
                    downloadThen(record, this::openRotation);
                });

                v_btn_flip.setOnClickListener(v -> {
                    downloadThen(record, this::openFlip);
                });

                v_btn_view.setOnClickListener(v -> {
                    downloadThen(record, this::openViewer);
                });


                v_btn_more.setOnClickListener(v -> {
                    showActionMenu(record);
                });

                ll_btn_dewatermark.setOnClickListener(v -> {
                    downloadThen(record, this::openDewatermark);
                });

                v_btn_share.setOnClickListener(v -> {
                    // The share code is read from the first file at click time and stays null when
                    // there are no files.
                    downloadThen(record, (file -> {
                        String shareCode = null;
                        if(record.getFiles() != null && record.getFiles().size() > 0) {
                            shareCode = record.getFiles().get(0).getShareCode();
                        }
                        shareFile(file, shareCode);
                    }));
                });

                v_tv_batch_1.setVisibility(record.isBatch() ? View.VISIBLE : View.GONE);
                v_tv_batch_2.setVisibility(record.isBatch() ? View.VISIBLE : View.GONE);

                // These are defaults. Every branch of the status chain below overwrites statusDesc
                // and statusColor. extColor stays gray only when the record has neither an output
                // file nor an input.
                String statusDesc = context.getString(R.string.yjqrw);
                int extColor = Color.GRAY;
                int statusColor = context.getResources().getColor(2131099812);

                List<RecordInput> inputs = record.getInputs();
                RecordInput input = null;
                if (inputs != null && record.getInputs().size() > 0) {
                    input = record.getInputs().get(0);
                }
                RecordFile recordFile = null;
                if (record.getFiles() != null && record.getFiles().size() > 0) {
                    recordFile = record.getFiles().get(0);
                }

                // For a remote path "a/b/photo.jpeg", pathName becomes "photo.jpeg" and extName
                // becomes "jpeg", which is looked up in extColors as "JPEG". A name without a dot
                // keeps the default "--".
                String extName = "--";
                String pathName, fileSize, fileTime;
                if (recordFile != null) {
                    pathName = recordFile.getRemotePath();
                    if (pathName.contains("/")) {
                        pathName = pathName.substring(pathName.lastIndexOf("/") + 1);
                    }

                    if (pathName.contains(".")) {
                        extName = pathName.substring(pathName.lastIndexOf(".") + 1);
                    }
                    // extensions without a known colour get no background colour
                    Integer extColor2 = StorageUtils.extColors.get(extName.toUpperCase().trim());
                    extColor = extColor2 != null ? extColor2 : 0;

                    // Width 1920 and height 1080 give "1920x1080, " followed by the formatted
                    // size. A missing dimension or size is shown with dashes instead.
                    String fileResolution;
                    if (recordFile.getWidth() != null && recordFile.getHeight() != null) {
                        fileResolution = recordFile.getWidth() + "x" + recordFile.getHeight() + ", ";
                    } else {
                        fileResolution = "--x--, ";
                    }

                    if (recordFile.getSize() != null) {
                        fileSize = fileResolution + FileUtils.formatFileSize(recordFile.getSize());
                    } else {
                        fileSize = fileResolution + "--B";
                    }

                    fileTime = TextUtils2.formatDate(recordFile.getModifiedTime(), "HH:mm:ss");
                } else if (input != null) {
                    pathName = input.getPath();
                    if (pathName.contains("/")) {
                        pathName = pathName.substring(pathName.lastIndexOf("/") + 1);
                    }
                    if (pathName.contains(".")) {
                        extName = pathName.substring(pathName.lastIndexOf(".") + 1);
                    }
                    Integer extColor2 = StorageUtils.extColors.get(extName.toUpperCase().trim());
                    extColor = extColor2 != null ? extColor2 : 0;

                    fileTime = TextUtils2.formatDate(record.getCreateTime(), "HH:mm:ss");
                    fileSize = "--x--";
                } else {
                    fileTime = "--:--:--";
                    pathName = "--";
                    fileSize = "--x--";
                }

                // Groups the statuses the same way as showStatusError. SUCCESS counts only when a
                // file exists, so a SUCCESS record without files reaches the final else. In that
                // else any unknown status is shown as its raw text.
                if ("SUCCESS".equalsIgnoreCase(record.getStatus()) && recordFile != null) {
                    statusDesc = context.getString(R.string.gh);
                    statusColor = context.getResources().getColor(R.color.text_success_color);
                } else if ("CANCEL".equalsIgnoreCase(record.getStatus())) {
                    statusDesc = context.getString(R.string.qxyhcz);
                    statusColor = context.getResources().getColor(2131099812);
                } else if ("DELETED".equalsIgnoreCase(record.getStatus())) {
                    statusDesc = context.getString(R.string.yjqrw);
                    statusColor = context.getResources().getColor(2131099812);
                } else if ("CREATING".equalsIgnoreCase(record.getStatus()) || "READY".equalsIgnoreCase(record.getStatus())
                        || "PROCESSING".equalsIgnoreCase(record.getStatus()) || "DONE".equalsIgnoreCase(record.getStatus())) {
                    statusDesc = context.getString(R.string.clz);
                    statusColor = context.getResources().getColor(2131099815);
                } else if ("FAILD".equalsIgnoreCase(record.getStatus())) {
                    statusDesc = context.getString(R.string.clsb);
                    statusColor = context.getResources().getColor(R.color.text_error_color);
                } else {
                    statusDesc = record.getStatus();
                    statusColor = context.getResources().getColor(2131099812);
                }

                String typeName = Record.getTypeLabel(context, record);
                // When no name could be derived, the status text is shown in the name slot
                // instead.
                if (TextUtils2.isEmpty(pathName)) {
                    pathName = statusDesc;
                }
                // A non-empty type label is prefixed in brackets, giving names like
                // "[label]photo.jpeg".
                String displayName = TextUtils2.isNotEmpty(typeName) ? "[" + typeName + "]" + pathName : pathName;

                v_tv_fileeext.setText(extName);
                v_tv_fileeext.setBackgroundColor(extColor);
                v_tv_filename.setText(displayName);
                v_tv_operate.setText(record.isBatch() ? 2131886340 : 2131886334);
                v_tv_size.setText(fileSize);
                v_tv_status.setText(statusDesc);
                v_tv_status.setTextColor(statusColor);
                v_tv_time.setText(fileTime);
                v_btn_share.setVisibility(View.VISIBLE);
                break;
            }

            case 1: {
                holder.setText(R.id.tv_content, record.getTitle());
            }
            break;

            case 2: {
                // All views are removed before a new ad is inflated, so a recycled container never
                // holds two ads.
                final ViewGroup container = (ViewGroup) holder.getItemView();
                container.removeAllViews();
                activity.inflateAdView(container);
                break;
            }

            case 3: { // footer
                holder.setTextRes(R.id.tv_content, R.string.foot_text);
            }
            break;
        }
    }

    @Override
    public void bindView(ViewHolder holder, ItemKind itemKind, int position, int viewType) {
        Record record = (Record) itemKind;
        bindView(holder, record, position, viewType);
    }
}
