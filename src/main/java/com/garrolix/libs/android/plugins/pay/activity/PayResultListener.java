/*
 * Turns the outcome of the GOOGLE_PLAY purchase that UnifyDonateActivity starts into UI feedback.
 * Error codes 1, 2 and 4 show a short error toast, code 5 shows the same confirm dialog as
 * onSuccess, and any other code only hides the loading indicator. Pressing the dialog button
 * finishes the activity.
 */
package com.garrolix.libs.android.plugins.pay.activity;

import com.garrolix.libs.android.plugins.R;

import java.util.Map;

import pay.PayCallback;

class PayResultListener implements PayCallback {
    final UnifyDonateActivity activity;

    PayResultListener(UnifyDonateActivity act) {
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
            // Code 5 builds the dialog here rather than calling onSuccess, so hideLoading runs
            // only once for it.
            case 5: {
                activity.showConfirmDialogRes(R.string.lib_plugins_gxzzbt,
                        R.string.lib_plugins_gxzznr, R.string.lib_plugins_hd, (dialog, which) -> {
                            activity.finish();
                        });
                break;
            }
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
