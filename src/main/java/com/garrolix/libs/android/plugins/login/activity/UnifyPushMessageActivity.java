package com.garrolix.libs.android.plugins.login.activity;

import android.os.Bundle;

import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

/**
 * The messages screen of the account center's menu. The app keeps no push messages, so it shows
 * only its title and the empty-state text.
 */
public class UnifyPushMessageActivity extends BasePluginActivity {

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.lib_plugins_activity_unify_push_message);
        initToolbar();
        setTitle(R.string.lib_plugins_xx);
    }
}
