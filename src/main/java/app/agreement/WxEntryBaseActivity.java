package app.agreement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.account.AccountManager;

/**
 * Base of WXEntryActivity, the screen the WeChat app starts with its login, share and mini
 * program answers. It hands the intent to the login providers (the WeChat one reads it through
 * its SDK and reports to the waiting callback) and closes at once.
 */
public class WxEntryBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleWxIntent(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleWxIntent(intent);
        finish();
    }

    private void handleWxIntent(Intent intent) {
        // No request code: WeChat starts this screen itself, it is not an activity result.
        AccountManager.getInstance().onActivityResult(this, 0, RESULT_OK, intent);
    }
}
