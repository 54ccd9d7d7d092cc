/*
 * Server side of a binder service: Stub attaches itself under DESCRIPTOR and decodes incoming
 * transactions. An interface query is answered with the descriptor, FIRST_CALL_TRANSACTION reads a
 * callback binder and passes it to registerCallback, and every other code falls through to
 * Binder's default handling.
 */
package app.restrictions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the IUnusedAppRestrictionsBackportService descriptor.
 */
public interface UnusedAppRestrictionsService extends IInterface {
    String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportService".replace('$', '.');

    void registerCallback(UnusedAppRestrictionsCallback callback);

    public static abstract class Stub extends Binder implements UnusedAppRestrictionsService {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Call codes must carry the matching interface token; a mismatch makes
            // enforceInterface throw SecurityException before any data is read.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // The reply is the descriptor.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == IBinder.FIRST_CALL_TRANSACTION) {
                // The strong binder is turned into a callback by asInterface, so a null binder
                // reaches registerCallback as null.
                IBinder binder = data.readStrongBinder();
                registerCallback(UnusedAppRestrictionsCallback.Stub.asInterface(binder));
                return true;
            }
            // Codes outside those two, such as higher call codes, get Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public Stub() {
            // Attaching lets queryLocalInterface return this object directly to callers in the
            // same process.
            attachInterface(this, UnusedAppRestrictionsService.DESCRIPTOR);
        }
    }
}
