package pay;

import java.util.Map;

/**
 * Outcome of one payment attempt, reported by a PayChannel or by PaymentManager. Error codes: 1
 * unsupported channel or method, 2 QR code not created or bad order data, 3 cancelled by the user,
 * 4 payment failed, 5 payment pending (the message says why), 7 not a Google Play method, 8 polling
 * timed out.
 */
public interface PayCallback {
    /**
     * @param payMethod    the pay method the attempt was made with, e.g. "ALIPAY_APP"
     * @param resultParams channel specific result values (trade numbers, the Google Play order)
     */
    void onSuccess(String payMethod, Map resultParams);

    /**
     * @param payMethod    the pay method the attempt was made with
     * @param errorCode    one of the codes listed on this interface
     * @param errorMessage readable reason, may be null
     */
    void onFailure(String payMethod, int errorCode, String errorMessage);
}
