package com.garrolix.imagetools.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.garrolix.imagetools.R;

import app.agreement.BaseAgreementActivity;

import net.renrofen.ConfigApi;
import net.renrofen.WelcomePresenter;

/**
 * Start screen (the launcher). The base runs the agreement, network check, remote config and
 * login through WelcomePresenter; then this screen opens the home screen and closes.
 */
public class PCWelcomeActivity extends BaseAgreementActivity {

    private ViewGroup rootView = null;

    @Override
    protected void initPage(Bundle savedInstanceState) {
        setContentView(R.layout.activity_welcome);
        rootView = findViewCompat(R.id.fl_splash);
        super.initPage(savedInstanceState);
    }

    /**
     * The splash ad is shown in this view.
     */
    @Override
    public ViewGroup createRootView() {
        return rootView;
    }

    @Override
    public ConfigApi createController() {
        return new WelcomePresenter(getApp(), this);
    }

    /**
     * The base may call this more than once (once per splash callback); only the first call opens
     * the home screen.
     */
    @Override
    public void goToHome() {
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, PCMainActivity.class));
        finish();
    }
}
