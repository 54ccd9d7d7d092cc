package views;

import callback.listeners.OperationListener;
import model.MediaTask;
import view.ExportView;

/**
 * The watermark-removal screen: upload progress text (showLoading), the end of the work
 * (hideLoading), and the outcome, the server task or an error.
 */
public interface DewatermarkView extends ExportView, OperationListener {
    void showResult(MediaTask task);

    void showError(int code, String msg);
}
