package dualsim.common;

import android.os.Bundle;

/*
 * Stand-in for the dual-sim (King Card) SDK's AIDL callback interface (vendor SDK, not served).
 * A client hands one in to receive the results of asynchronous calls and broadcasts.
 */
public interface IIpcCallback {
    void callback(int handlerId, int command, Bundle data, Bundle result);
}
