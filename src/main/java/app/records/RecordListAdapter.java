/*
 * Backs a sectioned list of saved records. Each record row shows a name, size, thumbnail, time and
 * resolution, plus buttons that open, share, rename, delete, show the path of, convert, or hand
 * the record to a scale, rotate, flip or dewatermark screen. A record is backed either by a local
 * File or by an ExternalFile reached through a content Uri. Most actions first check isMissing,
 * then pick a FileProvider Uri for local files or the external Uri otherwise. Rename and delete
 * write through RecordDao and redraw the list; the edit screens receive the file path, and the
 * record screen finishes once they start.
 */
package app.records;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;
import com.garrolix.imagetools.activity.PCDewatermarkActivity;
import com.garrolix.imagetools.activity.PCFlipActivity;
import com.garrolix.imagetools.activity.PCPhotoViewerAcitivty;
import com.garrolix.imagetools.activity.PCRecordActivity;
import com.garrolix.imagetools.activity.PCRotationActivity;
import com.garrolix.imagetools.activity.PCScaleParamsActivity;

import app.util.AsyncExecutor;
import app.util.FileUtils;
import app.util.TextUtils2;

import java.io.File;
import java.util.Arrays;

import image.ImageLoader;

import w5.RecordItem;
import app.util2.AppUtils;
import app.util2.ContentFiles;
import app.util2.ShareUtils;

import storage.dao.RecordDao;
import plugins.statistics.Analytics;
import app.dialog.ShareDialog;
import holder.ViewHolder;
import app.storage.FileRecord;
import app.model.ExternalFile;
import app.storage3.StorageUtils;
import dialog.DialogUtils;

public class RecordListAdapter extends BaseSectionAdapter {

    /**
     * Host screen used for dialogs, toasts, strings, analytics, loading state and refreshList;
     * every action calls back into it.
     */
    private PCRecordActivity activity;

    /**
     * Square decode size for row thumbnails, built once in the constructor so every bound row
     * reuses it.
     */
    private ImageLoader.ImageSize thumbSize = null;

    public RecordListAdapter(PCRecordActivity activity) {
        super(activity);
        this.activity = activity;
        // RECORD_ICON_SIZE is read in pixels, so thumbnails decode at the size the icon view is
        // drawn.
        int iconSize = activity.getResources().getDimensionPixelSize(R.dimen.RECORD_ICON_SIZE);
        thumbSize = new ImageLoader.ImageSize(iconSize, iconSize);
    }

    /**
     * Menu choices map by their index in item_menu_names_v5: 0 open, 1 convert, 2 rename, 3 show
     * path, 4 delete. Reordering that array needs the switch changed to match, and any other index
     * does nothing.
     */
    private void showItemMenu(int position) {
        new AlertDialog.Builder(activity).setItems(R.array.item_menu_names_v5, (dialog, which) -> {
            switch (which) {
                case 0:
                    openItem(position);
                    break;
                case 1:
                    processInBackground(position);
                    break;
                case 2:
                    renameItem(position);
                    break;
                case 3:
                    showItemPath(position);
                    break;
                case 4:
                    showDeleteDialog(position);
                    break;
            }
        }).show();
    }

