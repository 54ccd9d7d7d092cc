/*
 * Lets a logged-in user order one mall goods item, either by exchanging score or by paying its
 * price, with delivery details and an app payment method. initPage binds the views, restores
 * cached delivery fields and checks the intent goods id and the user. loadGoods then fetches the
 * product, and refreshGoodsView renders it according to exchangeSelected. Pressing pay runs
 * submitOrder, which validates the input, caches the contact fields, creates a mall order and
 * passes it to PaymentManager.pay with an OrderPayCallback. On payment success that callback
 * stores pendingOrder and starts pollPayResult; on failure it cancels the order.
 */
package com.garrolix.libs.android.plugins.login.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.gzuliyujiang.wheelpicker.AddressPicker;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import com.garrolix.libs.android.plugins.pay.widgets.PaymentsLayout;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import java.util.Map;

import app.account.AccountManager;
import app.util2.AppUtils;
import app.billing.Order;
import app.billing.Product;
import image.ImageLoader;
import pay.PaymentManager;
import pay.PayCallback;
import plugins.statistics.Analytics;
import app.util.TextUtils2;

public class UnifyScoreMallCartActivity extends BasePluginActivity {
    private ImageView iconView = null;
    private TextView goodsTitleView = null;
    private TextView contentView = null;
    private TextView inventoryView = null;
    private TextView priceView = null;
    private TextView scoreView = null;
    private TextView tipsView = null;
    private RadioGroup payMethodGroup = null;
    private RadioButton exchangeButton = null;
    private RadioButton purchaseButton = null;
    private Button payButton = null;
    private PaymentsLayout paymentsLayout = null;
    private EditText nameEdit = null;
    private EditText cellEdit = null;
    private TextView regionView = null;
    private EditText addressEdit = null;
    private EditText commentsEdit = null;
    /**
     * True means the order is created as a score exchange, since it is passed straight to
     * createMallOrder. The radio group listener rewrites it on every check change.
     */
    private boolean exchangeSelected = true;
    /**
     * Stays null until loadGoods succeeds, so submitOrder and refreshGoodsView both check it
     * before use.
     */
    private Product goodsItem = null;
    /**
     * Holds the order whose payment is being confirmed; only OrderPayCallback.onSuccess sets it,
     * just before polling starts.
     */
    Order pendingOrder = null;

    // Checks the order state, retrying every 2 seconds until it is paid or the retries run out
    final void pollPayResult(Long orderId, Long accountId, int retries) {
        // The loading indicator is shown again on every retry, and each exit branch hides it.
        showLoading(R.string.lib_plugins_ckzfjg);
        PaymentManager.getInstance().getOrderDetail(app, orderId, accountId, (ok, result) -> {
            Order order = (Order) result;
            // A failed call, a null order and any status other than PAYED all count as not paid
            // yet and fall through to the retry branch.
            if (ok && order != null && "PAYED".equalsIgnoreCase(order.getPayStatus())) {
                hideLoading();
                if ("PAYED".equalsIgnoreCase(order.getPayStatus())) {
                    // Refreshes account info in the background; the callback ignores its result.
                    AccountManager.getInstance().fetchAccountInfo(app, (ok2, ar) -> {});
                    // The dialog's button finishes the activity, ending the cart flow after a
                    // confirmed payment.
                    showDialogWithListener(getString(R.string.lib_plugins_gxn), getString(R.string.lib_plugins_ddzfcgwmhzdysjwnfh), getString(R.string.lib_plugins_hd), (dialog, which) -> finish());
                }
            } else if (retries > 0) {
                // The delayed call is posted on payButton so it runs on the UI thread. onSuccess
                // starts with 10, so there are at most 11 status checks with ten 2000 ms waits,
                // about 20 seconds in all.
                payButton.postDelayed(() -> pollPayResult(orderId, accountId, retries - 1), 2000);
            } else {
                hideLoading();
                // Once retries reach 0 without PAYED, a message dialog is shown and the activity
                // stays open.
                showMessageDialog(R.string.lib_plugins_qzy, R.string.lib_plugins_zfjgwz, R.string.lib_plugins_hd);
            }
        });
    }

