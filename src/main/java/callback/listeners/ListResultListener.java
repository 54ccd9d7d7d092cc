/*
 * Adds to the operation dialogs one callback receiving an untyped List.
 */
package callback.listeners;

import java.util.List;

public interface ListResultListener extends OperationListener {
    public void onListResult(List list);
}
