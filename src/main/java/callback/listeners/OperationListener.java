package callback.listeners;

/**
 * Shared progress, text, range, reset, cancel and event callbacks for long-running operations.
 * Both listener variants below extend it.
 */
public interface OperationListener {
    public void onProgress(int percent);
    public void onText(String text);
    public void onRange(int start, int end, int currentCount);
    public void onReset();
    public void onCancel2();
    public void onEvent(String category, String action, String label);
}
