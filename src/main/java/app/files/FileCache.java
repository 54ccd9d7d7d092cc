package app.files;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.utils.CosUploader;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import java.io.File;

import app.plugin.PluginApplication;
import app.util.TextUtils2;
import http.DownloadCallback;

/**
 * Local copies of files kept on the file host (the COS bucket), by their remote path: which
 * local file holds a remote file once it has been downloaded, and the download itself.
 */
public abstract class FileCache {

    private static final String PREFS_NAME = "remote_file_cache";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The local copy of the remote file, or null when there is none or it has been deleted since.
     */
    public static File getCachedFile(Context context, String remotePath) {
        String path = prefs(context).getString(remotePath, null);
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            prefs(context).edit().remove(remotePath).apply();
            return null;
        }
        return file;
    }

    public static void putCachedFile(Context context, String remotePath, File file) {
        prefs(context).edit().putString(remotePath, file.getAbsolutePath()).apply();
    }

    /**
     * Downloads the remote file into target and, on success, remembers it as the remote file's
     * local copy. The bucket's address comes with the upload credentials, so a signed-in account
     * is needed; the callback hears everything on a worker thread.
     */
    public static void downloadFile(PluginApplication app, String remotePath, File target, DownloadCallback<File> callback) {
        CosUploader.fetchCredentials(app, (success, cosXmlService, data) -> {
            if (!success) {
                callback.onError(-1, "No access to the file host", target);
                return;
            }
            String url = objectUrl(data, remotePath);
            HttpUtils.download(url, target, true, false, new DownloadCallback<File>() {
                @Override
                public void onStart(long total) {
                    callback.onStart(total);
                }

                @Override
                public void onDownloadProgress(long current, long total) {
                    callback.onDownloadProgress(current, total);
                }

                @Override
                public void onError(int code, String message, File file) {
                    callback.onError(code, message, file);
                }

                @Override
                public void onSuccess(File file) {
                    putCachedFile(app, remotePath, file);
                    callback.onSuccess(file);
                }
            });
        });
    }

    /**
     * The object's address: under the base url the server gives, or else at the bucket's public
     * COS host, https://{bucket}.cos.{region}.myqcloud.com/{key}.
     */
    private static String objectUrl(JSONObject data, String remotePath) {
        String key = remotePath.startsWith("/") ? remotePath.substring(1) : remotePath;
        String baseUrl = data.getString("baseUrl");
        if (TextUtils2.isEmpty(baseUrl)) {
            baseUrl = "https://" + data.getString("bucket") + ".cos." + data.getString("region") + ".myqcloud.com";
        }
        return baseUrl + "/" + key;
    }
}
