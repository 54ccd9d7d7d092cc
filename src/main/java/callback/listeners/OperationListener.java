package callback.listeners;

/**
 * The loading dialog and message dialog of a screen, for long-running operations.
 * Both listener variants below extend it.
 */
public interface OperationListener {
    public void showLoading(int resId);
    public void showLoading(String text);
    public void showMessageDialog(int titleRes, int messageRes, int buttonRes);
    public void showLoading();
    public void hideLoading();
    public void showMessageDialog(String title, String message, String buttonText);
}
