/*
 * Binds templates to rows in IdPhotoTemplateDialog's list and turns a tapped row into the dialog's
 * result.
 */
package app.dialog;

import com.garrolix.imagetools.R;

import adapter.AdapterItem;
import adapter.BaseRecyclerAdapter;
import adapter.RecyclerViewHolder;

import model.CropResult;

class TemplateAdapter extends BaseRecyclerAdapter {
    final IdPhotoTemplateDialog dialog;

    TemplateAdapter(IdPhotoTemplateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onBind(RecyclerViewHolder holder, AdapterItem item, int position, int viewType) {
        bindTemplate(holder, (CropResult) item, position, viewType);
    }

    public void bindTemplate(RecyclerViewHolder holder, CropResult template, int position, int viewType) {
        // Only view type 0, the layout registered in initViews, is bound. A 295x413 px, 25x35 mm
        // template shows "295x413px | 25x35mm".
        switch (viewType) {
            case 0:
                holder.setImageUrl(R.id.v_thumbnail_url, template.getThumbnailUrl());
                holder.setText(R.id.tv_item_title, template.getTitle());
                holder.setText(R.id.tv_item_size, template.getWidthPx() + "x" + template.getHeightPx() + "px | " + template.getWidthMm() + "x" + template.getHeightMm() + "mm");

                // The callback is read at tap time. The dialog closes even without a callback.
                holder.itemView.setOnClickListener(v -> {
                    if (dialog.getLoadCallback() != null) {
                        dialog.getLoadCallback().onLoadData(true, template);
                    }
                    dialog.dismiss();
                });
                break;
        }
    }
}
