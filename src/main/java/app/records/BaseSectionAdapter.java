/*
 * Base list adapter for a pinned-section list view, where each item reports its own view type and
 * each type maps to a layout registered with addItemLayout. getView looks up the layout for the
 * item's type and gets a ViewHolder for it, passing convertView along. It then hands the holder to
 * the subclass's bindView. Types registered as sections are reported as pinned. Register every
 * type before the list asks for views or for the type count.
 */
package app.records;

import android.content.Context;
import android.view.LayoutInflater;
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

public abstract class BaseSectionAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionAdapter {
    protected Context context = null;
    protected LayoutInflater inflater = null;

    protected Set<Integer> pinnedTypes = new HashSet<Integer>();
    /**
     * Maps each view type to its layout resource; the number of keys is the view type count
     * reported to the list.
     */
    protected Map<Integer, Integer> typeLayouts = new HashMap<Integer, Integer>();
    /**
     * Replaced by setItems, which keeps a reference to the caller's list rather than copying it.
     */
    protected List<Typed> items = new ArrayList<Typed>();

    public BaseSectionAdapter(Context context) {
        this.context = context;
        items = new ArrayList<Typed>();
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Called from getView with the holder built for the item's registered layout; position and
     * type are passed along so subclasses need not look them up again.
     */
    public abstract void bindView(ViewHolder holder, Typed item, int position, int type);

    public interface Typed {
        public int getViewType();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Typed getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever items are inserted or
        // removed before it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return typeLayouts.keySet().size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item's type must have been registered through addItemLayout, or no layout is found.
        Integer layoutResource = typeLayouts.get(getItem(position).getViewType());
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutResource);
        bindView(holder, getItem(position), position, getItemViewType(position));
        return holder.getItemView();
    }

    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return pinnedTypes.contains(viewType);
    }

    /**
     * Registering a type again replaces its layout, and passing isSection false unpins a type that
     * was pinned before.
     */
    public void addItemLayout(Integer viewType, Integer layoutResource, boolean isSection) {
        typeLayouts.put(viewType, layoutResource);
        if (isSection) {
            pinnedTypes.add(viewType);
        } else {
            pinnedTypes.remove(viewType);
        }
    }
}
