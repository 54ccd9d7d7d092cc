package ui;

/**
 * The view a BasePresenter reports to. Also the callback the plug-in and tool screens implement
 * (callback.ActivityCallback is this one interface): each screen overrides only the hooks its
 * presenter or task calls, the rest do nothing.
 */
public interface ActivityCallback {
    /**
     * Shows a message to the user, e.g. why the network check failed.
     */
    default void showMessage(String message) {
    }

    /**
     * The checks passed; the screen may go on.
     */
    default void onReady() {
    }

    /**
     * A refresh the screen asked for has finished.
     */
    default void onRefreshDone() {
    }

    /**
     * Files were picked for the screen (success false: the pick was cancelled).
     */
    default void onFilesPicked(boolean success, String[] paths) {
    }
}
