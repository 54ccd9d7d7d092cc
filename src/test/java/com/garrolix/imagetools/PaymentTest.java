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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;
import app.billing.Order;
import app.dialog.PayQrDialog;
import pay.PaymentManager;

/** Issue 13: the VIP page, QR payment and its result, donations and the orders page. */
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

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return text(ShadowToast.getLatestToast().getView(), R.id.tv_tips);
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

    /** The 2 s between polls pass on the paused main looper; the polls' requests run meanwhile. */
    private static void nextPoll() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        TestHost.waitFor(() -> false, 500);
    }

    @Test
    public void vipPageListsTheGoodsWithPriceAndTheRegisteredPayMethods() throws Exception {
        TestHost.startApp(app);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 130");
        UnifyPayVipActivity vip = vipPage();
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 131");

        ViewGroup goods = vip.findViewById(R.id.rg_goods);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 133");
        // each product row is followed by a divider
        assertEquals(4, goods.getChildCount());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 135");
        assertEquals("VIP, 1 month", text(goods.getChildAt(0), R.id.tv_info));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 136");
        assertEquals("VIP, 1 year", text(goods.getChildAt(2), R.id.tv_info));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 137");
        assertEquals(View.GONE, goods.getChildAt(0).findViewById(R.id.tv_discount).getVisibility());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 138");
        assertEquals(View.VISIBLE, goods.getChildAt(2).findViewById(R.id.tv_discount).getVisibility());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 139");
        // the first product starts selected; choosing the other shows its discounted price and the original one
        assertEquals("\uffe512.00", text(vip.getWindow().getDecorView(), R.id.tv_money));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 141");
        goods.getChildAt(2).performClick();
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 142");
        assertEquals("\uffe554.40", text(vip.getWindow().getDecorView(), R.id.tv_money));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 143");
        assertEquals("\uffe568.00", text(vip.getWindow().getDecorView(), R.id.tv_origin_money));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 144");
        // the config registers Alipay; WeChat Pay needs its app id, which this build has not
        assertEquals(View.VISIBLE, vip.findViewById(R.id.rl_pay_ali).getVisibility());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 146");
        assertEquals(View.GONE, vip.findViewById(R.id.rl_pay_wx).getVisibility());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 147");
        assertEquals(View.GONE, vip.findViewById(R.id.rl_pay_google).getVisibility());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 148");
    }

    @Test
    public void qrPaymentPollsAnUnpaidOrderUntilItIsPaidThenShowsTheVipDays() throws Exception {
        TestHost.startApp(app);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 153");
        assertFalse(app.getUser().isVip());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 154");
        // on a PC runtime the app pays by QR code instead of handing over to the Alipay app
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PC, true);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 156");
        UnifyPayVipActivity vip = vipPage();
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 157");
        ViewGroup goods = vip.findViewById(R.id.rg_goods);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 158");
        goods.getChildAt(2).performClick();
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 159");
        vip.findViewById(R.id.btn_pay).performClick();
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 160");

        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayQrDialog, 10000));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 162");
        PayQrDialog qr = (PayQrDialog) ShadowDialog.getLatestDialog();
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 163");
        String url = scan(qr);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 164");
        assertTrue(url, url.startsWith(api.getUrl() + "/infra/trade/alipay/launch/T"));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 165");
        String tradeNo = url.substring(url.lastIndexOf('/') + 1);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 166");

        // the stand-in takes no payment: polls find the order unpaid and the QR code stays up
        nextPoll();
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 169");
        nextPoll();
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 170");
        String paid = app.getString(R.string.lib_plugins_czcgzjlsmqy);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 171");
        assertTrue(qr.isShowing());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 172");
        assertNull(alertMessage(paid));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 173");

        // the payment notice arrives; the next poll sees it
        assertTrue(api.markOrderPaid(tradeNo));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 176");
        nextPoll();
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 177");
        assertTrue(TestHost.waitFor(() -> alertMessage(paid) != null, 10000));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 178");
        assertFalse(qr.isShowing());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 179");
        String message = alertMessage(paid);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 180");
        assertTrue(message, message.contains(app.getString(R.string.lib_plugins_dstdhysj, 365)));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 181");
        assertTrue(message, message.contains(app.getString(R.string.lib_plugins_dshyjf, 68)));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 182");
        // the account was refreshed: VIP now
        assertTrue(TestHost.waitFor(() -> app.getUser().isVip(), 5000));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 184");
        assertEquals(68, app.getUser().getScore());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 185");
    }

    @Test
    public void payingWithoutAPayMethodIsRefused() throws Exception {
        api.setConfigValue("can_ali_pay", false);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 190");
        TestHost.startApp(app);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 191");
        UnifyPayVipActivity vip = vipPage();
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 192");
        assertEquals(View.GONE, vip.findViewById(R.id.rl_pay_ali).getVisibility());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 193");

        vip.findViewById(R.id.btn_pay).performClick();
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 195");
        assertEquals(app.getString(R.string.lib_plugins_qxzzffs), toast());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 196");
        assertTrue(recentOrders().isEmpty());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 197");
    }

    @Test
    public void donationCreatesAnOrderThatTheOrdersPageLists() throws Exception {
        TestHost.startApp(app);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 202");
        UnifyDonateActivity donate = Robolectric.buildActivity(UnifyDonateActivity.class,
                new Intent(app, UnifyDonateActivity.class)).setup().get();
        ViewGroup goods = donate.findViewById(R.id.rg_goods);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 205");
        assertTrue(TestHost.waitFor(() -> goods.getChildCount() == 4, 10000));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 206");
        assertEquals("\uffe56.00", text(donate.getWindow().getDecorView(), R.id.et_money));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 207");
        ((EditText) donate.findViewById(R.id.et_msg)).setText("Keep it up");
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 208");
        donate.findViewById(R.id.btn_pay).performClick();
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 209");
        // the order is created, then paid through the Alipay channel, whose stand-in answers "cancelled"
        List<Order> created = recentOrders();
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 211");
        for (int i = 0; i < 50 && created.isEmpty(); i++) {
            created = recentOrders();
        }
        assertEquals(1, created.size());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 215");
        assertEquals("DONATE", created.get(0).getGoodsType());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 216");
        assertEquals("WAITING_PAY", created.get(0).getPayStatus());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 217");

        UnifyOrderActivity orders = Robolectric.buildActivity(UnifyOrderActivity.class,
                new Intent(app, UnifyOrderActivity.class)).setup().get();
        ListView list = orders.findViewById(R.id.lv_order);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 221");
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() > 1, 10000));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 222");
        // the order row, then the footer
        assertEquals(2, list.getAdapter().getCount());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 224");
        View row = list.getAdapter().getView(0, null, list);
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 225");
        assertEquals("Keep it up", text(row, R.id.tv_title));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 226");
        assertEquals(app.getString(R.string.lib_plugins_rmb) + "6.00", text(row, R.id.tv_fee));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 227");
        assertEquals(app.getString(R.string.lib_plugins_dzf), text(row, R.id.tv_status));
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 228");
        assertNotNull(((ImageView) row.findViewById(R.id.iv_payment)).getDrawable());
        System.out.println("T " + java.time.Instant.now().toEpochMilli() + " line 229");
    }
}
