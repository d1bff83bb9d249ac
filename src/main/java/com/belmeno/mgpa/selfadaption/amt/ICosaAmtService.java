/*
 * Binder interface to a remote service, with a client-side Proxy that turns each method into one
 * synchronous Binder transaction. Each call writes the interface token, then the arguments in a
 * fixed order, and sends them under a fixed transaction code. It then rethrows any exception from
 * the reply before reading the result. Results are int status codes, except for a shared-memory
 * file descriptor and its text description. SharedMemManager later parses that description and
 * maps the region through it.
 */
package com.belmeno.mgpa.selfadaption.amt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface ICosaAmtService extends IInterface {

    /**
     * Sent as transaction code 101 with no arguments.
     */
    int isSupported() throws RemoteException;
    int unRegisterCriticalThreads(int[] threads) throws RemoteException;

    /**
     * Code 102; the Proxy returns null when the reply flags that no descriptor is present.
     */
    ParcelFileDescriptor getAshmem() throws RemoteException;

    /**
     * Code 112; the text returned is what SharedMemManager.parseDescription reads as JSON.
     */
    String getAshmemDescription() throws RemoteException;

    /**
     * Code 103, no arguments.
     */
    int init() throws RemoteException;

    /**
     * Code 104, no arguments.
     */
    int release() throws RemoteException;
    /**
     * Code 110; keys are written first and then values, each as a length-prefixed int array.
     */
    int updateGameConfig(int[] keys, int[] values) throws RemoteException;
    /**
     * Code 105; the stop counterpart uses 106 with the same single int.
     */
    int startService(int serviceType) throws RemoteException;
    /**
     * Code 111; the three ints are sent in argument order.
     */
    int predictWorkload(int value1, int value2, int value3) throws RemoteException;
    /**
     * Code 107; the group int is written before the thread array.
     */
    int registerCriticalThreads(int threadGroup, int[] threads) throws RemoteException;
    /**
     * Code 114; service type is written first, then period.
     */
    int setServicePeriod(int serviceType, int period) throws RemoteException;
    /**
     * This overload uses code 109, distinct from the array overload's 110.
     */
    int updateGameConfig(int type, int config) throws RemoteException;
    int stopService(int serviceType) throws RemoteException;
    /**
     * Abstract Binder base that holds the descriptor and flags shared with its Proxy.
     */
    public static abstract class Stub extends Binder implements ICosaAmtService {
        /**
         * Written as the interface token at the start of every request; the receiving side checks
         * it before reading arguments.
         */
        private static final String DESCRIPTOR = "com.oplus.cosa.gamemanagersdk.ICosaAMTService";

        /**
         * Passed as the transact flags; 0 means a two-way call, so transact blocks until the reply
         * is filled.
         */
        public static final int DEFAULT_CODE = 0;

        /**
         * Binder 代理，向远端服务发起调用
         */
        public static final class Proxy implements ICosaAmtService {
            /**
             * Binder of the remote service; every call goes through it and asBinder returns it.
             */
            public final IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final int stopService(int serviceType) throws RemoteException {
                // Request and reply come from the Parcel pool; the finally block returns both even
                // when transact or readException throws.
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come before any argument, because the remote side reads it
                    // first.
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(serviceType);
                    remote.transact(106, parcel, reply, DEFAULT_CODE);
                    // Rethrows an exception the remote side wrote into the reply; only then is the
                    // int result read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final int isSupported() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(101, parcel, reply, DEFAULT_CODE);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final ParcelFileDescriptor getAshmem() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    ParcelFileDescriptor parcelFileDescriptor;
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(102, parcel, reply, DEFAULT_CODE);
                    reply.readException();
                    // A leading non-zero int means a descriptor follows in the reply; zero means
                    // none was sent.
                    if (reply.readInt() != 0) {
                        parcelFileDescriptor = ParcelFileDescriptor.CREATOR.createFromParcel(reply);
                    } else {
                        parcelFileDescriptor = null;
                    }
                    return parcelFileDescriptor;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final String getAshmemDescription() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // Reads one string from the reply; it can be null if the remote side wrote a
                    // null string.
                    remote.transact(112, parcel, reply, DEFAULT_CODE);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final int init() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(103, parcel, reply, DEFAULT_CODE);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final int release() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(104, parcel, reply, DEFAULT_CODE);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final int startService(int serviceType) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(serviceType);
                    remote.transact(105, parcel, reply, DEFAULT_CODE);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final int registerCriticalThreads(int threadGroup, int[] threads) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(threadGroup);
                    // writeIntArray writes the length and then the elements; a null array is
                    // written as length -1.
                    parcel.writeIntArray(threads);
                    remote.transact(107, parcel, reply, DEFAULT_CODE);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final int unRegisterCriticalThreads(int[] threads) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeIntArray(threads);
                    // Uses code 108 with only the thread array, with no group.
                    remote.transact(108, parcel, reply, DEFAULT_CODE);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final int updateGameConfig(int type, int config) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(type);
                    parcel.writeInt(config);
                    // Two ints in order type, config.
                    remote.transact(109, parcel, reply, DEFAULT_CODE);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final int updateGameConfig(int[] keys, int[] values) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeIntArray(keys);
                    // Values must follow keys, because the remote side reads the two arrays in
                    // that order.
                    parcel.writeIntArray(values);
                    remote.transact(110, parcel, reply, DEFAULT_CODE);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final int predictWorkload(int value1, int value2, int value3) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(value1);
                    parcel.writeInt(value2);
                    parcel.writeInt(value3);
                    remote.transact(111, parcel, reply, DEFAULT_CODE);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final int setServicePeriod(int serviceType, int period) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeInt(serviceType);
                    parcel.writeInt(period);
                    // Code 114 is used here.
                    remote.transact(114, parcel, reply, DEFAULT_CODE);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
