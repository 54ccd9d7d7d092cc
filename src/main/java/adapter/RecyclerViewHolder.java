package adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import image.ImageLoader;

/**
 * Row holder of BaseRecyclerAdapter. Views are looked up once per id and kept.
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Null when the row's layout has no view with this id.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            if (view != null) {
                views.put(id, view);
            }
        }
        return (T) view;
    }

    /**
     * Does nothing when the row has no such view.
     */
    public void setText(int id, CharSequence text) {
        TextView textView = getView(id);
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Shows the icon glyph (an ion_* string resource) in an IconTextView; does nothing when the
     * row has no such view.
     */
    public void setIcon(int id, int iconRes) {
        TextView textView = getView(id);
        if (textView != null) {
            textView.setText(iconRes);
        }
    }

    /**
     * Loads the picture at url into the ImageView; does nothing when the row has no such view.
     */
    public void setImageUrl(int id, String url) {
        ImageView imageView = getView(id);
        if (imageView != null) {
            ImageLoader.loadImage(url, imageView);
        }
    }

    /**
     * Does nothing when the row has no such view.
     */
    public void setImageResource(int id, int resId) {
        ImageView imageView = getView(id);
        if (imageView != null) {
            imageView.setImageResource(resId);
        }
    }
}
