package app.callback;

import java.util.Map;

/**
 * Outcome of a login started through AccountManager.loginWithType. On success the map holds what
 * the provider collected (an auth code and the like, empty when the login already finished on the
 * server); on failure the error code says why (1 not supported, 2 failed, 3 cancelled, 7 client
 * missing).
 */
public interface LoginCallback {
    void onSuccess(int loginType, Map data);

    void onError(int loginType, int errCode, String errMsg);
}
