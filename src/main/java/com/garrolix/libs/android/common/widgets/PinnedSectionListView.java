/*
 * Draws a copy of the current section's header row over the top of the list while its rows scroll.
 * Every constructor installs an internal scroll listener on the superclass. The caller's own
 * listener is kept as a delegate, so each scroll event reaches the caller first and then
 * recomputes pinnedView, pinnedPosition and pinnedOffset. dispatchDraw paints that cached header
 * after the rows. setAdapter drops the cache, so a view built by an old adapter is never drawn.
 */
package com.garrolix.libs.android.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the section header of the rows at the top pinned while they scroll under
 * it; the next header pushes it up when it arrives. Which rows are headers is told by the
 * adapter's view types (PinnedSectionAdapter). Without pinned types it is a plain ListView.
 */
public class PinnedSectionListView extends ListView {

    /**
     * An adapter whose rows of a pinned view type are section headers.
     */
    public interface PinnedSectionAdapter extends ListAdapter {
        /**
         * Takes a view type from getItemViewType, not a position; true marks every row of that
         * type as a section header.
         */
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * Header built by the adapter and laid out off-screen; it is never added as a child, only
     * drawn in dispatchDraw. Null means nothing is pinned.
     */
    private View pinnedView = null;
    /**
     * Adapter position, with list header views excluded, that pinnedView was built for; -1 forces
     * a rebuild on the next update.
     */
    private int pinnedPosition = -1;
    /**
     * Vertical shift of the pinned copy, zero or negative; it is negative while the next header
     * pushes the copy up.
     */
    private int pinnedOffset = 0;
    private OnScrollListener delegateScrollListener = null;

    /**
     * Forwards both events, so setting a listener from outside does not switch pinning off.
     */
    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (delegateScrollListener != null) {
                delegateScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (delegateScrollListener != null) {
                delegateScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // Runs after the delegate, so the pinned header is recomputed on every scroll event.
            updatePinnedView(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        // Calls super directly because the override below only stores a delegate.
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(scrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Only the forwarding target changes; the internal listener stays installed on the
        // superclass.
        delegateScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Clearing the position as well as the view makes updatePinnedView build a fresh header
        // for the new adapter.
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    private PinnedSectionAdapter getPinnedAdapter() {
        ListAdapter adapter = getAdapter();
        // addHeaderView wraps the adapter, so pinned types are read from the caller's adapter
        // inside the wrapper.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // Null turns pinning off, because updatePinnedView then clears the copy.
        return adapter instanceof PinnedSectionAdapter ? (PinnedSectionAdapter) adapter : null;
    }

    private boolean isPinned(PinnedSectionAdapter adapter, int position) {
        // Guards positions past the end, such as first + i landing on footer rows.
        if (position < 0 || position >= adapter.getCount()) {
            return false;
        }
        return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    /**
     * Finds the header of the first visible row and how far the next header pushes it up.
     */
    private void updatePinnedView(int firstVisibleItem, int visibleItemCount) {
        PinnedSectionAdapter adapter = getPinnedAdapter();
        // Converts a list position to an adapter position; it is negative while a view added with
        // addHeaderView is the top row.
        int first = firstVisibleItem - getHeaderViewsCount();
        if (adapter == null || visibleItemCount == 0 || first < 0) {
            clearPinnedView();
            return;
        }
        int section = -1;
        // Walks back from the top row to the nearest header at or above it, clamped to getCount()
        // - 1 for when the top row is a footer. Example: with headers at 0 and 5 and top row 7,
        // section is 5.
        for (int i = Math.min(first, adapter.getCount() - 1); i >= 0; i--) {
            if (isPinned(adapter, i)) {
                section = i;
                break;
            }
        }
        // The header itself at the very top needs no copy drawn over it.
        View firstChild = getChildAt(0);
        // Also clears when no header lies above the top row, as happens for rows before the first
        // header.
        if (section < 0 || (section == first && firstChild != null && firstChild.getTop() >= getPaddingTop())) {
            clearPinnedView();
            return;
        }
        // The copy spans the content area between the left and right paddings.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Made again for a new section, and when the list's width has changed since.
        if (section != pinnedPosition || pinnedView == null || pinnedView.getWidth() != width) {
            // A null convertView makes the adapter build a new view instead of sharing one with a
            // visible row.
            pinnedView = adapter.getView(section, null, this);
            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            // UNSPECIFIED lets the header take its natural height.
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            pinnedView.measure(widthSpec, heightSpec);
            // Laid out at the origin; dispatchDraw translates the canvas to place it.
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
            pinnedPosition = section;
        }
        // Only the first header found below the top row can push the copy.
        pinnedOffset = 0;
        for (int i = 1; i < visibleItemCount; i++) {
            if (isPinned(adapter, first + i)) {
                View next = getChildAt(i);
                if (next != null) {
                    // Measured from the top padding edge, where the copy is drawn.
                    int top = next.getTop() - getPaddingTop();
                    if (top < pinnedView.getHeight()) {
                        // Example: header height 40 and next header top 25 give an offset of -15,
                        // so the copy's bottom meets the next header.
                        pinnedOffset = top - pinnedView.getHeight();
                    }
                }
                break;
            }
        }
        // Redraws even when the section is unchanged, because the offset may have moved.
        invalidate();
    }

    private void clearPinnedView() {
        // Invalidates only when a copy was showing, so a list with no pinned header is not redrawn
        // on every scroll.
        if (pinnedView != null) {
            pinnedView = null;
            pinnedPosition = -1;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The rows are drawn first so the copy covers them.
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            int save = canvas.save();
            // Uses the same left and top padding as the width and offset calculations.
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            pinnedView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
