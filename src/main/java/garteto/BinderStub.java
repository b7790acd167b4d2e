/*
 * Attaches itself as the local interface for a descriptor and routes incoming transactions. Codes
 * above the last user call code go to the Binder base class. Other codes have their interface
 * token checked against the descriptor. Any code not handled there falls through to
 * handleTransaction, which subclasses override.
 */
package garteto;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {
    public BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    // Subclasses handle their own transaction codes here.
    public boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = false;
        // Codes above the last user call code are handled by Binder itself.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return handled ? true : handleTransaction(code, data, reply, flags);
    }
}
