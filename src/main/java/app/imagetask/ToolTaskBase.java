package app.imagetask;

import com.garrolix.imagetools.PCApp;

import processor.ToolProcessor;
import ui.ActivityCallback;

public class ToolTaskBase implements ToolProcessor {
    protected PCApp app;
    protected ActivityCallback taskHelper;

    /**
     * Shared base for the local tools: keeps the app and the callback that subclasses report
     * through.
     */
    public ToolTaskBase(PCApp _app, ActivityCallback _taskHelper) {
        this.app = _app;
        this.taskHelper = _taskHelper;
    }
}
