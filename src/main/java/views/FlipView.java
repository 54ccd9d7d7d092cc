package views;

import java.io.File;

import params.FlipParams;
import view.SaveView;

/**
 * The flip screen: the save callbacks of a flip run, on a worker thread.
 */
public interface FlipView extends SaveView {
    /**
     * A run could not be done at all; errorCode says why.
     */
    void onProcessError(int errorCode);

    /**
     * The preview of a page's choice (see FlipProcessor.apply), or null when it could not be made;
     * on a worker thread.
     */
    void onPreview(FlipParams params, File preview);
}
