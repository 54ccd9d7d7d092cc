/*
 * Reports a transfer's outcome with message and detail, plus progress sizes.
 */
package app.callback;

public interface TransferListener {
    void onResult(boolean success, String message, String detail);

    void onProgress(long currentSize, long totalSize);
}
