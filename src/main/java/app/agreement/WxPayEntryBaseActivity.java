package app.agreement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import pay.PayChannel;
import pay.PaymentManager;
import pay.WechatChannel;

/**
 * Base of WXPayEntryActivity, the screen the WeChat app starts with its payment answer. It hands
 * the intent to the registered WeChat pay channel and closes at once.
 */
public class WxPayEntryBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handlePayIntent(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handlePayIntent(intent);
        finish();
    }

    private void handlePayIntent(Intent intent) {
        PayChannel channel = PaymentManager.getInstance().findChannel("WECHAT_APP");
        if (channel instanceof WechatChannel) {
            ((WechatChannel) channel).handleIntent(intent);
        }
    }
}
