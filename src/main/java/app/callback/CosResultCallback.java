/*
 * Callback giving success, the COS XML service and a JSON parameter object.
 */
package app.callback;

import com.alibaba.fastjson.JSONObject;
import com.tencent.cos.xml.CosXmlService;

public interface CosResultCallback {
    void onResult(boolean success, CosXmlService cosXmlService, JSONObject param);
}
