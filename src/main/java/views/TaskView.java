package views;

import callback.listeners.OperationListener;
import ui.ActivityCallback;

/**
 * The screen a task presenter reports to: progress text, dialogs and the end of the work.
 */
public interface TaskView extends ActivityCallback, OperationListener {
}
