package views;

import java.util.List;

import app.storage.MediaInfo;
import callback.listeners.OperationListener;
import ui.ActivityCallback;

/**
 * The screen of the scale presets: onReset while they load, showHistory with the list (on a
 * worker thread), then onCancel2.
 */
public interface TemplateView extends ActivityCallback, OperationListener {
    void showHistory(List<MediaInfo> items);
}
