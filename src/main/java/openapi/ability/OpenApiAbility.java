/*
 * Argument holders that copy ability fields to and from an Android Bundle, plus a type-code
 * mapping. AbilityDataArgs (type 9) and AbilityStateArgs (type 10) read their fields after the
 * base class in fromBundle and write them under the same keys in toBundle, so a round trip keeps
 * them. AbilityRequestHandler picks the class by these type numbers.
 */
package openapi.ability;

import android.os.Bundle;

import openapi.base.ResultArgsBase;
import openapi.base.ShareArgsBase;

public abstract class OpenApiAbility {

    public static class AbilityDataArgs extends ShareArgsBase {

        public String abilityState;
        public int abilityType;
        public String abilityData;

        public AbilityDataArgs() {

        }

        public AbilityDataArgs(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            // The state key has one leading underscore, the type and data keys two; reader and
            // writer must use identical strings. A missing int key reads as 0.
            abilityState = bundle.getString("_aweme_open_sdk_params_ability_state");
            abilityType = bundle.getInt("__aweme_open_sdk_params_ability_type");
            abilityData = bundle.getString("__aweme_open_sdk_params_ability_data");
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            // The inherited callerPackage is also written, under a key this fromBundle does not
            // read itself.
            bundle.putString("_bytedance_params_type_caller_package", callerPackage);
            bundle.putString("_aweme_open_sdk_params_ability_state", abilityState);
            bundle.putInt("__aweme_open_sdk_params_ability_type", abilityType);
            bundle.putString("__aweme_open_sdk_params_ability_data", abilityData);
        }

        @Override
        public int getType() {
            return 9;
        }

        @Override
        public boolean checkArgs() {
            // Zero or negative fails, including a Bundle lacking the type key and the no-arg
            // constructor's default 0.
            if (abilityType <= 0) {
                return false;
            }
            return super.checkArgs();
        }
    }

    public static class AbilityStateArgs extends ResultArgsBase {

        public String abilityState;
        public int abilityType;

        public AbilityStateArgs(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            abilityState = bundle.getString("_aweme_open_sdk_params_ability_state");
            abilityType = bundle.getInt("__aweme_open_sdk_params_ability_type");
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_aweme_open_sdk_params_ability_state", abilityState);
            bundle.putInt("__aweme_open_sdk_params_ability_type", abilityType);
        }

        @Override
        public int getType() {
            return 10;
        }
    }

    /**
     * Codes 1 and 2 become 1, 3 becomes 2, 4 stays; any other value, e.g. 0 or 7, becomes
     * Integer.MAX_VALUE.
     */
    public static int normalizeAbilityType(int type) {
        switch (type) {
            case 1: return 1;
            case 2: return 1;
            case 3: return 2;
            case 4: return 4;
            default: return Integer.MAX_VALUE;
        }
    }

}
