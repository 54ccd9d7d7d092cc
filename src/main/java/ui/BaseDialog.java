package ui;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Base of the app's own dialogs: a dialog without a title bar over an activity, whose content
 * views are looked up with findView.
 */
public class BaseDialog extends AppCompatDialog {

    public BaseDialog(Activity activity) {
        super(activity);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * The content view with this id, as the type the caller assigns it to; null when there is
     * none.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }
}
