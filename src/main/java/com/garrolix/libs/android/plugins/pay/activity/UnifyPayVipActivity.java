/*
 * Shows the VIP purchase screen: a header with the signed-in user and VIP status, a list of
 * products to choose from, a payment-method picker, and the full flow of paying and confirming an
 * order. Each resume fetches the VIP product list into loadGoodsList, which builds one row per
 * product and selects the first through updateSelection. It also fetches account info into
 * onUserChanged, which re-runs bindViews. selectedGoods and selectedView hold the current choice
 * for onPayClicked. A payment goes either straight through Google Play or through createVipOrder
 * then payWithOrder, and both end in pollOrderStatus, which refreshes the account and closes the
 * screen once the order reads PAYED.
 */
package com.garrolix.libs.android.plugins.pay.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.garrolix.libs.android.common.activity.WebViewActivity;
import com.garrolix.libs.android.common.widgets.IconTextView;
import com.garrolix.libs.android.common.widgets.RoundImageView;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.AdComplaintActivity;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyKefuActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyLoginActivity;
import com.garrolix.libs.android.plugins.pay.widgets.PaymentsLayout;

import app.account.AccountManager;
import app.billing.Order;
import app.billing.Product;
import image.ImageLoader;
import app.plugin.PluginApplication;
import user.UserInfo;
import app.util.TextUtils2;
import app.util2.AppUtils;
import app.util2.Logger;
import app.util2.ViewShake;

