/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which is not served here.
 * Only the members CosUploader and UploadCallbackListener call; uploads are stored on this machine
 * (see CosXmlService).
 */
package com.tencent.cos.xml.exception;

/**
 * A request that failed on this side: a bad key, or a file that could not be read or stored.
 */
public class CosXmlClientException extends Exception {
    public final int errorCode;

    public CosXmlClientException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
