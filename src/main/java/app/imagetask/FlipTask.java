/*
 * Flips images horizontally, vertically or both, either as the save step for an item or as a
 * preview run through AsyncExecutor. The saved version fills a command template read from config
 * with the flip options and the source and target paths. The preview passes the same options to
 * ImageUtils.convertImage and hands the resulting file, or null, to the view.
 */
package app.imagetask;

import com.garrolix.imagetools.PCApp;

import java.io.File;

import app.util2.Logger;
import imaging.ImageUtils;
import model.CropTask;
import params.FlipParams;
import processor.FlipProcessor;
import plugins.statistics.Analytics;
import app.storage3.StorageUtils;
import app.util.AsyncExecutor;
import app.util.FileUtils;
import views.FlipView;

public class FlipTask extends SaveImageTask implements FlipProcessor {

    private static final Logger logger = Logger.forClass(FlipTask.class);

    private FlipView flipView;

    private boolean enabled = false;

    public FlipTask(PCApp _app, FlipView view) {
        super(_app, view);
        this.flipView = view;
    }

    @Override
    protected boolean saveItem(CropTask cropTask) {
        // Items must be FlipParams; any other CropTask makes the cast throw ClassCastException.
        return flipImage((FlipParams) cropTask);
    }

    protected boolean flipImage(FlipParams p) {
        boolean ret = false;
        if (p == null) {
            return ret;
        }
        File sourceFile = p.getSourceFile();
        File targetFile = p.getOutputFile();

        String script = StorageUtils.lookupConfig("script_flip");
        if (FileUtils.exists(sourceFile)) {
            Analytics.getInstance().logEvent(app, "app_037");
            // Options are appended in a fixed order: both boxes give " -flop  -flip ", and neither
            // gives an empty string, which still fills the template's first slot.
            String option = "";
            if (p.isHorizontal()) {
                option = option + " -flop ";
            }
            if (p.isVertical()) {
                option = option + " -flip ";
            }
            try {
                // Any exception from formatting or running the script is caught and leaves ret
                // false, which then logs the failure event.
                ret = ImageUtils.runScript(String.format(script, option, sourceFile.getAbsolutePath(), targetFile.getAbsolutePath()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (ret) {
                Analytics.getInstance().logEvent(app, "app_038");
            } else {
                Analytics.getInstance().logEvent(app, "app_039");
            }
        }
        return ret;
    }

    /**
     * The preview of one page's choice: the source flipped as its boxes say, written by
     * ImageUtils.convertImage as a PNG in the work folder. No output file and no record.
     */
    @Override
    public void apply(FlipParams p) {
        AsyncExecutor.execute(() -> {
            File preview = new File(app.getWorkDir(), System.currentTimeMillis() + ".png");
            String option = (p.isHorizontal() ? " -flop " : "") + (p.isVertical() ? " -flip " : "");
            // The && short-circuits, so a missing source skips the conversion and sends null to
            // the view.
            boolean ok = FileUtils.exists(p.getSourceFile()) && ImageUtils.convertImage(app, p.getSourceFile(), preview, option);
            flipView.onPreview(p, ok ? preview : null);
        });
    }

}
