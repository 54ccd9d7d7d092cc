/*
 * Stand-in for the ad service (the ad SDK behind AdManager). The ad SDK is not served to this
 * build, so this class keeps only the members the app calls: it shows nothing, never has an ad
 * ready, and calls every callback back at once, so the app's own callbacks still run. Nothing here
 * is the app's own logic.
 */
package ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;

import app.plugin.PluginApplication;

public class AdManager {
    /** Error code passed to RewardAdListener: no ad to show. */
    public static final int ERROR_NO_AD = -1;

    private static final AdManager instance = new AdManager();

    /**
     * Result of the ad SDK's own consent prompt.
     */
    public interface AgreementListener {
        void onResult(boolean agreed, String message);
    }

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * The real SDK reads its slots and keys from the remote config. There is no SDK to configure.
     */
    public void applyConfig(PluginApplication app, JSONObject config) {
    }

    /**
     * The SDK has no consent prompt of its own here: the listener is told at once.
     */
    public void showAgreement(Activity activity, AgreementListener listener) {
        if (listener != null) {
            listener.onResult(true, null);
        }
    }

    /**
     * Full-screen (splash) ad in the given container: nothing is shown and onFinish runs at once.
     */
    public void showAd(Activity activity, ViewGroup container, String placementId, BaseCallback callback) {
        if (callback != null) {
            callback.onFinish(0);
        }
    }

    public void showBannerAd(Activity activity, ViewGroup container) {
    }

    public void showFeedAd(Activity activity, ViewGroup container) {
    }

    public void showSplashAd(Activity activity, ViewGroup container) {
    }

    public void showNativeAd(Activity activity, ViewGroup container) {
    }

    public void showInterstitialAd(Activity activity) {
    }

    public void showInterstitialAd(Activity activity, boolean viewRemote) {
    }

    /**
     * No reward ad is ever loaded.
     */
    public boolean isRewardReady() {
        return false;
    }

    /**
     * No reward ad to show: the listener hears the failure at once.
     */
    public void showRewardAd(Activity activity, RewardAdListener listener) {
        if (listener != null) {
            listener.onRewardFailed(ERROR_NO_AD);
        }
    }

    /**
     * True would mean the SDK shows an exit ad and finishes the activity itself; it never does.
     */
    public boolean handleFinish(Activity activity) {
        return false;
    }

    public void bindActivity(Activity activity) {
    }

    public void onActivityCreated(Activity activity) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
