/*
 * Defines the contract each social platform plugin implements: init configures it from a params
 * map, login, share and the other actions report through their callbacks, and onActivityResult
 * lets the host route results back to the plugin.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;

import java.util.Map;

import app.callback.CustomerServiceCallback;
import app.callback.LoginCallback;
import app.callback.MiniProgramCallback;
import app.callback.ShareCallback;

public interface SocialPlugin {

    void init(Context context, Map params);

    /**
     * Returns true when the plugin consumed the result.
     */
    boolean onActivityResult(Activity activity, int requestCode,
                             int resultCode, Intent data);

    void share(Activity activity, Map params, ShareCallback callback);

    void login(Activity activity, Map params, LoginCallback callback);

    void callMethod(Context context, Map params, CustomerServiceCallback callback);

    void openApp(Context context, Map params, MiniProgramCallback callback);

    void loadData(Activity activity, OnLoadDataCallback callback);
}
