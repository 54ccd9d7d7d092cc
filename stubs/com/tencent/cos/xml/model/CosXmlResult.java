/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which is not served here.
 * Only the members CosUploader and UploadCallbackListener call; uploads are stored on this machine
 * (see CosXmlService).
 */
package com.tencent.cos.xml.model;

/**
 * The result of a request: accessUrl is where the stored object can be read.
 */
public class CosXmlResult {
    public String accessUrl;
}
