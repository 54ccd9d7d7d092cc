package views;

import view.SaveView;

/**
 * The rotation screen: the save callbacks of a rotation run, on a worker thread.
 */
public interface RotateView extends SaveView {
}
