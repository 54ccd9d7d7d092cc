package net.renrofen;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.utils.BunkerCrypto;

import app.account.AccountManager;
import app.plugin.PluginApplication;
import app.util.TextUtils2;
import app.util2.Logger;

import network.HttpCallback;

import http.Call;
import http.Response;

import java.io.IOException;

/**
 * Callback for JSON-based API calls that decrypts and parses responses
 * and logs out on an HTTP 403 response.
 */
public abstract class JsonApiCallback extends HttpCallback<JSONObject> {

    private static final Logger logger = Logger.forClass(JsonApiCallback.class);

    @Override
    public JSONObject parseResponse(byte[] body) {
        String bodyText = TextUtils2.bytesToUtf8String(body);
        // The body text is decrypted first, then the decrypted bytes are read as UTF-8 and parsed
        // as a JSON object.
        return JSON.parseObject(TextUtils2.bytesToUtf8String(BunkerCrypto.decryptBytes(bodyText)));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        int httpCode = response.code();
        // The code is read before super handles the response; logout on 403 happens only after
        // that handling returns.
        super.onResponse(call, response);
        if (httpCode == 403) {
            AccountManager.getInstance().logout(PluginApplication.getInstance());
        }
    }
}
