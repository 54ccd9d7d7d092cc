package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garrolix.libs.android.common.widgets.PinnedSectionListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import holder.ViewHolder;

/**
 * ListView adapter over rows of several kinds. Each kind is shown with the layout added for it
 * (kinds are 0, 1, 2, ... without gaps, as ListView wants view types), and a kind may be pinned as
 * a section header in a PinnedSectionListView.
 */
public abstract class BaseListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionAdapter {

    /**
     * A row of the list; its kind picks the row's layout.
     */
    public interface ItemKind {
        int getKind();
    }

    protected Context context;
    private List items = new ArrayList();
    private final Map<Integer, Integer> layouts = new HashMap<>();
    private final Set<Integer> pinnedKinds = new HashSet<>();

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public abstract void bindView(ViewHolder holder, ItemKind item, int position, int type);

    /**
     * Rows of this kind are inflated from layoutRes. Add every kind before the adapter is set on
     * its list, since ListView reads the type count then.
     */
    public void addItemLayout(int kind, int layoutRes, boolean pinned) {
        layouts.put(kind, layoutRes);
        if (pinned) {
            pinnedKinds.add(kind);
        } else {
            pinnedKinds.remove(kind);
        }
    }

    /**
     * The list itself is kept, not a copy; every element must be an ItemKind.
     */
    public void setItems(List items) {
        this.items = items == null ? new ArrayList() : items;
    }

    public List getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, layouts.size());
    }

    @Override
    public int getItemViewType(int position) {
        return ((ItemKind) items.get(position)).getKind();
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return pinnedKinds.contains(viewType);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int kind = getItemViewType(position);
        Integer layoutRes = layouts.get(kind);
        if (layoutRes == null) {
            throw new IllegalStateException("no layout added for item kind " + kind);
        }
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutRes);
        bindView(holder, (ItemKind) items.get(position), position, kind);
        return holder.getItemView();
    }
}
