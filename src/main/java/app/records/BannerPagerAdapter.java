/*
 * Supplies a ViewPager with banner pages that cycle without end, either through a list of push
 * messages or, when that list is null or empty, through a fixed set of three bundled images.
 * instantiateItem takes a page view from the recycled queue or inflates a new one, then fills its
 * image and click action from the entry at position modulo the list size. It also asks the
 * activity to show an ad in the page's frame. destroyItem detaches the view and queues it for
 * reuse. Which source is used is decided once, in the constructor.
 */
package app.records;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import app.model.PushMessage;
import image.ImageLoader;
import app.util2.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BannerPagerAdapter extends PagerAdapter {
    private static final Logger LOG = Logger.forClass(BannerPagerAdapter.class);

    private BasePluginActivity activity = null;

    /**
     * Holds page views that destroyItem detached, and instantiateItem takes from it before
     * inflating anything, so new views are made only when the queue is empty.
     */
    private Queue<View> recycledViews = new LinkedList<>();

    private List<PushMessage> pushMessages;

    /**
     * True when no messages were given, in which case pages cycle through banners instead of
     * pushMessages.
     */
    private boolean isDefaultBanner = false;

    private static final int[] banners = {2131755008, 2131755009, 2131755010};

    public BannerPagerAdapter(BasePluginActivity activity, List<PushMessage> pushMessages) {
        this.activity = activity;
        this.pushMessages = pushMessages;

        isDefaultBanner = pushMessages == null || pushMessages.size() <= 0;
    }

    // Endless paging: positions wrap around the banner list
    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View rootView = recycledViews.poll();
        if (rootView == null) {
            rootView = View.inflate(container.getContext(), 2131558440, null);
        }
        container.addView(rootView);

        ImageView iv_image = (ImageView) rootView.findViewById(2131362240);
        ViewGroup fl_ad = (ViewGroup) rootView.findViewById(2131362487);
        // Clears any picture and click action left on a reused view; only a message with an image
        // sets new ones.
        iv_image.setImageDrawable(null);
        iv_image.setOnClickListener(null);

        int pos = 0;
        if (isDefaultBanner) {
            // Example: position 7 with three banners gives pos 1, the second image.
            pos = position % banners.length;
            iv_image.setImageResource(banners[pos]);
        } else {
            // pushMessages is non-empty here because isDefaultBanner is false; for example, 5
            // messages and position 12 give pos 2.
            pos = position % pushMessages.size();

            PushMessage item = pushMessages.get(pos);
            if (item != null && item.getImageUrls() != null && item.getImageUrls().size() > 0) {
                // Only the first URL is shown; a message without URLs leaves the page blank and
                // unclickable after the reset above.
                String imageUrl = (String) item.getImageUrls().get(0);
                ImageLoader.loadImage(imageUrl, iv_image);
                iv_image.setOnClickListener(v -> PushMessage.handleAction(container.getContext(), item));
            }
        }
        // Every page except the first one shows an ad
        if (pos != 0) {
            activity.showSplashAd(fl_ad);
        }

        return rootView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        // Queued for the next instantiateItem call; the cast expects the inflated root to be a
        // ViewGroup.
        recycledViews.offer((ViewGroup) object);
    }
}
