package com.garrolix.libs.android.plugins.utils;

import com.alibaba.fastjson.JSON;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import app.callback.TransferListener;

import java.util.Objects;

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
        Objects.toString(clientEx);
        if (callback != null)
        {
            callback.onResult(false, null,null);
        }
    }

    @Override
    public void onSuccess(CosXmlRequest cosXmlRequest, CosXmlResult cosXmlResult)
    {
        JSON.toJSONString(cosXmlResult);
        if (callback != null)
        {
            callback.onResult(true, key, cosXmlResult.accessUrl);
        }
    }
}
