/*
 * Removes a watermark through the remote image-processing API after uploading two files. process
 * starts a chain of three asynchronous steps: export the source, export the mask, then post a
 * dewatermark job naming both remote paths. Each step starts only from the previous step's success
 * callback. The view shows progress text for each upload and then receives either a MediaTask
 * result or an error, with hideLoading on every ending path.
 */
package app.imagetask;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.imagetools.PCApp;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.util2.Logger;
import app.callback.TransferListener;
import model.MediaTask;
import net.renrofen.JsonApiCallback;
import processor.DewatermarkProcessor;
import views.DewatermarkView;

public class DewatermarkTask extends ExportTask implements DewatermarkProcessor {

    private static final Logger logger = Logger.forClass(DewatermarkTask.class);

    private DewatermarkView dewatermarkView;

    public DewatermarkTask(PCApp _app, DewatermarkView view) {
        super(_app, view);
        this.dewatermarkView = view;
    }

    // Uploads the source image first, then the mask image
    private void processFile(File file, File maskFile) {
        dewatermarkView.showLoading(application.getString(2131887840, 0));
        exportFile(file, new TransferListener() {
            @Override
            public void onResult(boolean success, String path, String fileName) {
                if (success) {
                    // Passes the mask as the file to upload and carries the source's remote path
                    // forward, so requestDewatermark later gets the source path first and the mask
                    // path second.
                    uploadThenDewatermark(maskFile, path);
                } else {
                    dewatermarkView.showError(-1, application.getString(2131887680));
                    dewatermarkView.hideLoading();
                }
            }

            @Override
            public void onProgress(long current, long total) {
                // The percent is computed in long arithmetic: 512 of 2048 bytes gives 51200 / 2048
                // = 25.
                dewatermarkView.showLoading(application.getString(2131887840, (current * 100) / total));
            }
        });
    }

    /**
     * Posts one job with sync set to false, the source as the single input and the mask path in
     * params; a status of 0 yields a MediaTask built from data.
     */
    private void requestDewatermark(String filePath, String maskPath) {
        dewatermarkView.showLoading(2131887837);
        String url = application.getApiUrl() + "/api/image/proccess";
        Map<String, Object> params = new HashMap<>();
        params.put("action", "IMAGE_DEWATERMARK");
        params.put("maskImage", maskPath);

        Map<String, Object> reqBody = new HashMap<>();
        reqBody.put("deviceInfo", buildDeviceInfo());
        reqBody.put("accountId", application.getUser().getId());
        reqBody.put("sync", false);
        reqBody.put("inputs", new String[]{filePath});
        reqBody.put("params", params);

        HttpUtils.postJson(url, buildHeaders(), reqBody, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                int ret = obj.getIntValue("status");
                if (ret == 0) {
                    JSONObject data = obj.getJSONObject("data");
                    MediaTask ie = new MediaTask(data);
                    dewatermarkView.showResult(ie);
                    dewatermarkView.hideLoading();
                } else {
                    String msg = obj.getString("msg");
                    // A non-zero status is routed to the shared error branch, which shows a fixed
                    // message and ignores both msg and code.
                    onError(ret, msg, null);
                    dewatermarkView.hideLoading();
                }
            }

            @Override
            public void onError(int code, String msg, JSONObject obj) {
                dewatermarkView.showError(-1, application.getString(2131886176));
                dewatermarkView.hideLoading();
            }
        });

    }

    private void uploadThenDewatermark(File file, String sourcePath) {
        dewatermarkView.showLoading(application.getString(2131887824, 0));
        exportFile(file, new TransferListener() {
            @Override
            public void onResult(boolean success, String path, String fileName) {
                if (success) {
                    // Here file is the mask, so its uploaded path becomes maskPath.
                    requestDewatermark(sourcePath, path);
                } else {
                    dewatermarkView.showError(-1, application.getString(2131887679));
                    dewatermarkView.hideLoading();
                }
            }

            @Override
            public void onProgress(long current, long total) {
                dewatermarkView.showLoading(application.getString(2131887824, (current * 100) / total));
            }
        });
    }

    // =============公开方法

    @Override
    public void process(File sourceFile, File maskFile) {
        // Callers start the chain here; its outcome is reported only through the view.
        processFile(sourceFile, maskFile);
    }

}
