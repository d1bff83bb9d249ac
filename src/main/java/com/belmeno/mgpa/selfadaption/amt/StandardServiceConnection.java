/*
 * Turns the binder of a bound service into an IAmtServer, preferring a local object over a proxy,
 * checks it with one remote call and hands it to the owning StandardAmtService before notifying
 * the bind callback.
 */
package com.belmeno.mgpa.selfadaption.amt;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The callback when bind service.
 */
public final class StandardServiceConnection implements ServiceConnection {
    public final StandardAmtService owner;
    public final BindCallback bindCallback;

    public StandardServiceConnection(StandardAmtService standardAmtService, BindCallback callback) {
        owner = standardAmtService;
        bindCallback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        try {
             IAmtServer amtServer;
             if (iBinder == null) {
                 amtServer = null;
             } else {
                 IInterface localInterface = iBinder.queryLocalInterface("com.belmeno.mgpa.vendorsdk.IAMTServer");
                 if (localInterface != null && localInterface instanceof IAmtServer) {
                     amtServer = (IAmtServer) localInterface;
                 } else {
                     amtServer = new IAmtServer.AmtServerStub.AmtServerProxy(iBinder);
                 }
             }
             // This call is the check: if it throws, including on a null binder, owner.amtServer
             // is not updated and only the error is logged.
             AmtLogger.warn("standard amt service ash mem desc: " + amtServer.getAshmemDescription());
             owner.amtServer = amtServer;
        } catch (Exception ex) {
            AmtLogger.error("standard amt service binder invoke exception: " + ex.toString());
        }

        // Runs whether or not the binder worked, so the owner always gets a result to act on.
        bindCallback.onBindFinished();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        AmtLogger.warn("standard amt service is disconnected!");
        // A disconnect drops the dead binder and runs the bind callback again.
        owner.amtServer = null;
        bindCallback.onBindFinished();
    }
}
