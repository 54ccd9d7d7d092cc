package app.view;

import android.view.ViewGroup;

/**
 * Abstract base with a no-argument constructor; Listener is an empty nested base class.
 */
public abstract class BaseViewGroup extends ViewGroup {
    protected BaseViewGroup() {
        super(null);
    }

    public static abstract class Listener {
    }
}
