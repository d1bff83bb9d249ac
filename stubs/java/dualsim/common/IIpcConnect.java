package dualsim.common;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

/*
 * Stand-in for the dual-sim (King Card) SDK's AIDL service interface (vendor SDK, not served).
 * Stub is the Binder a service returns from onBind; a client in the same process reaches it
 * through asInterface, as with generated AIDL code.
 */
public interface IIpcConnect extends IInterface {
    int ipcCallAsync(int serviceType, int handlerId, int command, Bundle data, IIpcCallback callback);

    int ipcCallSync(int serviceType, int handlerId, int command, Bundle data, Bundle result);

    int registerCallback(int serviceType, int handlerId, int command, IIpcCallback callback);

    int unregisterCallback(int serviceType, int handlerId, int command, IIpcCallback callback);

    abstract class Stub extends Binder implements IIpcConnect {
        /**
         * A binder from another process gives null here, where generated AIDL code would wrap it
         * in a Proxy.
         */
        public static IIpcConnect asInterface(IBinder binder) {
            return binder instanceof IIpcConnect ? (IIpcConnect) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
