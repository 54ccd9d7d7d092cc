/*
 * Drives the score screens end to end under Robolectric against a local ApiServer. earnScore pays
 * one-month VIP orders through PaymentManager and the server's paid notice, score() refreshes the
 * account and reads its points, and checkout walks from the mall's first goods into the cart with
 * its delivery fields filled. Tests combine these helpers, so each one relies on setUp having
 * pointed the app at the server and started it, which gives a user and a launcher activity.
 * Callbacks are awaited with TestHost.waitFor and a timeout.
 */
package com.garrolix.imagetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyScoreListActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyScoreMallActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyScoreMallCartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import apiserver.ApiServer;
import app.account.AccountManager;
import app.billing.Order;
import app.model.ScoreRecord;
import pay.PaymentManager;

/** Score history, the score mall and its checkout. */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
    /**
     * The Robolectric application cast to PCApp; it holds the current user that score() and the
     * order calls read.
     */
    private PCApp app;
    /**
     * Server returned by TestHost.pointApp; earnScore uses it to mark each created order paid.
     */
    private ApiServer api;
    /**
     * Activity returned by TestHost.startApp, passed as the context when VIP orders are created.
     */
    private BasePluginActivity launcher;

    @Before
    public void setUp() throws Exception {
        app = (PCApp) RuntimeEnvironment.getApplication();
        api = TestHost.pointApp(app);
        launcher = TestHost.startApp(app);
    }

    /** Score the stand-in's own way: one-month VIP orders (12 points each) that the payment notice marks paid. */
    private void earnScore(int orders) throws Exception {
        // Synchronized because the creation callbacks add to it while waitFor polls its size; the
        // wait passes only once every requested order has come back.
        List<Order> created = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < orders; i++) {
            PaymentManager.getInstance().createVipOrder(launcher, app.getUser().getId(), 1L, "ALIPAY_APP",
                    (ok, order) -> created.add((Order) order));
        }
        assertTrue(TestHost.waitFor(() -> created.size() == orders, 10000));
        // Orders are marked paid only after all of them exist; with orders = 21 this yields 21
        // records of 12 points each, 252 in all.
        for (Order order : created) {
            assertTrue(api.markOrderPaid(order.getTradeNo()));
        }
    }

    /** The account's score after the app's own refresh. */
    private int score() throws Exception {
        // A one-element array lets the lambda set the flag; the callback's ok value is ignored, so
        // a failed refresh still returns the cached user's score.
        boolean[] done = {false};
        AccountManager.getInstance().fetchAccountInfo(app, (ok, user) -> done[0] = true);
        assertTrue(TestHost.waitFor(() -> done[0], 5000));
        return app.getUser().getScore();
    }



    /** Opens the mall, picks its first goods (ten points, no postage) and fills the delivery form. */
    private UnifyScoreMallCartActivity checkout(String cell) throws Exception {
        UnifyScoreMallActivity mall = Robolectric.buildActivity(UnifyScoreMallActivity.class,
                new Intent(app, UnifyScoreMallActivity.class)).setup().get();
        RecyclerView goods = mall.findViewById(R.id.rv_goods);
        assertTrue(TestHost.waitFor(() -> goods.getAdapter().getItemCount() == 3, 10000));
        // A RecyclerView has no child views until it is measured and laid out; without these two
        // calls getChildAt(0) would be null.
        goods.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        goods.layout(0, 0, 1080, 1920);
        assertEquals("Sticker pack", TestHost.text(goods.getChildAt(0), R.id.tv_title));
        goods.getChildAt(0).performClick();

        // Robolectric records the click's intent instead of launching it, so the cart activity is
        // built from that intent.
        Intent intent = shadowOf(mall).getNextStartedActivity();
        UnifyScoreMallCartActivity cart = Robolectric.buildActivity(UnifyScoreMallCartActivity.class, intent).setup().get();
        View root = cart.getWindow().getDecorView();
        // Seeing the goods name in the cart means its details have loaded, so the form fields are
        // filled after that and not overwritten by the load.
        assertTrue(TestHost.waitFor(() -> "Sticker pack".equals(TestHost.text(root, R.id.tv_title2)), 10000));
        ((EditText) root.findViewById(R.id.et_name)).setText("Li Lei");
        ((EditText) root.findViewById(R.id.et_cell)).setText(cell);
        ((EditText) root.findViewById(R.id.et_address)).setText("5 Garden Road");
        return cart;
    }

    @Test
    public void scoreHistoryShowsAPageAndTheMoreRowLoadsTheNext() throws Exception {
        earnScore(21);
        UnifyScoreListActivity scores = Robolectric.buildActivity(UnifyScoreListActivity.class,
                new Intent(app, UnifyScoreListActivity.class)).setup().get();
        ListView list = scores.findViewById(R.id.lv_scores);
        ListAdapter adapter = list.getAdapter();
        // the first page: 20 records, an ad row after every sixth, and the "more" row
        assertTrue(TestHost.waitFor(() -> adapter.getCount() == 24, 10000));
        View first = adapter.getView(0, null, list);
        assertEquals("Purchase: VIP, 1 month", TestHost.text(first, R.id.tv_info));
        assertEquals("+12", TestHost.text(first, R.id.tv_score));
        // The first page has 20 records, plus ad rows after the 6th, 12th and 18th, plus the more
        // row: 20 + 3 + 1 = 24. Index 23 is therefore the more row, whose record type is 2.
        assertEquals(2, ((ScoreRecord) adapter.getItem(23)).getType());

        // After the click there are 21 records, still 3 ad rows and no more row, so 21 + 3 = 24
        // again, and index 23 now holds the 21st record with type 0.
        list.performItemClick(null, 23, 23);
        // the 21st record joins the list and the "more" row goes
        assertTrue(TestHost.waitFor(() -> adapter.getCount() == 24
                && ((ScoreRecord) adapter.getItem(23)).getType() == 0, 10000));
    }

    @Test
    public void scoreHistoryHoldsOneDelayedInterstitialAfterAPauseAndNoneOnceLeft() throws Exception {
        ActivityController<UnifyScoreListActivity> scores = Robolectric.buildActivity(UnifyScoreListActivity.class,
                new Intent(app, UnifyScoreListActivity.class)).setup();
        // A pause and resume schedules the delayed interstitial; exactly one pending task is
        // expected.
        scores.pause().resume();
        assertEquals(1, TestHost.pendingLambdas(UnifyScoreListActivity.class));
        // Tearing the screen down must remove that task, leaving none for the class.
        scores.pause().stop().destroy();
        assertEquals(0, TestHost.pendingLambdas(UnifyScoreListActivity.class));
    }

    @Test
    public void exchangeWithEnoughScoreSpendsItAndCreatesAnOrder() throws Exception {
        earnScore(1);
        assertEquals(12, score());
        UnifyScoreMallCartActivity cart = checkout("13800138000");
        cart.findViewById(R.id.btn_pay).performClick();

        // Polls the refreshed score until 12 minus the goods' 10 points leaves 2; score() declares
        // a checked exception, so it is rethrown as AssertionError inside the lambda.
        assertTrue(TestHost.waitFor(() -> {
            try {
                return score() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000));
        List<Order> orders = new ArrayList<>();
        PaymentManager.getInstance().getRecentOrders(app, app.getChannelId() / 1000, app.getUser().getId(),
                (ok, list) -> orders.addAll(list));
        // Two orders are expected: the VIP order from earnScore and the exchange. The assertions
        // below expect the exchange to come first.
        assertTrue(TestHost.waitFor(() -> orders.size() == 2, 5000));
        Order order = orders.get(0);
        assertEquals("Sticker pack", order.getTitle());
        assertEquals(10, order.getCostScore().intValue());
        assertEquals("PAYED", order.getPayStatus());
    }

    @Test
    public void checkoutRefusesAShortPhoneNumberAndAnExchangeWithoutEnoughScore() throws Exception {
        // A seven-digit number is refused with a toast.
        UnifyScoreMallCartActivity cart = checkout("1380013");
        cart.findViewById(R.id.btn_pay).performClick();
        assertEquals(app.getString(R.string.lib_plugins_lxdhcdcw), TestHost.toastText());

        ((EditText) cart.findViewById(R.id.et_cell)).setText("13800138000");
        cart.findViewById(R.id.btn_pay).performClick();
        // a new account has no score: the server answers 100003
        assertTrue(TestHost.waitFor(() -> app.getString(R.string.lib_plugins_jfbz).equals(TestHost.toastText()), 10000));
        // The refused exchange leaves the score at 0.
        assertEquals(0, score());
    }
}
