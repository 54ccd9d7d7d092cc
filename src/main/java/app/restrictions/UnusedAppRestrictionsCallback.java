/*
 * Binder callback interface identified by DESCRIPTOR. Stub.asInterface returns the same-process
 * implementation when the binder has one attached under that descriptor, and otherwise wraps the
 * binder in Proxy, which declares no calls beyond asBinder and so only carries the remote
 * reference.
 */
package app.restrictions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Subset of the IUnusedAppRestrictionsBackportCallback AIDL file.
 */
public interface UnusedAppRestrictionsCallback extends IInterface {
    /**
     * Built by replacing each '$' with '.'; it must equal the peer's descriptor for
     * queryLocalInterface to match.
     */
    String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportCallback".replace('$', '.');

    public static abstract class Stub extends Binder implements UnusedAppRestrictionsCallback {
        public static UnusedAppRestrictionsCallback asInterface(IBinder binder) {
            // A null binder gives a null callback, with no Proxy created.
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(UnusedAppRestrictionsCallback.DESCRIPTOR);
            if ((iInterface != null) && (iInterface instanceof UnusedAppRestrictionsCallback)) {
                return (UnusedAppRestrictionsCallback)iInterface;
            }
            // Cross-process binders, or local ones registered under another descriptor, are
            // wrapped.
            return new UnusedAppRestrictionsCallback.Stub.Proxy(binder);
        }

        private static class Proxy implements UnusedAppRestrictionsCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }

}
