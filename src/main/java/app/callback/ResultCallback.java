package app.callback;

import crop.CropResult;

public interface ResultCallback {
    /**
     * Reports whether the operation succeeded, along with its CropResult.
     */
    void onComplete(boolean success, CropResult cropResult);
}
