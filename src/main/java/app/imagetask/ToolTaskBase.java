/*
 * Holds the application and the activity callback, which subclasses reach through protected
 * fields.
 */
package app.imagetask;

import com.garrolix.imagetools.PCApp;

import processor.ToolProcessor;
import ui.ActivityCallback;

public class ToolTaskBase implements ToolProcessor {
    protected PCApp app;
    protected ActivityCallback callback;

    public ToolTaskBase(PCApp _app, ActivityCallback _callback) {
        this.app = _app;
        this.callback = _callback;
    }
}
