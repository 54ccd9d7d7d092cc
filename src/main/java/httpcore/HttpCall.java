package httpcore;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * One request made by an HttpCoreClient. It runs once enqueued; cancel stops it.
 */
public class HttpCall {
    private final Call call;

    HttpCall(Call call) {
        this.call = call;
    }

    /**
     * Runs the request on the client's threads and hands the answer or the failure to callback.
     */
    public void enqueue(Callback callback) {
        call.enqueue(callback);
    }

    public void cancel() {
        call.cancel();
    }
}
