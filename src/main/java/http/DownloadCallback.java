package http;

/**
 * Follows a download into a file (HttpClient.download). T is what the download makes, the target
 * File. Called on the client's threads.
 */
public abstract class DownloadCallback<T> {

    /**
     * The server answered; total is the size in bytes, or -1 when it did not say.
     */
    public abstract void onStart(long total);

    /**
     * Bytes written so far; only called when the total is known.
     */
    public abstract void onDownloadProgress(long current, long total);

    /**
     * code is the HTTP status, or -1 when no answer came or the file could not be written.
     */
    public abstract void onError(int code, String message, T target);

    public abstract void onSuccess(T target);
}
