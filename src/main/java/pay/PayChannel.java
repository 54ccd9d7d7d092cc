package pay;

import android.content.Context;
import android.content.Intent;

import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import java.util.Map;

/**
 * One way of paying (Alipay app, WeChat app, Google Play), registered with PaymentManager by its
 * channel name. Parameters are passed as maps whose keys PaymentManager fills in (ALIPAY_APP_ID,
 * WEIXIN_*, GOOGLE_SKU and so on).
 */
public interface PayChannel {
    /**
     * @return the pay method this channel handles, e.g. "ALIPAY_APP", "WECHAT_APP", "GOOGLE_PLAY"
     */
    String getChannelName();

    /**
     * Called once, before the channel is added to PaymentManager.
     */
    void init(Context context, Map params);

    /**
     * Starts a payment. The outcome goes to the callback, on any thread.
     */
    void pay(BasePluginActivity activity, Map params, PayCallback callback);

    /**
     * Looks for payments that were made but not yet delivered and reports them to the callback.
     */
    void handlePending(PayCallback callback);

    /**
     * Forwarded from the activity that started a payment.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data);
}
