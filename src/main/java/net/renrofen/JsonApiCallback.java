package net.renrofen;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.utils.BunkerCrypto;

import app.account.AccountManager;
import app.plugin.PluginApplication;
import app.util.TextUtils2;
import app.util2.Logger;

import network.HttpCallback;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

/**
 * Callback for JSON-based API calls that decrypts and parses responses
 * and logs out on an HTTP 403 response. T is the parsed body's type, a JSONObject.
 */
public abstract class JsonApiCallback<T> extends HttpCallback<T> {

    private static final Logger logger = Logger.forClass(JsonApiCallback.class);

    @Override
    @SuppressWarnings("unchecked")
    public T parseResponse(byte[] body) {
        String bodyText = TextUtils2.bytesToUtf8String(body);
        // The body text is decrypted first, then the decrypted bytes are read as UTF-8 and parsed
        // as a JSON object.
        return (T) JSON.parseObject(TextUtils2.bytesToUtf8String(BunkerCrypto.decryptBytes(bodyText)));
    }

    /**
     * The failure hook, with the HTTP code (-1 when no answer came), the message and the parsed
     * body if there is one. Subclasses override it as onFailure, handleFailure or onError: each
     * hands on to the next, so the one a subclass overrides is called.
     */
    @Override
    public void onFailure(int code, String msg, T data) {
        handleFailure(code, msg, data);
    }

    public void handleFailure(int code, String msg, T data) {
        onError(code, msg, data);
    }

    public void onError(int code, String msg, T data) {
        // Last of the three: a subclass that overrides none of them leaves failures unanswered.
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
