/*
 * A save task whose per-item step reads and writes no file and reports success for every item,
 * including null.
 */
package app.imagetask;

import com.garrolix.imagetools.PCApp;

import app.util2.Logger;
import model.CropTask;
import processor.CropProcessor;
import views.CropCallback;

public class PassThroughTask extends SaveImageTask implements CropProcessor {

    private static final Logger logger = Logger.forClass(PassThroughTask.class);

    private CropCallback cropCallback;

    public PassThroughTask(PCApp _app, CropCallback view) {
        super(_app, view);
        this.cropCallback = view;
    }

    @Override
    protected boolean saveItem(CropTask cropTask) {
        return true;
    }

}
