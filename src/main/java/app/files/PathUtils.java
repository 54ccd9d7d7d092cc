package app.files;

import android.content.Context;
import android.os.Environment;

import com.garrolix.imagetools.R;

import app.util.TextUtils2;

/**
 * File paths as the user is shown them.
 */
public abstract class PathUtils {

    /**
     * The path, url-decoded, with the shared storage root replaced by its readable name; e.g.
     * "/storage/emulated/0/Download/a.jpg" becomes "Internal storage/Download/a.jpg".
     */
    public static String getDisplayPath(Context context, String path) {
        String displayPath = TextUtils2.urlDecodeWithCharset(path, "UTF-8");
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        return displayPath.replace(rootPath, context.getString(R.string.storage_root));
    }
}