import pay.PayCallback;
import pay.PaymentManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class UnifyPayVipActivity extends BasePluginActivity {

    private final static Logger logger = Logger.forClass(UnifyPayVipActivity.class);

    /**
     * Used only in bindViews to pick one of two tips strings.
     */
    private Random random = new Random();
    private RoundImageView avatarImage = null;
    private TextView nameText = null;
    private TextView idText = null;
    private ImageView vipIcon = null;
    private TextView vipInfoText = null;
    private TextView moneyText = null;
    private TextView originMoneyText = null;
    private TextView restorePurchasesText = null;
    private TextView kefuText = null;
    private TextView paymentErrorText = null;
    private TextView tipsText = null;
    private ViewGroup goodsLayout = null;
    private PaymentsLayout paymentsLayout = null;

    private View agreementView = null;
    private AppCompatCheckBox agreementCheckBox = null;
    private TextView userAgreementText = null;
    private TextView hyAgreementText = null;

    private Button privilegesButton = null;
    private Button payButton = null;

    /**
     * Written only by updateSelection, together with selectedView. Both stay null until the
     * product list has loaded, and onPayClicked refuses to pay while selectedGoods is null.
     */
    private Product selectedGoods = null;
    private View selectedView = null;
    /**
     * Set when a payment callback succeeds, just before polling starts on that order.
     */
    private Order currentOrder = null;

    /**
     * Read from remote config on every bindViews run; when false, checkAgreementChecked never
     * blocks a payment.
     */
    private boolean agreementEnabled = false;

    @Override
    protected void initPage(Bundle savedInstanceState) {
        // The layout must be set before bindViews, because every findViewCompat lookup resolves an
        // id inside it.
        setContentView(R.layout.lib_plugins_activity_unify_pay_vip);
        initToolbar();
        setTitle(R.string.lib_plugins_vipqyzx);
        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.plugins_menu_pay_vip, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_restore_purchase) {
            // restorePurchases never reads its View argument, so passing null from the menu is
            // fine.
            restorePurchases(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Both fetches below run on every resume and their callbacks may arrive in either order.
        // The goods callback rebuilds the product rows; the account callback rebinds the header.
        super.onResume();

        UnifyPayVipActivity pThis = this;
        // Asks for products in the "VIP" category for this app's channel, with the int channel id
        // widened to long.
        PaymentManager.getInstance().getGoods(getApp(), (long) getApp().getChannelId(), "VIP", (success, result) -> {
            pThis.loadGoodsList(success, (List<Product>) result);
        });

        AccountManager.getInstance().fetchAccountInfo(getApp(), (b, userInfo) -> {
            pThis.onUserChanged(b, (UserInfo) userInfo);
        });
    }

    /**
     * Highlights the chosen row, shows its price, and records the choice. Rows are found by
     * walking goodsLayout; only ViewGroup children holding both the icon text and the info text
     * are recoloured, so the plain divider Views are skipped.
     */
    private void updateSelection(View selectedView, Product goods) {
        int selectedColor = this.getResources().getColor(R.color.lib_plugins_text_vip_selected);
        int deactiveColor = this.getResources().getColor(R.color.lib_plugins_text_vip_deactive);
        for (int i = 0; i < goodsLayout.getChildCount(); i++) {
            View view = goodsLayout.getChildAt(i);
            if (view instanceof ViewGroup) {
                IconTextView iconTextView = view.findViewById(R.id.itv_icon);
                TextView infoTextView = view.findViewById(R.id.tv_info);
                ImageView iconImageView = view.findViewById(R.id.iv_icon);
                if (iconTextView != null && infoTextView != null) {
                    if (view == selectedView) {
                        iconTextView.setTextColor(selectedColor);
                        infoTextView.setTextColor(selectedColor);
                    } else {
                        iconTextView.setTextColor(Color.WHITE);
                        infoTextView.setTextColor(deactiveColor);
                    }
                }
            }
        }
        int price = goods.getPrice();
        int discount = goods.getDiscount();
        // Prices are integer cents and discount is a percentage, so money is the discounted price
        // in cents. For example, price 3000 at discount 80 gives 3000*80/100 = 2400, shown as
        // 24.00 against an original of 30.00. Integer division drops fractions: 999 at 33 gives
        // 32967/100 = 329.
        int money = price * discount / 100;
        String currencyMark = PaymentManager.getCurrencyMark(getApp());
        moneyText.setText(TextUtils2.format2(currencyMark + "%.2f", money * 1.0f / 100));
        originMoneyText.setText(TextUtils2.format2(currencyMark + "%.2f", price * 1.0f / 100));
        // At discount 100 the price is not reduced, so the struck-through original price is
        // hidden.
        if (goods.getDiscount().equals(100)) {
            originMoneyText.setVisibility(View.GONE);
        } else {
            originMoneyText.setVisibility(View.VISIBLE);
        }

        String payMethod = paymentsLayout.getPayMethod();
        String skuId = goods.getGoogleSku();
        // For Google Play with a SKU, the local price is replaced by "----" until the store
        // returns its own price string. If the lookup fails or lacks this SKU, the placeholder
        // stays.
        if ("GOOGLE_PLAY".equalsIgnoreCase(payMethod) && TextUtils2.isNotEmpty(skuId)) {
            moneyText.setText("----");
            PaymentManager.getInstance().loadGooglePlayPrices(Arrays.asList(skuId), (boolean success, Object result) -> {
                if (success) {
                    Map<String, String> map = (Map<String, String>) result;
                    if (map != null && map.containsKey(skuId)) {
                        String priceStr = map.get(skuId);
                        runWithNetworkCheck(() -> {
                            // The store's price string is shown as given, without the currency
                            // mark and format used above.
                            moneyText.setText(priceStr);
                        });
                    }
                }
            });
        }

        // Stored last so the pay-method listener can replay this selection later with the same
        // view and product.
        this.selectedGoods = goods;
        this.selectedView = selectedView;
    }

    /**
     * Runs from initPage and again after every account fetch, so it re-reads the user, the remote
     * config and the URLs, and replaces every click listener each time.
     */
    private void bindViews() {
        avatarImage = (RoundImageView) findViewCompat(R.id.iv_avatar);
        nameText = (TextView) findViewCompat(R.id.tv_name);
        idText = (TextView) findViewCompat(R.id.tv_id);
        vipIcon = (ImageView) findViewCompat(R.id.iv_icon_vip);
        vipInfoText = (TextView) findViewCompat(R.id.tv_vip_info);
        goodsLayout = (ViewGroup) findViewCompat(R.id.rg_goods);
        moneyText = (TextView) findViewCompat(R.id.tv_money);
        originMoneyText = (TextView) findViewCompat(R.id.tv_origin_money);
        paymentsLayout = (PaymentsLayout) findViewCompat(R.id.pl_payments);
        privilegesButton = (Button) findViewCompat(R.id.btn_privileges);
        payButton = (Button) findViewCompat(R.id.btn_pay);
        restorePurchasesText = (TextView) findViewCompat(R.id.tv_restore_purchases);
        kefuText = (TextView) findViewCompat(R.id.tv_zxkf);
        paymentErrorText = (TextView) findViewCompat(R.id.tv_payment_error);
        tipsText = (TextView) findViewCompat(R.id.tv_tips);
        agreementView = findViewCompat(R.id.scv_vip_agreement);
        agreementCheckBox = (AppCompatCheckBox) findViewCompat(R.id.accb_vip_agreement);
        userAgreementText = (TextView) findViewCompat(R.id.tv_yhfwxy);
        hyAgreementText = (TextView) findViewCompat(R.id.tv_hyfwxy);

        userAgreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        hyAgreementText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userAgreementText.setOnClickListener(this::openUserAgreement);
        hyAgreementText.setOnClickListener(this::openHyAgreement);

        // Restore stays hidden until the pay-method listener reports GOOGLE_PLAY.
        restorePurchasesText.setVisibility(View.GONE);
        restorePurchasesText.setOnClickListener(this::restorePurchases);

        agreementEnabled = getApp().getRemoteConfig().getBooleanValue("vip_agreement_enable");
        agreementView.setVisibility(agreementEnabled ? View.VISIBLE : View.GONE);

        // A method change re-runs updateSelection so the price display switches between the local
        // price and the store price.
        paymentsLayout.setOnPayMethodChangedListener((boolean success, Object result) -> {
            String payMethod = (String) result;
            restorePurchasesText.setVisibility("GOOGLE_PLAY".equalsIgnoreCase(payMethod) ? View.VISIBLE : View.GONE);
            if (selectedGoods != null && selectedView != null) {
                updateSelection(selectedView, selectedGoods);
            }
        });

        // nextInt(3) returns 0, 1 or 2, so the first tip shows about one time in three.
        if (random.nextInt(3) == 0) {
            tipsText.setText(R.string.lib_plugins_ndsjhzq);
        } else {
            tipsText.setText(R.string.lib_plugins_myfnmztrxq);
        }

        kefuText.setOnClickListener((view) -> {
            startKefu();
        });

        paymentErrorText.setOnClickListener((view) -> {
            UnifyPayVipActivity.this.openComplaint();
        });

        UserInfo user = getApp().getUser();
        Date expireAt = null;
        boolean hyEnable = false;
        // With no user, the header shows placeholders and the pay button gets the log-in label;
        // onPayClicked then sends the user to the login screen.
        if (user == null) {
            nameText.setText("----");
            idText.setText(getString(R.string.lib_plugins_zhid, "----"));
            payButton.setText(R.string.lib_plugins_dlhzf);
        } else {
            if (TextUtils2.allNotEmpty(user.getAvatar())) {
                // The same pixel size is used for width and height, giving a square request.
                int dp30 = getResources().getDimensionPixelSize(R.dimen.lib_plugins_avatar_icon_margin);
                ImageLoader.display(user.getAvatar(), avatarImage, new ImageLoader.ImageSize(dp30, dp30), true, null);
            }
            nameText.setText(user.getAccount());
            idText.setText(getString(R.string.lib_plugins_zhid, user.getId().toString()));
            payButton.setText(R.string.lib_plugins_ljzf);
            expireAt = user.getExpireAt();
            hyEnable = user.getHyEnable();
        }

        // With no expiry date, the default text is used. Otherwise a date before the current clock
        // shows as that date with the expired suffix, and a later date uses the expiry-time
        // string.
        String expireAtText = "<" + getString(R.string.lib_plugins_swhd) + ">";
        if (expireAt != null) {
            if (expireAt.getTime() < System.currentTimeMillis()) {
                expireAtText = "<" + TextUtils2.formatDate(expireAt, "yyyy-MM-dd") + getString(R.string.lib_plugins_ygq) + ">";
            } else {
                expireAtText = "<" + getString(R.string.lib_plugins_vipgqsj, TextUtils2.formatDate(expireAt, "yyyy-MM-dd")) + ">";
            }
        }

        if (hyEnable) {
            // setFlags replaces every paint flag, so 0 clears any strike-through left by an
            // earlier bindViews run.
            vipInfoText.getPaint().setFlags(0);
        } else {
            vipInfoText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            // This call overrides the previous line, adding anti-aliasing to the strike-through.
            vipInfoText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }
        // One colour is shared by the VIP text and the icon tint, active only when hyEnable is
        // true.
        int vipColor = this.getResources().getColor(hyEnable ? R.color.lib_plugins_text_vip_active : R.color.lib_plugins_text_vip_deactive);
        vipInfoText.setTextColor(vipColor);
        vipInfoText.setText(getString(R.string.lib_plugins_zxhy, expireAtText));
        vipIcon.setColorFilter(vipColor);

        // Each setFlags call replaces the paint's flags rather than adding to them.
        kefuText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        paymentErrorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        restorePurchasesText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        originMoneyText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // The privileges button appears only when a VIP URL is configured, matching the check in
        // openEnterpriseAgreement.
        privilegesButton.setVisibility(TextUtils2.isEmpty(app.getVipUrl()) ? View.GONE : View.VISIBLE);
        privilegesButton.setOnClickListener(this::openEnterpriseAgreement);
        payButton.setOnClickListener(this::onPayClicked);

        initPayManager();
    }

    private void initPayManager() {
        // Only obtains the singleton, so PaymentManager exists before any payment call.
        PaymentManager.getInstance();
    }

    /**
     * Checks in a fixed order: a product is chosen, a method is chosen, the agreement is accepted,
     * and a user is logged in. Each failed check ends with a message or navigation and never shows
     * the progress indicator.
     */
    private void onPayClicked(View view) {
        String payMethod = paymentsLayout.getPayMethod();

        if (selectedGoods == null) {
            showErrorToastResShort(R.string.lib_plugins_qxzzfxm);
            return;
        }

        if (payMethod == null) {
            showErrorToastResShort(R.string.lib_plugins_qxzzffs);
            return;
        }

        // checkAgreementChecked returns true when the purchase must stop.
        if (checkAgreementChecked()) {
            return;
        }

        UserInfo userInfo = getApp().getUser();
        if (userInfo == null) {
            startActivity(new Intent(this, UnifyLoginActivity.class));
            return;
        }

        // When app payments are unavailable, the WeChat and Alipay app methods fall back to their
        // native and WAP variants. Other methods are sent unchanged.
        if (AppUtils.isAppPayUnavailable() && "WECHAT_APP".equalsIgnoreCase(payMethod)) {
            payMethod = "WECHAT_NATIVE";
        }

        if (AppUtils.isAppPayUnavailable() && "ALIPAY_APP".equalsIgnoreCase(payMethod)) {
            payMethod = "ALIPAY_WAP";
        }

        Long userId = userInfo.getId();

        // Progress stays up until a callback calls hideLoading or polling ends. Every failure path
        // below dismisses it.
        showLoading(R.string.lib_plugins_zbzf);
        UnifyPayVipActivity pThis = this;

        if ("GOOGLE_PLAY".equalsIgnoreCase(payMethod)) {
            // Google Play creates no server order first. On success, the order comes back in the
            // extras under GOOGLE_APP_ORDER and is polled with 10 retries.
            PaymentManager.getInstance().payGooglePlay(pThis, selectedGoods.getGoogleSku(), selectedGoods.getGoogleSkuType(), userId, new PayCallback() {
                @Override
                public void onFailure(String paymentPlatform, int errcode, String errmsg) {
                    // codes 1, 2 and 4 are reported as a failed payment, code 5 shows the message in a dialog
                    if (errcode == 1 || errcode == 2 || errcode == 4) {
                        pThis.showErrorToastResShort(R.string.lib_plugins_zfsb);
                    } else if (errcode == 5) {
                        pThis.showMessageDialog(pThis.getString(R.string.lib_common_ts), errmsg, pThis.getString(R.string.lib_plugins_hd));
                    }

                    hideLoading();
                }

                @Override
                public void onSuccess(String paymentPlatform, Map extraParams1) {
                    pThis.currentOrder = (Order) extraParams1.get("GOOGLE_APP_ORDER");
                    // Reads currentOrder right after setting it on the line above, so it is the
                    // order just returned.
                    pThis.pollOrderStatus(currentOrder.getId(), currentOrder.getAccountId(), 10);
                }
            });
            return;
        }

        // Every other method first creates a VIP order on the server, then hands the result to
        // payWithOrder.
        PaymentManager.getInstance().createVipOrder(pThis, userId, selectedGoods.getId(), payMethod, (boolean b, Object o) -> {
            pThis.payWithOrder(b, (Order) o);
        });
    }

    /**
     * A false flag means order creation failed, so nothing is paid and a failure toast shows.
     * Otherwise the order is handed to the payment SDK, with the same error-code handling as the
     * Google Play path.
     */
    private void payWithOrder(boolean b, Order order) {
        if (b) {
            showLoading(R.string.lib_plugins_fqzf);

            UnifyPayVipActivity pThis = this;
            PaymentManager.getInstance().pay(pThis, order, new PayCallback() {
                @Override
                public void onFailure(String paymentPlatform, int errcode, String errmsg) {
                    if (errcode == 1 || errcode == 2 || errcode == 4) {
                        pThis.showErrorToastResShort(R.string.lib_plugins_zfsb);
                    } else if (errcode == 5) {
                        pThis.showMessageDialog(pThis.getString(R.string.lib_common_ts), errmsg, pThis.getString(R.string.lib_plugins_hd));
                    }

                    hideLoading();
                }

                @Override
                public void onSuccess(String paymentPlatform, Map extraParams1) {
                    pThis.currentOrder = order;
                    // Polls the order passed in here, the same one just stored in currentOrder.
                    pThis.pollOrderStatus(order.getId(), order.getAccountId(), 10);
                }

            });
        } else {
            hideLoading();
            showErrorToastResShort(R.string.lib_plugins_zfsb);
        }
    }

    /**
     * Asks the server for the order and retries while it is not PAYED. count is the number of
     * retries left, so count 10 allows up to 11 requests, each sent 2000 ms after the previous
     * reply. When the retries run out, the dialog reports that the result is unknown. On success
     * the account is refreshed, which re-runs bindViews, and a dialog is shown whose button
     * finishes the activity.
     */
    private void pollOrderStatus(Long id, Long accountId, int count) {
        showLoading(R.string.lib_plugins_ckzfjg);
        UnifyPayVipActivity pThis = this;

        PaymentManager.getInstance().getOrderDetail(app, id, accountId, (bd, objd) -> {
            Order order = (Order) objd;
            if (bd && order != null && "PAYED".equalsIgnoreCase(order.getPayStatus())) {
                if ("PAYED".equalsIgnoreCase(order.getPayStatus())) {
                    hideLoading();
                    AccountManager.getInstance().fetchAccountInfo(app, (b, userInfo) -> {
                        pThis.onUserChanged(b, (UserInfo) userInfo);
                    });
                    String title = getString(R.string.lib_plugins_gxn);
                    String hint = getString(R.string.lib_plugins_czcgzjlsmqy);
                    // The VIP-days line and the points line are added only when the value is
                    // non-null and above zero.
                    if (order.getVipDays() != null && order.getVipDays() > 0) {
                        hint += "\n" + getString(R.string.lib_plugins_dstdhysj, order.getVipDays());
                    }
                    if (order.getEarnScore() != null && order.getEarnScore() > 0) {
                        hint += "\n" + getString(R.string.lib_plugins_dshyjf, order.getEarnScore());
                    }
                    showDialogWithListener(title, hint, getString(R.string.lib_plugins_hd), (dialog, which) -> {
                        finish();
                    });
                }
            } else {
                if (count > 0) {
                    // The retry is posted on payButton, so it runs on the UI thread after the
                    // delay.
                    payButton.postDelayed(() -> {
                        pThis.pollOrderStatus(id, accountId, count - 1);
                    }, 2000);
                } else {
                    hideLoading();
                    showMessageDialog(R.string.lib_plugins_qzy, R.string.lib_plugins_zfjgwz, R.string.lib_plugins_hd);
                }
            }
        });
    }

    /**
     * Ignores both callback arguments. bindViews reads the user again from getApp(), and it runs
     * on the UI thread because the fetch callback may not.
     */
    private void onUserChanged(boolean b, UserInfo user) {
        UnifyPayVipActivity pThis = this;
        runOnUiThreadSafe(() -> {
            pThis.bindViews();
        });
    }

    private void openComplaint() {
        Intent intent = new Intent(this, AdComplaintActivity.class);
        // Index 1 is passed to the complaint screen as its preferred item.
        intent.putExtra("PREFER_ITEM_INDEX", 1);
        startActivity(intent);
    }

    /**
     * A missing user is sent to login first. Otherwise the current pay method is passed to the
     * pending Google Play handler; failures show the handler's message as a warning, and both
     * outcomes hide the indicator.
     */
    private void restorePurchases(View view) {
        if (PluginApplication.getInstance().isUserMissing()) {
            startActivity(new Intent(this, UnifyLoginActivity.class));
            return;
        }
        String payMethod = paymentsLayout.getPayMethod();
        showLoading(R.string.lib_plugins_zzhfgm);
        PaymentManager.getInstance().handleGooglePlayPending(this, payMethod, new PayCallback() {
            @Override
            public void onFailure(String payMethod, int code, String errmsg) {
                UnifyPayVipActivity.this.showWarningToast(errmsg);
                UnifyPayVipActivity.this.hideLoading();
            }

            @Override
            public void onSuccess(String payMethod, Map extraParams1) {
                UnifyPayVipActivity.this.hideLoading();
            }
        });
    }

    /**
     * Does nothing when no terms URL is configured.
     */
    private void openUserAgreement(View view) {
        String url = getApp().getTermsUrl();
        if (TextUtils2.isNotEmpty(url)) {
            WebViewActivity.start(UnifyPayVipActivity.this, url, getString(R.string.lib_plugins_yhfwxy));
        }
    }

    /**
     * Does nothing when no VIP protocol URL is configured.
     */
    private void openHyAgreement(View view) {
        String url = getApp().getVipProtocolUrl();
        if (TextUtils2.isNotEmpty(url)) {
            WebViewActivity.start(UnifyPayVipActivity.this, url, getString(R.string.lib_plugins_hyfwxy));
        }
    }

    /**
     * Does nothing when no VIP URL is configured.
     */
    private void openEnterpriseAgreement(View view) {
        String url = getApp().getVipUrl();
        if (TextUtils2.isNotEmpty(url)) {
            WebViewActivity.start(UnifyPayVipActivity.this, url, getString(R.string.lib_plugins_hyqy));
        }
    }

    /**
     * Returns true, after a warning and a shake of the agreement row, only when the agreement is
     * enabled and the box is unchecked. In every other case it returns false and the purchase
     * continues.
     */
    private boolean checkAgreementChecked() {
        if (agreementEnabled) {
            if (!agreementCheckBox.isChecked()) {
                showWarningToastRes(R.string.lib_plugins_nbxxtyyhfwxyhhyfwxy);
                ViewShake.shake(agreementView);
                return true;
            }
        }
        return false;
    }

    private void startKefu() {
        startActivity(new Intent(this, UnifyKefuActivity.class));
    }

    private void loadGoodsList(boolean success, List<Product> goodsList) {
        // A failed fetch or an empty list shows a toast and closes the screen, since there is
        // nothing to buy.
        if (success && goodsList != null && goodsList.size() > 0) {
            runOnUiThreadSafe(() -> {
                // Clears the old rows so each resume rebuilds the list instead of adding to it.
                goodsLayout.removeAllViews();
                int selectedColor = this.getResources().getColor(R.color.lib_plugins_text_vip_active);
                int deactiveColor = this.getResources().getColor(R.color.lib_plugins_text_vip_deactive);
                int dividerWidth = this.getResources().getDimensionPixelOffset(R.dimen.lib_plugins_vip_item_divider);
                int dimension = this.getResources().getDimensionPixelSize(R.dimen.lib_plugins_noad_icon);
                ViewGroup defaultSelectedView = null;
                Product defaultSelectedGoods = null;
                for (int i = 0; i < goodsList.size(); i++) {
                    Product goods = goodsList.get(i);
                    // Passing the parent with attachToRoot false applies the item's layout params
                    // without adding it; it is added explicitly below.
                    ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.lib_plugins_activity_unify_pay_vip_item, goodsLayout, false);
                    ImageView iconImageView = view.findViewById(R.id.iv_icon);
                    IconTextView iconTextView = view.findViewById(R.id.itv_icon);
                    TextView infoTextView = view.findViewById(R.id.tv_info);
                    TextView discountTextView = view.findViewById(R.id.tv_discount);

                    iconTextView.setTextColor(Color.WHITE);
                    infoTextView.setTextColor(deactiveColor);
                    infoTextView.setText(goods.getTitle());

                    if (TextUtils2.allNotEmpty(goods.getIcon())) {
                        ImageLoader.ImageSize imageSize = new ImageLoader.ImageSize(dimension, dimension);
                        ImageLoader.display(goods.getIcon(), iconImageView, imageSize, true, null);
                    }

                    // The discount badge shows only for a non-null discount below 100; any other
                    // value hides it.
                    if (goods.getDiscount() != null && goods.getDiscount() < 100) {
                        discountTextView.setText(getString(R.string.lib_plugins_dsz, goods.getDiscount()));
                    } else {
                        discountTextView.setVisibility(View.GONE);
                    }

                    view.setOnClickListener((myView) -> {
                        UnifyPayVipActivity.this.updateSelection(view, goods);
                    });

                    goodsLayout.addView(view);

                    // Adds a full-width divider after each row, including the last, so goodsLayout
                    // holds two children per product.
                    View v = new View(UnifyPayVipActivity.this);
                    v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerWidth));
                    v.setBackgroundResource(R.color.lib_plugins_divider);
                    goodsLayout.addView(v);

                    // True only on the first pass, so the first product becomes the default
                    // choice.
                    if (defaultSelectedView == null) {
                        defaultSelectedGoods = goods;
                        defaultSelectedView = view;
                    }

                }
                // Both values are non-null here because the list held at least one product.
                updateSelection(defaultSelectedView, defaultSelectedGoods);
            });
        } else {
            showErrorToastResShort(R.string.lib_plugins_zwxfxm);
            finish();
        }
    }

}
