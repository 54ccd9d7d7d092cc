/*
 * Gets a share link for a local file, reusing an existing remote copy when the server already
 * knows the file's MD5. uploadFile moves the work onto AsyncExecutor, and findShareByMd5 asks the
 * server by hash. Only when that reports code 100010 does uploadThenShare export the file, after
 * which requestShareLink registers the uploaded path. Outcomes reach the optional callback as true
 * with a ShareInfo or as false with null.
 */
package app.imagetask;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.imagetools.PCApp;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.util2.Logger;
import crypto.HashUtils;
import app.callback.ResultCallback;
import app.callback.TransferListener;
import model.ShareInfo;
import net.renrofen.BasePresenter;
import net.renrofen.JsonApiCallback;
import processor.ShareHelper;
import app.util.AsyncExecutor;
import views.ShareView;

public class ShareUploadTask extends ExportTask implements ShareHelper {

    private static final Logger logger = Logger.forClass(ShareUploadTask.class);

    public ShareUploadTask(PCApp _app, ShareView view) {
        super(_app, view);
    }

    private void findShareByMd5(File file, ResultCallback callback) {
        try {
            // Any exception from hashing or from building the request lands in the catch below and
            // reports false.
            String md5 = HashUtils.md5(file).toLowerCase().trim();

            String url = application.getApiUrl() + "/api/mediatask/output/find/md5";

            BasePresenter basePresenter = new BasePresenter(application, null);

            Map<String, Object> reqBody = new HashMap<>();
            reqBody.put("deviceInfo", basePresenter.buildDeviceInfo());
            reqBody.put("accountId", application.getUser().getId());
            reqBody.put("md5", md5);

            Map<String, String> headers = basePresenter.buildHeaders();

            HttpUtils.postJson(url, headers, reqBody, new JsonApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject obj) {
                    int ret = obj.getIntValue("status");
                    if (ret == 0) {
                        JSONObject data = obj.getJSONObject("data");
                        ShareInfo si = new ShareInfo(data);
                        if (callback != null) {
                            callback.onComplete(true, si);
                        }
                    } else {
                        String msg = obj.getString("msg");
                        // A non-zero status goes to onError with its code, so a server status of
                        // 100010 also triggers the upload.
                        onError(ret, msg, null);
                    }
                }

                @Override
                public void onError(int code, String msg, JSONObject obj) {
                    if (code == 100010) {
                        // Passes the already computed hash on, so requestShareLink need not hash
                        // the file again.
                        uploadThenShare(file, md5, callback);
                        return;
                    }
                    if (callback != null) {
                        callback.onComplete(false, null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                // The callback may be null throughout, so each report is guarded.
                callback.onComplete(false, null);
            }
        }
    }

    private void uploadThenShare(File file, String md5, ResultCallback callback) {
        exportFile(file, new TransferListener() {
            @Override
            public void onResult(boolean success, String path, String fileName) {
                if (success) {
                    // The share record is created only after a successful export, using the
                    // export's remote path.
                    requestShareLink(file, md5, path, fileName, callback);
                } else {
                    if (callback != null) {
                        callback.onComplete(false, null);
                    }
                }
            }

            // Upload progress is ignored; callers see only the final result.
            @Override
            public void onProgress(long current, long total) {

            }
        });
    }

    private void requestShareLink(File file, String md5, String path, String fileName, ResultCallback callback) {
        String url = application.getApiUrl() + "/api/mediatask/output/create/share";

        BasePresenter basePresenter = new BasePresenter(application, null);

        Map<String, Object> reqBody = new HashMap<>();
        // Makes the remote path start with a slash: "media/a.png" becomes "/media/a.png", while
        // "/media/a.png" is kept.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        reqBody.put("deviceInfo", basePresenter.buildDeviceInfo());
        reqBody.put("accountId", application.getUser().getId());
        reqBody.put("md5", md5.toLowerCase().trim());
        reqBody.put("path", path);
        // fileSize is the local file's length in bytes at request time.
        reqBody.put("fileSize", file.length());

        Map<String, String> headers = basePresenter.buildHeaders();

        HttpUtils.postJson(url, headers, reqBody, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                int ret = obj.getIntValue("status");
                if (ret == 0) {
                    JSONObject data = obj.getJSONObject("data");
                    ShareInfo si = new ShareInfo(data);
                    if (callback != null) {
                        callback.onComplete(true, si);
                    }
                } else {
                    String msg = obj.getString("msg");
                    onError(ret, msg, null);
                }
            }

            @Override
            public void onError(int code, String msg, JSONObject obj) {
                // Every error here, including code 100010, reports false, so no upload is retried
                // from this point.
                if (callback != null) {
                    callback.onComplete(false, null);
                }
            }
        });
    }

    @Override
    public void uploadFile(File file, ResultCallback callback) {
        // Returns at once; the hashing and the requests run inside the executor task.
        AsyncExecutor.execute(() -> findShareByMd5(file, callback));
    }

}
