package app.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import app.util.CloseUtils;
import app.util2.ContentFiles;
import app.util2.UriFileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * A file reached through a uri (file, document, tree or MediaStore) rather than a local path.
 * name, size, lastModified and mimeType are what was read when the entry was made; the methods
 * taking a Context ask the uri again.
 */
public class ExternalFile {
    private Uri uri;
    private String name;
    private String mimeType;
    private long size;
    private long lastModified;

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Whether the uri still points at something: the file or document exists, or the MediaStore
     * (or other provider) query still returns a row. False for a null uri.
     */
    public boolean exists(Context context) {
        if (uri == null) return false;
        if (UriFileUtils.isFileUri(uri)) {
            return new File(uri.getPath()).exists();
        }
        if (UriFileUtils.isTreeUri(uri)) {
            DocumentFile df = DocumentFile.fromTreeUri(context, uri);
            return df != null && df.exists();
        }
        if (UriFileUtils.isSingleDocumentUri(context, uri)) {
            DocumentFile df = DocumentFile.fromSingleUri(context, uri);
            return df != null && df.exists();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            CloseUtils.closeQuietly(cursor);
        }
    }

    /**
     * True for a directory: a file uri on a directory, a tree, or a document of the directory type.
     */
    public boolean isDirectory(Context context) {
        if (uri == null) return false;
        if (UriFileUtils.isFileUri(uri)) {
            return new File(uri.getPath()).isDirectory();
        }
        if (UriFileUtils.isTreeUri(uri)) {
            DocumentFile df = DocumentFile.fromTreeUri(context, uri);
            return df != null && df.isDirectory();
        }
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    /**
     * Whether the content can be used now: it exists and can be opened for reading. A directory
     * is not available.
     */
    public boolean isAvailable(Context context) {
        if (!exists(context) || isDirectory(context)) return false;
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            return is != null;
        } catch (Exception e) {
            return false;
        } finally {
            CloseUtils.closeQuietly(is);
        }
    }

    /**
     * Deletes what the uri points at, a directory with its content; see ContentFiles.deleteUri.
     */
    public boolean delete(Context context) {
        if (uri == null) return false;
        return ContentFiles.deleteUri(context, uri);
    }
}
