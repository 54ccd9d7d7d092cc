/*
 * Binds the rows of the horizontal selected-files strip: name, optional path and a thumbnail.
 * Image files are drawn directly, while videos and audio show a cover only after the main list has
 * loaded their media info. The close icon hands the file back to the activity's unselectFile,
 * which updates the strip and both main lists.
 */
package com.garrolix.libs.android.common.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrolix.libs.android.common.R;

import adapter.AdapterItem;
import adapter.BaseRecyclerAdapter;
import adapter.RecyclerViewHolder;

import image.ImageLoader;

import media.MediaType;

import model.FileItem;

class SelectedItemAdapter extends BaseRecyclerAdapter
{
    final FileLibraryActivity activity;
    final ImageLoader.ImageSize imageSize;

    SelectedItemAdapter(FileLibraryActivity activity, ImageLoader.ImageSize imageSize)
    {
        this.activity = activity;
        this.imageSize = imageSize;
    }

    @Override
    public void onBind(RecyclerViewHolder recyclerViewHolder, AdapterItem data, int position, int type)
    {
        bindItem(recyclerViewHolder, (FileItem) data, position, type);
    }

    public void bindItem(RecyclerViewHolder recyclerViewHolder, FileItem mi, int position, int type)
    {
        ImageView imageView = recyclerViewHolder.getView(R.id.iv_image);
        TextView pathView = recyclerViewHolder.getView(R.id.tv_path);
        View closeIcon = recyclerViewHolder.getView(R.id.itv_icon);

        imageView.setImageBitmap(null);
        recyclerViewHolder.setText(R.id.tv_name, mi.getFile().getName());

        if (pathView != null)
        {
            pathView.setText(mi.getFile().getAbsolutePath());
        }
        if(mi.getType() == MediaType.IMAGE)
        {
            ImageLoader.display(mi.getFile().getAbsolutePath(), imageView, imageSize);
        }
        else if(mi.getType() == MediaType.VIDEO)
        {
            // No media info is requested here, so a video selected before its row was loaded shows
            // no cover in the strip.
            if(mi.isInfoLoaded())
            {
                if(mi.getCoverPath() != null)
                {
                    ImageLoader.display(mi.getCoverPath(), imageView, imageSize);
                }
            }
        }
        else if(mi.getType() == MediaType.AUDIO)
        {
            if(mi.isInfoLoaded())
            {
                if(mi.getCoverPath() != null)
                {
                    ImageLoader.display(mi.getCoverPath(), imageView, imageSize);
                }
            }
        }
        // Removing through the activity keeps the strip, the counter and the main rows' selection
        // marks in step.
        closeIcon.setOnClickListener((v)->activity.unselectFile(mi));
    }
}
