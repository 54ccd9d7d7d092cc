package dialog;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Small dialogs shared by the screens.
 */
public class DialogUtils {

    /**
     * Answer of an input dialog: the text entered, or a cancel.
     */
    public interface InputCallback {
        public void onInput(String text);
        public void onCancel();
    }

    public static void showInputDialog(Activity activity, int titleRes, InputCallback callback) {
        showInputDialog(activity, titleRes, null, callback);
    }

    /**
     * Asks for one line of text, starting from initialText. OK hands the trimmed text to
     * onInput; Cancel, back or a touch outside calls onCancel.
     */
    public static void showInputDialog(Activity activity, int titleRes, String initialText, InputCallback callback) {
        EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        if (initialText != null) {
            editText.setText(initialText);
            editText.setSelection(initialText.length());
        }
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.onInput(editText.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> callback.onCancel())
                .show();
    }
}
