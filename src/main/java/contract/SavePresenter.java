package contract;

import java.util.List;

import model.CropTask;

/**
 * Saves the outputs of image jobs as records: one, a batch (which cancel stops), or none.
 */
public interface SavePresenter {
    void save(CropTask task);

    void saveAll(List tasks);

    void cancel();
}
