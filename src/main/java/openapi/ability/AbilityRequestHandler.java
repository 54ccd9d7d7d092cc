/*
 * Routes an incoming Bundle by request type: 9 builds AbilityDataArgs for onAbilityData, 10 builds
 * AbilityStateArgs for onRequest, matching each class's getType. It returns true only when the
 * type is known, the args pass checkArgs and the callback ran. A null bundle or callback, an
 * unknown type or failed checks give false with no callback.
 */
package openapi.ability;

import android.os.Bundle;

import openapi.base.ResultArgsBase;
import openapi.handler.RequestCallback;
import openapi.handler.RequestHandler;

public class AbilityRequestHandler implements RequestHandler {

    @Override
    public boolean handle(int type, Bundle bundle, RequestCallback callback) {
        if (bundle == null || callback == null) {
            return false;
        }

        switch (type) {
            case 9:
                OpenApiAbility.AbilityDataArgs dataArgs = new OpenApiAbility.AbilityDataArgs(bundle);
                if (dataArgs.checkArgs()) {
                    callback.onAbilityData(dataArgs);
                    return true;
                }
                break;
            case 10:
                ResultArgsBase stateArgs = new OpenApiAbility.AbilityStateArgs(bundle);
                if (stateArgs.checkArgs()) {
                    callback.onRequest(stateArgs);
                    return true;
                }
                break;
            default: break;
        }

        return false;
    }
}
