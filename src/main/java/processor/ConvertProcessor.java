package processor;

import contract.SavePresenter;

/**
 * Converts a batch of model.FileItem jobs (source to output file) and keeps each success as a
 * record: saveAll starts the batch, cancel stops what is left of it.
 */
public interface ConvertProcessor extends SavePresenter {
}
