package app.callback;

import java.util.Map;

/**
 * Outcome of opening a customer-service chat through a login provider.
 */
public interface CustomerServiceCallback {
    void onSuccess(int platform, Map result);

    void onError(int platform, int errCode, String errMsg);
}
