package views;

import view.SaveView;

/**
 * The crop screen: the save callbacks of a cropped copy being saved, on a worker thread.
 */
public interface CropCallback extends SaveView {
}
