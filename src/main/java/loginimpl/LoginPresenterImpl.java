/*
 * Each public login method fills a parameter map for its provider and hands it, with a login type
 * number, to login, which adds device info, strips the token header, posts the map as JSON and
 * sends the reply to the screen. The same login type comes back to the screen in onLoginSuccess.
 * Every screen callback goes through runOnUiThreadSafe instead of being called directly on the
 * view. The application's current user is both read (anonymous login) and replaced (every other
 * login) here.
 */
package loginimpl;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.login.activity.UnifyLoginActivity;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import app.account.AccountManager;
import app.plugin.PluginApplication;
import login.LoginPresenter;
import net.renrofen.BasePresenter;
import net.renrofen.JsonApiCallback;
import user.UserInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts each provider's result to the API's login endpoint for that provider
 * (/api/app/account/login/wx, qq, dy, google, facebook, pwd). Like AccountManager's own logins,
 * the request goes without the token header, and on status 0 the returned user's token and id are
 * saved before the user is set and the screen is told.
 */
public class LoginPresenterImpl extends BasePresenter implements LoginPresenter {

    /**
     * The screen that receives every success and failure; it is set once in the constructor and
     * never changes.
     */
    private final UnifyLoginActivity loginView;

    public LoginPresenterImpl(PluginApplication application, UnifyLoginActivity loginView) {
        super(application, null);
        this.loginView = loginView;
    }

    @Override
    public void loginWeixin(String code) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("code", code);
        // The login type numbers passed to login (1 wx, 2 qq, 7 dy, 4 google, 5 facebook, 6 pwd)
        // come back unchanged in onLoginSuccess, so the screen can tell which provider finished.
        login(1, "/api/app/account/login/wx", paramMap);
    }

    @Override
    public void loginQq(String accessToken) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("accessToken", accessToken);
        login(2, "/api/app/account/login/qq", paramMap);
    }

    @Override
    public void loginDouyin(String authCode, String grantedPermissions) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("code", authCode);
        paramMap.put("scopes", grantedPermissions);
        login(7, "/api/app/account/login/dy", paramMap);
    }

    @Override
    public void loginGoogle(String familyName, String givenName) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("familyName", familyName);
        paramMap.put("givenName", givenName);
        login(4, "/api/app/account/login/google", paramMap);
    }

    @Override
    public void loginFacebook(String accessToken, String appId, String userId, String name, String email) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("accessToken", accessToken);
        paramMap.put("appId", appId);
        paramMap.put("userId", userId);
        paramMap.put("name", name);
        paramMap.put("email", email);
        login(5, "/api/app/account/login/facebook", paramMap);
    }

    @Override
    public void loginPassword(String account, String password, String captchaCode) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("account", account);
        paramMap.put("password", password);
        paramMap.put("captchaCode", captchaCode);
        login(6, "/api/app/account/login/pwd", paramMap);
    }

    /**
     * AccountManager has already signed in anonymously (login type 9, which reports success only
     * after it set the user), so no second account is requested: the user it set is the result.
     */
    @Override
    public void loginAnonymous() {
        UserInfo user = application.getUser();
        if (user != null) {
            loginView.runOnUiThreadSafe(() -> loginView.onLoginSuccess(9, user));
        } else {
            // With no user set, the failure is reported with code 2 and a fixed message rather
            // than by requesting an account.
            loginView.runOnUiThreadSafe(() -> loginView.onLoginFailed(2, "login faild"));
        }
    }

    private void login(int loginType, String path, Map<String, Object> paramMap) {
        // deviceInfo is added to every provider's map here, so no single provider method has to
        // add it.
        paramMap.put("deviceInfo", buildDeviceInfo());
        Map<String, Object> headersMap = buildHeaders();
        // buildHeaders is used for its other headers; only the token header is taken out, because
        // the request asks for a new token.
        headersMap.remove("xgm-token");
        HttpUtils.postJson(application.getApiUrl() + path, headersMap, paramMap, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resObj) {
                // isSuccess picks the branch; only a successful reply is read into a UserInfo from
                // its data object.
                if (isSuccess(resObj)) {
                    UserInfo user = new UserInfo(resObj.getJSONObject("data"));
                    AccountManager.getInstance().saveUserToken(application, user.getToken());
                    AccountManager.getInstance().saveAccountId(application, user.getAccountId());

                    application.setUser(user);

                    loginView.runOnUiThreadSafe(() -> loginView.onLoginSuccess(loginType, user));
                } else {
                    // A reply that arrived but was refused passes the server's status and msg on
                    // as the error code and message.
                    int status = resObj.getIntValue("status");
                    String msg = resObj.getString("msg");
                    loginView.runOnUiThreadSafe(() -> loginView.onLoginFailed(status, msg));
                }
            }

            @Override
            public void onFailure(int code, String msg, JSONObject resObj) {
                // A failure reported by the HTTP callback passes its code and message on
                // unchanged; the reply object is not read.
                loginView.runOnUiThreadSafe(() -> loginView.onLoginFailed(code, msg));
            }
        });
    }
}
