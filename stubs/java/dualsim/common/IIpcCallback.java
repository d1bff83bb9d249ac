package dualsim.common;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*
 * Stand-in for the dual-sim (King Card) SDK's AIDL callback interface (vendor SDK, not served).
 * A client hands one in to receive the results of asynchronous calls and broadcasts. As with
 * generated AIDL code, a client implements Stub; a service in another process gets the client's
 * binder wrapped in a new Proxy on each call, which sends each callback through the binder.
 */
public interface IIpcCallback extends IInterface {
    void callback(int handlerId, int command, Bundle data, Bundle result);

    abstract class Stub extends Binder implements IIpcCallback {
        private static final String DESCRIPTOR = "dualsim.common.IIpcCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Unlike generated AIDL code, no interface token is checked before the arguments are
            // read, and Proxy.callback writes none.
            if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
            callback(data.readInt(), data.readInt(), data.readBundle(), data.readBundle());
            return true;
        }

        public static class Proxy implements IIpcCallback {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void callback(int handlerId, int command, Bundle data, Bundle result) {
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInt(handlerId);
                    parcel.writeInt(command);
                    parcel.writeBundle(data);
                    parcel.writeBundle(result);
                    remote.transact(FIRST_CALL_TRANSACTION, parcel, null, FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                } finally {
                    parcel.recycle();
                }
            }
        }
    }
}
