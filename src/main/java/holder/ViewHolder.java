package holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import image.ImageLoader;

/**
 * Row holder of the ListView and GridView adapters. It is kept as the row view's tag, so a
 * recycled row brings its holder back, and each view is looked up once per id.
 */
public class ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    private final View itemView;

    private ViewHolder(View itemView) {
        this.itemView = itemView;
        itemView.setTag(this);
    }

    /**
     * The holder of convertView when it has one; otherwise a new row is inflated from layoutRes
     * into parent's layout params and given a new holder.
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, Integer layoutRes) {
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            return (ViewHolder) convertView.getTag();
        }
        View view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        return new ViewHolder(view);
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * Null when the row's layout has no view with this id.
     */
    public View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            if (view != null) {
                views.put(id, view);
            }
        }
        return view;
    }

    public void setText(int id, CharSequence text) {
        TextView textView = (TextView) getView(id);
        if (textView != null) {
            textView.setText(text);
        }
    }

    public void setTextRes(int id, int textRes) {
        TextView textView = (TextView) getView(id);
        if (textView != null) {
            textView.setText(textRes);
        }
    }

    /**
     * A null bitmap clears the picture.
     */
    public void setImage(int id, Bitmap bitmap) {
        ImageView imageView = (ImageView) getView(id);
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    public void setImageResource(int id, int drawableRes) {
        ImageView imageView = (ImageView) getView(id);
        if (imageView != null) {
            imageView.setImageResource(drawableRes);
        }
    }

    /**
     * Loads the picture at url (http(s) or a local path) in the background, at the view's size.
     */
    public void setImageUrl(int id, String url) {
        ImageView imageView = (ImageView) getView(id);
        if (imageView != null) {
            ImageLoader.loadImage(url, imageView);
        }
    }
}
