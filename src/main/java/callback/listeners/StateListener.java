/*
 * Adds to the operation dialogs a count callback and finish callback.
 */
package callback.listeners;

public interface StateListener extends OperationListener {
    public void onCount(int count);
    public void onFinish();
}
