package net.renrofen;

/**
 * What a screen asks of its presenter.
 */
public interface Presenter
{
    /**
     * Checks that the network can be used, then tells the view (onReady, or a message).
     */
    void refresh();
}
