package views;

import java.util.List;

import app.storage.MediaInfo;
import callback.listeners.OperationListener;
import ui.ActivityCallback;

/**
 * The screen of the scale presets: showLoading while they load, showHistory with the list (on a
 * worker thread), then hideLoading.
 */
public interface TemplateView extends ActivityCallback, OperationListener {
    void showHistory(List<MediaInfo> items);
}
