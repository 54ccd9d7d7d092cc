package views;

import view.SaveView;

/**
 * The flip screen: the save callbacks of a flip run, on a worker thread.
 */
public interface FlipView extends SaveView {
    /**
     * A run could not be done at all; errorCode says why.
     */
    void onProcessError(int errorCode);
}
