/*
 * Pages a list of items in a ViewPager, inflating a fresh view from one fixed layout for each
 * position and tagging it with that position. destroyItem only detaches the view. setItems swaps
 * in the caller's list, so the page count follows that list.
 */
package app.records;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import model.FileItem;

public class ItemPagerAdapter extends PagerAdapter {
    private List items = new ArrayList();

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The cast throws if the list holds anything other than FileItem at this position.
        FileItem item = (FileItem) items.get(position);

        View rootView = View.inflate(container.getContext(), 2131558437, null);
        // The tag records the position this view was built for.
        rootView.setTag(position);
        container.addView(rootView);

        return rootView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }
}
