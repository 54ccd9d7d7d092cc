package app.util2;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.util.CloseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Tells the kinds of uri apart: file uris, Storage Access Framework documents and trees, and
 * MediaStore items.
 */
public abstract class UriFileUtils
{
    public static boolean isFileUri(Uri uri)
    {
        return uri != null && ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme());
    }

    /**
     * A uri from a document provider, single or inside a tree.
     */
    public static boolean isDocumentUri(Context context, Uri uri)
    {
        return uri != null && DocumentsContract.isDocumentUri(context, uri);
    }

    /**
     * A document provider uri of one document, not one inside a granted tree.
     */
    public static boolean isSingleDocumentUri(Context context, Uri uri)
    {
        return isDocumentUri(context, uri) && !isTreeUri(uri);
    }

    /**
     * A uri granted on a directory tree (content://authority/tree/...), with or without a document
     * part after it. Read from the path, the way DocumentsContract.isTreeUri does from API 24 on.
     */
    public static boolean isTreeUri(Uri uri)
    {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) return false;
        List<String> paths = uri.getPathSegments();
        return paths.size() >= 2 && "tree".equals(paths.get(0));
    }

    public static boolean isMediaUri(Context context, Uri uri)
    {
        return uri != null && ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())
                && MediaStore.AUTHORITY.equalsIgnoreCase(uri.getAuthority());
    }

    /**
     * Copies the uri's content into the file, replacing what it held. Progress goes to callback,
     * which may be null. False if the uri can't be opened or the copy fails.
     */
    public static boolean copyToFile(Context context, Uri uri, File file, ContentFiles.ProgressListener callback)
    {
        InputStream is = null;
        OutputStream os = null;
        try
        {
            is = context.getContentResolver().openInputStream(uri);
            os = new FileOutputStream(file);
            return ContentFiles.copyStream(is, os, callback);
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        } finally
        {
            CloseUtils.closeQuietly(is);
            CloseUtils.closeQuietly(os);
        }
    }
}
