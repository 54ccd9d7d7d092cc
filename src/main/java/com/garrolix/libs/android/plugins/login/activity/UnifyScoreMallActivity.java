/*
 * Shows mall products in a two-column grid, fetched once from PaymentManager for the app's channel
 * with the "MALL" key. GoodsItemAdapter binds each cell and calls onGoodsSelected when a product
 * is tapped. A signed-in user is sent to the cart screen with the product id; otherwise the login
 * screen opens. A "score_mall" analytics event is logged when the page is set up.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import app.account.AccountManager;
import app.billing.Product;

import adapter.BaseRecyclerAdapter;

import java.util.List;

import pay.PaymentManager;

import plugins.statistics.Analytics;

/**
 * 积分商城
 */
public class UnifyScoreMallActivity extends BasePluginActivity {

    private ViewGroup llAd = null;
    private RecyclerView goodsList = null;
    private TextView ordersButton = null;
    private BaseRecyclerAdapter goodsAdapter = null;

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.lib_plugins_activity_unify_score_mall);
        initToolbar();
        setTitle(R.string.lib_plugins_jfsc);

        llAd = (ViewGroup) findViewCompat(R.id.ll_ad);
        ordersButton = (TextView) findViewCompat(R.id.btn_orders);
        goodsList = (RecyclerView) findViewCompat(R.id.rv_goods);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        goodsList.setLayoutManager(layoutManager);
        SpacingDecoration spacingDecoration = new SpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.lib_plugins_score_mall_divider)
        );
        goodsList.addItemDecoration(spacingDecoration);

        goodsAdapter = new GoodsItemAdapter(this);
        // Type 1 is registered because it is the only type GoodsItemAdapter binds.
        goodsAdapter.registerLayout(1, R.layout.lib_plugins_activity_unify_score_mall_item);
        goodsList.setAdapter(goodsAdapter);

        // The result arrives in onGoodsLoaded, and the grid stays empty until then.
        PaymentManager.getInstance().getGoods(getApp(),
                (long) getApp().getChannelId(), "MALL",
                (success, ret) -> onGoodsLoaded(success, ret));

        ordersButton.setVisibility(View.GONE);
        ordersButton.setAlpha(0.5f);
        // Release sets alpha to 0.3 and any other action sets it to 1. Returning false lets normal
        // click handling still run.
        ordersButton.setOnTouchListener((v, event) -> {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                ordersButton.setAlpha(0.3f);
            } else {
                ordersButton.setAlpha(1f);
            }
            return false;
        });

        Analytics.getInstance().logEvent(app, "score_mall");
    }

    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every cell gets bottom and left spacing. Even positions, which fall in the left
            // column of the 2-span grid, drop the left spacing so only the gap between columns is
            // widened. For example, positions 0 and 2 get none and positions 1 and 3 get it.
            outRect.bottom = outRect.left = spacing;
            int childPosition = parent.getChildLayoutPosition(view);
            if (childPosition % 2 == 0) {
                outRect.left = 0;
            }
        }
    }

    final void onGoodsSelected(Product goods) {
        // Selection requires a user; otherwise login opens and no cart screen starts.
        if (getApp().getUser() == null) {
            AccountManager.getInstance().openLoginActivity(this);
            return;
        }
        Intent intent = new Intent(UnifyScoreMallActivity.this, UnifyScoreMallCartActivity.class);
        // The product id is passed under the "KGI" extra key.
        intent.putExtra("KGI", goods.getId());
        startActivity(intent);
    }

    private void onGoodsLoaded(boolean success, List goods) {
        hideLoading();
        // On failure only a toast is shown; the activity stays open with an empty grid, unlike the
        // score list screen, which closes.
        if (!success) {
            showErrorToastResShort(R.string.lib_plugins_jzsjsb);
            return;
        }
        runOnUiThreadSafe(() -> {
            goodsAdapter.setItems(goods);
            goodsAdapter.notifyDataSetChanged();
        });
    }
}
