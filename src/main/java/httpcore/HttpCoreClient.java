package httpcore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import http.ClientHook;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;

/**
 * The OkHttp client that http.HttpClient sends its requests with. Made with a Builder.
 */
public class HttpCoreClient {
    private final OkHttpClient client;

    HttpCoreClient(OkHttpClient client) {
        this.client = client;
    }

    public HttpCall newCall(Request request) {
        return new HttpCall(client.newCall(request));
    }

    /**
     * A builder that starts from this client's settings; the client it builds shares this one's
     * connections and threads.
     */
    public Builder newBuilder() {
        return new Builder(client.newBuilder());
    }

    public static class Builder {
        private final OkHttpClient.Builder builder;

        public Builder() {
            this(new OkHttpClient.Builder());
        }

        Builder(OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        public Builder protocols(List<HttpProtocol> protocols) {
            List<Protocol> list = new ArrayList<>();
            for (HttpProtocol protocol : protocols) {
                list.add(protocol.protocol);
            }
            builder.protocols(list);
            return this;
        }

        /**
         * The hook sees every request before it goes out.
         */
        public Builder hook(ClientHook hook) {
            builder.addInterceptor(hook);
            return this;
        }

        public HttpCoreClient build() {
            return new HttpCoreClient(builder.build());
        }
    }
}
