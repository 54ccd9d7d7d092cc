/*
 * Reads the picker's limits from the intent, asks for the read permission that fits the Android
 * version, then queries the media store on a background thread and shows the rows whose file names
 * pass the extension filter in a three-column grid. The list of selected Uris is shared by the
 * adapter's bind, by toggle and by the done button. It keeps the order of taps. It is what comes
 * back in KEY_SELECTED_URIS with RESULT_OK.
 */
package com.garrolix.libs.android.common.imagepicker.activity;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrolix.libs.android.common.R;

import adapter.AdapterItem;
import adapter.BaseRecyclerAdapter;
import adapter.RecyclerViewHolder;

import app.base.BaseActivity;
import app.util.AsyncExecutor;

import image.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lists the pictures (or all files) of the media store, newest first, and returns the ones the
 * user ticks as content Uris in KEY_SELECTED_URIS. Started through picker.PickerHelper.
 */
public class AlbumPickerActivity extends BaseActivity {

    /**
     * Values of zero or below mean no limit; the field's default is -1.
     */
    public static final String KEY_MAX_COUNT = "KEY_MAX_COUNT";
    public static final String KEY_IMAGES_ONLY = "KEY_IMAGES_ONLY";
    /**
     * A string array; each entry is trimmed, lowercased and stripped of dots before use, and an
     * empty set or one holding "*" lets every name through.
     */
    public static final String KEY_EXTENSIONS = "KEY_EXTENSIONS";
    public static final String KEY_SELECTED_URIS = "KEY_SELECTED_URIS";

    protected ViewGroup adContainer = null;
    private TextView emptyView = null;
    private Button doneButton = null;

    private final EntryAdapter adapter = new EntryAdapter();
    /**
     * Holds content Uris in tap order; membership is tested by Uri equality with a linear search.
     */
    private final ArrayList<Uri> selected = new ArrayList<>();
    private int maxCount = -1;
    private boolean imagesOnly = true;
    private final Set<String> extensions = new HashSet<>();

    /**
     * One media store row.
     */
    private static class Entry implements AdapterItem {
        Uri uri;
        String name;
        String path;
        boolean image;

        @Override
        public int getItemType() {
            // The only view type, which matches the layout registered under 1 in onCreate.
            return 1;
        }
    }

    private class EntryAdapter extends BaseRecyclerAdapter {
        /**
         * Built on the first bind from a dimension resource and then reused for every cell.
         */
        private ImageLoader.ImageSize imageSize = null;

        @Override
        public void onBind(RecyclerViewHolder holder, AdapterItem data, int position, int type) {
            Entry entry = (Entry) data;
            ImageView imageView = holder.getView(R.id.iv_image);
            // A recycled cell is cleared first so it never keeps the previous entry's thumbnail,
            // above all for non-images, which load none.
            imageView.setImageBitmap(null);
            if (imageSize == null) {
                int size = getResources().getDimensionPixelOffset(R.dimen.lib_common_pick_folder_item_size);
                imageSize = new ImageLoader.ImageSize(size, size);
            }
            if (entry.image && entry.path != null) {
                ImageLoader.display(entry.path, imageView, imageSize);
            }
            holder.setText(R.id.tv_name, entry.name);
            holder.getView(R.id.v_cover).setVisibility(selected.contains(entry.uri) ? View.VISIBLE : View.GONE);
            // The bound position is kept so toggle can refresh just this cell.
            holder.itemView.setOnClickListener(v -> toggle(entry, position));
        }
    }

    /**
     * Removing a selection always works, even at the limit; adding past maxCount only shows a
     * toast. Example: with maxCount 3 and three selected, tapping a fourth cell is refused, while
     * tapping one of the three frees a slot.
     */
    private void toggle(Entry entry, int position) {
        if (selected.contains(entry.uri)) {
            selected.remove(entry.uri);
        } else if (maxCount > 0 && selected.size() >= maxCount) {
            showErrorToast(getString(R.string.lib_common_nzdxzjztp, maxCount));
            return;
        } else {
            selected.add(entry.uri);
        }
        adapter.notifyItemChanged(position);
        updateDoneButton();
    }

