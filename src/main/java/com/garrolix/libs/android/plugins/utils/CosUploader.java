/*
 * Gets short-lived Tencent COS credentials from the app's API and turns them into a CosXmlService.
 * uploadFile then uses that service to put a local file into the bucket named by the response.
 * Both entry points first check app.isUserMissing and report (false, null, null) without sending
 * any request. The response's data object travels with the service to the callback, and uploadFile
 * reads bucket and uploadPath from it. Upload progress and the final result reach the
 * TransferListener, the result through UploadCallbackListener.
 */
package com.garrolix.libs.android.plugins.utils;

import com.alibaba.fastjson.JSONObject;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.crypto.ObjectMetadata;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import app.plugin.PluginApplication;
import app.util.FileUtils;
import app.util.TextUtils2;
import app.util2.Logger;

import app.callback.CosResultCallback;
import app.callback.TransferListener;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.renrofen.BasePresenter;
import net.renrofen.JsonApiCallback;

public abstract class CosUploader
{
    static final Logger logger = Logger.forClass(CosUploader.class);

    /**
     * Passes no duration, so expiry comes from the server's expiredTime or from the 300-second
     * default.
     */
    public static void fetchCredentials(PluginApplication app, CosResultCallback callback)
    {
        fetchCredentialsWithDuration(app, null, callback);
    }

    public static void fetchCredentialsWithDuration(PluginApplication app, Integer durationSeconds, CosResultCallback callback)
    {
        if (app.isUserMissing())
        {
            if (callback != null)
            {
                callback.onResult(false, null,  null);
            }
            return;
        }

        String url = app.getApiUrl() + "/api/infra/bucket/tx/config";
        // The presenter is only used here to build the device info and the request headers.
        BasePresenter basePresenter = new BasePresenter(app, null);

        // Prepare request parameters
        Map<String, Object> params = new HashMap<>();
        params.put("deviceInfo", basePresenter.buildDeviceInfo());

        // postJson passes the params through BunkerCrypto before sending; the reply arrives in the
        // callback below.
        HttpUtils.postJson(url, basePresenter.buildHeaders(), params, new JsonApiCallback<JSONObject>()
        {
            @Override
            public void onFailure(int status, String msg, JSONObject jsonData)
            {
                if (callback != null)
                {
                    callback.onResult(false, null,null);
                }
            }

            @Override
            public void onSuccess(JSONObject jsonObject)
            {
                int status = jsonObject.getIntValue("status");
                // A non-zero status goes through onFailure, so callers see the same result as a
                // transport failure.
                if (status != 0)
                {
                    String msg = jsonObject.getString("msg");
                    onFailure(status, msg, null);
                    return;
                }

                JSONObject data = jsonObject.getJSONObject("data");
                // With no callback, the credentials are never parsed and no service is built, so
                // the request has no effect beyond the network call.
                if (callback != null)
                {
                    // Parse temporary credentials from response
                    JSONObject credentialsJson = data.getJSONObject("credentials");
                    String secretId = credentialsJson.getString("tmpSecretId");
                    String secretKey = credentialsJson.getString("tmpSecretKey");
                    String token = credentialsJson.getString("sessionToken");

                    // Get expiration timestamp
                    Long startTime = data.getLong("startTime");
                    Long expiredTime = data.getLong("expiredTime");
                    String bucket = data.getString("bucket");
                    String region = data.getString("region");

                    // Use default expiration if not provided (5 minutes after start)
                    final Long finalStartTime;
                    final Long finalExpiredTime;
                    if (startTime == null)
                    {
                        // A missing startTime falls back to the current time in seconds, because
                        // the 300-second default and durationSeconds are added to it as seconds.
                        finalStartTime = System.currentTimeMillis() / 1000;
                    } else
                    {
                        finalStartTime = startTime;
                    }
                    if (expiredTime == null)
                    {
                        finalExpiredTime = finalStartTime + 300; // 5 minutes
                    } else
                    {
                        finalExpiredTime = expiredTime;
                    }

                    // If duration specified, use it instead
                    final Long exp = (durationSeconds != null) ? (finalStartTime + durationSeconds) : finalExpiredTime;

                    // Example for exp: startTime 1000 and durationSeconds 600 give 1600 whatever
                    // expiredTime says; with neither durationSeconds nor expiredTime, it is 1000 +
                    // 300 = 1300.
                    QCloudLifecycleCredentials credentials = new SessionQCloudCredentials(secretId, secretKey, token,
                            finalStartTime, exp);

                    // The provider hands back this same credentials object each time it is asked,
                    // so after exp passes the service gets no newer credentials from it.
                    BasicLifecycleCredentialProvider credentialProvider = new BasicLifecycleCredentialProvider()
                    {
                        @Override
                        protected QCloudLifecycleCredentials fetchNewCredentials()
                        {
                            return credentials;
                        }
                    };

                    // Create service configuration
                    CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                            .setRegion(region)
                            .isHttps(true)
                            .addNoSignHeaders("User-Agent")
                            .builder();

                    // Initialize COS service
                    CosXmlService cosXmlService = new CosXmlService(app, serviceConfig, credentialProvider);
                    // The raw data object is passed along so callers can read bucket, uploadPath
                    // and other fields.
                    callback.onResult(true, cosXmlService, data);
                }
            }
        });
    }


    public static void uploadFile(PluginApplication app, File file, TransferListener callback)
    {
        // The same check runs in fetchCredentialsWithDuration; both paths give the listener
        // (false, null, null).
        if (app.isUserMissing())
        {
            if(callback!=null)
            {
                callback.onResult(false, null,null);
            }
            return;
        }

        fetchCredentials(app, (success, cosXmlService, data) -> {
            // A failed credentials fetch ends the upload with (false, null, null) and no progress
            // calls.
            if (!success)
            {
                if (callback != null)
                {
                    callback.onResult(false, null,null);
                }
                return;
            }

            String srcPath = file.getAbsolutePath();
            // The key is uploadPath, "/", a 14-digit timestamp in seconds, "_" and a random part (so
            // that uploads in the same second get different keys), then the extension.
            String nowTxt = TextUtils2.formatDate(new Date(), "yyyyMMddHHmmss") + "_" + UUID.randomUUID().toString().substring(0, 8);
            // nowTxt is 14 digits, an underscore and 8 UUID characters, 23 characters in all.
            String ext = FileUtils.getExtension(srcPath);
            // The extension is appended directly, so any dot must come from getExtension.
            String newFileName = nowTxt + ext;

            // The final key is uploadPath + "/" + nowTxt + ext, with uploadPath taken verbatim
            // from the credentials response; this key is also what UploadCallbackListener reports
            // on success.
            newFileName = data.getString("uploadPath") + "/" + newFileName;

            // Upload file
            String contentType = FileUtils.getMimeType(file);
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(contentType);

            // The bucket comes from the response data; the region was already fixed in the service
            // config.
            PutObjectRequest request = new PutObjectRequest(data.getString("bucket"),
                    newFileName, srcPath);
            request.setMetadata(metadata);
            // Progress is forwarded as (progress, total) without change, and is skipped when no
            // listener was given.
            request.setProgressListener((progress, total) -> {
                if (callback != null)
                {
                    callback.onProgress(progress, total);
                }
            });

            // Execute upload
            cosXmlService.putObjectAsync(request, new UploadCallbackListener(callback,newFileName));
        });
    }
}
