/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which is not served here.
 * Only the members CosUploader and UploadCallbackListener call; uploads are stored on this machine
 * (see CosXmlService).
 */
package com.tencent.qcloud.core.auth;

/**
 * Credentials that are good for a limited time.
 */
public interface QCloudLifecycleCredentials {
    /**
     * Whether they have not yet expired.
     */
    boolean isValid();
}
