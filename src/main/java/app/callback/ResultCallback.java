package app.callback;

import model.ShareInfo;

public interface ResultCallback {
    /**
     * Reports whether the operation succeeded, along with its ShareInfo (null on failure).
     */
    void onComplete(boolean success, ShareInfo shareInfo);
}
