/*
 * Stand-in for the ad SDK's reward-ad listener (see AdManager in this package). The ad SDK is not
 * served to this build; the stand-in AdManager never has a reward ad, so it reports a failure.
 */
package ads;

public interface RewardAdListener {
    /**
     * The reward ad could not be shown; no reward was earned.
     */
    void onRewardFailed(int errorCode);
}
