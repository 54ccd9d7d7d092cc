/*
 * Shows a swipeable list of images full screen, one per page. The static starters write the URI
 * strings as a JSON array to a cache file and pass its path and the start index through the
 * intent. onCreate reads that file back, parses it into Uri objects and hands them to
 * ImageAdapter. ImageAdapter builds a zoomable image page with a spinning loading icon for each
 * entry, and LoadingHideListener hides the icon once the image is ready. The title shows the
 * position as "n/total", and onDestroy deletes the cache file only when the viewer is finishing.
 */
package com.garrolix.libs.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garrolix.libs.android.common.R;
import com.garrolix.libs.android.common.widgets.IconTextView;

import app.util.FileUtils;
import app.util.TextUtils2;

import app.base.BaseActivity;

import app.util2.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageViewerActivity extends BaseActivity {
    private static final Logger logger = Logger.forClass(ImageViewerActivity.class);

    protected ViewGroup adTopLayout = null;
    protected ViewGroup adBottomLayout = null;
    private ViewPager viewPager = null;

    private ImageAdapter adapter = new ImageAdapter();

    /**
     * Wraps a single URI in an array and opens it at index 0.
     */
    public static void startViewer(Activity from, Uri uri) {
        Uri[] uris = {uri};
        startViewerAt(from, uris, 0);
    }

    /**
     * The URI list travels as a cache-file path instead of inside the intent; index chooses the
     * page shown first.
     */
    public static void startViewerAt(Activity from, Uri[] uris, int index) {
        Intent intent = new Intent(from, ImageViewerActivity.class);
        String file = writeUrisToCache(from, uris);
        intent.putExtra("IMAGE_URIS_JSON_FILES", file);
        intent.putExtra("SELECTED_INDEX", index);
        from.startActivity(intent);
    }

    /**
     * The file name is made distinct by the current millisecond time, giving tmp_iva_<millis>.js
     * in the app cache directory, which holds a JSON array of the URI strings. The returned
     * absolute path is the value onCreate reads back.
     */
    public static String writeUrisToCache(Context context, Uri[] uris) {
        List<String> js = new ArrayList();
        for (Uri uri : uris) {
            js.add(uri.toString());
        }
        String tmpFile = context.getCacheDir().getAbsolutePath() + "/tmp_iva_" + System.currentTimeMillis() + ".js";
        File file = new File(tmpFile);
        FileUtils.writeText(JSON.toJSONString(js), file);
        return tmpFile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_common_activity_image_viewer);
        initToolbar();
        adTopLayout = (ViewGroup) findViewCompat(R.id.ll_ad_top);
        adBottomLayout = (ViewGroup) findViewCompat(R.id.ll_ad_bottom);

        viewPager = (ViewPager) findViewCompat(R.id.vp_images);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based, so page 0 of 3 shows "1/3".
                setTitle((position + 1) + "/" + adapter.getCount());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The adapter is attached while still empty; getCount stays 0 until setUris replaces the
        // list below.
        viewPager.setAdapter(adapter);

        // Falls back to index 0 when the extra is missing.
        int index = getIntent().getIntExtra("SELECTED_INDEX", 0);
        String file = getIntent().getStringExtra("IMAGE_URIS_JSON_FILES");
        if (TextUtils2.isNotEmpty(file)) {
            List<String> stringList = JSON.parseArray(FileUtils.readText(new File(file)), String.class);
            List<Uri> uris = new ArrayList<>();
            for (String uri : stringList) {
                uris.add(Uri.parse(uri));
            }
            adapter.setUris(uris);
            adapter.notifyDataSetChanged();
            // onPageSelected does not fire for the page already shown, so its title is set here.
            setTitle((index + 1) + "/" + adapter.getCount());
            // The page jump is requested only after the adapter has been notified of the new list,
            // so the target position exists.
            runOnUiThreadSafe(() -> viewPager.setCurrentItem(index));
        } else {
            // A missing or empty file path means there is nothing to show, so the viewer shows a
            // toast and closes.
            showInfoToastRes(R.string.lib_common_cscw);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The URI list file is read again on a re-creation, so it goes only when the viewer closes.
        String file = getIntent().getStringExtra("IMAGE_URIS_JSON_FILES");
        if (isFinishing() && TextUtils2.isNotEmpty(file)) {
            new File(file).delete();
        }
        super.onDestroy();
    }

    private static class ImageAdapter extends PagerAdapter {

        /**
         * A raw list of Uri objects. setUris replaces it wholesale, and instantiateItem casts each
         * element back to Uri.
         */
        private List uris = new ArrayList();

        public void setUris(List uris) {
            // Keeps the caller's list reference. notifyDataSetChanged must follow for the pager to
            // see the new count.
            this.uris = uris;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, final Object object) {

            // The object removed is the page view that instantiateItem returned, as
            // isViewFromObject expects.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return uris.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page inflates its own layout and starts the loading animation before the image
            // load begins, so the spinner shows until onReady fires.
            Uri uri = (Uri) uris.get(position);
            View view = View.inflate(container.getContext(), R.layout.lib_common_activity_image_viewer_item, null);
            SubsamplingScaleImageView imageView = view.findViewById(R.id.ssi_image);
            IconTextView iconTextView = view.findViewById(R.id.itv_loading);
            Animation animation = AnimationUtils.loadAnimation(container.getContext(), R.anim.lib_common_loading_rota_infinite);
            iconTextView.startAnimation(animation);
            imageView.setOnImageEventListener(new LoadingHideListener(iconTextView));
            imageView.setImage(ImageSource.uri(uri));
            container.addView(view);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself serves as the page key, so the view and the key must be the
            // same instance.
            return view == object;
        }
    }

    private static class LoadingHideListener implements SubsamplingScaleImageView.OnImageEventListener {

        private View loadingView;

        public LoadingHideListener(View loadingView) {
            this.loadingView = loadingView;
        }

        @Override
        public void onReady() {
            // The running animation is cancelled before the view is hidden, so the infinite
            // rotation stops.
            Animation animation = loadingView.getAnimation();
            if (animation != null) {
                animation.cancel();
            }
            loadingView.setVisibility(View.GONE);
        }

        /**
         * Only onReady acts; this and the remaining callbacks leave the loading view as it is.
         */
        @Override
        public void onImageLoaded() {

        }

        @Override
        public void onPreviewLoadError(Exception e) {

        }

        @Override
        public void onImageLoadError(Exception e) {

        }

        @Override
        public void onTileLoadError(Exception e) {

        }

        @Override
        public void onPreviewReleased() {

        }
    }

}
