/*
 * Declares the two calls of a Binder interface and a client proxy that carries them over an
 * IBinder. Each proxy call writes the interface token, sends a fixed transaction code, rethrows
 * any exception written by the remote side through readException, then reads the reply.
 */
package com.belmeno.mgpa.selfadaption.amt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Binder interface of the vendor AMT server.
 */
public interface IAmtServer extends IInterface {
    String getAshmemDescription() throws RemoteException;

    ParcelFileDescriptor getAshmem() throws RemoteException;

    /**
     * Base implements of AmtServer.
     */
    abstract class AmtServerStub extends Binder implements IAmtServer {
        public static final int DEFAULT_VALUE;

        static {
            DEFAULT_VALUE = 0;
        }

        /**
         * Wraps a remote binder; StandardServiceConnection uses it when the binder has no local
         * IAmtServer.
         */
        public static final class AmtServerProxy implements IAmtServer {
            public final IBinder remote;

            public AmtServerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getAshmemDescription() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must match the descriptor that StandardServiceConnection looks up
                    // with queryLocalInterface.
                    parcel.writeInterfaceToken("com.belmeno.mgpa.vendorsdk.IAMTServer");

                    this.remote.transact(
                            112, parcel, reply, 0);

                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels go back to the pool in finally, also when transact or
                    // readException throws.
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public ParcelFileDescriptor getAshmem() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.belmeno.mgpa.vendorsdk.IAMTServer");

                    this.remote.transact(
                            102, parcel, reply, 0);

                    reply.readException();
                    // A non-zero int flags that a descriptor follows in the reply; zero yields
                    // null.
                    return 0 != reply.readInt() ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
