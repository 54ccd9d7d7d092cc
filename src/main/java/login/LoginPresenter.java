package login;

/**
 * Server side of the login screen: exchanges what a provider handed back (an auth code, a token,
 * a password) for an account at the API. The result goes to the screen's onLoginSuccess or
 * onLoginFailed.
 */
public interface LoginPresenter {
    void loginWeixin(String code);

    void loginQq(String accessToken);

    void loginDouyin(String authCode, String grantedPermissions);

    void loginGoogle(String familyName, String givenName);

    void loginFacebook(String accessToken, String appId, String userId, String name, String email);

    void loginPassword(String account, String password, String captchaCode);

    void loginAnonymous();
}
