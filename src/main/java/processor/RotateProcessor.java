package processor;

import contract.SavePresenter;

import params.RotationParams;

/**
 * Rotates images: one RotationParams at once (save) or a batch (saveAll), each saved as a record.
 */
public interface RotateProcessor extends SavePresenter {
    /**
     * Makes a preview of one page's angle and hands it to the screen (RotateView.onPreview);
     * nothing is saved.
     */
    void apply(RotationParams params);
}
