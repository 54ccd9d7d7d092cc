package view;

import ui.ActivityCallback;

/**
 * The screen of a save job; called on a worker thread.
 */
public interface SaveView extends ActivityCallback {
    void onSaveStart(int total);

    void onSaveProgress(int current, int total);

    void onSaveFinished(int successCount, int errorCount, int total);
}
