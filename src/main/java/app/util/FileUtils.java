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
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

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

    /**
     * The whole file as UTF-8 text; null when it cannot be read.
     */
    public static String readText(File file) {
        try {
            return readString(new FileInputStream(file), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the file's content with text in UTF-8. Returns false when it cannot be written.
     */
    public static boolean writeText(String text, File file) {
        return writeBytes(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), file);
    }

    /**
     * Replaces the file's content with the bytes. Returns false when it cannot be written.
     */
    public static boolean writeBytes(byte[] bytes, File file) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(bytes);
            os.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            CloseUtils.closeQuietly(os);
        }
    }

    /**
     * Copies everything left in is to os. Neither stream is closed.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) {
            os.write(buffer, 0, n);
        }
        os.flush();
    }

    /**
     * A usable file name: not empty, not "." or "..", and free of the characters file systems
     * refuse (/ \ : * ? " < > | and control characters).
     */
    public static boolean isValidFileName(String name) {
        if (name == null || name.trim().isEmpty() || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The MIME type for an extension given with or without its dot; "application/octet-stream"
     * when it is unknown.
     */
    public static String getMimeTypeFromExtension(String ext) {
        String name = ext == null ? "" : ext.trim();
        String mimeType = getMimeTypeFromName(name.startsWith(".") ? "file" + name : "file." + name);
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * A size for people to read: "512 B", "1.5 KB", "2.3 MB", "1.20 GB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format(java.util.Locale.ROOT, "%.1f KB", size / 1024d);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(java.util.Locale.ROOT, "%.1f MB", size / (1024d * 1024));
        }
        return String.format(java.util.Locale.ROOT, "%.2f GB", size / (1024d * 1024 * 1024));
    }

    /**
     * Extensions, with their dot, of the pictures the tools work on. Lookups ignore case, so
     * ".JPG" is found too.
     */
    public static final Set<String> IMAGE_EXTENSIONS = extensionSet(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".heic", ".heif", ".tif", ".tiff", ".ico");

    /**
     * Video extensions, with their dot; lookups ignore case.
     */
    public static final Set<String> VIDEO_EXTENSIONS = extensionSet(".mp4", ".3gp", ".mkv", ".mov", ".avi", ".webm", ".flv", ".wmv", ".m4v", ".ts");

    /**
     * Audio extensions, with their dot; lookups ignore case.
     */
    public static final Set<String> AUDIO_EXTENSIONS = extensionSet(".mp3", ".wav", ".aac", ".m4a", ".ogg", ".flac", ".amr", ".wma", ".opus");

    private static Set<String> extensionSet(String... extensions) {
        Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        set.addAll(Arrays.asList(extensions));
        return Collections.unmodifiableSet(set);
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /**
     * A regular file on this device's file system that is there now (not a directory, not a
     * content uri).
     */
    public static boolean isLocalFile(File file) {
        return file != null && file.isFile();
    }

    /**
     * Deletes the file, or the directory with everything in it. True when nothing is left.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * The size in bytes of a file, or of everything under a directory; 0 when it does not exist.
     */
    public static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0L;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    public static boolean isImageName(String fileName) {
        return IMAGE_EXTENSIONS.contains(getExtension(fileName));
    }

    public static boolean isVideoName(String fileName) {
        return VIDEO_EXTENSIONS.contains(getExtension(fileName));
    }

    public static boolean isAudioName(String fileName) {
        return AUDIO_EXTENSIONS.contains(getExtension(fileName));
    }

    /**
     * Whether the tools can work on a file of this name: a picture of a known format.
     */
    public static boolean isSupportedFile(String fileName) {
        return isImageName(fileName);
    }

    /**
     * A local file with content, which can be uploaded to make a share link.
     */
    public static boolean isShareableFile(File file) {
        return isLocalFile(file) && file.length() > 0;
    }

    /**
     * A file the app may not hand on: none, or one it cannot read.
     */
    public static boolean isRestrictedFile(File file) {
        return file == null || (file.exists() && !file.canRead());
    }

    /**
     * A name of a video: converting one is the watermark-removal job, not a picture
     * conversion.
     */
    public static boolean isSpecialFileName(String fileName) {
        return isVideoName(fileName);
    }
}
