/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, v4 API shape), which is not
 * served to this build. Only the members GooglePay calls are here. Google Play is never available
 * through it: the connection reports BILLING_UNAVAILABLE and nothing is ever bought.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        json = new JSONObject(jsonPurchaseInfo);
    }

    /**
     * Google's purchase JSON keeps 0 for purchased and 4 for pending.
     */
    public int getPurchaseState() {
        switch (json.optInt("purchaseState", 1)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }
}
