/*
 * Shows donation products, lets the user pick one and a payment method, and starts the payment.
 * onResume calls initViews, which binds the views and listeners and requests the DONATE products.
 * showGoods builds one row per product and selects the first one through selectGoods, which
 * highlights the row, fills the amount field and records the current selection. onPayClicked reads
 * that selection: the GOOGLE_PLAY method pays by SKU with PayResultListener, and any other method
 * first creates a donate order, then pays it in onPaymentResult with PayFallbackListener. If no
 * user is signed in and the remote flag donate_after_login is set, the page opens login and
 * closes.
 */
package com.garrolix.libs.android.plugins.pay.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.AccountManager;
import app.billing.Order;
import app.billing.Product;
import app.util.TextUtils2;
import app.util2.AppUtils;

import com.garrolix.libs.android.common.widgets.RoundImageView;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import com.garrolix.libs.android.plugins.pay.widgets.PaymentsLayout;

import user.UserInfo;

import image.ImageLoader;

import pay.PaymentManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UnifyDonateActivity extends BasePluginActivity {
    private RoundImageView avatarView = null;
    private TextView nameView = null;
    private EditText amountInput = null;
    private EditText messageInput = null;
    private ViewGroup goodsContainer = null;
    private PaymentsLayout paymentsLayout = null;
    private Button payButton = null;

    private String selectedItemIcon = null;
    /**
     * Current product and its row, set by selectGoods; the pay method listener re-selects this
     * pair, and onPayClicked refuses to pay while selectedItem is null.
     */
    private Product selectedItem = null;
    private View selectedView = null;

    private void initPayService() {
        // makes sure the payment manager instance exists
        PaymentManager.getInstance();
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        // Only the layout, toolbar and title are set here; views are looked up in initViews from
        // onResume, so the view fields stay null until the first resume.
        setContentView(R.layout.lib_plugins_activity_unify_donate);
        initToolbar();
        setTitle(R.string.lib_plugins_zzwm);
    }

    private void initViews() {
        avatarView = (RoundImageView) findViewCompat(R.id.iv_avatar);

        nameView = (TextView) findViewCompat(R.id.tv_name);
        goodsContainer = (ViewGroup) findViewCompat(R.id.rg_goods);
        amountInput = (EditText) findViewCompat(R.id.et_money);
        messageInput = (EditText) findViewCompat(R.id.et_msg);
        paymentsLayout = (PaymentsLayout) findViewCompat(R.id.pl_payments);
        payButton = (Button) findViewCompat(R.id.btn_pay);

        // Re-running selectGoods on the current row recomputes the amount for the new method, e.g.
        // switching to GOOGLE_PLAY for a product with a SKU swaps the computed price for a
        // looked-up store price.
        paymentsLayout.setOnPayMethodChangedListener((changed, payMethod) -> {
            if (selectedItem != null && selectedView != null) {
                selectGoods(selectedView, selectedItem);
            }
        });
        payButton.setOnClickListener(v -> onPayClicked(v));

        initPayService();
        // The indicator stays up until showGoods calls hideLoading, which it does whether or not
        // the request succeeded.
        showLoading();

        // showGoods does its view work inside runOnUiThread calls, so it does not depend on the
        // thread this callback arrives on.
        PaymentManager.getInstance().getGoods(getApp(), (long) getApp().getChannelId(), "DONATE", (s, ls) -> {
            showGoods(s, ls);
        });

        // One second after setup, the current time is formatted as zero-padded HHmm, so string
        // order matches clock order: "0430" sorts before "0500" and shows the snackbar, "0500" and
        // later do not; the snackbar action callback is empty.
        payButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                Date d = new Date();
                String s = TextUtils2.formatDate(d, "HHmm");
                if (s.compareTo("0500") < 0) {
                    View rootView = findViewCompat(R.id.view_content_root);
                    showSnackbarResAction(rootView, R.string.lib_plugins_syyqts, R.string.lib_plugins_hd,
                            view -> {
                            });
                }
            }
        }, 1000L);
    }

    /**
     * A failed, null or empty result leaves the product rows untouched and only puts "1" into the
     * amount field.
     */
    private void showGoods(boolean success, List<Product> goods) {
        hideLoading();
        if (success && goods != null && goods.size() > 0) {
            runOnUiThreadSafe(() -> {
                // Rows are rebuilt from scratch, so a repeated load (initViews runs on every
                // resume) does not duplicate them.
                goodsContainer.removeAllViews();
                Product firstGoods = null;

                int vipActiveColor = getResources().getColor(R.color.lib_plugins_text_vip_active);
                int vipDeactiveColor = getResources().getColor(R.color.lib_plugins_text_vip_deactive);

                int itemIconSize = getResources().getDimensionPixelSize(R.dimen.lib_plugins_noad_icon);
                int itemDividerHeight = getResources().getDimensionPixelOffset(R.dimen.lib_plugins_vip_item_divider);

                ViewGroup firstItem = null;

                for (int i = 0; i < goods.size(); i++) {
                    Product v_vipObj = goods.get(i);

                    ViewGroup v_vipView = (ViewGroup) getLayoutInflater().inflate(R.layout.lib_plugins_activity_unify_pay_vip_item, goodsContainer, false);
                    ImageView v_iconView = v_vipView.findViewById(R.id.iv_icon);
                    TextView v_iconTextView = v_vipView.findViewById(R.id.itv_icon);
                    TextView v_infoTextView = v_vipView.findViewById(R.id.tv_info);
                    TextView v_discountView = v_vipView.findViewById(R.id.tv_discount);

                    v_iconTextView.setTextColor(Color.WHITE);
                    v_infoTextView.setTextColor(vipDeactiveColor);
                    v_infoTextView.setText(v_vipObj.getTitle());
                    if (TextUtils2.allNotEmpty(v_vipObj.getIcon())) {
                        ImageLoader.display(v_vipObj.getIcon(), v_iconView,
                                new ImageLoader.ImageSize(itemIconSize, itemIconSize), true, null);
                    }
                    // The badge shows only for a discount below 100, e.g. 85 formats
                    // lib_plugins_dsz with 85; a null discount or one of 100 or more hides it.
                    if (v_vipObj.getDiscount() != null && v_vipObj.getDiscount() < 100) {
                        v_discountView.setText(getString(R.string.lib_plugins_dsz, v_vipObj.getDiscount()));
                    } else {
                        v_discountView.setVisibility(View.GONE);
                    }
                    v_vipView.setOnClickListener(v -> {
                        selectGoods(v_vipView, v_vipObj);
                    });

                    goodsContainer.addView(v_vipView);

                    // A plain View divider follows each row; selectGoods skips it because it is
                    // not a ViewGroup.
                    View divider = new View(this);
                    divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemDividerHeight));
                    divider.setBackgroundResource(R.color.lib_plugins_divider);
                    goodsContainer.addView(divider);

                    // Only the first row and product are kept, so the initial selection is the
                    // first item in list order.
                    if (firstItem == null) {
                        firstItem = v_vipView;
                        firstGoods = v_vipObj;
                    }
                }

                // The list is non-empty here, so firstItem and firstGoods are set and the first
                // product starts selected.
                selectGoods(firstItem, firstGoods);
            });
        } else {
            runOnUiThread(() -> {
                amountInput.setText("1");
            });
        }
    }

    @SuppressLint("DefaultLocale")
    private void selectGoods(View selectedView, Product selObj) {
        selectedItem = selObj;

        int activeColor = getResources().getColor(R.color.lib_plugins_text_vip_selected);
        int deactiveColor = getResources().getColor(R.color.lib_plugins_text_vip_deactive);
        // Only rows holding both itv_icon and tv_info are recolored: the chosen row gets the
        // selected color, the rest get white icon text and the inactive info color.
        for (int i = 0; i < goodsContainer.getChildCount(); i++) {
            View child = goodsContainer.getChildAt(i);
            if (!(child instanceof ViewGroup)) {
                continue;
            }
            ViewGroup childView = (ViewGroup) child;
            TextView v_iconTextView = childView.findViewById(R.id.itv_icon);
            TextView v_infoTextView = childView.findViewById(R.id.tv_info);
            ImageView v_iconView = childView.findViewById(R.id.iv_icon);
            if ((v_iconTextView == null || v_infoTextView == null)) {
                continue;
            } else if (childView == selectedView) {
                v_iconTextView.setTextColor(activeColor);
                v_infoTextView.setTextColor(activeColor);
            } else {
                v_iconTextView.setTextColor(Color.WHITE);
                v_infoTextView.setTextColor(deactiveColor);
            }
        }

        // The product's icon is stored as selectedItemIcon and later sent with createDonateOrder.
        selectedItemIcon = selObj.getIcon();
        // The price is in cents and the discount is a percentage (none: 100); integer division truncates, e.g.
        // 999 * 85 / 100 = 849.
        int priceInt = selObj.getPrice() * (selObj.getDiscount() == null ? 100 : selObj.getDiscount()) / 100;
        String currencyMark = PaymentManager.getCurrencyMark(getApp());
        // Continuing the example, 849 * 1.0f / 100 gives 8.49, so the field shows the currency
        // mark followed by "8.49".
        amountInput.setText(TextUtils2.format2(currencyMark + "%.2f", priceInt * 1.0f / 100));

        String payMethod = paymentsLayout.getPayMethod();
        String googleSku = selObj.getGoogleSku();
        // For GOOGLE_PLAY with a SKU, "----" holds the field until the store price arrives; the
        // price is applied inside runWithNetworkCheck, and a failed lookup or a map without the
        // SKU leaves "----" in place.
        if ("GOOGLE_PLAY".equalsIgnoreCase(payMethod) && TextUtils2.isNotEmpty(googleSku)) {
            amountInput.setText("----");
            PaymentManager.getInstance().loadGooglePlayPrices(Arrays.asList(googleSku),
                    (success, result) -> {
                        Map<String, String> priceMap = (Map<String, String>) result;
                        if (success && priceMap != null && priceMap.containsKey(googleSku)) {
                            String localPrice = priceMap.get(googleSku);
                            runWithNetworkCheck(() -> {
                                amountInput.setText(localPrice);
                            });
                        }
                    });
        }

        // The row view is stored with the product so the pay method listener can call selectGoods
        // again with the same pair.
        this.selectedItem = selObj;
        this.selectedView = selectedView;

        // The title becomes the message hint, which onPayClicked sends when the message is left
        // blank.
        messageInput.setHint(selObj.getTitle());
    }

    /**
     * On success the order goes to pay, and PayFallbackListener reports that outcome.
     */
    private void onPaymentResult(boolean success, Order order) {
        if (success) {
            showLoading(R.string.lib_plugins_fqzf);
            PaymentManager.getInstance().pay(UnifyDonateActivity.this,
                    order, new PayFallbackListener(UnifyDonateActivity.this));
        } else {
            hideLoading();
            showErrorToastResShort(R.string.lib_plugins_zfsb);
        }
    }

    private void onPayClicked(View v) {
        String payMethod = paymentsLayout.getPayMethod();

        Product selectedGoods = selectedItem;
        // A product must be selected and a pay method chosen, in that order of checks, before
        // anything is charged.
        if (selectedGoods == null) {
            showErrorToastResShort(R.string.lib_plugins_qxzzfxm);
            return;
        }
        if (payMethod == null) {
            showErrorToastResShort(R.string.lib_plugins_qxzzffs);
            return;
        }
        // Same formula as selectGoods, recomputed from the product, so the order amount never
        // depends on the amount field's text, which may hold a store price or "----".
        int priceInt = selectedItem.getPrice() * (selectedItem.getDiscount() == null ? 100 : selectedItem.getDiscount()) / 100;
        // userId stays 0 when nobody is signed in.
        Long userId = 0L;
        UserInfo userInfo = getApp().getUser();
        if (userInfo != null) {
            userId = userInfo.getId();
        }
        String message = messageInput.getText().toString().trim();
        // A blank message falls back to the hint, which selectGoods set to the product title.
        if (TextUtils2.hasEmpty(message)) {
            message = messageInput.getHint().toString();
        }

        // When AppUtils reports app payment unavailable, the two app methods fall back: WECHAT_APP
        // to WECHAT_NATIVE and ALIPAY_APP to ALIPAY_WAP.
        if (AppUtils.isAppPayUnavailable() && "WECHAT_APP".equalsIgnoreCase(payMethod)) {
            payMethod = "WECHAT_NATIVE";
        }

        if (AppUtils.isAppPayUnavailable() && "ALIPAY_APP".equalsIgnoreCase(payMethod)) {
            payMethod = "ALIPAY_WAP";
        }

        // The indicator is hidden later by the pay listeners or by the failure branch of
        // onPaymentResult.
        showLoading(R.string.lib_plugins_zbzf);

        if ("GOOGLE_PLAY".equalsIgnoreCase(payMethod)) {
            PaymentManager.getInstance().payGooglePlay(UnifyDonateActivity.this,
                    selectedItem.getGoogleSku(), selectedItem.getGoogleSkuType(),
                    userId, new PayResultListener(UnifyDonateActivity.this));
        } else {
            // Other methods create a server order first, with the price in cents, the message and
            // the product icon, then hand the result to onPaymentResult.
            PaymentManager.getInstance().createDonateOrder(UnifyDonateActivity.this, selectedItem.getId(),
                    userId, priceInt, message, selectedItemIcon,
                    payMethod, (success, order) -> {
                        onPaymentResult(success, (Order) order);
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initViews();
        // initViews has already run and started the goods request by the time this check closes
        // the page.
        if (app.isUserMissing() && app.getRemoteConfig().getBooleanValue("donate_after_login")) {
            AccountManager.getInstance().openLoginActivity(this);
            finish();
        }
    }

}
