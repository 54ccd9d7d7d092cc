package processor;

import contract.SavePresenter;

import params.FlipParams;

/**
 * Flips images: one FlipParams at once (save) or a batch (saveAll), each saved as a record.
 */
public interface FlipProcessor extends SavePresenter {
    /**
     * Makes a preview of one page's choice and hands it to the screen (FlipView.onPreview); nothing
     * is saved.
     */
    void apply(FlipParams params);
}
