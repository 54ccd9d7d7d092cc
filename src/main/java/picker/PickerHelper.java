package picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.garrolix.libs.android.common.imagepicker.activity.AlbumPickerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the in-app album picker for a result and hands the picked content Uris to a
 * PickerListener. Subclasses may open another picker screen through getActivityClass.
 */
public class PickerHelper {

    /**
     * Told the outcome of a pick. On success uris holds the picked Uris in the order they were
     * picked; isCam is true when they were just taken with the camera.
     */
    public interface PickerListener {
        public void onImagesResult(boolean success, boolean isCam, List uris);
    }

    public static final int REQUEST_PICK = 10401;

    private PickerListener pickerListener = null;

    /**
     * The picker screen; it must take the extras and return the result AlbumPickerActivity does.
     */
    public Class getActivityClass() {
        return AlbumPickerActivity.class;
    }

    /**
     * Uses the activity as listener when it is one.
     */
    public void init(Activity activity) {
        if (activity instanceof PickerListener) {
            pickerListener = (PickerListener) activity;
        }
    }

    public void setPickerListener(PickerListener pickerListener) {
        this.pickerListener = pickerListener;
    }

    /**
     * Pictures only. maxCount of zero or less means no limit.
     */
    public void pickImage(Activity activity, int maxCount) {
        start(activity, maxCount, true, null);
    }

    /**
     * Any file the media store knows.
     */
    public void pickFiles(Activity activity, int maxCount) {
        start(activity, maxCount, false, null);
    }

    /**
     * Files whose extension is one of extensions, given with or without the dot.
     */
    public void pickFilesWithExtensions(Activity activity, int maxCount, String[] extensions) {
        start(activity, maxCount, false, extensions);
    }

    private void start(Activity activity, int maxCount, boolean imagesOnly, String[] extensions) {
        Intent intent = new Intent(activity, getActivityClass());
        intent.putExtra(AlbumPickerActivity.KEY_MAX_COUNT, maxCount);
        intent.putExtra(AlbumPickerActivity.KEY_IMAGES_ONLY, imagesOnly);
        intent.putExtra(AlbumPickerActivity.KEY_EXTENSIONS, extensions);
        activity.startActivityForResult(intent, REQUEST_PICK);
    }

    /**
     * Passes a picker result to the listener. Returns false, and does nothing, for the results of
     * other requests.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK) {
            return false;
        }
        ArrayList<Uri> uris = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            uris = data.getParcelableArrayListExtra(AlbumPickerActivity.KEY_SELECTED_URIS);
        }
        if (pickerListener != null) {
            pickerListener.onImagesResult(uris != null && uris.size() > 0, false, uris);
        }
        return true;
    }
}
