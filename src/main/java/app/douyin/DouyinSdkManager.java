/*
 * Keeps one process-wide client record and hands out Douyin open API objects built from it.
 * setClientInfo must succeed before createApi, which returns null until then; both calls also push
 * state into the shared DouYinSdkContext singleton.
 */
package app.douyin;

import android.app.Activity;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext;

import sdkapi.OpenApi;
import sdkimpl.OpenApiImpl;
import sdkimpl.SdkInitializer;

public abstract class DouyinSdkManager {

    private static ClientInfo clientInfo;

    public static OpenApi createApi(Activity activity) {
        if (clientInfo == null || activity == null) {
            return null;
        }

        // Rebinds the shared context to this activity on every call.
        DouYinSdkContext.inst().setContext(activity);

        return new OpenApiImpl(activity, clientInfo.clientKey);
    }

    /**
     * Rejects null input or an empty key and leaves any earlier record in place.
     */
    public static boolean setClientInfo(ClientInfo clientInfo) {
        if (clientInfo == null || TextUtils.isEmpty(clientInfo.clientKey)) {
            return false;
        }
        DouyinSdkManager.clientInfo = clientInfo;
        DouYinSdkContext.inst().setClientKey(clientInfo.clientKey);
        return true;
    }

    public static void initSdk(DouYinOpenSDKConfig douYinOpenSDKConfig) {
        SdkInitializer.init(douYinOpenSDKConfig);
    }

    public static boolean isBoeEnabled() {
        return DouYinSdkContext.inst().isBoe();
    }
}
