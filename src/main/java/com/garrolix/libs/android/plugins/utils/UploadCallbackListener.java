package com.garrolix.libs.android.plugins.utils;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import app.callback.TransferListener;

/**
 * Turns a COS upload result into a TransferListener call. Success passes the object key and
 * accessUrl; failure passes (false, null, null) with no exception details.
 */
class UploadCallbackListener implements CosXmlResultListener
{
    final TransferListener callback;
    final String key;
    UploadCallbackListener(TransferListener callback, String key)
    {
        this.callback = callback;
        this.key = key;
    }

    @Override
    public void onFail(CosXmlRequest cosXmlRequest, CosXmlClientException clientEx, CosXmlServiceException serviceEx)
    {
        if (callback != null)
        {
            callback.onResult(false, null,null);
        }
    }

    @Override
    public void onSuccess(CosXmlRequest cosXmlRequest, CosXmlResult cosXmlResult)
    {
        if (callback != null)
        {
            callback.onResult(true, key, cosXmlResult.accessUrl);
        }
    }
}
