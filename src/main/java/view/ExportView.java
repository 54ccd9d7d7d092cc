package view;

import ui.ActivityCallback;

/**
 * The screen of a task that uploads files.
 */
public interface ExportView extends ActivityCallback {
}
