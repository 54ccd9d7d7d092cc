package pay;

import android.content.Context;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import app.util.AsyncExecutor;
import app.util.TextUtils2;
import app.util2.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Alipay app payment through the Alipay SDK. The signed order string comes from the server on the
 * order (ALIPAY_PAYMENT_PARAMS); PayTask.payV2 blocks, so it runs off the UI thread.
 */
public class AlipayChannel implements PayChannel {
    private static final Logger logger = Logger.forClass(AlipayChannel.class);

    private String appId = null;

    @Override
    public String getChannelName() {
        return "ALIPAY_APP";
    }

    @Override
    public void init(Context context, Map params) {
        appId = (String) params.get("ALIPAY_APP_ID");
        logger.d("Alipay channel ready, app id " + appId);
    }

    @Override
    public void pay(BasePluginActivity activity, Map params, PayCallback callback) {
        String orderInfo = (String) params.get("ALIPAY_PAYMENT_PARAMS");
        if (TextUtils2.isEmpty(orderInfo)) {
            if (callback != null) {
                callback.onFailure(getChannelName(), 2, "Missing Alipay order info");
            }
            return;
        }
        AsyncExecutor.execute(() -> {
            Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
            String status = result == null ? null : result.get("resultStatus");
            String memo = result == null ? null : result.get("memo");
            logger.d("Alipay result " + status + " " + memo);
            if (callback == null) {
                return;
            }
            // 9000 paid, 8000 and 6004 still being processed, 6001 cancelled by the user
            if ("9000".equals(status)) {
                Map resultParams = new HashMap();
                resultParams.put("ALIPAY_RESULT", result.get("result"));
                callback.onSuccess(getChannelName(), resultParams);
            } else if ("8000".equals(status) || "6004".equals(status)) {
                callback.onFailure(getChannelName(), 5, memo);
            } else if ("6001".equals(status)) {
                callback.onFailure(getChannelName(), 3, memo);
            } else {
                callback.onFailure(getChannelName(), 4, memo);
            }
        });
    }

    @Override
    public void handlePending(PayCallback callback) {
        // Alipay keeps no local purchases: an unfinished payment is settled on the server.
        if (callback != null) {
            callback.onFailure(getChannelName(), 7, "No pending Alipay payments");
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // PayTask returns its result directly, not through onActivityResult.
    }
}
