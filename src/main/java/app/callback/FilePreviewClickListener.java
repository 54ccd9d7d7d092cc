/*
 * Click handler for a CropTask item that, depending on the isPreview flag, either opens it in
 * another app through a share intent or shows it in the in-app photo viewer. Every path first runs
 * checkItem and stops when the item is null or neither its file nor its info source is available.
 * Opening in another app picks a MIME type from the extension of the item name. In-app viewing
 * resolves the file on a background thread behind a loading indicator. Both paths mark the host
 * for a pending refresh.
 */
package app.callback;

import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import app.records.RecordListAdapter;
import app.util.AsyncExecutor;
import app.util.FileUtils;
import app.util.TextUtils2;
import app.util2.ShareUtils;

import com.garrolix.imagetools.activity.PCPhotoViewerAcitivty;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import java.io.File;

import model.CropTask;

public class FilePreviewClickListener implements View.OnClickListener {
    private CropTask item;
    private BasePluginActivity host;
    private boolean isPreview;

    public FilePreviewClickListener(BasePluginActivity host, CropTask cropTask, boolean isPreview) {
        this.host = host;
        this.item = cropTask;
        this.isPreview = isPreview;
    }

    private void openWithSystem(CropTask cropTask) {
        Uri uri;
        if (checkItem(cropTask)) {
            return;
        }
        String itemName = RecordListAdapter.getItemName(cropTask);
        // Local paths are wrapped by FileProvider.getUriForFile with the authority string resource;
        // other items share their source's URI.
        if (FileUtils.isLocalFile(cropTask.getFile())) {
            uri = FileProvider.getUriForFile(host, host.getString(2131886278), cropTask.getFile());
        } else {
            uri = cropTask.getInfo().getUri();
        }

        String extension = FileUtils.getExtension(itemName);
        if (FileUtils.VIDEO_EXTENSIONS.contains(extension)) {
            ShareUtils.shareUri(host, uri, "video/*");
        } else if (FileUtils.AUDIO_EXTENSIONS.contains(extension)) {
            ShareUtils.shareUri(host, uri, "audio/*");
        } else if (FileUtils.IMAGE_EXTENSIONS.contains(extension)) {
            ShareUtils.shareUri(host, uri, "image/*");
        } else {
            if (TextUtils2.isNotEmpty(extension) && extension.trim().toLowerCase().endsWith(".zip")) {
                ShareUtils.shareUri(host, uri, "application/zip");
            } else {
                ShareUtils.shareUri(host, uri, "*/*");
            }
        }
        // Set after every share, whatever MIME type was chosen.
        host.setPendingRefresh();
    }

    private void previewCurrent() {
        if (checkItem(item)) {
            return;
        }
        previewFile(item);
    }

    private void openExternal() {
        if (checkItem(item)) {
            return;
        }
        openWithSystem(item);
    }

    public void previewFile(CropTask cropTask) {
        if (checkItem(cropTask)) {
            return;
        }
        // resolveFile, startViewer, setPendingRefresh and hideLoading all run inside
        // AsyncExecutor.execute, after showLoading.
        host.showLoading();
        AsyncExecutor.execute(() -> {
            File file = RecordListAdapter.resolveFile(host, cropTask);
            PCPhotoViewerAcitivty.startViewer(host, file);
            host.setPendingRefresh();
            host.hideLoading();
        });
    }

    public boolean checkItem(CropTask cropTask) {
        // An item counts as present when its file exists or its info reports it available to the
        // host. A null item returns true with no toast; a non-null missing item also shows the
        // info toast.
        boolean missing = true;
        if (cropTask == null) {
            return true;
        }
        if (FileUtils.exists(cropTask.getFile()) || (cropTask.getInfo() != null && cropTask.getInfo().isAvailable(host))) {
            missing = false;
        }
        if (missing) {
            host.showInfoToastRes(2131887714);
        }
        return missing;
    }

    @Override
    public void onClick(View view) {
        // A true isPreview opens the item in another app; false opens the in-app viewer.
        if (isPreview) {
            openExternal();
        } else {
            previewCurrent();
        }
    }
}
