package com.garrolix.libs.android.plugins.pay.activity;

import com.garrolix.libs.android.plugins.R;

import java.util.HashMap;
import java.util.Map;

import pay.PayCallback;

/**
 * Handles the donate order's payment outcome. Code 5 is routed to onSuccess, so it also shows the thank-you
 * dialog, and hideLoading then runs a second time after the switch.
 */
class PayFallbackListener implements PayCallback {
    final UnifyDonateActivity activity;

    PayFallbackListener(UnifyDonateActivity act) {
        activity = act;
    }

    @Override
    public void onFailure(String payMethod, int errorCode, String msg) {
        switch (errorCode) {
            case 1:
            case 2:
            case 4: {
                activity.showErrorToastResShort(R.string.lib_plugins_zfsb);
                break;
            }
            case 5:
                onSuccess(payMethod, new HashMap<>());
                break;
        }
        activity.hideLoading();
    }

    @Override
    public void onSuccess(String payMethod, Map map) {
        activity.hideLoading();
        activity.showConfirmDialogRes(R.string.lib_plugins_gxzzbt,
                R.string.lib_plugins_gxzznr, R.string.lib_plugins_hd, (dialog, which) -> {
                    activity.finish();
                });
    }
}
