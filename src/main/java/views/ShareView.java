package views;

import view.ExportView;

/**
 * The screen of a share upload.
 */
public interface ShareView extends ExportView {
}
