/*
 * Handles the reply to the feedback POST for AdComplaintActivity. Status 0 shows a success dialog
 * whose button closes the activity; any other status, or an error, shows the message in an error
 * dialog. The loading indicator is hidden in every case.
 */
package com.garrolix.libs.android.plugins.activity;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.R;

import net.renrofen.JsonApiCallback;

class SubmitCallback extends JsonApiCallback {
    final AdComplaintActivity activity;

    SubmitCallback(AdComplaintActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(int code, String msg, Object tag) {
        // The error tag is cast to JSONObject, and onErrorResponse uses only msg.
        onErrorResponse(code, msg, (JSONObject) tag);
    }

    public void onErrorResponse(int errorStatus, String msg, JSONObject response) {
        activity.showMessageDialog(activity.getString(R.string.lib_plugins_czcxcw), msg, activity.getString(R.string.lib_plugins_hd));
        activity.hideLoading();
    }

    public void handleResponse(JSONObject response) {

        AdComplaintActivity.LOG.d(response.toJSONString());

        // getIntValue gives 0 when status is absent, so a reply without a status counts as
        // success.
        int status = response.getIntValue("status");
        String serverMsg = response.getString("msg");

        if (status == 0) {
            this.activity.showConfirmDialogRes(R.string.lib_plugins_tstjcg, R.string.lib_plugins_tstjcgwmhz7ggzrncl, R.string.lib_plugins_hd, (dialog, which) -> {
                activity.finish();
            });
        } else {
            activity.showMessageDialog(activity.getString(R.string.lib_plugins_czcxcw), serverMsg, activity.getString(R.string.lib_plugins_hd));
        }

        activity.hideLoading();
    }

    @Override
    public void onSuccess(Object tag) {
        handleResponse((JSONObject) tag);
    }
}
