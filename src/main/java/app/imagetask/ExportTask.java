package app.imagetask;

import com.garrolix.imagetools.PCApp;

import app.callback.TransferListener;

import com.garrolix.libs.android.plugins.utils.CosUploader;

import view.ExportView;

import java.io.File;

public abstract class ExportTask extends BaseTask {
    public ExportTask(PCApp app, ExportView view) {
        super(app, view);
    }

    /**
     * Hands the file and listener to CosUploader together with this task's app.
     */
    public void exportFile(File file, TransferListener transferListener) {
        CosUploader.uploadFile(app, file, transferListener);
    }
}
