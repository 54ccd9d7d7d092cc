/*
 * Turns a Bundle into typed arguments for two action codes: 3 builds RequestArgs for onRequest,
 * and 4 builds ResultArgs for onResult. It returns true only when the callback was invoked; a null
 * input, any other code, or failing checkArgs gives false.
 */
package app.bundle;

import android.os.Bundle;

import action.ActionCallback;
import action.ActionHandler;

import args.ResultArgsBase;

public class BundleActionHandler implements ActionHandler {
    @Override
    public boolean handleAction(int i, Bundle bundle, ActionCallback actionCallback) {
        if (bundle == null || actionCallback == null) {
            return false;
        }
        if (i == 3) {
            RequestArgs requestArgs = new RequestArgs(bundle);
            if (!requestArgs.checkArgs()) {
                return false;
            }
            actionCallback.onRequest(requestArgs);
            return true;
        } else if (i != 4) {
            return false;
        } else {
            ResultArgsBase resultArgs = new ResultArgs(bundle);
            if (!resultArgs.checkArgs()) {
                return false;
            }
            actionCallback.onResult(resultArgs);
            return true;
        }
    }
}
