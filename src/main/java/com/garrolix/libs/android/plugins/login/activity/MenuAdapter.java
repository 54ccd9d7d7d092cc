/*
 * Binds the account center's menu list. Rows of view type 1 get an icon, a title and a click
 * handler that hands the entry back to UnifyAccountCenterActivity.onMenuItemClick. Rows of view
 * type 5 are treated as a container that the activity fills with a native ad.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.view.ViewGroup;

import com.garrolix.libs.android.plugins.R;

import adapter.AdapterItem;
import adapter.BaseRecyclerAdapter;
import adapter.RecyclerViewHolder;

import model.MenuEntry;

/**
 * 菜单项适配器
 */
class MenuAdapter extends BaseRecyclerAdapter {
    final UnifyAccountCenterActivity activity;

    MenuAdapter(UnifyAccountCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBind(RecyclerViewHolder holder, AdapterItem item, int position, int viewType) {
        bindMenuItem(holder, (MenuEntry) item, position, viewType);
    }

    public void bindMenuItem(RecyclerViewHolder holder, MenuEntry item, int position, int viewType) {
        switch (viewType) {
            case 1: {
                holder.setIcon(R.id.itv_icon, item.getIcon());
                holder.setText(R.id.tv_name, item.getTitle());
                holder.itemView.setOnClickListener(v -> {
                    activity.onMenuItemClick(item);
                });
                break;
            }
            case 5: {
                ViewGroup adContainer = (ViewGroup) holder.itemView;
                // A recycled type 5 holder may still hold an earlier ad, so its children are
                // removed before showNativeAd adds a new one.
                adContainer.removeAllViews();
                activity.showNativeAd(adContainer);
                break;
            }
        }
    }

}
