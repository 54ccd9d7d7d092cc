/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which is not served here.
 * Only the members CosUploader and UploadCallbackListener call; uploads are stored on this machine
 * (see CosXmlService).
 */
package com.tencent.cos.xml.crypto;

/**
 * Metadata sent with an object.
 */
public class ObjectMetadata {
    private String contentType;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
