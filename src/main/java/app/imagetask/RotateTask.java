/*
 * Rotates images by an angle, either as the save step for an item or as a preview run through
 * AsyncExecutor. Saving fills the config template named script_rotation with the angle and the
 * source and target paths, then runs it. The preview passes a rotate option to
 * ImageUtils.convertImage and hands the file, or null, to the view.
 */
package app.imagetask;

import com.garrolix.imagetools.PCApp;

import java.io.File;

import app.util2.Logger;
import imaging.ImageUtils;
import model.CropTask;
import params.RotationParams;
import processor.RotateProcessor;
import plugins.statistics.Analytics;
import app.storage3.StorageUtils;
import app.util.AsyncExecutor;
import app.util.FileUtils;
import views.RotateView;

public class RotateTask extends SaveImageTask implements RotateProcessor {

    private static final Logger logger = Logger.forClass(RotateTask.class);

    private RotateView rotateView;

    private boolean enabled = false;

    public RotateTask(PCApp _app, RotateView view) {
        super(_app, view);
        this.rotateView = view;
    }

    @Override
    protected boolean saveItem(CropTask ci) {
        // Items must be RotationParams; any other CropTask makes the cast throw
        // ClassCastException.
        return rotateImage((RotationParams) ci);
    }

    protected boolean rotateImage(RotationParams p) {
        boolean ret = false;
        if (p == null) {
            return ret;
        }

        File sourceFile = p.getSourceFile();
        File targetFile = p.getOutputFile();

        if (FileUtils.exists(sourceFile)) {
            Analytics.getInstance().logEvent(app, "app_034");

            // The template is looked up only when the source exists, and it must take the angle
            // and two paths in that order.
            String script = StorageUtils.lookupConfig("script_rotation");

            try {
                // A null template throws inside String.format and is caught like a script failure,
                // leaving ret false.
                ret = ImageUtils.runScript(String.format(script, p.getRotation(), sourceFile.getAbsolutePath(), targetFile.getAbsolutePath()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (ret) {
                Analytics.getInstance().logEvent(app, "app_035");
            } else {
                Analytics.getInstance().logEvent(app, "app_036");
            }
        }
        return ret;
    }

    /**
     * The preview of one page's angle: the source turned clockwise by it, written by
     * ImageUtils.convertImage as a PNG in the work folder. No output file and no record.
     */
    @Override
    public void apply(RotationParams p) {
        AsyncExecutor.execute(() -> {
            File preview = new File(app.getWorkDir(), System.currentTimeMillis() + ".png");
            // The option is " -rotate " plus the angle, so 90 gives " -rotate 90"; a missing
            // source short-circuits to null.
            boolean ok = FileUtils.exists(p.getSourceFile()) && ImageUtils.convertImage(app, p.getSourceFile(), preview, " -rotate " + p.getRotation());
            rotateView.onPreview(p, ok ? preview : null);
        });
    }

}
