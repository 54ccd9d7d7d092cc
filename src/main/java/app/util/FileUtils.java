package app.util;

import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public abstract class FileUtils {

    /**
     * Reads the whole stream as text in the given charset and closes it, also when reading fails.
     */
    public static String readString(InputStream is, String charset) throws IOException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                baos.write(buffer, 0, n);
            }
            return baos.toString(charset);
        } finally {
            CloseUtils.closeQuietly(is);
        }
    }

    /**
     * The extension with its leading dot, in the case the name has it: "photo.JPG" gives ".JPG".
     * A name without a dot, or a null name, gives "".
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int index = fileName.lastIndexOf('.');
        return index < 0 ? "" : fileName.substring(index);
    }

    /**
     * Copies the content of from into to, replacing what to held. The parent directory of to must
     * exist. Returns false, leaving a partial target behind, if reading or writing fails.
     */
    public static boolean copyFile(File from, File to) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(from);
            os = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            os.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            CloseUtils.closeQuietly(is);
            CloseUtils.closeQuietly(os);
        }
    }

    /**
     * The MIME type for the file's extension, e.g. "image/jpeg" for "a.jpg"; null for a null file
     * or an unknown extension.
     */
    public static String getMimeType(File file) {
        if (file == null) {
            return null;
        }
        return getMimeTypeFromName(file.getName());
    }

    /**
     * The MIME type for the extension at the end of a url or uri text; null if it has none or it
     * is unknown. A content uri without an extension therefore gives null.
     */
    public static String getMimeTypeFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (ext == null || ext.isEmpty()) {
            return null;
        }
        return getMimeTypeFromName("file." + ext);
    }

    /**
     * Asks the platform's MIME table first and then the JVM's file name map.
     */
    private static String getMimeTypeFromName(String name) {
        String ext = getExtension(name);
        if (ext.length() > 1) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1).toLowerCase());
            if (mimeType != null) {
                return mimeType;
            }
        }
        return URLConnection.guessContentTypeFromName(name.toLowerCase());
    }
}
