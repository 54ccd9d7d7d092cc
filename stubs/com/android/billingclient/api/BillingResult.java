/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, v4 API shape), which is not
 * served to this build. Only the members GooglePay calls are here. Google Play is never available
 * through it: the connection reports BILLING_UNAVAILABLE and nothing is ever bought.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
