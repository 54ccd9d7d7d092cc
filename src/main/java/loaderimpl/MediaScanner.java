/*
 * Lists media files under a directory and fills in each item's metadata and cover image. loadFiles
 * walks the tree recursively through collectFiles inside an AsyncExecutor task and hands the whole
 * list to the ListResultListener once. loadMediaInfo takes one item, reads its width, height and
 * duration with MediaMetadataRetriever, and caches covers as JPEG files in the app cache
 * directory. The hidden-file setting is read into a field on each loadFiles call, and the walk
 * reads that field.
 */
package loaderimpl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import app.util.AsyncExecutor;
import app.util.TextUtils2;

import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import crypto.HashUtils;

import app.base.AppContextHolder;

import model.FileItem;

import imaging.BitmapSaver;

import media.MediaType;

import loader.FileLoader;

import callback.listeners.ListResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 媒体扫描器
 */
public class MediaScanner implements FileLoader {

    private AppContextHolder thumbnailSource;
    private ListResultListener scanCallback;
    private boolean includeHidden = true;

    public MediaScanner(AppContextHolder thumbnailSource, ListResultListener scanCallback) {
        this.thumbnailSource = thumbnailSource;
        this.scanCallback = scanCallback;
    }

    /**
     * 扫描
     */
    @Override
    public void loadFiles(String path) {
        // The list is filled and delivered inside the executor task, so onListResult runs there
        // and not on the caller's thread.
        List<FileItem> itemList = new ArrayList<>();
        File targetDir = new File(path);
        // Settings' "show hidden files": off leaves out the names that begin with "."
        includeHidden = EncryptedPrefs.getInstance(thumbnailSource).getBoolean("PREF_KEY_INCLUDE_HIDDEN_FILES", Boolean.TRUE);
        AsyncExecutor.execute(() -> {
            // 遍历当前目录下的素材
            collectFiles(targetDir, itemList);
            // 返回当前目录下的文件列表
            scanCallback.onListResult(itemList);
        });
    }

    /**
     * 生成缩略图
     */
    @Override
    public void loadMediaInfo(FileItem file) {
        if (file != null) {
            // The cover file is named by the hash of the media file's absolute path, so the same
            // file always maps to the same cached cover.
            String destThumbnailPath = thumbnailSource.getCacheDir().getAbsolutePath() + "/" + HashUtils.hash(file.getFile().getAbsolutePath());
            File destThumbnailFile = new File(destThumbnailPath);
            // An existing cover is reused as is. A null cover path marks the item for cover
            // generation further down.
            if (destThumbnailFile.exists()) {
                file.setCoverPath(destThumbnailFile.getAbsolutePath());
            } else {
                file.setCoverPath(null);
            }
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(file.getFile().getAbsolutePath());
                String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Absent metadata leaves the field unchanged. A value that does not parse as a
                // number throws into the empty catch, which skips the later fields and the cover.
                if (TextUtils2.allNotEmpty(width)) {
                    file.setWidth(Integer.parseInt(width));
                }
                if (TextUtils2.allNotEmpty(height)) {
                    file.setHeight(Integer.parseInt(height));
                }
                if (TextUtils2.allNotEmpty(duration)) {
                    file.setDuration(Long.parseLong(duration));
                }
                if (file.getCoverPath() == null) {
                    Bitmap bm = null;
                    // Only audio (its embedded picture) and video (a frame from getFrameAtTime)
                    // get covers. Any other type keeps a null cover path.
                    if (file.getType() == MediaType.AUDIO) {
                        byte[] data = mmr.getEmbeddedPicture();
                        if (data != null && data.length > 0) {
                            bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                    } else if (file.getType() == MediaType.VIDEO) {
                        bm = mmr.getFrameAtTime();
                    }
                    if (bm != null) {
                        BitmapSaver.save(bm, destThumbnailPath, Bitmap.CompressFormat.JPEG);
                        file.setCoverPath(destThumbnailPath);
                        // The bitmap is recycled only after it has been saved and its path
                        // recorded.
                        bm.recycle();
                    }
                }
            } catch (Exception e) {
            }
            // release sits in its own try after the extraction catch, so it runs even when
            // extraction failed.
            try {
                mmr.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 遍历当前目录
     */
    private void collectFiles(File srcFile, List<FileItem> fileList) {
        // A missing path returns nothing here, and loadFiles still delivers an empty list.
        if (srcFile == null || !srcFile.exists()) {
            return;
        }
        // A ".nomedia" file in any case is not added. Because it is a file, listFiles returns null
        // for it, so the code below adds nothing either.
        if (srcFile.isFile() && !srcFile.getName().equalsIgnoreCase(".nomedia")) {
            fileList.add(new FileItem(srcFile));
            return;
        }
        File[] subDirs = srcFile.listFiles();
        if (subDirs != null && subDirs.length > 0) {
            for (File file : subDirs) {
                // The hidden filter checks only children. A hidden directory passed directly to
                // loadFiles is still walked.
                if (includeHidden || !file.getName().startsWith(".")) {
                    collectFiles(file, fileList);
                }
            }
        }
    }
}
