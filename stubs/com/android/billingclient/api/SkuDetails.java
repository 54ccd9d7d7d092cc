/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, v4 API shape), which is not
 * served to this build. Only the members GooglePay calls are here. Google Play is never available
 * through it: the connection reports BILLING_UNAVAILABLE and nothing is ever bought.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }
}
