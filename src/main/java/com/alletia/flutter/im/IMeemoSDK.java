// The binder interface of MeemoBGService, as the aidl tool would write it from
// IMeemoSDK.aidl (interface IMeemoSDK { boolean isInClub(); }).
package com.alletia.flutter.im;

/**
 * Binder contract with a single call. Stub is extended by the serving side, and Proxy is what a
 * client in another process holds.
 */
public interface IMeemoSDK extends android.os.IInterface {
    boolean isInClub() throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IMeemoSDK {
        private static final String DESCRIPTOR = "com.alletia.flutter.im.IMeemoSDK";
        static final int TRANSACTION_isInClub = android.os.IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering itself under DESCRIPTOR lets queryLocalInterface in the same process
            // return this object, so asInterface skips parcelling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, and a same-process Stub is returned as it is. Anything else is
         * wrapped in a Proxy that marshals each call.
         */
        public static IMeemoSDK asInterface(android.os.IBinder obj) {
            if (obj == null) return null;
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMeemoSDK) return (IMeemoSDK) iin;
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // Answers the descriptor query that Binder sends.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_isInClub) {
                // Checks the token written by the Proxy's writeInterfaceToken; a mismatch throws
                // instead of running the call.
                data.enforceInterface(DESCRIPTOR);
                boolean result = this.isInClub();
                reply.writeNoException();
                // The boolean travels as an int, 1 or 0, and the Proxy reads any nonzero value as
                // true.
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMeemoSDK {
            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isInClub() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isInClub, data, reply, 0);
                    // Rethrows an exception that the serving side wrote in place of
                    // writeNoException, before any result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