    private void loadGoods(Long goodsId) {
        showLoading();
        // A failed load finishes the activity, because nothing on the page works without
        // goodsItem.
        PaymentManager.getInstance().getGoodsDetail(getApp(), goodsId, (ok, goods) -> {
            hideLoading();
            if (!ok) {
                showErrorToastResShort(R.string.lib_plugins_spjzsb);
                finish();
                return;
            }
            goodsItem = (Product) goods;
            // View updates go through runOnUiThreadSafe rather than being made directly inside the
            // network callback.
            runOnUiThreadSafe(this::refreshGoodsView);
        });
    }

    private void submitOrder(View v) {
        // Covers a tap before the goods finished loading; the activity is closed rather than left
        // without a product.
        if (goodsItem == null) {
            showErrorToastResShort(R.string.lib_plugins_czcxcw);
            finish();
            return;
        }
        String name = nameEdit.getText().toString();
        String cell = cellEdit.getText().toString();
        // The region text is not validated, so an empty region gives a deliverAddress that starts
        // with "/".
        String deliverProv = regionView.getText().toString();
        String deliverDetail = addressEdit.getText().toString();
        String comments = commentsEdit.getText().toString();

        if (TextUtils2.isEmpty(name)) {
            showErrorToastResShort(R.string.lib_plugins_sjrxmbnwk);
            return;
        }
        if (TextUtils2.isEmpty(cell)) {
            showErrorToastResShort(R.string.lib_plugins_lxdhbnwk);
            return;
        }
        // Only a minimum length of 11 is enforced; longer strings and non-digit characters pass.
        if (cell.length() < 11) {
            showErrorToastResShort(R.string.lib_plugins_lxdhcdcw);
            return;
        }
        if (TextUtils2.isEmpty(deliverDetail)) {
            showErrorToastResShort(R.string.lib_plugins_shdzbnwk);
            return;
        }

        // Contact fields are cached only after every check passes, and initPage reads them back.
        // The region is cached separately, when it is picked.
        EncryptedPrefs.getInstance(app).putString("CACHE_DELIVER_NAME", name);
        EncryptedPrefs.getInstance(app).putString("CACHE_DELIVER_CELL", cell);
        EncryptedPrefs.getInstance(app).putString("CACHE_DELIVER_ADDRESS", deliverDetail);

        // For example, region "P/C/D" and detail "12 Main St" give "P/C/D/12 Main St".
        String deliverAddress = deliverProv + "/" + deliverDetail;
        String payway = paymentsLayout.getPayMethod();
        // Only the two app pay methods are accepted here; any other value from paymentsLayout
        // stops the order before it is created.
        if (!"ALIPAY_APP".equalsIgnoreCase(payway) && !"WECHAT_APP".equalsIgnoreCase(payway)) {
            showErrorToastResShort(R.string.lib_plugins_zbzczzzffs);
            return;
        }
        // Switch the in-app pay methods to their native/web variants when app payment can't be used
        if (AppUtils.isAppPayUnavailable() && "WECHAT_APP".equalsIgnoreCase(payway)) {
            payway = "WECHAT_NATIVE";
        }
        if (AppUtils.isAppPayUnavailable() && "ALIPAY_APP".equalsIgnoreCase(payway)) {
            payway = "ALIPAY_WAP";
        }
        showLoading(R.string.lib_plugins_zbzf);
        // exchangeSelected tells the order call whether this is a score exchange or a paid
        // purchase.
        PaymentManager.getInstance().createMallOrder(this, app.getUser().getId(), goodsItem.getId(),
                exchangeSelected, cell, name, deliverAddress, comments, payway, (ok, order, code) -> {
            hideLoading();
            // The codes 100003 and 100005 are tested before ok, so they get their own toasts
            // whatever the value of ok.
            if (code == 100003) {
                showErrorToastResShort(R.string.lib_plugins_jfbz);
            } else if (code == 100005) {
                showErrorToastResShort(R.string.lib_plugins_spkcbz);
            } else if (ok) {
                // PaymentManager.pay is started through runOnUiThreadSafe, since it receives the
                // activity.
                this.runOnUiThreadSafe(() -> {
                    PaymentManager.getInstance().pay(this, order, new OrderPayCallback(order));
                });
            } else {
                showErrorToastResShort(R.string.lib_plugins_zfcw);
            }
        });
    }

