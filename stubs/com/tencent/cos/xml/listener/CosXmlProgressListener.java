/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which is not served here.
 * Only the members CosUploader and UploadCallbackListener call; uploads are stored on this machine
 * (see CosXmlService).
 */
package com.tencent.cos.xml.listener;

public interface CosXmlProgressListener {
    /**
     * Bytes sent so far of target.
     */
    void onProgress(long complete, long target);
}
