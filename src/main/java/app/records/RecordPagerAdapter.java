/*
 * Pager adapter over a list of RotationParams that inflates one fresh item_drawer page per
 * position and tags it with that position. The page view itself is the key object, so
 * isViewFromObject is a plain identity check, and destroyItem removes that same view.
 */
package app.records;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.garrolix.imagetools.R;

import java.util.ArrayList;
import java.util.List;

import params.RotationParams;

public class RecordPagerAdapter extends PagerAdapter {

    private List<RotationParams> items = new ArrayList<>();

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The params for the position are fetched, but the page is inflated the same way for every
        // position.
        RotationParams params = items.get(position);

        View view = View.inflate(container.getContext(), R.layout.item_drawer, null);
        view.setTag(position);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    public List<RotationParams> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list change what getCount reports.
     */
    public void setItems(List<RotationParams> items) {
        this.items = items;
    }
}
