package http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads the answer as text: onSuccess for a 2xx answer, fail otherwise with the HTTP code, its
 * message and the body (null when no answer came).
 */
public abstract class StringCallback extends ErrorCallback {

    public abstract void onSuccess(String result);

    public abstract void fail(int status, String msg, String body);

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body;
        try (ResponseBody responseBody = response.body()) {
            body = responseBody == null ? "" : responseBody.string();
        }
        if (response.isSuccessful()) {
            onSuccess(body);
        } else {
            fail(response.code(), response.message(), body);
        }
    }

    @Override
    public void onError(int code, String message) {
        fail(code, message, null);
    }
}
