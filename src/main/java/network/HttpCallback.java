package network;

import java.io.IOException;

import http.ErrorCallback;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads the whole answer and turns it into a T with parseResponse. A 2xx answer that parses
 * goes to onSuccess; anything else goes to onFailure with the HTTP code (-1 when no answer
 * came), a message and the parsed body when there is one.
 */
public abstract class HttpCallback<T> extends ErrorCallback {

    public abstract T parseResponse(byte[] body);

    public abstract void onSuccess(T data);

    public abstract void onFailure(int code, String message, T data);

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        byte[] body;
        try (ResponseBody responseBody = response.body()) {
            body = responseBody == null ? new byte[0] : responseBody.bytes();
        }
        T data = null;
        String message = response.isSuccessful() ? "Empty response" : response.message();
        try {
            if (body.length > 0) {
                data = parseResponse(body);
            }
        } catch (RuntimeException ex) {
            if (response.isSuccessful()) {
                message = "Bad response: " + ex.getMessage();
            }
        }
        if (response.isSuccessful() && data != null) {
            onSuccess(data);
        } else {
            onFailure(response.code(), message, data);
        }
    }

    @Override
    public void onError(int code, String message) {
        onFailure(code, message, null);
    }
}
