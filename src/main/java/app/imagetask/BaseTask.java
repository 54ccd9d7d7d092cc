package app.imagetask;

import com.garrolix.imagetools.PCApp;

import net.renrofen.BasePresenter;

import view.ExportView;

/**
 * Base of the tasks that talk to the API server: it keeps the app as PCApp, next to the
 * presenter's device info and headers.
 */
public abstract class BaseTask extends BasePresenter {
    protected PCApp app;

    public BaseTask(PCApp app, ExportView view) {
        super(app, view);
        this.app = app;
    }
}
