/*
 * Collects files for a picker into named groups and hands them to a PickCallback, with a catch-all
 * group always first in the list. loadMediaStore queries the external MediaStore collection in an
 * AsyncExecutor task and groups rows by bucket. scanFolder walks a directory through FileScanner
 * and groups files by parent directory. Both finish with onMediaGroups followed by onLoadEnd.
 * fillMetadata fills in one item's size, duration and cached thumbnail on the calling thread, and
 * hasPermission reports whether broad storage access is available on the running Android version.
 */
package app.filepick;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.garrolix.libs.android.common.R;

import app.util.AsyncExecutor;
import app.util.FileScanner;
import app.util.FileUtils;
import app.util.TextUtils2;

import util2.Logger;
import app.util2.StorageVolumes;

import crypto.HashUtils;

import app.base.AppContextHolder;

import imaging.BitmapSaver;
import imaging.ImageLoader;

import media.MediaGroup;
import media.MediaItem;

import types.MediaType;

import ui.PickCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilePickPresenter implements FileSource
{
    private static final Logger LOG = Logger.forTag("PickFilePresenter");

    /**
     * The context supplies the content resolver, strings and thumbnail directory; the callback
     * receives load start, the grouped results and load end.
     */
    private AppContextHolder context;
    private PickCallback callback;

    public FilePickPresenter(AppContextHolder context, PickCallback callback)
    {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none because
     * lastIndexOf gives -1; "/a/b.jpg" gives "b.jpg".
     */
    private String baseName(String filePath)
    {
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    /**
     * Returns the text before the last slash, so "/a/b.jpg" gives "/a" and "/x" gives "". A path
     * with no slash makes substring(0, -1) throw StringIndexOutOfBoundsException, and a null path
     * throws NullPointerException.
     */
    private String parentPath(String filePath)
    {
        return filePath.substring(0, filePath.lastIndexOf("/"));
    }

    /**
     * Lowercases and trims the path, then returns true on the first suffix match in
     * FileUtils.AUDIO_EXTENSIONS; an empty path gives false. The image and video checks below work
     * the same way with their own lists.
     */
    public static boolean isAudioFile(String filePath)
    {
        if (TextUtils2.hasEmpty(filePath))
        {
            return false;
        }

        filePath = filePath.toLowerCase().trim();
        for (String ext : FileUtils.AUDIO_EXTENSIONS)
        {
            if (filePath.endsWith(ext))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isImageFile(String filePath)
    {
        if (TextUtils2.hasEmpty(filePath))
        {
            return false;
        }

        filePath = filePath.toLowerCase().trim();
        for (String ext : FileUtils.IMAGE_EXTENSIONS)
        {
            if (filePath.endsWith(ext))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isVideoFile(String filePath)
    {
        if (TextUtils2.hasEmpty(filePath))
        {
            return false;
        }

        filePath = filePath.toLowerCase().trim();
        for (String ext : FileUtils.VIDEO_EXTENSIONS)
        {
            if (filePath.endsWith(ext))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Up to Android 10 (API 29) this always returns true; on later versions it defers to
     * StorageVolumes.hasAllFilesAccess.
     */
    @Override
    public boolean hasPermission()
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
        {
            return true;
        }
        else
        {
            return StorageVolumes.hasAllFilesAccess(context);
        }
    }

    @Override
    public void loadMediaStore(String[] exts)
    {
        // onLoadStart runs on the caller's thread before the task is queued, while onMediaGroups
        // and onLoadEnd run inside the background task.
        callback.onLoadStart();
        AsyncExecutor.execute(() -> {

            String[] selectionArgs = null;
            String selection = null;
            System.currentTimeMillis();

            // Builds one LIKE clause per extension, with a leading % so it matches names ending in
            // that extension. For {"jpg", "PNG"} the args are {"%jpg", "%png"} and the text
            // "_display_name like ? or _display_name like ? or " is cut at its last "or" and ended
            // with " COLLATE NOCASE". With null or no extensions, both stay null and the query
            // returns every row.
            if (exts != null && exts.length > 0)// 按照类别查询
            {
                selectionArgs = new String[exts.length];
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < exts.length; i++)
                {
                    selectionArgs[i] = "%" + exts[i].toLowerCase();
                    sb.append("_display_name like ? or ");
                }
                selection = sb.substring(0, sb.lastIndexOf("or")) + " COLLATE NOCASE";
            }

            ContentResolver cr = context.getContentResolver();
            Uri collection = MediaStore.Files.getContentUri("external");
            // Sorting by DATE_MODIFIED descending makes the newest file the first one seen, and
            // that first row sets each group's cover and name below.
            Cursor cursor = cr.query(collection, null, selection, selectionArgs, MediaStore.Files.FileColumns.DATE_MODIFIED + " desc");
            Map<String, MediaGroup> groupsMap = new HashMap<>();
            List<MediaGroup> groups = new ArrayList<>();

            // The catch-all group is added first and receives every item, so it always sits at
            // index 0 of the result.
            MediaGroup allMediaGroup = new MediaGroup();
            allMediaGroup.setName(context.getString(R.string.lib_common_qb));
            groups.add(allMediaGroup);

            if (cursor != null)
            {
                int idIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                int typeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                int dataIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                int mineIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                int nameIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);

                int bucketIdIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID);
                int bucketDisplayNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
                int dateModifiedIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);

                try
                {
                    while (cursor.moveToNext())
                    {
                        long id = cursor.getLong(idIndex);
                        String path = cursor.getString(dataIndex);
                        String mime = cursor.getString(mineIndex);
                        String displayName = cursor.getString(nameIndex);
                        long size = cursor.getLong(sizeIndex);
                        long dateModified = cursor.getLong(dateModifiedIndex);
                        Uri uri = Uri.withAppendedPath(collection, String.valueOf(id));
                        int type = cursor.getInt(typeIndex);

                        Integer bucketId = null;
                        if (bucketIdIndex >= 0)
                        {
                            bucketId = cursor.getInt(bucketIdIndex);
                        }

                        String bucketDisplayName = null;
                        if (bucketDisplayNameIndex >= 0)
                        {
                            bucketDisplayName = cursor.getString(bucketDisplayNameIndex);
                        }

                        // Groups are keyed by bucket name plus bucket id, so two folders with the
                        // same name stay apart, for example "Camera_1" and "Camera_2". Without
                        // bucket data, the parent directory path becomes the key.
                        String location = null;
                        if (bucketDisplayName != null && bucketId != null)
                        {
                            location = bucketDisplayName + "_" + bucketId;
                        }
                        else
                        {
                            location = parentPath(path);
                        }

                        // When the bucket name is empty, the group name falls back to the name of
                        // the file's parent directory, for example "Pictures" for
                        // "/sd/Pictures/a.jpg".
                        if (TextUtils2.isEmpty(bucketDisplayName))
                        {
                            if (TextUtils2.allNotEmpty(path))
                            {
                                File file = new File(path);
                                bucketDisplayName = file.getParentFile().getName();
                            }
                        }

                        // A new group takes the current row as its cover, so with newest-first
                        // order each group's cover is its most recent file; audio and video groups
                        // also get an icon resource.
                        MediaGroup group = groupsMap.get(location);
                        if (group == null)
                        {
                            group = new MediaGroup();
                            group.setCover(uri);
                            group.setName(bucketDisplayName);
                            groups.add(group);
                            if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
                            {
                                group.setIconRes(R.mipmap.lib_common_icon_music);
                            }
                            else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                            {
                                group.setIconRes(R.mipmap.lib_common_icon_movie);
                            }
                            else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                            {
                                group.setCover(uri);
                            }

                            groupsMap.put(location, group);
                        }

                        // The type starts as IMAGE and is replaced only for audio, video and image
                        // rows, so a row of any other media type stays an IMAGE item with no width
                        // or height.
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.setDisplayName(displayName);
                        mediaItem.setId(id);
                        mediaItem.setUri(uri);
                        mediaItem.setDateModified(dateModified);
                        mediaItem.setSize(size);
                        mediaItem.setType(MediaType.IMAGE);
                        mediaItem.setMimeType(mime);

                        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
                        {
                            mediaItem.setType(MediaType.AUDIO);
                            // The catch-all group's cover and icon come from whichever item is
                            // added to it first, which is the newest row.
                            if (allMediaGroup.getItems().size() == 0)
                            {
                                allMediaGroup.setIconRes(mediaItem.getIconRes());
                                allMediaGroup.setCover(mediaItem.getUri());
                            }
                        }
                        else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                        {
                            mediaItem.setType(MediaType.VIDEO);
                            if (allMediaGroup.getItems().size() == 0)
                            {
                                allMediaGroup.setIconRes(mediaItem.getIconRes());
                                allMediaGroup.setCover(mediaItem.getUri());
                            }
                        }
                        else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                        {
                            mediaItem.setType(MediaType.IMAGE);
                            mediaItem.setDimensionsKnown(true);

                            mediaItem.setThumbnail(uri);
                            if (allMediaGroup.getItems().size() == 0)// 如果媒体列表为空则设置当前为封面
                            {
                                allMediaGroup.setCover(uri);
                            }

                            // Image dimensions are read from the file path for every image row,
                            // which adds a file read per image to the loop in the background task.
                            ImageLoader.ImageSize is = ImageLoader.readSize(path);
                            mediaItem.setWidth(is.getWidth());
                            mediaItem.setHeight(is.getHeight());
                        }

                        // Each item is added to both the catch-all group and its own group, so the
                        // same MediaItem object appears in two lists.
                        allMediaGroup.getItems().add(mediaItem);
                        group.getItems().add(mediaItem);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    cursor.close();
                }
            }
            // Reached even when the query returned null, in which case the list holds only the
            // empty catch-all group, or a row failed, which keeps the rows read before it.
            callback.onMediaGroups(groups);
            callback.onLoadEnd();
        });
    }

    /**
     * Runs synchronously on the calling thread, doing file and decoder work, and fills width,
     * height, duration and thumbnail on the given item in place; a null item is ignored.
     */
    @Override
    public void fillMetadata(MediaItem mediaItem)
    {
        if (mediaItem == null) return;

        System.currentTimeMillis();
        // The cached thumbnail is named by the MD5 of the item's URI string inside the thumbnail
        // directory, so the same URI always maps to the same file and later calls reuse it.
        String thumbFile = context.getThumbDir().getAbsolutePath() + "/" + HashUtils.md5(mediaItem.getUri().toString());
        File file = new File(thumbFile);

        // Without a cached file the thumbnail is cleared to null, replacing any earlier value such
        // as the URI that loadMediaStore sets for images; only the audio and video branches below
        // can produce a new one.
        if (file.exists())
        {
            mediaItem.setThumbnail(Uri.fromFile(file));
        }
        else
        {
            mediaItem.setThumbnail(null);
        }

        String[] tmpWidth = new String[1];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An extracted value is null when its key is absent, and is then skipped. A
            // non-numeric value makes parseInt or parseLong throw, and the empty catch swallows
            // it, skipping every later step, including the thumbnail.
            retriever.setDataSource(context, mediaItem.getUri());
            String tmpHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            tmpWidth[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String tmpDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            if (TextUtils2.allNotEmpty(tmpWidth))
                mediaItem.setWidth(Integer.parseInt(tmpWidth[0]));
            if (TextUtils2.allNotEmpty(tmpHeight))
                mediaItem.setHeight(Integer.parseInt(tmpHeight));
            if (TextUtils2.allNotEmpty(tmpDuration))
                mediaItem.setDuration(Long.parseLong(tmpDuration));

            if (mediaItem.getThumbnail() == null)
            {
                Bitmap bm = null;
                if (mediaItem.getType() == MediaType.AUDIO)
                {
                    // For audio the embedded cover art is decoded, and for video the retriever
                    // picks a frame; other types get no bitmap.
                    byte[] data = retriever.getEmbeddedPicture();
                    if (data != null && data.length > 0)
                    {
                        bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                }
                else if (mediaItem.getType() == MediaType.VIDEO)
                {
                    bm = retriever.getFrameAtTime();
                }

                if (bm != null)
                {
                    // The bitmap is written as JPEG to the cache path before the item points at
                    // it, and is recycled only after the save.
                    BitmapSaver.save(bm, thumbFile, Bitmap.CompressFormat.JPEG);
                    mediaItem.setThumbnail(Uri.fromFile(new File(thumbFile)));
                    bm.recycle();
                }
            }
        }
        catch (Exception e)
        {
        }

        // release sits in its own try after the main block, so it runs whether or not extraction
        // failed.
        try
        {
            retriever.release();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void scanFolder(String[] exts, String folder, String[] restrictedDirMarkers)
    {
        // A null or empty extension list becomes a single "*" entry before being handed to
        // FileScanner.
        String[] finalExts = (exts == null || exts.length <= 0) ? new String[]{"*"} : exts;
        FileScanner.scan(new File(folder), restrictedDirMarkers, finalExts, (files) -> {
            // 按照修改时间降序
            Collections.sort(files, (f1, f2) -> {
                // The long difference is reduced to its sign rather than cast to int, because
                // casting a gap of 3,000,000,000 ms would wrap to a negative int and reverse the
                // order.
                long tmp = f2.lastModified() - f1.lastModified();
                return tmp > 0 ? 1 : (tmp < 0 ? -1 : 0);
            });

            Map<String, MediaGroup> groupsMap = new HashMap<>();
            List<MediaGroup> groups = new ArrayList<>();

            MediaGroup allMediaGroup = new MediaGroup();
            allMediaGroup.setName(context.getString(R.string.lib_common_qb));
            groups.add(allMediaGroup);

            for (int i = 0; i < files.size(); i++)
            {
                File file = files.get(i);
                // Files removed between the scan and this callback fail exists() and are skipped,
                // which leaves a gap in the ids because i still counts them.
                if (file.exists())
                {
                    String path = file.getAbsolutePath();
                    String parentPath = parentPath(path);
                    // Groups are keyed by the lowercased parent path, so "/sd/Pics" and "/sd/pics"
                    // merge into one group named after whichever casing appears first.
                    MediaGroup mediaGroup = groupsMap.get(parentPath.toLowerCase());
                    if (mediaGroup == null)
                    {
                        mediaGroup = new MediaGroup();
                        mediaGroup.setName(baseName(parentPath));
                        groups.add(mediaGroup);

                        groupsMap.put(parentPath.toLowerCase(), mediaGroup);
                    }

                    MediaItem mediaItem = new MediaItem();
                    mediaItem.setDisplayName(baseName(path));
                    // The id is the file's position in the sorted list, not a MediaStore id, so it
                    // is unique only within one scan result.
                    mediaItem.setId(i);
                    mediaItem.setUri(Uri.fromFile(new File(path)));
                    mediaItem.setSize(file.length());

                    // Image is checked before audio and video, so an extension in more than one
                    // list counts as an image, and a file matching none becomes FILE.
                    if (isImageFile(path))
                    {
                        ImageLoader.ImageSize is = ImageLoader.readSize(path);
                        mediaItem.setWidth(is.getWidth());
                        mediaItem.setHeight(is.getHeight());

                        mediaItem.setType(MediaType.IMAGE);
                        mediaItem.setDimensionsKnown(true);
                    }
                    else if (isAudioFile(path))
                    {
                        mediaItem.setType(MediaType.AUDIO);
                    }
                    else if (isVideoFile(path))
                    {
                        mediaItem.setType(MediaType.VIDEO);
                    }
                    else
                    {
                        mediaItem.setType(MediaType.FILE);
                    }

                    // A group's cover comes from the first item's thumbnail and stays unset while
                    // that thumbnail is null, so a later item can still supply it.
                    if (allMediaGroup.getCover() == null)
                    {
                        allMediaGroup.setCover(mediaItem.getThumbnail());
                    }

                    if (mediaGroup.getCover() == null)
                    {
                        mediaGroup.setCover(mediaItem.getThumbnail());
                    }

                    allMediaGroup.getItems().add(mediaItem);
                    mediaGroup.getItems().add(mediaItem);
                }
            }

            callback.onMediaGroups(groups);
            callback.onLoadEnd();
        });
    }
}
