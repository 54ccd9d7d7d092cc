package callbacks;

/**
 * Result of a server call that creates or changes something (an order, a redeemed code, a pushed
 * token). The code is the server status, or the transport error code when the request failed.
 *
 * @param <T> type of the result object
 */
public interface OrderCallback<T> {
    /**
     * @param success true when the server answered with status 0
     * @param result  the parsed result, null on failure
     * @param code    server status or transport error code
     */
    void onResult(boolean success, T result, int code);
}