    private void updateDoneButton() {
        doneButton.setText(getString(R.string.lib_common_xzwc, selected.size()));
        // The button is enabled only with at least one selection, so an empty result cannot be
        // returned.
        doneButton.setEnabled(selected.size() > 0);
    }

    private String[] readPermissions() {
        // From API 33 read access is split by media type: images only needs just
        // READ_MEDIA_IMAGES, otherwise video and audio are asked for too.
        if (Build.VERSION.SDK_INT >= 33) {
            if (imagesOnly) {
                return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            }
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * Asks for read access first when it is missing; the list loads once it is granted.
     */
    private void checkPermissionAndLoad() {
        List<String> missing = new ArrayList<>();
        for (String permission : readPermissions()) {
            if (lacksPermissionInstance(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            load();
        } else {
            // The request code 1001 is matched in onRequestPermissionsResult, which starts the
            // load.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1001);
        }
    }

    private boolean isWanted(String name) {
        if (extensions.isEmpty() || extensions.contains("*")) {
            return true;
        }
        // Once a filter is set, a null name or one without a dot is rejected. Example: with
        // {"jpg"}, "IMG.JPG" yields "jpg" and passes, but "README" fails.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private void load() {
        AsyncExecutor.execute(() -> {
            List<Entry> entries = new ArrayList<>();
            // Each row's Uri is built by appending its _ID to this same collection, so it points
            // into the table that was queried.
            Uri collection = imagesOnly ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external");
            String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};
            // folders have no MIME type
            String selection = imagesOnly ? null : MediaStore.MediaColumns.MIME_TYPE + " IS NOT NULL";
            try (Cursor cursor = getContentResolver().query(collection, projection, selection, null,
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
                // A null cursor is treated as no rows, which leaves the list empty.
                while (cursor != null && cursor.moveToNext()) {
                    Entry entry = new Entry();
                    entry.uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                    entry.name = cursor.getString(1);
                    entry.path = cursor.getString(2);
                    String mime = cursor.getString(3);
                    entry.image = mime != null && mime.startsWith("image/");
                    // The extension filter runs on each row here, not in the query's selection.
                    if (isWanted(entry.name)) {
                        entries.add(entry);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After a failed query, the rows read before the failure are still shown.
                showErrorToastRes(R.string.lib_common_myfwccqx);
            }
            // Adapter changes happen on the UI thread; the empty view shows when no row matched.
            runOnUiThreadSafe(() -> {
                adapter.setItems(entries);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_common_activity_album_picker);
        initToolbar();
        setTitle(R.string.lib_common_xzwj);
        adContainer = (ViewGroup) findViewCompat(R.id.ll_ad);
        emptyView = (TextView) findViewCompat(R.id.tv_empty_view);
        doneButton = (Button) findViewCompat(R.id.btn_done);
        RecyclerView itemsView = (RecyclerView) findViewCompat(R.id.rv_items);

        // When an extra is missing, the field's default is kept.
        maxCount = getIntent().getIntExtra(KEY_MAX_COUNT, maxCount);
        imagesOnly = getIntent().getBooleanExtra(KEY_IMAGES_ONLY, imagesOnly);
        String[] exts = getIntent().getStringArrayExtra(KEY_EXTENSIONS);
        if (exts != null) {
            for (String e : exts) {
                // Example: " .PNG " becomes "png".
                extensions.add(e.trim().toLowerCase(Locale.ROOT).replace(".", ""));
            }
        }

        adapter.registerLayout(1, R.layout.lib_common_activity_album_picker_item);
        itemsView.setLayoutManager(new GridLayoutManager(this, 3));
        itemsView.setAdapter(adapter);
        doneButton.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putParcelableArrayListExtra(KEY_SELECTED_URIS, selected);
            setResult(RESULT_OK, data);
            finish();
        });
        updateDoneButton();
        // This is called last, so the views and the adapter exist before the load posts its rows.
        checkPermissionAndLoad();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked: when several permissions are asked for, the list loads
        // only if READ_MEDIA_IMAGES was granted, and a denial loads nothing.
        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            load();
        }
    }
}
