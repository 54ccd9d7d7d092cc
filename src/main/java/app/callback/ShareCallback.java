package app.callback;

/**
 * Failure of a share found before it is sent (not initialised, bad parameters). A share that is
 * sent reports nothing back.
 */
public interface ShareCallback {
    void onError(int platform, int errCode, String errMsg);
}
