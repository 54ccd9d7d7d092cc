/*
 * Copies, deletes and describes files reached through Android URIs of several kinds: plain file,
 * single document, document tree, MediaStore row, or any other content URI. getFileInfo and
 * deleteUri test a URI with UriFileUtils predicates, where the first match wins, and hand it to a
 * helper that builds an ExternalFile or deletes through DocumentFile or the ContentResolver.
 * copyFile opens the source through the ContentResolver and drives copyStream. It rewraps
 * copyStream's progress events so that the caller's ProgressListener sees the ExternalFile and the
 * local File instead of the streams. Failures are printed and reported as false or null rather
 * than thrown.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import app.model.ExternalFile;
import app.util.CloseUtils;
import app.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ContentFiles
{
    /**
     * Copies in 8 KB chunks until read returns -1, then flushes, and returns true only if the loop
     * and the flush finish without an exception. Neither stream is closed here, so the caller owns
     * both. A null stream skips onStart and reports onFinish(false) at once.
     */
    public static boolean copyStream(final InputStream is, final OutputStream os, final ProgressListener callback)
    {
        boolean r = false;
        if (os == null || is == null)
        {
            if (callback != null) callback.onFinish(false, is, os);
            return r;
        }

        if (callback != null) callback.onStart(is, os);
        try
        {
            int bytesRead;
            byte[] buffer = new byte[8192];
            long dl = 0;
            // tl is only the available() estimate taken before reading, so it can be smaller than
            // the final dl or zero; listeners should not treat it as an exact total.
            long tl = is.available();

            long startTime = System.currentTimeMillis();
            while ((bytesRead = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, bytesRead);
                dl += bytesRead;
                // startTime is never updated, so nothing is reported in the first 200 ms and every
                // later chunk reports; a copy that finishes within 200 ms sends only onStart and
                // onFinish.
                if (callback != null && (System.currentTimeMillis() - startTime) > 200)
                {
                    callback.onProgress(is, os, dl, tl);
                }
            }
            os.flush();
            r = true;
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // onFinish runs on both success and failure, after any exception has been handled.
        if (callback != null) callback.onFinish(r, is, os);

        return r;
    }

    public static boolean copyFile(Context context, ExternalFile rf, File localFile)
    {
        return copyFile(context, rf, localFile, false, null);
    }

    /**
     * Fails without copying when the source is null, missing or reports a size of zero or less, so
     * a zero-byte source never produces a local file. Both streams are closed in finally whatever
     * the outcome, and a copy that throws midway can leave a partly written local file.
     */
    public static boolean copyFile(Context context, final ExternalFile rf, final File localFile, boolean overWrite, final ProgressListener callback)
    {
        boolean r = false;
        if (rf == null || !rf.exists(context) || rf.getSize() <= 0)
        {
            if (callback != null) callback.onFinish(false, rf, localFile);
            return false;
        }

        // overWrite removes an existing target first; this runs before the directory check below,
        // so a directory source with overWrite still deletes the target.
        if (overWrite && localFile.exists()) localFile.delete();
        // A directory source returns false here without calling onFinish.
        if (rf.isDirectory(context)) return false;

        InputStream is = null;
        OutputStream os = null;
        try
        {
            is = context.getContentResolver().openInputStream(rf.getUri());
            os = new FileOutputStream(localFile.getAbsolutePath());

            // The anonymous listener turns copyStream's stream-based events into events about rf
            // and localFile.
            r = copyStream(is, os, new ProgressListener()
            {
                @Override
                public void onStart(Object input, Object output)
                {
                    reportStart((InputStream) input, (OutputStream) output);
                }

                @Override
                public void onFinish(boolean r, Object input, Object output)
                {
                    reportFinish(r, (InputStream) input, (OutputStream) output);
                }

                @Override
                public void onProgress(Object input, Object output, long dl, long tl)
                {
                    reportProgress((InputStream) input, (OutputStream) output, dl, tl);
                }

                private void reportProgress(final InputStream is, final OutputStream os, final long dl, final long tl)
                {
                    if (callback != null)
                    {
                        callback.onProgress(rf, localFile, dl, tl);
                    }
                }

                private void reportStart(final InputStream is, final OutputStream os)
                {
                    if (callback != null)
                    {
                        callback.onStart(rf, localFile);
                    }
                }

                // Left empty so the caller gets exactly one onFinish, the one sent after the
                // streams are closed below.
                private void reportFinish(final boolean result, final InputStream is, final OutputStream os)
                {
                }
            });
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            CloseUtils.closeQuietly(is);
            CloseUtils.closeQuietly(os);
        }

        // Runs after closing, so a listener that reads localFile sees complete, closed data; it
        // also reports failures from openInputStream or the FileOutputStream constructor, where
        // copyStream never ran.
        if (callback != null) callback.onFinish(r, rf, localFile);

        return r;
    }

    /**
     * Arguments are typed Object because copyStream passes the streams while copyFile passes the
     * ExternalFile and the destination File; implementations must cast to match the method they
     * were given to. dl is the count of bytes copied so far and tl the estimated total.
     */
    public interface ProgressListener
    {
        void onStart(Object input, Object output);

        void onProgress(Object input, Object output, long dl, long tl);

        void onFinish(boolean r, Object input, Object output);
    }

    /**
     * Deletes depth first, so a directory is emptied before its own delete is tried. Null or
     * already-missing input counts as success. r is overwritten by each child, so only the last
     * child's outcome decides whether the root delete is attempted; an empty directory is deleted
     * directly.
     */
    public static boolean deleteDocumentTree(DocumentFile rootDirectory)
    {
        if (rootDirectory == null) return true;
        if (!rootDirectory.exists()) return true;

        if (!rootDirectory.isDirectory())
        {
            return rootDirectory.delete();
        }

        boolean r = true;
        DocumentFile children[] = rootDirectory.listFiles();
        if (children != null)
        {
            for (DocumentFile child : children)
            {
                if (child.isDirectory())
                {
                    r = deleteDocumentTree(child);
                } else
                {
                    r = child.delete();
                }
            }
        }

        if (r) r = rootDirectory.delete();

        return r;
    }

    /**
     * Picks a deletion route by testing URI kinds in a fixed order: file path (walked as a tree
     * through DocumentFile.fromFile), single document, document tree, then MediaStore row; any
     * other URI returns false.
     */
    public static boolean deleteUri(Context context, Uri uri)
    {
        if (UriFileUtils.isFileUri(uri))
        {
            File file = new File(uri.getPath());
            DocumentFile df = DocumentFile.fromFile(file);

            return deleteDocumentTree(df);
        } else if (UriFileUtils.isSingleDocumentUri(context, uri))
        {
            DocumentFile df = DocumentFile.fromSingleUri(context, uri);
            // A null DocumentFile is treated as nothing to delete, hence true.
            return df == null ? true : df.delete();
        } else if (UriFileUtils.isTreeUri(uri))
        {
            DocumentFile df = DocumentFile.fromTreeUri(context, uri);
            return deleteDocumentTree(df);
        } else if (UriFileUtils.isMediaUri(context, uri))
        {
            int r = context.getContentResolver().delete(uri, null, null);
            // delete returns the number of rows removed; zero means nothing matched and is
            // reported as failure.
            return r > 0;
        } else
        {
            return false;
        }
    }

    /**
     * Handles only tree and single-document URIs, and anything else gives null. A single document
     * is read from one row of a DocumentsContract-style projection, and a tree is read through
     * DocumentFile.fromTreeUri.
     */
    public static ExternalFile queryFileInfo(Context context, Uri uri)
    {
        if (UriFileUtils.isTreeUri(uri) || UriFileUtils.isSingleDocumentUri(context, uri))
        {
            ExternalFile info = null;
            ContentResolver contentResolver = context.getContentResolver();
            Cursor metaCursor = null;
            if (UriFileUtils.isSingleDocumentUri(context, uri))
            {
                try
                {
                    // Columns are read by their position in this projection, so reordering the
                    // array means changing the indices below: 1 name, 2 MIME type, 3 last
                    // modified, 4 size.
                    metaCursor = contentResolver.query(uri, new String[]{
                            "document_id",
                            "_display_name",
                            "mime_type",
                            "last_modified",
                            "_size",
                            "icon"
                    }, null, null, null);

                    // With no row, info stays null; a null cursor makes this call throw, and the
                    // catch turns that into a null result.
                    if (metaCursor.moveToNext())
                    {
                        metaCursor.getString(0);
                        String display = metaCursor.getString(1);
                        String mimeType = metaCursor.getString(2);
                        long lastModifiedDate = metaCursor.getLong(3);
                        long fileSize = metaCursor.getLong(4);

                        info = new ExternalFile();
                        info.setName(display);
                        info.setMimeType(mimeType);
                        info.setLastModified(lastModifiedDate);
                        info.setSize(fileSize);
                        info.setUri(uri);
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                } finally
                {
                    CloseUtils.closeQuietly(metaCursor);
                }
            } else
            {
                DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
                info = new ExternalFile();
                info.setLastModified(documentFile.lastModified());
                info.setSize(documentFile.length());
                info.setMimeType(documentFile.getType());
                info.setName(documentFile.getName());
                info.setUri(uri);
            }

            return info;
        }

        return null;
    }

    /**
     * A null URI gives null. The first matching test wins: file, then tree, then single document,
     * then MediaStore. Any URI none of these accept falls through to a generic ContentResolver
     * query.
     */
    public static ExternalFile getFileInfo(Context context, Uri uri)
    {
        if (uri == null) return null;

        ExternalFile rf = null;

        if (UriFileUtils.isFileUri(uri))
        {
            rf = fileInfoFromFile(context, uri);
        } else if (UriFileUtils.isTreeUri(uri))
        {
            rf = queryFileInfoDocument(context, uri);
        } else if (UriFileUtils.isSingleDocumentUri(context, uri))
        {
            rf = fileInfoFromDocument(context, uri);
        } else if (UriFileUtils.isMediaUri(context, uri))
        {
            rf = queryMediaInfo(context, uri);
        } else
        {
            rf = queryFileInfoCursor(context, uri);
        }

        return rf;
    }

    /**
     * Delegates to queryFileInfo, which reads a tree URI through DocumentFile.
     */
    public static ExternalFile queryFileInfoDocument(Context context, Uri uri)
    {
        return queryFileInfo(context, uri);
    }

    /**
     * Generic fallback for content URIs: the MIME type comes from ContentResolver.getType, and the
     * name and size come from the first row of a query over all columns. Whenever the cursor is
     * non-null the result is non-null, with its fields left unset if there is no row or a read
     * throws.
     */
    public static ExternalFile queryFileInfoCursor(Context context, Uri uri)
    {
        ExternalFile rf = null;
        Cursor cursor = null;
        try
        {
            String mimeType = context.getContentResolver().getType(uri);
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null)
            {
                rf = new ExternalFile();

                int columnDisplayName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME); // 文件的显示名称
                int columnSIZE = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE); // 文件的大小(字节)

                String displayName = null;
                long fileSize = 0;

                if (cursor.moveToNext())
                {
                    displayName = cursor.getString(columnDisplayName);
                    fileSize = cursor.getLong(columnSIZE);

                    rf.setUri(uri);
                    rf.setName(displayName);
                    rf.setSize(fileSize);
                    // Last-modified is fixed at zero because only the name and size columns are
                    // read.
                    rf.setLastModified(0);
                    rf.setMimeType(mimeType);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            CloseUtils.closeQuietly(cursor);
        }

        return rf;
    }

    /**
     * Builds the ExternalFile from the java.io.File at the URI path, and returns null if that path
     * does not exist; FileUtils derives the MIME type from the file.
     */
    public static ExternalFile fileInfoFromFile(Context context, Uri uri)
    {
        File file = new File(uri.getPath());
        if (!file.exists()) return null;

        ExternalFile rf = new ExternalFile();
        rf.setUri(uri);
        rf.setName(file.getName());
        rf.setSize(file.length());
        rf.setLastModified(file.lastModified());
        rf.setMimeType(FileUtils.getMimeType(file));

        return rf;
    }

    /**
     * Returns null when the URI cannot be wrapped or the document no longer exists; the stored URI
     * is the DocumentFile's own.
     */
    public static ExternalFile fileInfoFromDocument(Context context, Uri uri)
    {
        DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
        if (documentFile == null || !documentFile.exists()) return null;

        ExternalFile rf = new ExternalFile();
        rf.setLastModified(documentFile.lastModified());
        rf.setSize(documentFile.length());
        rf.setMimeType(documentFile.getType());
        rf.setName(documentFile.getName());
        rf.setUri(documentFile.getUri());

        return rf;
    }

    /**
     * MediaStore DATE_MODIFIED is in seconds, so it is turned into the milliseconds
     * File.lastModified uses.
     */
    public static ExternalFile queryMediaInfo(Context context, Uri uri)
    {
        ExternalFile resourceFile = null;
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            if (cursor != null)
            {
                // As in queryFileInfoCursor, a non-null cursor always yields a non-null result,
                // left unfilled if there is no row or a read throws.
                resourceFile = new ExternalFile();

                int columnID = cursor.getColumnIndex(MediaStore.MediaColumns._ID);// 文件id
                @SuppressLint("Range") int columnDATA = cursor.getColumnIndex(MediaStore.MediaColumns.DATA); // 文件真实路径
                int columnName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME); // 文件的显示名称
                int columnSIZE = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE); // 文件的大小(字节)
                int columnDATE = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED); // 文件的修改时间
                int columnMIME_TYPE = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE); // 文件的类型

                if (cursor.moveToNext())
                {
                    cursor.getLong(columnID);
                    cursor.getString(columnDATA);
                    // A missing MIME_TYPE column makes getColumnIndex return -1, so the type then
                    // comes from ContentResolver.getType instead.
                    String mimeType = columnMIME_TYPE < 0 ? context.getContentResolver().getType(uri) : cursor.getString(columnMIME_TYPE);
                    String displayName = cursor.getString(columnName);
                    long fileSize = cursor.getLong(columnSIZE);
                    long lastModifiedDate = cursor.getLong(columnDATE);

                    resourceFile.setUri(uri);
                    resourceFile.setName(displayName);
                    resourceFile.setSize(fileSize);
                    // For example, a stored value of 1500 seconds becomes 1500000 milliseconds.
                    resourceFile.setLastModified(lastModifiedDate * 1000);
                    resourceFile.setMimeType(mimeType);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return resourceFile;
    }
}
