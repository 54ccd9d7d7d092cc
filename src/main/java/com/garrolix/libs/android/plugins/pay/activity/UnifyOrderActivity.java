/*
 * Lists the signed-in user's recent orders with pull-to-refresh and shows ads around the list.
 * initPage builds the list with a footer LinearLayout and an adapter that binds only type 0 rows,
 * then loads the orders. loadOrders requests them for the app id and user, and onOrdersLoaded
 * wraps each order in an OrderCopy, inserts a filler row after every fourth, and passes the items
 * to the adapter on the UI thread. bindOrderItem fills a row with the order's icon, title, fee,
 * notes, delivery and postage info, pay method icon and status. The banner ad goes into the
 * footer, and both ad tasks are posted on resume and removed on pause.
 */
package com.garrolix.libs.android.plugins.pay.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.billing.Order;
import app.billing.OrderCopy;
import app.util.TextUtils2;
import app.util2.AppUtils;
import app.util2.ClipboardUtils;

import com.garrolix.libs.android.common.widgets.PinnedSectionListView;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import adapter.BaseListAdapter;

import user.UserInfo;

import pay.PaymentManager;

import holder.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class UnifyOrderActivity extends BasePluginActivity {
    private PinnedSectionListView orderList = null;
    private BaseListAdapter orderAdapter = null;
    private View emptyView = null;
    private LinearLayout footerView = null;
    private SwipeRefreshLayout refreshLayout = null;
    // Posted on each resume and taken back on pause, so resumes do not pile up ad chains.
    private final Runnable bannerTask = () -> showBannerAd(footerView);
    /**
     * Shows an interstitial, then asks showInterstitialDelayed for another one 180000 ms (3
     * minutes) later.
     */
    private final Runnable interstitialTask = () -> {
        showInterstitialAd();
        showInterstitialDelayed(180000);
    };

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.lib_plugins_activity_unify_order);
        initToolbar();
        setTitle(R.string.lib_plugins_gmjl);

        refreshLayout = (SwipeRefreshLayout) findViewCompat(R.id.srl_refresh);
        orderList = (PinnedSectionListView) findViewCompat(R.id.lv_order);
        emptyView = findViewCompat(R.id.tv_empty);

        footerView = new LinearLayout(this);
        // The footer sits inside a ListView, so it needs AbsListView.LayoutParams; it is the
        // container bannerTask passes to showBannerAd.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerView.setLayoutParams(lp);
        footerView.setOrientation(LinearLayout.VERTICAL);
        orderList.addFooterView(footerView);

        orderAdapter = new BaseListAdapter(this) {

            @Override
            public void bindView(ViewHolder holder, ItemKind item, int position, int type) {
                // Every item is cast to OrderCopy, including the filler rows, and only type 0
                // items get any binding.
                bindItem(holder, (OrderCopy) item, position, type);
            }

            public void bindItem(ViewHolder holder, OrderCopy order, int position, int type) {
                if (type == 0) {
                    bindOrderItem(holder, order, position, type);
                } else {
                    return;
                }
            }
        };
        // Type 0 uses the order row layout and type 1 uses the ad item layout.
        orderAdapter.addItemLayout(0, R.layout.lib_plugins_activity_unify_order_item, false);
        orderAdapter.addItemLayout(1, R.layout.lib_plugins_list_ad_item, false);
        orderList.setAdapter(orderAdapter);
        orderList.setEmptyView(emptyView);

        refreshLayout.setOnRefreshListener(() -> {
            loadOrders();
        });
        // The spinner is turned on by hand for the first load; onOrdersLoaded turns it off for
        // this load and for each pull-to-refresh.
        refreshLayout.setRefreshing(true);
        loadOrders();
    }

    private void bindOrderItem(ViewHolder holder, OrderCopy order, int position, int type) {
        TextView tv_goods_info = (TextView) holder.getView(R.id.tv_goods_info);
        TextView tv_comments_info = (TextView) holder.getView(R.id.tv_comments_info);
        TextView tv_deliver_info = (TextView) holder.getView(R.id.tv_deliver_info);
        View ll_post_info = holder.getView(R.id.ll_post_info);
        View btn_copy_post_code = holder.getView(R.id.btn_copy_post_code);
        View btn_view_location = holder.getView(R.id.btn_view_location);

        // Each field below is set or hidden in both branches, so nothing from an earlier binding
        // of the same view remains.
        if (TextUtils2.allNotEmpty(order.getIcon())) {
            holder.setImageUrl(R.id.iv_icon, order.getIcon());
        } else {
            holder.setImage(R.id.iv_icon, null);
        }
        holder.setText(R.id.tv_title, order.getTitle());
        // Fee is in cents: 1250 / 100.0f gives "12.50" after the currency label.
        holder.setText(R.id.tv_fee, getString(R.string.lib_plugins_rmb) + TextUtils2.format2("%.2f", order.getFee() / 100.0f));

        String infoText = order.describe(app);
        if (TextUtils2.isNotEmpty(infoText)) {
            tv_goods_info.setVisibility(View.VISIBLE);
            tv_goods_info.setText(infoText);
        } else {
            tv_goods_info.setVisibility(View.GONE);
        }

        if (TextUtils2.isNotEmpty(order.getComments())) {
            tv_comments_info.setText(getString(R.string.lib_plugins_bz) + ": " + order.getComments());
            tv_comments_info.setVisibility(View.VISIBLE);
        } else {
            tv_comments_info.setVisibility(View.GONE);
        }

        String fullDeliverAddress = order.getFullDeliverAddress();
        if (TextUtils2.isNotEmpty(fullDeliverAddress)) {
            tv_deliver_info.setVisibility(View.VISIBLE);
            tv_deliver_info.setText(fullDeliverAddress);
        } else {
            tv_deliver_info.setVisibility(View.GONE);
        }

        // Postage info shows only when there is postage text; the copy button puts the postage
        // code on the clipboard, and the tracking button is hidden when the remote flag
        // wx_kd100_disabled is set.
        if (TextUtils2.isNotEmpty(order.getPostageText())) {
            ll_post_info.setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_postage_info, order.getPostageText());
            btn_copy_post_code.setOnClickListener(v -> {
                ClipboardUtils.copyText(app, order.getPostageCode());
                showSuccessToastRes(R.string.lib_plugins_fzcg);
            });
            if (!getApp().getRemoteConfig().getBooleanValue("wx_kd100_disabled")) {
                String kd100_url = "https://m.kuaidi100.com/result.jsp?nu=" + order.getPostageCode();
                btn_view_location.setVisibility(View.VISIBLE);
                btn_view_location.setOnClickListener(v -> {
                    AppUtils.openUrl(this.app, kd100_url);
                });
            } else {
                btn_view_location.setVisibility(View.GONE);
            }
        } else {
            ll_post_info.setVisibility(View.GONE);
        }

        if (order.getPayTime() != null) {
            holder.setText(R.id.tv_date, TextUtils2.formatDate(order.getPayTime(), "yyyy-MM-dd HH:mm"));
        }

        TextView tv_status = (TextView) holder.getView(R.id.tv_status);
        // The color is reset to inactive for every row, and only PAYED switches it to the success
        // color.
        tv_status.setTextColor(getResources().getColor(R.color.lib_plugins_text_vip_deactive));
        // Pay methods not listed here set no icon.
        switch (order.getPayMethod()) {
            case "GOOGLE_PLAY":
                holder.setImageResource(R.id.iv_payment, R.mipmap.lib_plugins_icon_google);
                break;
            case "WECHAT_APP":
            case "WX_MINI_APP":
            case "WX_OFFICIAL_ACCOUNT":
                holder.setImageResource(R.id.iv_payment, R.mipmap.lib_plugins_icon_weixin);
                break;
            case "ALIPAY_APP":
                holder.setImageResource(R.id.iv_payment, R.mipmap.lib_plugins_icon_alipay);
                break;
        }
        // Statuses not listed here set no status text.
        switch (order.getPayStatus()) {
            case "CLOSED":
                holder.setTextRes(R.id.tv_status, R.string.lib_plugins_ygb);
                break;
            case "PAY_FAILED":
                holder.setTextRes(R.id.tv_status, R.string.lib_plugins_zfcw);
                break;
            case "REVOKED":
                holder.setTextRes(R.id.tv_status, R.string.lib_plugins_ycx);
                break;
            case "WAITING_PAY":
                holder.setTextRes(R.id.tv_status, R.string.lib_plugins_dzf);
                break;
            case "PAYED":
                tv_status.setTextColor(getResources().getColor(R.color.lib_plugins_success));
                holder.setTextRes(R.id.tv_status, R.string.lib_plugins_yzf);
                break;
            case "REFUNDING":
                holder.setTextRes(R.id.tv_status, R.string.lib_plugins_tkz);
                break;
            case "REFUNDED":
                holder.setTextRes(R.id.tv_status, R.string.lib_plugins_bftk);
                break;
            case "REFUNDED_ALL":
                holder.setTextRes(R.id.tv_status, R.string.lib_plugins_qetk);
                break;
            case "NOT_PAY":
                holder.setTextRes(R.id.tv_status, R.string.lib_plugins_wzf);
                break;
        }
    }

    private void loadOrders() {
        UserInfo userInfo = getApp().getUser();
        if (userInfo == null) {
            // Without a signed-in user there is nothing to list, so the page shows an error and
            // closes.
            showErrorToastResShort(R.string.lib_plugins_qxdlzh);
            finish();
            return;
        }

        // Integer division, e.g. a channel id of 12034 gives app id 12.
        Integer appId = getApp().getChannelId() / 1000;
        PaymentManager.getInstance().getRecentOrders(getApp(), appId, userInfo.getId(),
                (success, orders) -> onOrdersLoaded(success, orders));
    }

    private void onOrdersLoaded(boolean success, List<Order> orders) {
        runOnUiThreadSafe(() -> {
            // The spinner is cleared before the success check, so it also stops when loading fails
            // and the page closes.
            refreshLayout.setRefreshing(false);
        });
        hideLoading();
        if (!success) {
            showErrorToastResShort(R.string.lib_plugins_jzsjsb);
            finish();
            return;
        }

        List<BaseListAdapter.ItemKind> itemKinds = new ArrayList<BaseListAdapter.ItemKind>();
        for (int i = 0; i < orders.size(); i++) {
            OrderCopy order = new OrderCopy(orders.get(i));
            itemKinds.add(order);
            // an ad row after every fourth order
            if ((i + 1) % 4 == 0) {
                itemKinds.add(new OrderCopy(1));
            }
        }

        runOnUiThreadSafe(() -> {
            // Items are replaced and the adapter notified together on the UI thread.
            orderAdapter.setItems(itemKinds);
            orderAdapter.notifyDataSetChanged();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner comes 2 seconds after each resume and the first interstitial 30 seconds after
        // it.
        footerView.postDelayed(bannerTask, 2000);
        footerView.postDelayed(interstitialTask, 30000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing both tasks stops them from running while the page is paused and keeps repeated
        // resumes from stacking them.
        footerView.removeCallbacks(bannerTask);
        footerView.removeCallbacks(interstitialTask);
    }
}
