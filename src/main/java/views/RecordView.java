package views;

import java.util.List;

import app.storage.FileRecord;
import callback.listeners.OperationListener;
import ui.ActivityCallback;

/**
 * The local record screen: it shows the records, progress text and message dialogs.
 */
public interface RecordView extends ActivityCallback, OperationListener {
    /**
     * Called on a worker thread with the records, newest first.
     */
    void showItems(List<FileRecord> records);
}
