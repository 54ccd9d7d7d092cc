package http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sees every request of the client it is hooked into: a request that names no User-Agent goes
 * out with the device's (UserAgentUtils) instead of OkHttp's own.
 */
public class ClientHook implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("User-Agent") == null) {
            request = request.newBuilder().header("User-Agent", UserAgentUtils.getUserAgent()).build();
        }
        return chain.proceed(request);
    }
}
