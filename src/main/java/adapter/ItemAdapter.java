package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import holder.ViewHolder;

/**
 * ListView or GridView adapter whose rows all come from one layout; subclasses fill a row from
 * its item in convert.
 */
public abstract class ItemAdapter<T> extends BaseAdapter {

    protected Context context;
    private final int layoutId;
    private List<T> items;

    /**
     * The list itself is kept, so later changes to it show after notifyDataSetChanged.
     */
    public ItemAdapter(Context context, int layoutId, List<T> items) {
        this.context = context;
        this.layoutId = layoutId;
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public abstract void convert(ViewHolder holder, T item, int position);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutId);
        convert(holder, getItem(position), position);
        return holder.getItemView();
    }
}
