package processor;

import contract.SavePresenter;

/**
 * Flips images: one FlipParams at once (save) or a batch (saveAll), each saved as a record.
 */
public interface FlipProcessor extends SavePresenter {
}
