package views;

import view.SaveView;

/**
 * The screen of a conversion batch; it is told the start, each item's turn and the totals.
 */
public interface ConvertView extends SaveView {
}
