package http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous GET, POST and download requests over an OkHttpClient (setClient), or over a
 * plain one shared by all HttpClients that have none. Header and parameter maps may be null;
 * entries with a null value are left out. Answers come to the callbacks on the client's threads.
 */
public class HttpClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static OkHttpClient defaultClient;

    private OkHttpClient client;

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    public void setConnectTimeout(int timeout, TimeUnit unit) {
        client = currentClient().newBuilder().connectTimeout(timeout, unit).build();
    }

    public void setReadTimeout(int timeout, TimeUnit unit) {
        client = currentClient().newBuilder().readTimeout(timeout, unit).build();
    }

    /**
     * GET url with params added to its query string.
     */
    public Call get(String url, Map<String, ?> headers, Map<String, ?> params, ErrorCallback callback) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            callback.onError(-1, "Bad URL: " + url);
            return null;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        Request request = newRequest(urlBuilder.build(), headers).get().build();
        Call call = currentClient().newCall(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * GET url and read the answer as text.
     */
    public Call fetch(String url, Map<String, ?> headers, StringCallback callback) {
        return get(url, headers, null, callback);
    }

    /**
     * POST body to url as JSON.
     */
    public Call post(String url, Map<String, ?> headers, byte[] body, ErrorCallback callback) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            callback.onError(-1, "Bad URL: " + url);
            return null;
        }
        Request request = newRequest(httpUrl, headers).post(RequestBody.create(body, JSON)).build();
        Call call = currentClient().newCall(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Transfers what url serves into file (a GET with headers), replacing the file's content.
     * reportProgress: whether onDownloadProgress is called (the caller shows the progress).
     * allowNetworkErrorMsg: whether a failure without an HTTP answer passes on the exception's
     * own text, rather than a plain "Network error". A file left half written is deleted.
     */
    public Call download(String url, Map<String, ?> headers, File file, boolean reportProgress, boolean allowNetworkErrorMsg, DownloadCallback<File> callback) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            callback.onError(-1, allowNetworkErrorMsg ? "Bad URL: " + url : "Network error", file);
            return null;
        }
        Request request = newRequest(httpUrl, headers).get().build();
        Call call = currentClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(-1, allowNetworkErrorMsg ? e.getMessage() : "Network error", file);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        callback.onError(response.code(), "HTTP " + response.code() + " " + response.message(), file);
                        return;
                    }
                    long total = body.contentLength();
                    callback.onStart(total);
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long current = 0;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            current += n;
                            if (reportProgress && total > 0) {
                                callback.onDownloadProgress(current, total);
                            }
                        }
                    } catch (IOException e) {
                        file.delete();
                        callback.onError(-1, allowNetworkErrorMsg ? e.getMessage() : "Network error", file);
                        return;
                    }
                }
                callback.onSuccess(file);
            }
        });
        return call;
    }

    private OkHttpClient currentClient() {
        if (client == null) {
            client = sharedDefaultClient();
        }
        return client;
    }

    private static synchronized OkHttpClient sharedDefaultClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient();
        }
        return defaultClient;
    }

    private static Request.Builder newRequest(HttpUrl url, Map<String, ?> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, ?> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    builder.header(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return builder;
    }
}
