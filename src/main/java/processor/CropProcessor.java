package processor;

import contract.SavePresenter;

/**
 * Saves images that are already made (a crop result copied to the output folder) as records.
 */
public interface CropProcessor extends SavePresenter {
}
