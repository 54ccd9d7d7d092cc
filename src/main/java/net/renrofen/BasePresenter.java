/*
 * Shared base for presenters. It checks network support and reachability before letting the view
 * go on, tests a JSON response's status field, and builds the headers and device-info map that
 * MaterialPresenter and WelcomePresenter send with their requests. Device info is collected once
 * into a static map shared by all instances, and each call gets its own copy.
 */
package net.renrofen;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.utils.NetworkChecker;

import app.plugin.PluginApplication;
import app.util.AsyncExecutor;
import app.util2.AppUtils;

import user.UserInfo;

import ui.ActivityCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 基类
 */
public class BasePresenter implements Presenter {

    protected PluginApplication application;
    protected ActivityCallback view;
    private static Map deviceInfoCache;

    public BasePresenter(PluginApplication application, ActivityCallback view) {
        this.application = application;
        this.view = view;
    }

    @Override
    public void refresh() {
        // Both checks and the view callbacks run inside the executor task. onReady is called only
        // when isSupported and then checkNetwork both pass, and each failure shows its own
        // message.
        AsyncExecutor.execute(() -> {
            if (!NetworkChecker.isSupported()) {
                view.showMessage(application.getString(R.string.wfcqnr));
                return;
            }
            if (!NetworkChecker.checkNetwork()) {
                view.showMessage(application.getString(R.string.lib_plugins_jzsjsb));
                return;
            }
            view.onReady();
        });
    }

    /**
     * 是否请求成功
     */
    public boolean isSuccess(JSONObject resultJson) {
        // A missing status counts as failure. Only a status of 0 is success, so 1 or -1 returns
        // false.
        if (!resultJson.containsKey("status")) {
            return false;
        }
        int status = resultJson.getIntValue("status");
        if (status == 0) {
            return true;
        }
        return false;
    }

    /**
     * 构建请求头
     */
    public Map buildHeaders() {
        UserInfo user = application.getUser();
        Map headers = new HashMap();
        headers.put("xgm-package-name", application.getPackageName());
        // With no user, the token header is left out and only the package name is sent.
        if (user != null) {
            headers.put("xgm-token", user.getToken());
        }
        return headers;
    }

    /**
     * 构建设备信息
     */
    public Map buildDeviceInfo() {
        // The map is filled only on the first call. Values that can change while the app runs,
        // such as netType and lang, keep what they were then.
        if (deviceInfoCache == null) {
            deviceInfoCache = new HashMap();
            deviceInfoCache.put("deviceId", AppUtils.getDeviceId(application));
            deviceInfoCache.put("deviceName", AppUtils.getDeviceName(application));
            deviceInfoCache.put("deviceBrand", Build.BRAND);
            deviceInfoCache.put("deviceManufacturer", Build.MANUFACTURER);
            deviceInfoCache.put("deviceModel", Build.MODEL);
            deviceInfoCache.put("channel", application.getChannelId());
            deviceInfoCache.put("netType", AppUtils.getNetType(application));
            deviceInfoCache.put("operator", AppUtils.getOperator(application));
            deviceInfoCache.put("version", AppUtils.getVersionName(application));
            deviceInfoCache.put("platform", "android");
            deviceInfoCache.put("phone", "");
            deviceInfoCache.put("pkgName", application.getPackageName());
            deviceInfoCache.put("lang", AppUtils.getLanguage(application));
        }
        Map deviceInfo = new HashMap();
        // Returning a copy lets callers change the map without altering the shared cache.
        deviceInfo.putAll(deviceInfoCache);
        return deviceInfo;
    }
}
