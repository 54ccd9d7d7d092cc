/*
 * Stand-in for the app's API server (see ApiServer): goods and orders (VIP, score mall, donation).
 * Payment is a plain stand-in: an order waits for payment (WAITING_PAY) until it is cancelled, and
 * only a test's ApiServer.markOrderPaid pays it.
 */
package apiserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Shop {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Accounts accounts;
    private final List<JSONObject> goods = new ArrayList<>();
    private final Map<Long, JSONObject> orders = new LinkedHashMap<>();
    private long nextOrderId = 1;

    Shop(Accounts accounts) {
        this.accounts = accounts;
        addGoods(1, "VIP", "VIP, 1 month", "No ads and every tool", 1200, 100, 0, 30, 12, 9999, 0);
        addGoods(2, "VIP", "VIP, 1 year", "No ads and every tool", 6800, 80, 0, 365, 68, 9999, 0);
        addGoods(101, "MALL", "Sticker pack", "Ten photo stickers", 300, 100, 10, 0, 0, 50, 0);
        addGoods(102, "MALL", "Phone stand", "Folding phone stand", 1990, 100, 300, 0, 0, 5, 600);
        addGoods(103, "MALL", "Photo mug", "A mug with your photo", 2990, 100, 200, 0, 0, 0, 800);
        addGoods(201, "DONATE", "A coffee", "Buy the developer a coffee", 600, 100, 0, 0, 0, 9999, 0);
        addGoods(202, "DONATE", "A lunch", "Buy the developer a lunch", 2000, 100, 0, 0, 0, 9999, 0);
    }

    private void addGoods(long id, String type, String title, String content, int price, int discount,
                          int costScore, int vipDays, int earnScores, int inventory, int postageFee) {
        JSONObject item = new JSONObject(true);
        item.put("id", id);
        item.put("type", type);
        item.put("title", title);
        item.put("content", content);
        item.put("price", price);
        item.put("discount", discount);
        item.put("costScore", costScore);
        item.put("vipDays", vipDays);
        item.put("earnScores", earnScores);
        item.put("inventory", inventory);
        item.put("postageFee", postageFee);
        item.put("seq", goods.size() + 1);
        goods.add(item);
    }

    void register(Map<String, ApiServer.Endpoint> api) {
        api.put("/api/app/goods", this::goodsList);
        api.put("/api/app/goods/detail", call -> findGoods(call.number("id"), null));
        api.put("/api/app/vip/order/create", this::createVipOrder);
        api.put("/api/app/mall/order/create", this::createMallOrder);
        api.put("/api/app/donate/order/create", this::createDonateOrder);
        api.put("/api/app/order/recent", this::recentOrders);
        api.put("/api/app/order/detail", call -> findOrder(call.account(), call.number("orderId")));
        api.put("/api/app/order/cancel", this::cancelOrder);
    }

    private Object goodsList(ApiServer.Call call) {
        String type = call.string("type");
        JSONArray list = new JSONArray();
        for (JSONObject item : goods) {
            if (item.getString("type").equals(type)) {
                list.add(item);
            }
        }
        return list;
    }

    private JSONObject findGoods(Long id, String type) {
        for (JSONObject item : goods) {
            if (item.getLong("id").equals(id) && (type == null || type.equals(item.getString("type")))) {
                return item;
            }
        }
        throw new ApiServer.ApiError(100006, "no such goods");
    }

    private Object createVipOrder(ApiServer.Call call) {
        Accounts.Account account = call.account();
        JSONObject item = findGoods(call.number("goodsId"), "VIP");
        int fee = item.getIntValue("price") * item.getIntValue("discount") / 100;
        JSONObject order = newOrder(call, account, item, "VIP", fee);
        order.put("vipDays", item.getIntValue("vipDays"));
        order.put("earnScore", item.getIntValue("earnScores"));
        return order;
    }

    private Object createMallOrder(ApiServer.Call call) {
        Accounts.Account account = call.account();
        JSONObject item = findGoods(call.number("goodsId"), "MALL");
        if (isEmpty(call.string("name")) || isEmpty(call.string("cell")) || isEmpty(call.string("address"))) {
            throw new ApiServer.ApiError(100001, "missing delivery address");
        }
        if (item.getIntValue("inventory") <= 0) {
            throw new ApiServer.ApiError(100005, "out of stock");
        }
        boolean useScore = call.body.getBooleanValue("useScore");
        int costScore = useScore ? item.getIntValue("costScore") : 0;
        if (account.score < costScore) {
            throw new ApiServer.ApiError(100003, "not enough score");
        }
        int postageFee = item.getIntValue("postageFee");
        int price = useScore ? 0 : item.getIntValue("price") * item.getIntValue("discount") / 100;
        JSONObject order = newOrder(call, account, item, "MALL", price + postageFee);
        order.put("postageFee", postageFee);
        order.put("costScore", costScore);
        order.put("deliverName", call.string("name"));
        order.put("deliverCell", call.string("cell"));
        order.put("deliverAddress", call.string("address"));
        order.put("comments", call.string("comments"));
        // Stock and score are held for the order and given back when it is cancelled.
        item.put("inventory", item.getIntValue("inventory") - 1);
        if (costScore > 0) {
            accounts.addScore(account, -costScore, "Score mall: " + item.getString("title"));
        }
        // Score that covers the whole order (no postage) pays it at once: nothing is left to pay.
        if (price + postageFee == 0) {
            order.put("payStatus", "PAYED");
            order.put("orderStatus", "PAYED");
            order.put("payTime", order.getLongValue("created"));
            order.put("deliverStatus", "WAITING_DELIVER");
        }
        return order;
    }

    private Object createDonateOrder(ApiServer.Call call) {
        Accounts.Account account = call.account();
        Long fee = call.number("fee");
        if (fee == null || fee <= 0) {
            throw new ApiServer.ApiError(100001, "bad fee");
        }
        Long goodsId = call.number("goodsId");
        JSONObject item = goodsId == null ? null : findGoods(goodsId, "DONATE");
        JSONObject order = newOrder(call, account, item, "DONATE", fee.intValue());
        order.put("title", isEmpty(call.string("title")) ? "Donation" : call.string("title"));
        order.put("icon", call.string("icon"));
        return order;
    }

    private JSONObject newOrder(ApiServer.Call call, Accounts.Account account, JSONObject item, String goodsType, int fee) {
        String payMethod = call.string("payMethod");
        if (isEmpty(payMethod)) {
            throw new ApiServer.ApiError(100001, "missing payMethod");
        }
        long id = nextOrderId++;
        long now = System.currentTimeMillis();
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now));
        JSONObject deviceInfo = call.body.getJSONObject("deviceInfo");

        JSONObject order = new JSONObject(true);
        order.put("id", id);
        order.put("orderNo", "O" + stamp + String.format("%06d", id));
        order.put("tradeNo", "T" + stamp + String.format("%06d", id));
        order.put("accountId", account.id);
        order.put("channelId", deviceInfo == null ? null : deviceInfo.getInteger("channel"));
        order.put("goodsType", goodsType);
        if (item != null) {
            order.put("goodsSnapshotId", item.getLong("id"));
            order.put("title", item.getString("title"));
            order.put("content", item.getString("content"));
            order.put("icon", item.getString("icon"));
            order.put("goodsFee", item.getIntValue("price"));
        } else {
            order.put("goodsFee", fee);
        }
        order.put("fee", fee);
        order.put("postageFee", 0);
        order.put("refundedFee", 0);
        order.put("costScore", 0);
        order.put("vipDays", 0);
        order.put("earnScore", 0);
        order.put("payMethod", payMethod);
        order.put("orderStatus", "CREATED");
        order.put("payStatus", "WAITING_PAY");
        order.put("deliverStatus", "NONE");
        order.put("created", now);
        order.put("expireTime", now + 30 * 60 * 1000L);
        // What each pay method needs to start paying; none of it can be paid here.
        if (payMethod.equals("WECHAT_NATIVE")) {
            order.put("wxPackage", "weixin://wxpay/bizpayurl?pr=" + order.getString("tradeNo"));
        } else if (payMethod.equals("WECHAT_APP")) {
            order.put("wxPrepayId", "wx" + order.getString("tradeNo"));
            order.put("wxNoncestr", accounts.randomHex(32));
            order.put("wxTimestamp", Long.toString(now / 1000));
            order.put("wxPackage", "Sign=WXPay");
        } else if (payMethod.equals("ALIPAY_APP")) {
            order.put("aliPayInfo", "out_trade_no=" + order.getString("tradeNo") + "&total_amount=" + fee / 100.0);
        } else if (payMethod.equals("GOOGLE_PLAY") && item != null) {
            order.put("googleSku", item.getString("googleSku"));
            order.put("googleSkuType", item.getString("googleSkuType"));
        }
        orders.put(id, order);
        return order;
    }

    private Object recentOrders(ApiServer.Call call) {
        Accounts.Account account = call.account();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject order : orders.values()) {
            if (order.getLongValue("accountId") == account.id) {
                list.add(0, order);
            }
        }
        return new JSONArray(new ArrayList<>(list.subList(0, Math.min(list.size(), 50))));
    }

    private JSONObject findOrder(Accounts.Account account, Long orderId) {
        JSONObject order = orderId == null ? null : orders.get(orderId);
        if (order == null || order.getLongValue("accountId") != account.id) {
            throw new ApiServer.ApiError(100006, "no such order");
        }
        return order;
    }

    private Object cancelOrder(ApiServer.Call call) {
        Accounts.Account account = call.account();
        JSONObject order = findOrder(account, call.number("orderId"));
        String payStatus = order.getString("payStatus");
        if (payStatus.equals("CLOSED")) {
            return null;
        }
        if (!payStatus.equals("WAITING_PAY")) {
            throw new ApiServer.ApiError(100001, "order cannot be cancelled");
        }
        order.put("payStatus", "CLOSED");
        order.put("orderStatus", "CANCELED");
        if (order.getString("goodsType").equals("MALL")) {
            JSONObject item = findGoods(order.getLong("goodsSnapshotId"), "MALL");
            item.put("inventory", item.getIntValue("inventory") + 1);
            int costScore = order.getIntValue("costScore");
            if (costScore > 0) {
                accounts.addScore(account, costScore, "Order cancelled: " + order.getString("title"));
            }
        }
        return null;
    }

    /** Pays a waiting order: VIP days and earned score go to its account. */
    boolean markPaid(String tradeNo) {
        for (JSONObject order : orders.values()) {
            if (order.getString("tradeNo").equals(tradeNo) && order.getString("payStatus").equals("WAITING_PAY")) {
                long now = System.currentTimeMillis();
                order.put("payStatus", "PAYED");
                order.put("orderStatus", "PAYED");
                order.put("payTime", now);
                if (order.getString("goodsType").equals("MALL")) {
                    order.put("deliverStatus", "WAITING_DELIVER");
                }
                Accounts.Account account = accounts.byId(order.getLong("accountId"));
                if (account != null) {
                    int vipDays = order.getIntValue("vipDays");
                    if (vipDays > 0) {
                        long from = account.isVip() ? account.vipExpireAt : now;
                        account.vipExpireAt = from + vipDays * DAY_MS;
                    }
                    int earnScore = order.getIntValue("earnScore");
                    if (earnScore > 0) {
                        accounts.addScore(account, earnScore, "Purchase: " + order.getString("title"));
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** The page the ALIPAY_WAP/PC QR code opens; null if no such order. */
    String alipayLaunchPage(String tradeNo) {
        for (JSONObject order : orders.values()) {
            if (order.getString("tradeNo").equals(tradeNo)) {
                return "Order " + tradeNo + " (" + order.getString("title") + ", " + order.getIntValue("fee") / 100.0
                        + "): " + order.getString("payStatus") + ". This stand-in takes no payments.";
            }
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
