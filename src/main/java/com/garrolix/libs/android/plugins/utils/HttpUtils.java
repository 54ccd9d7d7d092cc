/*
 * Static front for one shared HttpClient offering downloads, GET and JSON POST. postJson
 * serialises the map with fastjson, passes the text through BunkerCrypto.bytesToString and sends
 * the bytes of that result as the body. The underlying OkHttpClient uses 20-second connect, read
 * and write timeouts, HTTP/1.1 only and a ClientHook interceptor.
 */
package com.garrolix.libs.android.plugins.utils;

import http.ClientHook;
import http.DownloadCallback;
import http.ErrorCallback;
import http.HttpClient;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * One shared HttpClient backed by an OkHttpClient that is built once, when the class loads.
 */
public abstract class HttpUtils
{
    private static final HttpClient client = new HttpClient();

    static
    {
        client.setClient(createClient());
    }

    public static Call download(String url, File file, boolean reportProgress, boolean allowNetworkErrorMsg, DownloadCallback callback)
    {
        // This overload sends a new empty header map rather than null.
        return client.download(url, new HashMap<>(), file, reportProgress, allowNetworkErrorMsg, callback);
    }

    public static Call download(String url, Map<String, ?> headers, File file, boolean reportProgress, boolean allowNetworkErrorMsg, DownloadCallback callback)
    {
        return client.download(url, headers, file, reportProgress, allowNetworkErrorMsg, callback);
    }

    public static void get(String url, Map<String, Object> params, ErrorCallback callback)
    {
        // GET requests carry no headers.
        client.get(url, null, params, callback);
    }

    public static void postJson(String url, Map<String, ?> headers, Map<String, ?> props, ErrorCallback callback)
    {
        String content = JSON.toJSONString(props);
        // Both getBytes calls use the platform default charset.
        content = BunkerCrypto.bytesToString(content.getBytes());
        client.post(url,headers,content.getBytes(),callback);
    }

    private static OkHttpClient createClient()
    {
        try
        {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(20, TimeUnit.SECONDS);
            builder.writeTimeout(20, TimeUnit.SECONDS);

            // Limiting protocols to HTTP/1.1 keeps OkHttp from negotiating HTTP/2.
            builder.protocols(Arrays.asList(Protocol.HTTP_1_1));
            ClientHook hook = new ClientHook();
            builder.addInterceptor(hook);
            return builder.build();
        }
        catch (Exception ex)
        {
            // On any builder error the stack trace is printed and null is returned, and that null
            // is what setClient receives.
            ex.printStackTrace();
            return null;
        }
    }
}
