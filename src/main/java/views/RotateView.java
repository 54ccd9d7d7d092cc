package views;

import java.io.File;

import params.RotationParams;
import view.SaveView;

/**
 * The rotation screen: the save callbacks of a rotation run, on a worker thread.
 */
public interface RotateView extends SaveView {
    /**
     * The preview of a page's angle (see RotateProcessor.apply), or null when it could not be made;
     * on a worker thread.
     */
    void onPreview(RotationParams params, File preview);
}