    /**
     * Bound to clicks on regionView; the chosen region is written to the cache and to the view,
     * independent of submitOrder.
     */
    private void showAddressPicker(View view) {
        String deliverProv = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_PROVINCE", null);
        String deliverCity = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_CITY", null);
        String deliverCounty = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_COUNTY", null);

        AddressPicker picker = new AddressPicker(this);
        picker.setAddressMode(0);
        // The cached region is preselected only when all three parts are present; otherwise the
        // picker opens at its own default.
        if (TextUtils2.allNotEmpty(deliverProv, deliverCity, deliverCounty)) {
            picker.setDefaultValue(deliverProv, deliverCity, deliverCounty);
        }
        // The picked names are cached at once, so the region survives even when the order is never
        // submitted.
        picker.setOnAddressPickedListener((province, city, county) -> {
            EncryptedPrefs.getInstance(app).putString("CACHE_DELIVER_PROVINCE", province.getName());
            EncryptedPrefs.getInstance(app).putString("CACHE_DELIVER_CITY", city.getName());
            EncryptedPrefs.getInstance(app).putString("CACHE_DELIVER_COUNTY", county.getName());
            regionView.setText(province.getName() + "/" + city.getName() + "/" + county.getName());
        });
        // While the wheels move, the title shows the three current items joined with no separator.
        picker.getWheelLayout().setOnLinkageSelectedListener((pi, ci, ai) -> picker.getTitleView().setText(String.format("%s%s%s", picker.getFirstWheelView().formatItem(pi), picker.getSecondWheelView().formatItem(ci), picker.getThirdWheelView().formatItem(ai))));
        picker.show();
    }

