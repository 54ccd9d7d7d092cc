package views;

import callback.listeners.OperationListener;
import model.MediaTask;
import view.ExportView;

/**
 * The watermark-removal screen: upload progress text (onText, onProgress), the end of the work
 * (onCancel2), and the outcome, the server task or an error.
 */
public interface DewatermarkView extends ExportView, OperationListener {
    void showResult(MediaTask task);

    void showError(int code, String msg);
}
