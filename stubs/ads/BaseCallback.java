/*
 * Stand-in for the ad SDK's callback base (see AdManager in this package). The ad SDK is not
 * served to this build; the stand-in AdManager calls onFinish at once, since no ad is ever shown.
 */
package ads;

public class BaseCallback {
    /**
     * Called when the ad slot is done (here: at once, nothing was shown). Subclasses override it
     * and call super first.
     */
    public void onFinish(int id) {
    }
}