    /**
     * Called after the goods load and again on every pay-method change.
     */
    private void refreshGoodsView() {
        if (goodsItem == null) {
            return;
        }
        if (TextUtils2.isNotEmpty(goodsItem.getIcon())) {
            ImageLoader.loadImage(goodsItem.getIcon(), iconView);
        } else {
            iconView.setImageResource(R.mipmap.lib_plugins_icon_goods_gif);
        }
        // Above 10 units the stock label uses the hint color; at 10 or fewer another label uses
        // the warning color.
        if (goodsItem.getInventory() > 10) {
            inventoryView.setText(getString(R.string.lib_plugins_kccz));
            inventoryView.setTextColor(getResources().getColor(R.color.lib_common_text_hint));
        } else {
            inventoryView.setText(getString(R.string.lib_plugins_kcbz));
            inventoryView.setTextColor(getResources().getColor(R.color.lib_common_warning));
        }

        String postageFee = "";
        // Postage is held in cents and joined as a raw double, so 1250 shows as "12.5". A null or
        // zero fee leaves the text empty.
        if (goodsItem.getPostageFee() != null && goodsItem.getPostageFee() > 0) {
            postageFee = getString(R.string.lib_plugins_yfdsq, "" + goodsItem.getPostageFee() / 100.0);
        }

        goodsTitleView.setText(goodsItem.getTitle());
        contentView.setText(goodsItem.getContent());
        // The price is also in cents, formatted to two decimals, so 1999 shows as "19.99".
        priceView.setText(getString(R.string.lib_plugins_jgds, getString(R.string.lib_plugins_hbfh) + TextUtils2.format2("%.2f", goodsItem.getPrice() / 100.0)));
        // With no postage the text ends in " + " followed by a space.
        scoreView.setText(getString(R.string.lib_plugins_dsjf, goodsItem.getCostScore()) + " + " + postageFee + " ");
        // The chosen option is shown in the danger color and the other is struck through in the
        // hint color. setFlags(0) also clears the anti-alias flag, not only the strike-through.
        if (exchangeSelected) {
            scoreView.setTextColor(getResources().getColor(R.color.lib_common_danger));
            priceView.setTextColor(getResources().getColor(R.color.lib_common_text_hint));
            scoreView.getPaint().setFlags(0);
            priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            // Only the exchange mode includes the postage text, followed by a comma, in the tips.
            tipsView.setText(getString(R.string.lib_plugins_fhts, postageFee + ","));
        } else {
            priceView.setTextColor(getResources().getColor(R.color.lib_common_danger));
            scoreView.setTextColor(getResources().getColor(R.color.lib_common_text_hint));
            priceView.getPaint().setFlags(0);
            scoreView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            tipsView.setText(getString(R.string.lib_plugins_fhts, ""));
        }
    }

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.lib_plugins_activity_unify_score_mall_cart);
        initToolbar();
        setTitle(R.string.lib_plugins_jfdh);
        iconView = (ImageView) findViewCompat(R.id.iv_icon);
        goodsTitleView = (TextView) findViewCompat(R.id.tv_title2);
        contentView = (TextView) findViewCompat(R.id.tv_content);
        inventoryView = (TextView) findViewCompat(R.id.tv_inventory);
        priceView = (TextView) findViewCompat(R.id.tv_price);
        scoreView = (TextView) findViewCompat(R.id.tv_score);
        payMethodGroup = (RadioGroup) findViewCompat(R.id.rg_pay_method);
        exchangeButton = (RadioButton) findViewCompat(R.id.rb_exchange);
        purchaseButton = (RadioButton) findViewCompat(R.id.rb_purchase);
        payButton = (Button) findViewCompat(R.id.btn_pay);
        tipsView = (TextView) findViewCompat(R.id.tv_tips);
        nameEdit = (EditText) findViewCompat(R.id.et_name);
        cellEdit = (EditText) findViewCompat(R.id.et_cell);
        regionView = (TextView) findViewCompat(R.id.tv_region);
        addressEdit = (EditText) findViewCompat(R.id.et_address);
        commentsEdit = (EditText) findViewCompat(R.id.et_comments);
        paymentsLayout = (PaymentsLayout) findViewCompat(R.id.pl_payments);
        // The listener is registered before clearCheck and setChecked, so both calls fire it.
        // clearCheck first sets exchangeSelected to false, then setChecked(true) sets it back to
        // true. Both refreshes return early because goodsItem is still null.
        payMethodGroup.setOnCheckedChangeListener((group, checked) -> {
            this.exchangeSelected = checked == R.id.rb_exchange;
            this.refreshGoodsView();
        });
        payButton.setOnClickListener(this::submitOrder);
        regionView.setOnClickListener(this::showAddressPicker);
        payMethodGroup.clearCheck();
        exchangeButton.setChecked(true);
        // A missing extra yields -1, which the check below rejects together with zero and negative
        // ids.
        long goodsId = getIntent().getLongExtra("KGI", -1);
        if (goodsId <= 0) {
            showErrorToastResShort(R.string.lib_plugins_czcxcw);
            finish();
            return;
        }
        // A user is required because submitOrder and OrderPayCallback dereference
        // getUser().getId().
        if (getApp().getUser() == null) {
            showErrorToastResShort(R.string.lib_plugins_qxdlzh);
            finish();
            return;
        }
        String deliverName = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_NAME", null);
        if (TextUtils2.isNotEmpty(deliverName)) {
            nameEdit.setText(deliverName);
        }
        String deliverCell = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_CELL", null);
        if (TextUtils2.isNotEmpty(deliverCell)) {
            cellEdit.setText(deliverCell);
        }
        String deliverAddress = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_ADDRESS", null);
        if (TextUtils2.isNotEmpty(deliverAddress)) {
            addressEdit.setText(deliverAddress);
        }
        String deliverProv = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_PROVINCE", null);
        String deliverCity = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_CITY", null);
        String deliverCounty = EncryptedPrefs.getInstance(app).getString("CACHE_DELIVER_COUNTY", null);
        if (TextUtils2.allNotEmpty(deliverProv, deliverCity, deliverCounty)) {
            regionView.setText(deliverProv + "/" + deliverCity + "/" + deliverCounty);
        }
        // The goods are fetched only after the id and user checks pass, so a finished activity
        // never starts a load.
        loadGoods(goodsId);
        Analytics.getInstance().logEvent(app, "score_mall_cart");
    }

    /**
     * Keeps the order created in submitOrder, so that failure can cancel it and success can poll
     * for its status.
     */
    private class OrderPayCallback implements PayCallback {
        final Order order;

        OrderPayCallback(Order order) {
            this.order = order;
        }

        @Override
        public void onFailure(String payMethod, int errorCode, String msg) {
            // Only error codes 1, 2 and 4 show a toast; every other code cancels without telling
            // the user.
            if (errorCode == 1 || errorCode == 2 || errorCode == 4) {
                showErrorToastResShort(R.string.lib_plugins_zfsb);
            }
            // The order is cancelled for every failure code, and the result of the cancel is
            // ignored.
            PaymentManager.getInstance().cancelOrder(app, order.getId(), app.getUser().getId(), (ok, ar) -> {});
            hideLoading();
        }

        @Override
        public void onSuccess(String payMethod, Map resultParams) {
            pendingOrder = order;
            pollPayResult(order.getId(), order.getAccountId(), 10);
        }
    }
}
