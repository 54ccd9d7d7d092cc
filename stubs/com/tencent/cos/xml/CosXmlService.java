/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which is not served here.
 * Only the members CosUploader and UploadCallbackListener call. Instead of sending an object to
 * the cloud, it stores it on this machine under <root>/<bucket>/<key>, where the app's API
 * stand-in can serve it. <root> is the system property cos.standin.dir, or <java.io.tmpdir>/cos.
 * The access URL has the real service's form: http(s)://<bucket>.cos.<region>.myqcloud.com/<key>.
 */
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CosXmlService {
    /** errorCode of a CosXmlClientException: the bucket or key cannot name a stored object. */
    public static final int BAD_REQUEST = 10000;
    /** errorCode of a CosXmlClientException: the file could not be read or stored. */
    public static final int IO_ERROR = 10001;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "cos-standin");
        thread.setDaemon(true);
        return thread;
    });

    private final CosXmlServiceConfig config;
    private final BasicLifecycleCredentialProvider credentialProvider;

    public CosXmlService(Context context, CosXmlServiceConfig config, BasicLifecycleCredentialProvider credentialProvider) {
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    /**
     * Stores the request's file on a background thread, then calls listener there.
     */
    public void putObjectAsync(PutObjectRequest request, CosXmlResultListener listener) {
        EXECUTOR.execute(() -> {
            CosXmlResult result;
            try {
                result = putObject(request);
            } catch (CosXmlClientException e) {
                listener.onFail(request, e, null);
                return;
            } catch (CosXmlServiceException e) {
                listener.onFail(request, null, e);
                return;
            }
            listener.onSuccess(request, result);
        });
    }

    private CosXmlResult putObject(PutObjectRequest request) throws CosXmlClientException, CosXmlServiceException {
        QCloudLifecycleCredentials credentials = credentialProvider.getCredentials();
        if (credentials == null || !credentials.isValid()) {
            throw new CosXmlServiceException("ExpiredToken", "The credentials are missing or have expired");
        }

        String bucket = request.getBucket();
        String key = request.getCosPath() == null ? "" : request.getCosPath().replaceAll("^/+", "");
        if (bucket == null || bucket.isEmpty() || bucket.contains("/") || bucket.equals("..")
                || key.isEmpty() || ("/" + key + "/").contains("/../")) {
            throw new CosXmlClientException(BAD_REQUEST, "Bad bucket or key: " + bucket + ", " + key);
        }

        File src = new File(request.getSrcPath());
        File target = new File(new File(rootDir(), bucket), key);
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new CosXmlClientException(IO_ERROR, "Cannot create " + parent);
        }

        CosXmlProgressListener progressListener = request.getProgressListener();
        long total = src.length();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long complete = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                complete += n;
                if (progressListener != null) {
                    progressListener.onProgress(complete, total);
                }
            }
        } catch (IOException e) {
            target.delete();
            throw new CosXmlClientException(IO_ERROR, e.getMessage());
        }

        CosXmlResult result = new CosXmlResult();
        result.accessUrl = (config.isHttps() ? "https" : "http") + "://" + bucket + ".cos." + config.getRegion()
                + ".myqcloud.com/" + key;
        return result;
    }

    private static File rootDir() {
        String dir = System.getProperty("cos.standin.dir");
        if (dir == null || dir.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "cos");
        }
        return new File(dir);
    }
}
