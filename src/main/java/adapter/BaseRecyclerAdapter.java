package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RecyclerView adapter over a list of AdapterItem. Each item type is shown with the layout
 * registered for it, and subclasses fill the rows in onBind.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    private final Map<Integer, Integer> layouts = new HashMap<>();
    private List items = new ArrayList();

    /**
     * Rows of this item type are inflated from layoutRes.
     */
    public void registerLayout(int type, int layoutRes) {
        layouts.put(type, layoutRes);
    }

    /**
     * The list itself is kept, not a copy, so callers may edit it and then notify.
     */
    public void setItems(List items) {
        this.items = items == null ? new ArrayList() : items;
    }

    public List getItems() {
        return items;
    }

    public abstract void onBind(RecyclerViewHolder recyclerViewHolder, AdapterItem data, int position, int type);

    @Override
    public int getItemViewType(int position) {
        return ((AdapterItem) items.get(position)).getItemType();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Integer layoutRes = layouts.get(viewType);
        if (layoutRes == null) {
            throw new IllegalStateException("no layout registered for item type " + viewType);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        onBind(holder, (AdapterItem) items.get(position), position, holder.getItemViewType());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
