/*
 * Binds product cells for the points-mall grid and sends taps back to the mall activity. Only view
 * type 1 is filled in, with the price, stock label, title, content, score cost and icon. The held
 * activity supplies strings and colors, and its onGoodsSelected handles every selection.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrolix.libs.android.plugins.R;

import app.billing.Product;
import app.util.TextUtils2;

import adapter.AdapterItem;
import adapter.BaseRecyclerAdapter;
import adapter.RecyclerViewHolder;

class GoodsItemAdapter extends BaseRecyclerAdapter {
    final UnifyScoreMallActivity mallActivity;

    GoodsItemAdapter(UnifyScoreMallActivity mallActivity) {
        this.mallActivity = mallActivity;
    }

    @Override
    public void onBind(RecyclerViewHolder holder, AdapterItem data, int position, int type) {
        bindGoods(holder, (Product) data, position, type);
    }

    /**
     * Only view type 1 is bound; for any other type the holder is left untouched.
     */
    public void bindGoods(RecyclerViewHolder holder, Product goods, int position, int type) {
        switch (type) {
            case 1:
                TextView tvPrice = (TextView) holder.getView(R.id.tv_price);
                TextView tvInventory = (TextView) holder.getView(R.id.tv_inventory);
                View llExchange = holder.getView(R.id.ll_exchange);
                tvPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                // setFlags replaces the whole flag set, so the price paint ends up struck through
                // and anti-aliased.
                tvPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                ((ImageView) holder.getView(R.id.iv_icon)).setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Stock above 10 shows one label in the hint color. A stock of 10 or less,
                // including zero or negative, shows the other label in the warning color.
                if (goods.getInventory() > 10) {
                    tvInventory.setText(mallActivity.getString(R.string.lib_plugins_kccz));
                    tvInventory.setTextColor(mallActivity.getResources().getColor(R.color.lib_common_text_hint));
                } else {
                    tvInventory.setText(mallActivity.getString(R.string.lib_plugins_kcbz));
                    tvInventory.setTextColor(mallActivity.getResources().getColor(R.color.lib_common_warning));
                }
                holder.setText(R.id.tv_title, goods.getTitle());
                holder.setText(R.id.tv_content, goods.getContent());
                // Price is stored in hundredths and divided by 100, so 1999 is shown as "19.99"
                // after the prefix string.
                holder.setText(R.id.tv_price, mallActivity.getString(R.string.lib_plugins_hbfh) + TextUtils2.format2("%.2f", goods.getPrice() / 100d));
                holder.setText(R.id.tv_score, mallActivity.getString(R.string.lib_plugins_dsjf, goods.getCostScore()));
                // An empty icon URL falls back to the bundled image instead of loading a URL.
                if (TextUtils2.isNotEmpty(goods.getIcon())) {
                    holder.setImageUrl(R.id.iv_icon, goods.getIcon());
                } else {
                    holder.setImageResource(R.id.iv_icon, R.mipmap.lib_plugins_icon_goods_gif);
                }
                // Both the exchange area and the whole cell open the same selection. Listeners are
                // set again on each bind so a recycled view captures the product it now shows.
                llExchange.setOnClickListener(v -> {
                    mallActivity.onGoodsSelected(goods);
                });
                holder.itemView.setOnClickListener(v -> {
                    mallActivity.onGoodsSelected(goods);
                });
                break;
        }
    }
}
