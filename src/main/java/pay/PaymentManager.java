/*
 * Routes orders to payment channels or to a QR-code dialog and reports the outcome through a
 * PayCallback. It also wraps the server calls for goods and orders. One shared instance from
 * getInstance owns a list of channels, filled by initChannels or the single init methods. pay,
 * payGooglePlay, findChannel and onActivityResult only see channels registered before they are
 * called. App-based methods hand a parameter map built from the order to a registered channel. QR
 * methods render a code, show it in a dialog and poll the order detail until it reads as paid,
 * times out or is cancelled. The other public methods post JSON to the app's API base URL and turn
 * replies with status 0 into Product or Order objects for the callback.
 */
package pay;

import app.dialog.PayQrDialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.billing.Order;
import app.billing.Product;
import app.plugin.PluginApplication;
import app.util.TextUtils2;
import app.util2.Logger;
import app.util2.UiUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;
import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;
import com.garrolix.libs.android.plugins.pay.GooglePay;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import callbacks.ListCallback;
import callbacks.OrderCallback;

import net.renrofen.BasePresenter;
import net.renrofen.JsonApiCallback;

import pay.PayCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PaymentManager.java
 * 支付功能管理类
 */
public class PaymentManager {
    private static final Logger logger = Logger.forClass(PaymentManager.class);
    /**
     * Created on the first getInstance call. pollOrderStatus also reaches getOrderDetail through
     * getInstance, so every poll round uses this shared object.
     */
    private static PaymentManager instance = null;

    /**
     * Registered channels in insertion order. Each init method checks isChannelNotAdded before
     * adding, so a channel name appears at most once. Lookups match names ignoring case and return
     * the first hit.
     */
    private List<PayChannel> channels;

    /**
     * 私有构造方法
     */
    private PaymentManager() {
        // Starts empty, so every lookup fails with a code-1 callback until an init method has
        // registered a channel.
        this.channels = new ArrayList<>();
    }

    /**
     * 支付宝App支付
     *
     * @param activity 上下文
     * @param order    订单对象
     * @param callback 结果回调
     */
    private void payAlipayApp(BasePluginActivity activity, //
                              Order order, //
                              PayCallback callback //
    ) {
        // The channel exists only if initAlipay ran with can_ali_pay true. Otherwise the caller
        // gets code 1 and no channel is touched.
        PayChannel payChannel = findChannel("ALIPAY_APP");
        if (payChannel == null) {
            if (callback != null) {
                callback.onFailure("ALIPAY_APP", 1, "不支持支付宝支付");
            }
        } else {
            // The channel receives only the payment info string that the server put into the
            // order. Its result goes straight to the caller's callback, with no polling.
            Map params = new HashMap();
            params.put("ALIPAY_PAYMENT_PARAMS", order.getAliPayInfo());
            payChannel.pay(activity, params, callback);
        }
    }

