package app.view;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Abstract base whose subclasses hand their Context on to ViewGroup; Listener is an empty nested base class.
 */
public abstract class BaseViewGroup extends ViewGroup {
    protected BaseViewGroup(Context context) {
        super(context);
    }

    public static abstract class Listener {
    }
}
