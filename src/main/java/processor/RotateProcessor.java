package processor;

import contract.SavePresenter;

/**
 * Rotates images: one RotationParams at once (save) or a batch (saveAll), each saved as a record.
 */
public interface RotateProcessor extends SavePresenter {
}
