/*
 * Contract for a statistics backend: settings, startup, activity hooks and event and error
 * reporting, the latter answering through a callback. MatomoStatistics needs setConfig before
 * init, since its init does nothing without a configured app id.
 */
package plugins.statistics;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;

public interface StatisticsService {
    void init(Context context);
    void setConfig(Context context, JSONObject config);
    void trackActivity(Activity activity);
    void onActivityCreated(Activity activity);
    void onActivityStarted(Activity activity);
    void onActivityResumed(Activity activity);
    void onActivityPaused(Activity activity);
    void onActivityStopped(Activity activity);
    void trackEvent(Context context, String eventName);
    void trackError(Context context, String eventName, String exception, boolean showDialog,
            OnLoadDataCallback callback);
}