    private void openItem(int position) {
        FileRecord item = (RecordItem) getItem(position);
        if (isMissing(item)) {
            return;
        }

        Uri uri;
        // Local files must go through FileProvider so other apps can read them; external records
        // already carry a content Uri.
        if (FileUtils.isLocalFile(item.getFile())) {
            uri = FileProvider.getUriForFile(context, activity.getString(R.string.file_provider_authorities), item.getFile());
        } else {
            uri = item.getInfo().getUri();
        }
        try {
            String ext = FileUtils.getExtension(getItemName(item));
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

        activity.refreshList();
    }

    /**
     * Prefills the dialog with the base name and re-appends the old extension, so only the base
     * can change. For example, "photo.jpg" gives ext ".jpg" and base "photo", and typing "holiday"
     * produces "holiday.jpg".
     */
    private void renameItem(int position) {
        RecordItem item = (RecordItem) getItem(position);
        if (isMissing(item)) {
            return;
        }
        Analytics.getInstance().logEvent(activity.getApp(), "app_048");

        File file = item.getFile();
        ExternalFile extFile = item.getInfo();

        String orgName = getItemName(item);
        String ext = FileUtils.getExtension(orgName);
        // The subtraction assumes getExtension returns a suffix of the full name, which keeps the
        // re-appended name consistent.
        String baseName = orgName.substring(0, orgName.length() - ext.length());

        DialogUtils.showInputDialog(activity, R.string.msg_enter_new_name, baseName, new DialogUtils.InputCallback() {
            @Override
            public void onInput(String text) {
                File newFile;
                if (extFile != null) {
                    // 外部文件：复制到根目录再删除原文件
                    String newPath = StorageUtils.getRootPath(activity) + File.separator + text + ext;
                    newFile = new File(newPath);
                    // On copy failure nothing is deleted and the record is left unchanged;
                    // notifyDataSetChanged redraws the row.
                    if (!ContentFiles.copyFile(activity, extFile, newFile)) {
                        activity.showInfoToastRes(R.string.rename_fialure);
                        RecordListAdapter.this.notifyDataSetChanged();
                        return;
                    }
                    // The original is removed only after the copy succeeded, so a failed copy
                    // never loses the content.
                    extFile.delete(activity);
                    // From here the record points at the new local copy, which the DAO update
                    // below stores.
                    item.setFile(newFile);
                } else {
                    // 非外部文件：直接本地重命名
                    if (!FileUtils.isLocalFile(file)) {
                        activity.showInfoToastRes(R.string.rename_fialure);
                        RecordListAdapter.this.notifyDataSetChanged();
                        return;
                    }
                    // Keeps the file in its current directory; only the name changes.
                    newFile = new File(file.getParentFile().getAbsolutePath() + File.separator + text + ext);
                    // An empty name, or one another file already has (renameTo would replace that
                    // file), fails like a refused rename.
                    if (TextUtils2.isEmpty(text) || (newFile.exists() && !newFile.equals(file)) || !file.renameTo(newFile)) {
                        activity.showInfoToastRes(R.string.rename_fialure);
                        RecordListAdapter.this.notifyDataSetChanged();
                        return;
                    }
                    item.setFile(newFile);
                }

                // A DAO is built per call from the app database and persists the record's new file
                // for either branch.
                RecordDao recordDao = new RecordDao(activity.getApplicationContext(), PCApp.getAppInstance().getDatabase());
                recordDao.update(item);

                activity.showInfoToastRes(R.string.rename_success);
                RecordListAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Wraps the single path in a one-element JSON list, e.g. ["/sdcard/a.jpg"], under
     * SRC_FILE_PATHS_JSON. The record screen is finished after the edit screen starts, so back
     * does not return here.
     */
    private void scaleItem(int position) {
        FileRecord item = (RecordItem) getItem(position);
        if (isMissing(item)) {
            return;
        }
        // isUnsupported already shows its own toast, so a bare return is enough.
        if (isUnsupported(item.getFile())) return;
        Intent intent = new Intent(activity, PCScaleParamsActivity.class);
        intent.putExtra("SRC_FILE_PATHS_JSON", JSON.toJSONString(Arrays.asList(item.getFile().getAbsolutePath())));
        activity.startActivity(intent);
        activity.finish();
        Analytics.getInstance().logEvent(activity.getApp(), "app_043");
    }

    /**
     * Same flow as scaleItem, with a different target screen and analytics event.
     */
    private void rotateItem(int position) {
        FileRecord item = (RecordItem) getItem(position);
        if (isMissing(item)) {
            return;
        }
        if (isUnsupported(item.getFile())) return;
        Intent intent = new Intent(activity, PCRotationActivity.class);
        intent.putExtra("SRC_FILE_PATHS_JSON", JSON.toJSONString(Arrays.asList(item.getFile().getAbsolutePath())));
        activity.startActivity(intent);
        activity.finish();
        Analytics.getInstance().logEvent(activity.getApp(), "app_044");
    }

    /**
     * Same flow as scaleItem, with a different target screen and analytics event.
     */
    private void flipItem(int position) {
        FileRecord item = (RecordItem) getItem(position);
        if (isMissing(item)) {
            return;
        }
        if (isUnsupported(item.getFile())) return;
        Intent intent = new Intent(activity, PCFlipActivity.class);
        intent.putExtra("SRC_FILE_PATHS_JSON", JSON.toJSONString(Arrays.asList(item.getFile().getAbsolutePath())));
        activity.startActivity(intent);
        activity.finish();
        Analytics.getInstance().logEvent(activity.getApp(), "app_045");
    }

    /**
     * Unlike the other edit actions, it passes the plain path under "KSFP" rather than a JSON
     * list, and logs no analytics event.
     */
    private void dewatermarkItem(int position) {
        FileRecord item = (RecordItem) getItem(position);
        if (isMissing(item)) {
            return;
        }
        if (isUnsupported(item.getFile())) return;
        Intent intent = new Intent(activity, PCDewatermarkActivity.class);
        intent.putExtra("KSFP", item.getFile().getAbsolutePath());
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The event is logged before the missing check, so it is counted even for records that no
     * longer exist.
     */
    private void showItemPath(int position) {
        Analytics.getInstance().logEvent(activity.getApp(), "app_050");
        FileRecord item = (RecordItem) getItem(position);
        if (isMissing(item)) {
            return;
        }

        // Percent-escapes are decoded as UTF-8, so an external content Uri reads as text rather
        // than escape codes.
        String msg = TextUtils2.urlDecodeWithCharset(FileUtils.isLocalFile(item.getFile()) ? item.getFile().getAbsolutePath() : item.getInfo().getUri().toString(), "UTF-8");
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Swaps the device storage root for a readable label; if the root is
        // "/storage/emulated/0", then "/storage/emulated/0/Pictures/a.jpg" becomes label +
        // "/Pictures/a.jpg".
        msg = msg.replace(rootPath, activity.getString(R.string.storage_root));
        activity.showMessageDialog(activity.getString(R.string.file_path), msg, activity.getString(R.string.close));
    }

    /**
     * Choice 0 removes the record and its files; choice 1 removes only the database record and
     * keeps the file.
     */
    private void showDeleteDialog(int position) {
        RecordItem item = (RecordItem) getItem(position);
        if (isMissing(item)) {
            return;
        }
        new AlertDialog.Builder(activity).setItems(R.array.delete_record_items, (dialog, which) -> {
            RecordDao dao = new RecordDao(activity.getApplicationContext(), PCApp.getAppInstance().getDatabase());
            if (which == 0) {
                dao.deleteById(item.getId());
                // The local file and, when still reachable, the external file are both deleted,
                // because a record may hold either one.
                FileUtils.delete(item.getFile());
                ExternalFile extFile = item.getInfo();
                if (extFile != null && extFile.isAvailable(activity)) {
                    extFile.delete(activity);
                }
                // Removes by object reference, so the in-memory list matches the database without
                // reloading.
                items.remove(item);
                activity.showInfoToastRes(R.string.deleted);
                Analytics.getInstance().logEvent(activity.getApp(), "app_051");
            } else if (which == 1) {
                dao.deleteById(item.getId());
                items.remove(item);
                activity.showInfoToastRes(R.string.deleted);
                Analytics.getInstance().logEvent(activity.getApp(), "app_052");
            }
            // Runs for every choice, including indices other than 0 and 1.
            notifyDataSetChanged();
        }).show();
    }

    /**
     * Opens the viewer on a one-file array starting at index 0, passing the record's File.
     */
    private void previewItem(int position) {
        FileRecord item = (RecordItem) getItem(position);
        if (isMissing(item)) {
            return;
        }
        PCPhotoViewerAcitivty.startViewerFromContext(context, new File[]{item.getFile()}, 0);

        Analytics.getInstance().logEvent(activity.getApp(), "app_047");
    }

    /**
     * Uses the in-app share dialog only when all of these hold: the remote
     * "disable_share_mini_app" flag is off, the file is local, its name is supported, and it is
     * under 20 * 1024 * 1024 = 20,971,520 bytes. Otherwise it falls back to a system share whose
     * MIME type is chosen by extension, as in openItem.
     */
    private void shareItem(int position) {
        FileRecord item = (RecordItem) getItem(position);
        if (isMissing(item)) {
            return;
        }

        String name = getItemName(item);
        if (!activity.getApp().getRemoteConfig().getBooleanValue("disable_share_mini_app") &&
                FileUtils.isLocalFile(item.getFile()) && FileUtils.isSupportedFile(name) && item.getFile().length() < 20 * 1024 * 1024) {
            ShareDialog.showDialog(activity, item.getFile(), null);
            // This early return skips the refreshList at the end, so only the system-share path
            // refreshes the list.
            return;
        } else {
            Uri uri;
            if (FileUtils.isLocalFile(item.getFile())) {
                uri = FileProvider.getUriForFile(context, activity.getString(R.string.file_provider_authorities), item.getFile());
            } else {
                uri = item.getInfo().getUri();
            }

            String ext = FileUtils.getExtension(name);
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
        }

        activity.refreshList();
    }

    /**
     * Shows loading on the calling thread, then converts on AsyncExecutor. A non-null result
     * counts as success; a null result shows no toast and only clears loading.
     */
    private void processInBackground(int position) {
        FileRecord item = (RecordItem) getItem(position);
        if (isMissing(item)) {
            return;
        }

        File file = item.getFile();
        if (isUnsupported(file)) {
            return;
        }

        activity.showLoading();
        AsyncExecutor.execute(() -> {
            try {
                Object rc = AppUtils.convertFile(activity.getApp(), file);
                if (rc != null) {
                    // The success message depends on isSpecialFileName of the source name.
                    activity.showSuccessToastRes(FileUtils.isSpecialFileName(file.getName()) ? R.string.dewatermark_success : R.string.convert_success);
                    activity.refreshList();
                }
            } catch (Exception e) {
                e.printStackTrace();
                activity.showErrorToastResShort(R.string.clsb);
            }
            // Sits after the try/catch, so loading is cleared after success, null and exception
            // alike.
            activity.hideLoading();
        });
    }

    /**
     * Every row, including headers and the footer, is cast to RecordItem before dispatch.
     */
    @Override
    public void bindView(ViewHolder holder, BaseSectionAdapter.Typed item, int position, int viewType) {
        bindItemView(holder, (RecordItem) item, position, viewType);
    }

    /**
     * viewType 0 is a record row, 1 a date header using the item's label, and 2 the footer
     * container.
     */
    public void bindItemView(ViewHolder holder, RecordItem item, int position, int viewType) {
        if (viewType == 0) {
            View btn_scale = holder.getView(R.id.btn_scale);
            View btn_rotation = holder.getView(R.id.btn_rotation);
            View btn_flip = holder.getView(R.id.btn_flip);
            View btn_dewatermark = holder.getView(R.id.btn_dewatermark);
            View btn_preview = holder.getView(R.id.btn_preview);
            View btn_share = holder.getView(R.id.btn_share);
            View btn_rename = holder.getView(R.id.btn_rename);
            View btn_more = holder.getView(R.id.btn_more);
            View item_new_icon = holder.getView(R.id.item_new_icon);
            ImageView item_icon = (ImageView) holder.getView(R.id.item_icon);

            // Listeners capture the bind-time position, and each action fetches the item again
            // through getItem(position).
            btn_scale.setOnClickListener(v -> scaleItem(position));
            btn_rotation.setOnClickListener(v -> rotateItem(position));
            btn_flip.setOnClickListener(v -> flipItem(position));
            btn_dewatermark.setOnClickListener(v -> dewatermarkItem(position));
            btn_preview.setOnClickListener(v -> previewItem(position));
            btn_share.setOnClickListener(v -> shareItem(position));
            btn_rename.setOnClickListener(v -> renameItem(position));
            btn_more.setOnClickListener(v -> showItemMenu(position));

            File file = item.getFile();
            ExternalFile extFile = item.getInfo();
            // Defaults apply when neither the local file nor an available external file exists: a
            // bracketed "deleted" label and size -1, which then selects the generic icon.
            String name = "[" + context.getString(R.string.deleted) + "]";
            long size = -1;
            Uri imageUri = null;
            if (FileUtils.isLocalFile(file)) {
                name = file.getName();
                size = file.length();
            } else {
                if (extFile != null && extFile.isAvailable(activity)) {
                    name = extFile.getName();
                    size = extFile.getSize();
                }
            }

            // The path line shows the root path from StorageUtils, decoded and relabelled as in
            // showItemPath, so it is the same text on every row.
            String path = StorageUtils.getRootPath(context);
            path = TextUtils2.urlDecodeWithCharset(path, "UTF-8");
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            path = path.replace(rootPath, activity.getString(R.string.storage_root));

            holder.setText(R.id.item_name, name);
            holder.setText(R.id.tv_path, path);
            holder.setText(R.id.item_size, FileUtils.formatFileSize(size));

            // A thumbnail is loaded only when a size was found; otherwise the fixed icon replaces
            // whatever a recycled row showed.
            if (size >= 0) {
                if (FileUtils.isLocalFile(file)) {
                    imageUri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authorities), file);
                } else {
                    if (extFile != null && extFile.isAvailable(context)) {
                        imageUri = extFile.getUri();
                    }
                }
                if (imageUri != null) {
                    ImageLoader.loadImage(context, imageUri, item_icon, this.thumbSize);
                }
            } else {
                item_icon.setImageResource(R.drawable.ic_insert_drive_file_black_24dp);
            }

            item_new_icon.setVisibility(item.isBadgeVisible() ? View.VISIBLE : View.GONE);
            // Only the time of day is shown, in 24-hour "HH:mm:ss".
            holder.setText(R.id.item_date, TextUtils2.formatDate(item.getDate(), "HH:mm:ss"));
            holder.setText(R.id.item_resolution, item.getWidth() + " x " + item.getHeight());
        } else if (viewType == 1) {
            holder.setText(R.id.tv_date_title, item.getLabel());
        } else if (viewType == 2) {
            ViewGroup container = (ViewGroup) holder.getItemView();
            // Clears a recycled container first so repeated binds do not stack footers.
            container.removeAllViews();
            activity.attachFooter(container);
        }
    }

    /**
     * True only when the local file is absent and the external info is either null or unavailable;
     * either source alone keeps a record usable. A null record returns false.
     */
    public boolean isMissing(FileRecord item) {
        if (item == null) return false;
        return !FileUtils.exists(item.getFile()) && (item.getInfo() == null || !item.getInfo().isAvailable(activity));
    }

    /**
     * Shows the unsupported-format toast itself for a null file or an unsupported name, so callers
     * only need to return.
     */
    public boolean isUnsupported(File file) {
        if (file == null) {
            activity.showErrorToastRes(R.string.format_unsupport);
            return true;
        } else if (!FileUtils.isSupportedFile(file.getName())) {
            activity.showErrorToastRes(R.string.format_unsupport);
            return true;
        }
        return false;
    }

    /**
     * Returns the record's own file when it exists; otherwise it returns StorageUtils' cache file
     * for the external info. A null record gives null.
     */
    public static File resolveFile(Context ctx, FileRecord record) {
        if (record == null) return null;
        File f = record.getFile();
        return !FileUtils.exists(f) ? StorageUtils.getCacheFileFor(ctx, record.getInfo()) : f;
    }

    /**
     * Prefers the File's name even when that file no longer exists, falls back to the external
     * name, and returns "" when there is neither.
     */
    public static String getItemName(FileRecord record) {
        if (record == null) return "";
        if (record.getFile() != null) {
            return record.getFile().getName();
        } else if (record.getInfo() != null) {
            return record.getInfo().getName();
        } else {
            return "";
        }
    }
}
