package app.callback;

/**
 * Failure of a mini program launch. A launch that goes ahead reports nothing back.
 */
public interface MiniProgramCallback {
    void onError(int platform, int errCode, String errMsg);
}
