/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask. The Alipay SDK is not served to this
 * build, so this class keeps only the member the app calls and answers every payment as cancelled
 * by the user (resultStatus 6001): nothing is ever paid through it.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * The real call blocks while the Alipay app or page takes the payment. This one returns at
     * once with the "user cancelled" status.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "Alipay is not available on this device");
        return result;
    }
}
