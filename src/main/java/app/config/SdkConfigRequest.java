package app.config;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.login.DouyinLogin;
import app.request.BaseRequest;
import app.sdk.RequestParams;
import app.sdk.SdkLog;

/**
 * 获取 SDK 配置（cf）。
 */
public class SdkConfigRequest extends BaseRequest {

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public JSONObject getRequestJson() throws JSONException {
        return createJson("sdkConfig", "obtain");
    }

    @Override
    public String buildParams(DouyinLogin MSPLSDK, HashMap request, HashMap response) throws JSONException {
        // A non-null response map is filled in place, so the caller's map also gains these
        // entries. Keys from RequestParams overwrite existing keys.
        HashMap<String, String> fp = (response == null) ? new HashMap<>() : response;
        fp.putAll(RequestParams.collect(MSPLSDK));
        // Logs the complete parameter map, including every collected value.
        SdkLog.log("mspl", "cf " + fp);
        return super.buildParams(MSPLSDK, request, fp);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
