package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * SearchView whose clear ("x") button can be given a click listener of its own. The stock button
 * only empties the query, or collapses the view when the query is already empty.
 */
public class HackSearchView extends SearchView {

    public HackSearchView(Context context) {
        super(context);
    }

    public HackSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces what the clear button does.
     */
    public void setOnClearTextButtonListener(View.OnClickListener listener) {
        View closeButton = findViewById(androidx.appcompat.R.id.search_close_btn);
        if (closeButton != null) {
            closeButton.setOnClickListener(listener);
        }
    }
}
