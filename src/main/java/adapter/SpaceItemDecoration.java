package adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a fixed space between the rows of a linear list, along its orientation. The space before
 * the first row and after the last one is optional.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private boolean includeFirst = false;
    private boolean includeLast = false;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    public void setIncludeFirst(boolean includeFirst) {
        this.includeFirst = includeFirst;
    }

    public void setIncludeLast(boolean includeLast) {
        this.includeLast = includeLast;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int count = state.getItemCount();
        // Each row gets the space before it; the first only when includeFirst is set.
        int before = (position > 0 || includeFirst) ? space : 0;
        int after = (position == count - 1 && includeLast) ? space : 0;
        boolean horizontal = parent.getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == RecyclerView.HORIZONTAL;
        if (horizontal) {
            outRect.set(before, 0, after, 0);
        } else {
            outRect.set(0, before, 0, after);
        }
    }
}
