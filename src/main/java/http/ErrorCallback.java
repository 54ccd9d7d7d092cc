package http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * What HttpClient's requests answer to: OkHttp's Callback, whose failures (no answer: no network,
 * refused, timed out; or a URL that cannot be sent) come to onError with code -1.
 * Subclasses read the answer in onResponse. Both run on the client's threads.
 */
public abstract class ErrorCallback implements Callback {

    @Override
    public void onFailure(Call call, IOException e) {
        onError(-1, e.getMessage());
    }

    public abstract void onError(int code, String message);
}
