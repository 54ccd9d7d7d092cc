package listener;

import user.UserInfo;

/**
 * Result of the server-side login that the login presenter runs once a provider has returned its
 * code: the signed-in user, or an error code and message.
 */
public interface ErrorListener {
    void onLoginSuccess(int loginType, UserInfo userInfo);

    void onLoginFailed(int errorCode, String errorMessage);
}
