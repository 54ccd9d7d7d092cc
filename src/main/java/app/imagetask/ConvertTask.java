/*
 * Converts one source image file into another format as the per-item save step of a save task.
 * saveItem hands each item to convertImage, which logs analytics events around
 * ImageUtils.convertFile and returns its result.
 */
package app.imagetask;

import com.garrolix.imagetools.PCApp;

import java.io.File;

import app.util2.Logger;
import imaging.ImageUtils;
import model.CropTask;
import model.FileItem;
import processor.ConvertProcessor;
import plugins.statistics.Analytics;
import app.util.FileUtils;
import views.ConvertView;

public class ConvertTask extends SaveImageTask implements ConvertProcessor {

    private static final Logger logger = Logger.forClass(ConvertTask.class);

    private ConvertView convertView;

    private boolean enabled = false;

    public ConvertTask(PCApp _app, ConvertView view) {
        super(_app, view);
        this.convertView = view;
    }

    @Override
    protected boolean saveItem(CropTask ci) {
        // Items must be FileItem instances; any other CropTask makes this cast throw
        // ClassCastException.
        return convertImage((FileItem) ci);
    }

    protected boolean convertImage(FileItem item) {
        if (item == null) {
            return false;
        }

        File sourceFile = item.getSourceFile();
        File targetFile = item.getOutputFile();
        boolean ret = false;

        // A missing source returns false without logging any event or calling the converter.
        if (FileUtils.exists(sourceFile)) {
            Analytics.getInstance().logEvent(app, "app_031");
            ret = ImageUtils.convertFile(app, sourceFile, targetFile, item.getOutputFormat());
            if (ret) {
                Analytics.getInstance().logEvent(app, "app_032");
            } else {
                Analytics.getInstance().logEvent(app, "app_033");
            }
        }
        return ret;
    }

}
