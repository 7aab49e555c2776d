package com.google.android.gms.internal.measurement;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the Play services Binder stub base (obfuscated Q_2): a local Binder that answers
 * for its own interface, checks the caller's interface token and hands each call transaction to
 * {@link #l}.
 */
public class Q_2 extends Binder implements IInterface {
    public Q_2(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(getInterfaceDescriptor());
        return l(code, data, reply, flags);
    }

    /** Handles one call transaction; false when the code is not one of the interface's. */
    protected boolean l(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
