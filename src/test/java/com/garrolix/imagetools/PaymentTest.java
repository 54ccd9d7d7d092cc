package com.garrolix.imagetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.pay.activity.UnifyDonateActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyOrderActivity;
import com.garrolix.libs.android.plugins.pay.activity.UnifyPayVipActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;
import app.billing.Order;
import app.dialog.PayQrDialog;
import pay.PaymentManager;

/** The VIP page, QR payment and its result, donations and the orders page. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private PCApp app;
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        api = TestHost.pointApp(app);
        // a new process has no pay channels until the config registers them
        Field instance = PaymentManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        api.setConfigValue("can_ali_pay", true);
    }

    private UnifyPayVipActivity vipPage() throws Exception {
        UnifyPayVipActivity vip = Robolectric.buildActivity(UnifyPayVipActivity.class,
                new Intent(app, UnifyPayVipActivity.class)).setup().get();
        ViewGroup goods = vip.findViewById(R.id.rg_goods);
        assertTrue(TestHost.waitFor(() -> goods.getChildCount() > 0, 10000));
        return vip;
    }



    /** The message of a showing alert dialog that starts with the given text, or null. */
    private static String alertMessage(String start) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (message != null && message.getText().toString().startsWith(start)) {
                return message.getText().toString();
            }
        }
        return null;
    }

    /** Reads the QR code on the dialog as a phone's camera would. */
    private static String scan(PayQrDialog dialog) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** The account's orders, as the app fetches them for its orders page. */
    private List<Order> recentOrders() throws Exception {
        List<Order> orders = new ArrayList<>();
        boolean[] done = {false};
        PaymentManager.getInstance().getRecentOrders(app, app.getChannelId() / 1000, app.getUser().getId(),
                (ok, list) -> {
                    orders.addAll(list);
                    done[0] = true;
                });
        assertTrue(TestHost.waitFor(() -> done[0], 5000));
        return orders;
    }

    /** The donation page of a started app, once it lists its two products (each followed by a divider). */
    private UnifyDonateActivity donationPage() throws Exception {
        TestHost.startApp(app);
        UnifyDonateActivity donate = Robolectric.buildActivity(UnifyDonateActivity.class,
                new Intent(app, UnifyDonateActivity.class)).setup().get();
        ViewGroup goods = donate.findViewById(R.id.rg_goods);
        assertTrue(TestHost.waitFor(() -> goods.getChildCount() == 4, 10000));
        return donate;
    }

    /** The account's orders, once the one that a tap on pay creates is among them. */
    private List<Order> createdOrders() throws Exception {
        List<Order> created = recentOrders();
        for (int i = 0; i < 50 && created.isEmpty(); i++) {
            created = recentOrders();
        }
        return created;
    }

    /** The 2 s between polls pass on the paused main looper; the polls' requests run meanwhile. */
    private static void nextPoll() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        TestHost.waitFor(() -> false, 500);
    }

    @Test
    public void vipPageListsTheGoodsWithPriceAndTheRegisteredPayMethods() throws Exception {
        TestHost.startApp(app);
        UnifyPayVipActivity vip = vipPage();

        ViewGroup goods = vip.findViewById(R.id.rg_goods);
        // each product row is followed by a divider
        assertEquals(4, goods.getChildCount());
        assertEquals("VIP, 1 month", TestHost.text(goods.getChildAt(0), R.id.tv_info));
        assertEquals("VIP, 1 year", TestHost.text(goods.getChildAt(2), R.id.tv_info));
        assertEquals(View.GONE, goods.getChildAt(0).findViewById(R.id.tv_discount).getVisibility());
        assertEquals(View.VISIBLE, goods.getChildAt(2).findViewById(R.id.tv_discount).getVisibility());
        // the first product starts selected; choosing the other shows its discounted price and the original one
        assertEquals("\uffe512.00", TestHost.text(vip.getWindow().getDecorView(), R.id.tv_money));
        goods.getChildAt(2).performClick();
        assertEquals("\uffe554.40", TestHost.text(vip.getWindow().getDecorView(), R.id.tv_money));
        assertEquals("\uffe568.00", TestHost.text(vip.getWindow().getDecorView(), R.id.tv_origin_money));
        // the config registers Alipay; WeChat Pay needs its app id, which this build has not
        assertEquals(View.VISIBLE, vip.findViewById(R.id.rl_pay_ali).getVisibility());
        assertEquals(View.GONE, vip.findViewById(R.id.rl_pay_wx).getVisibility());
        assertEquals(View.GONE, vip.findViewById(R.id.rl_pay_google).getVisibility());
    }

    @Test
    public void qrPaymentPollsAnUnpaidOrderUntilItIsPaidThenShowsTheVipDays() throws Exception {
        TestHost.startApp(app);
        assertFalse(app.getUser().isVip());
        // on a PC runtime the app pays by QR code instead of handing over to the Alipay app
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PC, true);
        UnifyPayVipActivity vip = vipPage();
        ViewGroup goods = vip.findViewById(R.id.rg_goods);
        goods.getChildAt(2).performClick();
        vip.findViewById(R.id.btn_pay).performClick();

        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayQrDialog, 10000));
        PayQrDialog qr = (PayQrDialog) ShadowDialog.getLatestDialog();
        String url = scan(qr);
        assertTrue(url, url.startsWith(api.getUrl() + "/infra/trade/alipay/launch/T"));
        String tradeNo = url.substring(url.lastIndexOf('/') + 1);

        // the stand-in takes no payment: polls find the order unpaid and the QR code stays up
        nextPoll();
        nextPoll();
        String paid = app.getString(R.string.lib_plugins_czcgzjlsmqy);
        assertTrue(qr.isShowing());
        assertNull(alertMessage(paid));

        // the payment notice arrives; the next poll sees it
        assertTrue(api.markOrderPaid(tradeNo));
        nextPoll();
        assertTrue(TestHost.waitFor(() -> alertMessage(paid) != null, 10000));
        assertFalse(qr.isShowing());
        String message = alertMessage(paid);
        assertTrue(message, message.contains(app.getString(R.string.lib_plugins_dstdhysj, 365)));
        assertTrue(message, message.contains(app.getString(R.string.lib_plugins_dshyjf, 68)));
        // the account was refreshed: VIP now
        assertTrue(TestHost.waitFor(() -> app.getUser().isVip(), 5000));
        assertEquals(68, app.getUser().getScore());
    }

    @Test
    public void payingWithoutAPayMethodIsRefused() throws Exception {
        api.setConfigValue("can_ali_pay", false);
        TestHost.startApp(app);
        UnifyPayVipActivity vip = vipPage();
        assertEquals(View.GONE, vip.findViewById(R.id.rl_pay_ali).getVisibility());

        vip.findViewById(R.id.btn_pay).performClick();
        assertEquals(app.getString(R.string.lib_plugins_qxzzffs), TestHost.toastText());
        assertTrue(recentOrders().isEmpty());
    }

    @Test
    public void donationCreatesAnOrderThatTheOrdersPageLists() throws Exception {
        UnifyDonateActivity donate = donationPage();
        assertEquals("\uffe56.00", TestHost.text(donate.getWindow().getDecorView(), R.id.et_money));
        ((EditText) donate.findViewById(R.id.et_msg)).setText("Keep it up");
        donate.findViewById(R.id.btn_pay).performClick();
        // the order is created, then paid through the Alipay channel, whose stand-in answers "cancelled"
        List<Order> created = createdOrders();
        assertEquals(1, created.size());
        assertEquals("DONATE", created.get(0).getGoodsType());
        assertEquals("WAITING_PAY", created.get(0).getPayStatus());

        UnifyOrderActivity orders = Robolectric.buildActivity(UnifyOrderActivity.class,
                new Intent(app, UnifyOrderActivity.class)).setup().get();
        ListView list = orders.findViewById(R.id.lv_order);
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() > 1, 10000));
        // the order row, then the footer
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Keep it up", TestHost.text(row, R.id.tv_title));
        assertEquals(app.getString(R.string.lib_plugins_rmb) + "6.00", TestHost.text(row, R.id.tv_fee));
        assertEquals(app.getString(R.string.lib_plugins_dzf), TestHost.text(row, R.id.tv_status));
        assertNotNull(((ImageView) row.findViewById(R.id.iv_payment)).getDrawable());
    }

    @Test
    public void donationProductWithoutADiscountIsOfferedAndPaidAtItsPrice() throws Exception {
        // the goods list may leave a product's discount out, as the rows' discount label allows
        Field shopField = ApiServer.class.getDeclaredField("shop");
        shopField.setAccessible(true);
        Object shop = shopField.get(api);
        Field goodsField = shop.getClass().getDeclaredField("goods");
        goodsField.setAccessible(true);
        JSONObject coffee = null;
        for (Object item : (List<?>) goodsField.get(shop)) {
            if (((JSONObject) item).getLongValue("id") == 201) {
                coffee = (JSONObject) item;
            }
        }
        Object discount = coffee.remove("discount");
        try {
            UnifyDonateActivity donate = donationPage();
            assertEquals("\uffe56.00", TestHost.text(donate.getWindow().getDecorView(), R.id.et_money));
            donate.findViewById(R.id.btn_pay).performClick();
            List<Order> created = createdOrders();
            assertEquals(1, created.size());
            assertEquals(600, (int) created.get(0).getFee());
        } finally {
            coffee.put("discount", discount);
        }
    }

    @Test
    public void orderWithoutGoodsFeeAndCostScoreDescribesWhatItHas() {
        JSONObject json = new JSONObject();
        json.put("fee", 300);
        json.put("postageFee", 300);
        assertEquals(app.getString(R.string.lib_plugins_yfdsq, "3.0") + "  ", new Order(json).describe(app));
    }
}
