package httpcore;

import okhttp3.Protocol;

/**
 * The HTTP versions an HttpCoreClient may offer to servers.
 */
public enum HttpProtocol {
    HTTP_1_1(Protocol.HTTP_1_1);

    final Protocol protocol;

    HttpProtocol(Protocol protocol) {
        this.protocol = protocol;
    }
}
