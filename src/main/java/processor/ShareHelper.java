package processor;

import java.io.File;

import app.callback.ResultCallback;

/**
 * Gets a share code for a file: an earlier share of the same content is reused, otherwise the
 * file is uploaded and shared.
 */
public interface ShareHelper {
    void uploadFile(File file, ResultCallback callback);
}