    /**
     * 展示二维码
     *
     * @param activity 上下文
     * @param order    订单对象
     * @param content  二维码内容
     * @param callback 结果回调
     */
    private void showQrCode(BasePluginActivity activity, //
                            Order order, //
                            String content, //
                            PayCallback callback //
    ) {
        // Empty content cannot be encoded, so the same code-2 failure used for a bitmap error is
        // reported before any UI work or polling starts.
        if (TextUtils2.isEmpty(content)) {
            if (callback != null) {
                callback.onFailure(order.getPayMethod(), 2, "Create qrcode error");
            }
        } else {
            QRCodeWriter writer = new QRCodeWriter();
            // The UTF-8 hint lets non-ASCII content encode. A margin of 1 leaves a thin quiet zone
            // around the modules.
            Map hints = new HashMap();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            String title;
            // The method string only picks the dialog label here. Matching ignores case, and any
            // method outside these five gets the literal label APP.
            if ("ALIPAY_APP".equalsIgnoreCase(order.getPayMethod()) //
                    || "ALIPAY_PC".equalsIgnoreCase(order.getPayMethod()) //
                    || "ALIPAY_WAP".equalsIgnoreCase(order.getPayMethod())//
            ) {
                title = activity.getString(R.string.lib_plugins_zfb);
            } else if ("WECHAT_APP".equalsIgnoreCase(order.getPayMethod()) //
                    || "WECHAT_NATIVE".equalsIgnoreCase(order.getPayMethod())//
            ) {
                title = activity.getString(R.string.lib_plugins_wx);
            } else {
                title = "APP";
            }
            // Fixed 300 by 300 output. The encoder scales the QR modules to fill it.
            int width = 300;
            int height = 300;
            Bitmap bitmap = null;
            try {
                BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
                // Row-major pixel array: pixel (x, y) sits at y * width + x. With width 300, x=5
                // and y=2 land at index 605, and the array holds 90000 entries.
                int[] data = new int[width * height];
                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width; ++x) {
                        if (bitMatrix.get(x, y)) {
                            data[y * width + x] = Color.BLACK;
                        } else {
                            data[y * width + x] = Color.WHITE;
                        }
                    }
                }
                // RGB_565 stores only two colours here and uses 2 bytes per pixel instead of the 4
                // of ARGB_8888.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                bitmap.setPixels(data, 0, width, 0, 0, width, height);
            } catch (Exception e) {
                // Any encoding or bitmap failure leaves bitmap null. The else branch below turns
                // that into the code-2 failure.
                e.printStackTrace();
            }
            if (bitmap != null) {
                // The chosen label is passed as a format argument into the localized title string.
                final String title2 = activity.getString(R.string.lib_plugins_dksmsys, title);
                // bitmap is reassigned above, so this final copy is needed for the lambdas to
                // capture it.
                final Bitmap bitmap2 = bitmap;

                // Dialog creation and display run on the UI thread. The loading indicator is
                // hidden before the dialog appears.
                activity.runOnUiThreadSafe(() -> {
                    activity.hideLoading();
                    // Shared by the cancel listener and every poll round. Once set, a later round
                    // that still sees the order unpaid and has retries left schedules nothing and
                    // reports nothing. A request already in flight can still report success.
                    AtomicBoolean isCanceled = new AtomicBoolean(false);

                    PayQrDialog dialog = new PayQrDialog(activity);
                    dialog.setQrBitmap(bitmap2);
                    dialog.setTitle(title2);

                    // Cancelling only raises the flag. Closing the dialog by cancel also dismisses
                    // it, which runs the recycle listener below.
                    dialog.setOnCancelListener(dialog2 -> {
                        isCanceled.set(true);
                    });
                    // Runs on every dismissal, including the dismiss posted by the poll callbacks.
                    // The isRecycled check keeps a second dismissal from recycling twice.
                    dialog.setOnDismissListener(d -> {
                        if (bitmap2 != null && !bitmap2.isRecycled()) {
                            bitmap2.recycle();
                        }
                    });
                    dialog.show();

                    // 轮询支付结果
                    pollOrderStatus(activity.getApp(), order, 90, 2000, isCanceled, new PayCallback() {
                        @Override
                        public void onSuccess(String payMethod, Map resultParams) {
                            // Posted through runOnUiThreadSafe so the dialog is dismissed on the
                            // UI thread, whichever thread delivers the poll result.
                            activity.runOnUiThreadSafe(dialog::dismiss);
                            if (callback != null) {
                                callback.onSuccess(payMethod, resultParams);
                            }
                        }

                        @Override
                        public void onFailure(String payMethod, int errorCode, String errorMessage) {
                            // Time-out failures arrive here. A cancelled chain never calls back,
                            // so cancellation ends this flow without any callback to the caller.
                            activity.runOnUiThreadSafe(dialog::dismiss);
                            if (callback != null) {
                                callback.onFailure(payMethod, errorCode, errorMessage);
                            }
                        }
                    });

                });
            } else {
                // Reached when encoding threw or produced no bitmap. No dialog is shown and no
                // polling starts.
                if (callback != null) {
                    callback.onFailure(order.getPayMethod(), 2, "Create qrcode error");
                }
            }
        }
    }

    /**
     * 微信APP支付
     *
     * @param activity 上下文
     * @param order    订单对象
     * @param callback 结果回调
     */
    private void payWechatApp(BasePluginActivity activity, //
                              Order order, //
                              PayCallback callback //
    ) {
        // The channel exists only if initWechat ran with can_wx_pay true and a non-empty app id
        // resource. Otherwise the caller gets code 1.
        PayChannel payChannel = findChannel("WECHAT_APP");
        if (payChannel == null) {
            if (callback != null) {
                callback.onFailure("WECHAT_APP", 1, "不支持微信支付");
            }
        } else {
            // Each prepay field that the server put into the order is forwarded under a fixed key.
            // The channel, not this class, uses them to launch the payment, and values missing
            // from the order are passed on as they are.
            Map params = new HashMap();
            params.put("WEIXIN_MCH_ID", order.getWxMchId());
            params.put("WEIXIN_PREPAY_ID", order.getWxPrepayId());
            params.put("WEIXIN_APP_ID", order.getWxAppId());
            params.put("WEIXIN_NONCE_STR", order.getWxNonceStr());
            params.put("WEIXIN_PACKAGE_VALUE", order.getWxPackage());
            params.put("WEIXIN_TIMESTAMP", order.getWxTimestamp());
            params.put("WEIXIN_SIGN", order.getWxSign());
            payChannel.pay(activity, params, callback);
        }
    }

    /**
     * 轮询支付结果
     *
     * @param app          PluginApplication对象
     * @param order        订单对象
     * @param retryCnt     重试次数
     * @param retryDelay   重试间隔
     * @param isCanceled   取消标志
     * @param callback     结果回调
     */
    private void pollOrderStatus(PluginApplication app, //
                                 Order order, //
                                 int retryCnt, //
                                 long retryDelay, //
                                 AtomicBoolean isCanceled, //
                                 PayCallback callback //
    ) {
        // Each round sends one asynchronous order-detail request. The next round is scheduled
        // inside its result callback, so only one request of a chain is pending at a time.
        PaymentManager.getInstance().getOrderDetail(app, order.getId(), order.getAccountId(), (isSuccess, m) -> {
            Order order2 = (Order) m;
            // The short-circuit keeps order2 from being read when the request failed, since the
            // callback then passes null. A failed request or any status other than PAYED, compared
            // ignoring case, counts as not yet paid.
            if (isSuccess && "PAYED".equalsIgnoreCase(order2.getPayStatus())) {
                if (callback != null) {
                    // The external trade number goes under a method-specific key, and TRADE_NO is
                    // always added. A method outside these five yields a map holding only
                    // TRADE_NO.
                    Map resultParams2 = new HashMap();
                    if ("ALIPAY_APP".equalsIgnoreCase(order2.getPayMethod()) //
                            || "ALIPAY_PC".equalsIgnoreCase(order2.getPayMethod())//
                            || "ALIPAY_WAP".equalsIgnoreCase(order2.getPayMethod()) //
                    ) {
                        resultParams2.put("ALIPAY_TRADE_NO", order2.getOutTradeNo());
                    } else if ("WECHAT_APP".equalsIgnoreCase(order2.getPayMethod()) //
                            || "WECHAT_NATIVE".equalsIgnoreCase(order2.getPayMethod())//
                    ) {
                        resultParams2.put("WEIXIN_PREPAY_ID", order2.getOutTradeNo());
                    }// end if
                    resultParams2.put("TRADE_NO", order2.getTradeNo());
                    // Reports the pay method of the order passed in, not the one read back in
                    // order2.
                    callback.onSuccess(order.getPayMethod(), resultParams2);
                }
            } else {
                // A chain started with 90 gets here on its 91st request without a paid status. A
                // chain started with 0 makes one query and then fails with code 8.
                if (retryCnt <= 0) {
                    if (callback != null) {
                        callback.onFailure(order.getPayMethod(), 8, "time out");
                    }
                } else {
                    // Another round is scheduled only when retries are left and the flag is clear.
                    // A cancelled chain stops here without a callback.
                    if (!isCanceled.get()) {
                        // The next round runs on the UI thread after the delay. The long delay is
                        // narrowed to int, which holds the 2000 ms used here.
                        UiUtils.runOnUiThreadDelayed(() -> {
                            pollOrderStatus(app, order, retryCnt - 1, retryDelay, isCanceled, callback);
                        }, (int) retryDelay);
                    }
                }
            }
        });
    }

    /**
     * 获取货币符号
     *
     * @param app PluginApplication对象
     * @return 货币符号
     */
    public static String getCurrencyMark(PluginApplication app) {
        // Reads currency_mark from the current user object. A null user, a missing key or an empty
        // value all fall through to the default.
        JSONObject user = app.getUser();
        if (user != null && user.containsKey("currency_mark")) {
            String currencyMark = user.getString("currency_mark");
            if (!TextUtils2.isEmpty(currencyMark)) {
                return currencyMark;
            }
        }
        // Fixed default currency symbol, written as a Unicode escape.
        return "\uffe5";
    }

    /**
     * 获取实例
     *
     * @return PaymentManager对象
     */
    public static PaymentManager getInstance() {
        // Created lazily on the first call. Later calls return the same object, together with the
        // channels it has registered.
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    /**
     * 创建支付通道对象
     *
     * @param payMethod 支付方式
     * @return PayChannel对象，可能为null
     */
    private static PayChannel createChannel(String payMethod) {
        // A null payMethod makes the string switch throw, and catching Throwable turns that into a
        // logged null. A channel class that fails to load or construct also gives a logged null,
        // and unknown names give null without logging. The init methods then skip registration.
        try {
            switch (payMethod) {
                case "ALIPAY_APP":
                    return new AlipayChannel();
                case "WECHAT_APP":
                    return new WechatChannel();
                case "GOOGLE_PLAY":
                    return new GooglePay();
            }
            return null;
        } catch (Throwable e) {
            logger.e(e);
            return null;
        }
    }

    /**
     * 判断不包含支付通道标志
     *
     * @param channelName 通道名称
     * @return 标志
     */
    private boolean isChannelNotAdded(String channelName) {
        // Compares names ignoring case. Unlike findChannel it does not skip null entries, but the
        // init methods only ever add non-null channels.
        for (PayChannel channel : channels) {
            if (channelName.equalsIgnoreCase(channel.getChannelName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 请求返回结果回调
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param data        数据
     * @return 始终为false
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 遍历处理函数
        for (PayChannel channel : channels) {
            // Every registered channel sees every activity result and must pick out its own
            // request codes. The loop never stops early.
            if (channel != null) {
                channel.handleActivityResult(requestCode, resultCode, data);
            }
        }
        // Always false, so the return value never tells a caller whether a channel used the
        // result.
        return false;
    }

    /**
     * 发起支付流程
     *
     * @param activity 上下文
     * @param order    订单对象
     * @param callback 结果回调
     */
    public void pay(BasePluginActivity activity, //
                    Order order, //
                    PayCallback callback //
    ) {
        // The switch matches the exact method string with case, unlike the checks elsewhere that
        // ignore case. A null pay method throws from the switch itself.
        switch (order.getPayMethod()) {
            case "ALIPAY_APP":
                payAlipayApp(activity, order, callback);
                break;
            case "ALIPAY_WAP":
            case "ALIPAY_PC":
                // Both Alipay web methods use a server launch URL made from the API base and the
                // trade number. For example, base B and trade number 42 give
                // B/infra/trade/alipay/launch/42, which is then shown as a QR code.
                String url = activity.getApp().getApiUrl() + "/infra/trade/alipay/launch/" + order.getTradeNo();
                showQrCode(activity, order, url, callback);
                break;
            case "WECHAT_APP":
                payWechatApp(activity, order, callback);
                break;
            case "WECHAT_NATIVE":
                // For the native WeChat method the order's package field itself is the QR content.
                // If it is empty, showQrCode fails with code 2.
                showQrCode(activity, order, order.getWxPackage(), callback);
                break;
            case "GOOGLE_PLAY":
                // Google Play is refused here with code 1, because its flow takes a SKU, a product
                // type and an account id rather than an order. payGooglePlay takes those.
                if (callback != null) {
                    callback.onFailure(order.getPayMethod(), 1, "请直接调用payGooglePlay接口");
                }
                break;
            default:
                if (callback != null) {
                    callback.onFailure(order.getPayMethod(), 1, "不支持的支付方式");
                }
                break;
        }
    }

    /**
     * Google Play支付
     *
     * @param activity   上下文
     * @param googleSku  商品SKU
     * @param productType 商品类别
     * @param accountId  账户id
     * @param callback   结果回调
     */
    public void payGooglePlay(BasePluginActivity activity, //
                              String googleSku, //
                              String productType, //
                              Long accountId, //
                              PayCallback callback //
    ) {
        // Needs the channel registered by initGooglePay. The SKU, its type and the account id go
        // in under fixed keys, and null values are kept since HashMap accepts them.
        PayChannel payChannel = findChannel("GOOGLE_PLAY");
        if (payChannel == null) {
            if (callback != null) {
                callback.onFailure("GOOGLE_PLAY", 1, "不支持谷歌支付");
            }
        } else {
            Map params = new HashMap();
            params.put("GOOGLE_SKU", googleSku);
            params.put("GOOGLE_SKU_TYPE", productType);
            params.put("ACCOUNT_ID", accountId);
            payChannel.pay(activity, params, callback);
        }
    }

    /**
     * 处理谷歌支付pending状态
     *
     * @param context   上下文
     * @param payMethod 支付方式
     * @param callback  结果回调
     */
    public void handleGooglePlayPending(Context context, //
                                        String payMethod, //
                                        PayCallback callback //
    ) {
        // Only the Google Play method has a pending state here. Any other method fails with code
        // 7, and a missing channel fails with code 1. Both messages are localized through the
        // given context.
        if ("GOOGLE_PLAY".equalsIgnoreCase(payMethod)) {
            PayChannel payChannel = findChannel("GOOGLE_PLAY");
            if (payChannel != null) {
                payChannel.handlePending(callback);
            } else {
                if (callback != null) {
                    callback.onFailure(payMethod, 1, context.getString(R.string.lib_plugins_zbzczzzffs));
                }
            }
        } else {
            if (callback != null) {
                callback.onFailure(payMethod, 7, context.getString(R.string.lib_plugins_mykhfdgm));
            }
        }
    }

    /**
     * 判断是否包含指定的支付方式
     *
     * @param payMethod 支付方式
     * @return true，包含，false，不包含
     */
    public boolean hasChannel(String payMethod) {
        // Uses the same match as findChannel, ignoring case. payMethod must be non-null once any
        // channel is registered, since equalsIgnoreCase is called on it.
        for (PayChannel channel : channels) {
            if (channel != null) {
                if (payMethod.equalsIgnoreCase(channel.getChannelName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 查询某个支付通道
     *
     * @param payMethod 支付方式
     * @return null，如果没有找到符合条件的，非null，找到的第一个
     */
    public PayChannel findChannel(String payMethod) {
        // Returns the first registered channel whose name equals payMethod ignoring case; for
        // example, google_play finds the GOOGLE_PLAY channel. The private pay helpers,
        // payGooglePlay, handleGooglePlayPending and loadGooglePlayPrices all depend on it.
        for (PayChannel channel : channels) {
            if (channel != null) {
                if (payMethod.equalsIgnoreCase(channel.getChannelName())) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * 获取通道名称列表
     *
     * @return 通道名称列表
     */
    public List getChannelNames() {
        // The set drops duplicate names. The returned list follows HashSet iteration order, not
        // registration order.
        Set channelNames = new HashSet();
        for (PayChannel channel : channels) {
            if (channel != null) {
                channelNames.add(channel.getChannelName());
            }
        }
        return new ArrayList(channelNames);
    }

    /**
     * 初始化各种支付渠道
     *
     * @param context    上下文
     * @param userConfig 用户配置
     */
    public void initChannels(Context context, JSONObject userConfig) {
        // Registers Alipay, WeChat and Google Play in that order. A repeat call with the same
        // config adds nothing. Nothing here removes a channel, so turning a flag off later leaves
        // an already registered channel in place.
        initAlipay(context, userConfig);
        initWechat(context, userConfig);
        initGooglePay(context, userConfig);
    }

    /**
     * 加载支付宝支付通道
     *
     * @param context    上下文
     * @param userConfig 用户配置
     */
    public void initAlipay(Context context, JSONObject userConfig) {
        // 支付宝支付
        boolean canAliPay = userConfig.getBooleanValue("can_ali_pay");
        // The Alipay app id comes from a resource, not from the user config. Unlike initWechat, an
        // empty Alipay id does not block registration.
        String aliAppId = context.getString(R.string.lib_plugins_ali_app_id);
        // getBooleanValue gives false for a missing key, so an absent flag leaves the channel
        // unregistered.
        if (canAliPay && isChannelNotAdded("ALIPAY_APP")) {
            PayChannel channel = createChannel("ALIPAY_APP");
            if (channel != null) {
                Map params = new HashMap();
                params.put("ALIPAY_APP_ID", aliAppId);
                // init runs before the channel is added, so a channel becomes findable only after
                // its own init call returns.
                channel.init(context, params);
                channels.add(channel);
            }
        }
    }

    /**
     * 加载谷歌支付通道
     *
     * @param context    上下文
     * @param userConfig 用户配置
     */
    public void initGooglePay(Context context, JSONObject userConfig) {
        // 谷歌支付
        boolean canGooglePay = userConfig.getBooleanValue("can_google_pay");
        if (canGooglePay && isChannelNotAdded("GOOGLE_PLAY")) {
            PayChannel channel = createChannel("GOOGLE_PLAY");
            if (channel != null) {
                Map params = new HashMap();
                // Google Play gets an empty parameter map, with no app id.
                channel.init(context, params);
                channels.add(channel);
            }
        }
    }

    /**
     * 加载微信支付通道
     *
     * @param context    上下文
     * @param userConfig 用户配置
     */
    public void initWechat(Context context, JSONObject userConfig) {
        // 微信支付
        boolean canWxPay = userConfig.getBooleanValue("can_wx_pay");
        String wxAppId = context.getString(R.string.lib_plugins_wx_app_id);
        // The WeChat app id resource must be non-empty, besides the flag being true and no channel
        // of that name being registered yet.
        if (canWxPay && TextUtils2.allNotEmpty(wxAppId) && isChannelNotAdded("WECHAT_APP")) {
            PayChannel channel = createChannel("WECHAT_APP");
            if (channel != null) {
                Map params = new HashMap();
                params.put("WEIXIN_APP_ID", wxAppId);
                channel.init(context, params);
                channels.add(channel);
            }
        }
    }

    /**
     * 查询商品列表
     *
     * @param app       PluginApplication对象
     * @param channelId 渠道id
     * @param type      商品类别
     * @param callback  结果回调函数
     */
    public void getGoods(PluginApplication app, Long channelId, String type, final ListCallback callback) {
        // Only this request checks its URL. A null API base gives null/api/app/goods, which does
        // not start with http and throws synchronously, before any request is sent.
        String urlString = app.getApiUrl() + "/api/app/goods";
        if (TextUtils2.isEmpty(urlString) || !urlString.toLowerCase().trim().startsWith("http")) {
            throw new RuntimeException("Wrong url " + urlString);
        }
        // BasePresenter is used here only to build the device info parameter and the request
        // headers.
        BasePresenter basePresenter = new BasePresenter(app, null);
        // 参数
        Map params = new HashMap();
        params.put("deviceInfo", basePresenter.buildDeviceInfo());
        params.put("channelId", channelId);
        params.put("type", type);
        // headers
        Map headers = basePresenter.buildHeaders();
        // 发起异步Post Json请求
        HttpUtils.postJson(urlString, headers, params, new JsonApiCallback<JSONObject>() {
            @Override
            public void handleFailure(int errorCode, //
                                      String errorMessage, //
                                      JSONObject data) {
                // Transport or API failures are logged with the URL, code, message and payload.
                // The caller then gets false and a null list.
                logger.e("\n" + urlString + "\n//------errorCode------\n" + errorCode + "\n//------errorMessage------\n" + errorMessage + "\n//------data------\n" + data);
                if (callback != null) {
                    callback.onResult(false, null);
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                // Status 0 marks success, and getIntValue returns 0 for a missing key. So a reply
                // with no status field is treated as success.
                int status = result.getIntValue("status");
                if (status == 0) {
                    JSONArray goodsArray = result.getJSONArray("data");
                    List goodsList = new ArrayList<>();
                    // Each element of the data array becomes one Product, in the order the server
                    // sent them.
                    for (int i = 0; i < goodsArray.size(); i++) {
                        goodsList.add(new Product(goodsArray.getJSONObject(i)));
                    }
                    if (callback != null) {
                        callback.onResult(true, goodsList);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    /**
     * 查询商品详情
     *
     * @param app      PluginApplication对象
     * @param goodsId  商品id
     * @param callback 结果回调函数
     */
    public void getGoodsDetail(PluginApplication app, Long goodsId, final OnLoadDataCallback callback) {
        // Uses the same request pattern as getGoods but skips the URL check. The data object
        // becomes a single Product.
        String urlString = app.getApiUrl() + "/api/app/goods/detail";
        BasePresenter basePresenter = new BasePresenter(app, null);
        // 参数
        Map params = new HashMap();
        params.put("deviceInfo", basePresenter.buildDeviceInfo());
        params.put("id", goodsId);
        // headers
        Map headers = basePresenter.buildHeaders();
        // 发起异步Post Json请求
        HttpUtils.postJson(urlString, headers, params, new JsonApiCallback<JSONObject>() {
            @Override
            public void handleFailure(int errorCode, //
                                      String errorMessage, //
                                      JSONObject data) {
                logger.e("\n" + urlString + "\n//------errorCode------\n" + errorCode + "\n//------errorMessage------\n" + errorMessage + "\n//------data------\n" + data);
                if (callback != null) {
                    callback.onLoadData(false, null);
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                logger.d(result.toJSONString());
                int status = result.getIntValue("status");
                if (status == 0) {
                    Product product = new Product(result.getJSONObject("data"));
                    if (callback != null) {
                        callback.onLoadData(true, product);
                    }
                } else {
                    if (callback != null) {
                        callback.onLoadData(false, null);
                    }
                }
            }
        });
    }

    /**
     * 获取最近订单列表
     *
     * @param app       PluginApplication对象
     * @param appId     应用id
     * @param accountId 账户id
     * @param callback  结果回调函数
     */
    public void getRecentOrders(PluginApplication app, Integer appId, Long accountId, final ListCallback callback) {
        // Sends the app id and account id. On status 0 each element of data becomes one Order, in
        // server order.
        String urlString = app.getApiUrl() + "/api/app/order/recent";
        BasePresenter basePresenter = new BasePresenter(app, null);
        // 参数
        Map params = new HashMap();
        params.put("deviceInfo", basePresenter.buildDeviceInfo());
        params.put("appId", appId);
        params.put("accountId", accountId);
        // headers
        Map headers = basePresenter.buildHeaders();
        // 发起异步Post Json请求
        HttpUtils.postJson(urlString, headers, params, new JsonApiCallback<JSONObject>() {
            @Override
            public void handleFailure(int errorCode, //
                                      String errorMessage, //
                                      JSONObject data) {
                logger.e("\n" + urlString + "\n//------errorCode------\n" + errorCode + "\n//------errorMessage------\n" + errorMessage + "\n//------data------\n" + data);
                if (callback != null) {
                    callback.onResult(false, null);
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                logger.d(result.toJSONString());
                int status = result.getIntValue("status");
                if (status == 0) {
                    List orders = new ArrayList<>();
                    JSONArray dataArray = result.getJSONArray("data");
                    for (int i = 0; i < dataArray.size(); i++) {
                        JSONObject obj = dataArray.getJSONObject(i);
                        orders.add(new Order(obj));
                    }
                    if (callback != null) {
                        callback.onResult(true, orders);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                }
            }
        });
    }

    /**
     * 查询订单详情
     *
     * @param app       PluginApplication对象
     * @param orderId   订单id
     * @param accountId 账户id
     * @param callback  结果回调函数
     */
    public void getOrderDetail(PluginApplication app, Long orderId, Long accountId, final OnLoadDataCallback callback) {
        // pollOrderStatus depends on this contract: false with null on transport failure or
        // nonzero status, and true with an Order otherwise.
        String urlString = app.getApiUrl() + "/api/app/order/detail";
        BasePresenter basePresenter = new BasePresenter(app, null);
        // 参数
        Map params = new HashMap();
        params.put("deviceInfo", basePresenter.buildDeviceInfo());
        params.put("orderId", orderId);
        params.put("accountId", accountId);
        // headers
        Map headers = basePresenter.buildHeaders();
        // 发起异步Post Json请求
        HttpUtils.postJson(urlString, headers, params, new JsonApiCallback<JSONObject>() {
            @Override
            public void handleFailure(int errorCode, //
                                      String errorMessage, //
                                      JSONObject data) {
                logger.e("\n" + urlString + "\n//------errorCode------\n" + errorCode + "\n//------errorMessage------\n" + errorMessage + "\n//------data------\n" + data);
                if (callback != null) {
                    callback.onLoadData(false, null);
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                int status = result.getIntValue("status");
                String msg = result.getString("msg");
                if (status == 0) {
                    Order order = new Order(result.getJSONObject("data"));
                    if (callback != null) {
                        callback.onLoadData(true, order);
                    }
                } else {
                    if (callback != null) {
                        callback.onLoadData(false, null);
                    }
                }
            }
        });
    }

    /**
     * 创建VIP订单
     *
     * @param activity  上下文
     * @param accountId 账户id
     * @param goodsId   商品id
     * @param payMethod 支付方式
     * @param callback  结果回调函数
     */
    public void createVipOrder(BasePluginActivity activity, Long accountId, Long goodsId, String payMethod, final OnLoadDataCallback callback) {
        PluginApplication app = activity.getApp();
        // goodsId is sent as a string, so it must be non-null for toString. goodsType is fixed to
        // VIP.
        String urlString = app.getApiUrl() + "/api/app/vip/order/create";
        BasePresenter basePresenter = new BasePresenter(app, null);
        // 参数
        Map params = new HashMap();
        params.put("deviceInfo", basePresenter.buildDeviceInfo());
        params.put("goodsId", goodsId.toString());
        params.put("payMethod", payMethod);
        params.put("goodsType", "VIP");
        params.put("accountId", accountId);
        // headers
        Map headers = basePresenter.buildHeaders();
        // 发起异步Post Json请求
        HttpUtils.postJson(urlString, headers, params, new JsonApiCallback<JSONObject>() {
            @Override
            public void handleFailure(int errorCode, //
                                      String errorMessage, //
                                      JSONObject data) {
                logger.e("\n" + urlString + "\n//------errorCode------\n" + errorCode + "\n//------errorMessage------\n" + errorMessage + "\n//------data------\n" + data);
                if (callback != null) {
                    callback.onLoadData(false, null);
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                logger.d(result.toJSONString());
                // Any nonzero status gives false and null, and the status value itself is not
                // passed on.
                int status = result.getIntValue("status");
                if (status == 0) {
                    Order vipOrder = new Order(result.getJSONObject("data"));
                    if (callback != null) {
                        callback.onLoadData(true, vipOrder);
                    }
                } else {
                    if (callback != null) {
                        callback.onLoadData(false, null);
                    }
                }
            }
        });
    }

    /**
     * 创建商城订单
     *
     * @param activity       上下文
     * @param accountId      账户id
     * @param goodsId        商品id
     * @param useScore       是否使用积分
     * @param deliverCell    电话
     * @param deliverName    姓名
     * @param deliverAddress 地址
     * @param comments       留言
     * @param payMethod      支付方式
     * @param callback       结果回调函数
     */
    public void createMallOrder(BasePluginActivity activity, Long accountId, Long goodsId, //
                                boolean useScore,
                                String deliverCell, //
                                String deliverName, //
                                String deliverAddress, //
                                String comments, //
                                String payMethod, //
                                final OrderCallback<Order> callback //
    ) {
        PluginApplication app = activity.getApp();
        String urlString = app.getApiUrl() + "/api/app/mall/order/create";
        BasePresenter basePresenter = new BasePresenter(app, null);
        // 参数
        Map params = new HashMap();
        params.put("deviceInfo", basePresenter.buildDeviceInfo());
        // Concatenation sends a null accountId as the text null. goodsId.toString needs a non-null
        // goodsId.
        params.put("accountId", "" + accountId);
        params.put("goodsId", goodsId.toString());
        // useScore is sent as a boolean, while the ids are sent as strings.
        params.put("useScore", useScore);
        params.put("cell", deliverCell);
        params.put("name", deliverName);
        params.put("address", deliverAddress);
        params.put("comments", comments);
        params.put("payMethod", payMethod);
        // headers
        Map headers = basePresenter.buildHeaders();
        // 发起异步Post Json请求
        HttpUtils.postJson(urlString, headers, params, new JsonApiCallback<JSONObject>() {
            @Override
            public void handleFailure(int errorCode, //
                                      String errorMessage, //
                                      JSONObject data) {
                logger.e("\n" + urlString + "\n//------errorCode------\n" + errorCode + "\n//------errorMessage------\n" + errorMessage + "\n//------data------\n" + data);
                if (callback != null) {
                    // Unlike the other order creators, this callback also gets a code: the
                    // transport error code on failure, or the API status of a reply.
                    callback.onResult(false, null, errorCode);
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                logger.d(result.toJSONString());
                int status = result.getIntValue("status");
                if (status == 0) {
                    Order order = new Order(result.getJSONObject("data"));
                    if (callback != null) {
                        // Status is 0 here, so success always carries code 0.
                        callback.onResult(true, order, status);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false, null, status);
                    }
                }
            }
        });
    }

    /**
     * 创建打赏订单
     *
     * @param activity  上下文
     * @param goodsId   商品id
     * @param accountId 账户id
     * @param fee       金额
     * @param title     名称
     * @param icon      商品图标url
     * @param payMethod 支付方式
     * @param callback  结果回调函数
     */
    public void createDonateOrder(BasePluginActivity activity, Long goodsId, Long accountId, Integer fee, String title, String icon, String payMethod, final OnLoadDataCallback callback) {
        PluginApplication app = activity.getApp();
        String urlString = app.getApiUrl() + "/api/app/donate/order/create";
        BasePresenter basePresenter = new BasePresenter(app, null);
        // 参数
        Map params = new HashMap();
        params.put("deviceInfo", basePresenter.buildDeviceInfo());
        params.put("title", title);
        params.put("icon", icon);
        // fee must be non-null for toString. goodsType is fixed to DONATE. The two ids are turned
        // into strings by concatenation, so a null id becomes the text null.
        params.put("fee", fee.toString());
        params.put("payMethod", payMethod);
        params.put("goodsType", "DONATE");
        params.put("accountId", "" + accountId);
        params.put("goodsId", "" + goodsId);
        // headers
        Map headers = basePresenter.buildHeaders();
        // 发起异步Post Json请求
        HttpUtils.postJson(urlString, headers, params, new JsonApiCallback<JSONObject>() {
            @Override
            public void handleFailure(int errorCode, //
                                      String errorMessage, //
                                      JSONObject data) {
                logger.e("\n" + urlString + "\n//------errorCode------\n" + errorCode + "\n//------errorMessage------\n" + errorMessage + "\n//------data------\n" + data);
                if (callback != null) {
                    callback.onLoadData(false, null);
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                logger.d(result.toJSONString());
                // Nonzero status gives false with null. On success the data object becomes the new
                // Order.
                int status = result.getIntValue("status");
                if (status == 0) {
                    Order donateOrder = new Order(result.getJSONObject("data"));
                    if (callback != null) {
                        callback.onLoadData(true, donateOrder);
                    }
                } else {
                    if (callback != null) {
                        callback.onLoadData(false, null);
                    }
                }
            }
        });
    }

    /**
     * 取消订单
     *
     * @param app       PluginApplication对象
     * @param orderId   订单id
     * @param accountId 账户id
     * @param callback  结果回调函数
     */
    public void cancelOrder(PluginApplication app, Long orderId, Long accountId, final OnLoadDataCallback callback) {
        // Cancels by order id and account id. The reply carries no object back to the caller.
        String urlString = app.getApiUrl() + "/api/app/order/cancel";
        BasePresenter basePresenter = new BasePresenter(app, null);
        // 参数
        Map params = new HashMap();
        params.put("deviceInfo", basePresenter.buildDeviceInfo());
        params.put("orderId", orderId);
        params.put("accountId", accountId);
        // headers
        Map headers = basePresenter.buildHeaders();
        // 发起异步Post Json请求
        HttpUtils.postJson(urlString, headers, params, new JsonApiCallback<JSONObject>() {
            @Override
            public void handleFailure(int errorCode, //
                                      String errorMessage, //
                                      JSONObject data) {
                logger.e("\n" + urlString + "\n//------errorCode------\n" + errorCode + "\n//------errorMessage------\n" + errorMessage + "\n//------data------\n" + data);
                if (callback != null) {
                    callback.onLoadData(false, null);
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                int status = result.getIntValue("status");
                if (callback != null) {
                    // Success is read from the status alone. No data object is passed back in
                    // either case.
                    callback.onLoadData(status == 0, null);
                }
            }
        });
    }

    /**
     * 加载Google Play商店中的价格
     *
     * @param skuDetailsList   SKU列表
     * @param callback         结果回调函数
     */
    public void loadGooglePlayPrices(List skuDetailsList, final OnLoadDataCallback callback) {
        // Needs a non-empty list, a callback and a registered Google Play channel. The cast holds
        // because the only additions to channels come from createChannel, which builds GooglePay
        // for GOOGLE_PLAY.
        PayChannel payChannel = findChannel("GOOGLE_PLAY");
        if (skuDetailsList != null && skuDetailsList.size() > 0 && callback != null && payChannel != null) {
            ((GooglePay) payChannel).loadStoreInAppFormattedPrice(skuDetailsList, callback);
        } else {
            if (callback != null) {
                // Failure passes an empty map instead of null. With a null callback nothing is
                // reported.
                callback.onLoadData(false, new HashMap());
            }
        }
    }

}// end class
