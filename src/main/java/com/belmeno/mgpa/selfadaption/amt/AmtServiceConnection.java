/*
 * Receives the binding result for the remote AMT service: on connect it turns the binder into the
 * service interface, reads the shared-memory description and hands it to SharedMemManager, then
 * stores the interface on the owner; on disconnect it clears it. In both cases the bind callback
 * runs afterwards.
 */
package com.belmeno.mgpa.selfadaption.amt;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

public final class AmtServiceConnection implements ServiceConnection {
    public final OppoAmtService owner;
    public final BindCallback callback;

    public AmtServiceConnection(OppoAmtService owner, BindCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            ICosaAmtService amtService;
            if (service == null) {
                amtService = null;
            } else {
                // A binder living in the same process returns its local object here; otherwise a
                // proxy marshals each call across processes.
                IInterface localInterface = service.queryLocalInterface("com.oplus.cosa.gamemanagersdk.ICosaAMTService");
                if (localInterface instanceof ICosaAmtService) {
                    amtService = (ICosaAmtService) localInterface;
                } else {
                    amtService = new ICosaAmtService.Stub.Proxy(service);
                }
            }
            String description = amtService.getAshmemDescription();
            AmtLogger.info("oplus amt service ash mem desc: " + description);
            SharedMemManager.getInstance().parseDescription(description);
            // The interface is stored only after the description was read and parsed, so any
            // exception above leaves owner.service unchanged.
            this.owner.service = amtService;
        } catch (Exception e) {
            AmtLogger.error("oplus amt service binder invoke exception: " + e.toString());
        }
        // Runs whether or not the steps above succeeded; the callback then decides support by
        // querying the owner.
        callback.onBindFinished();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        AmtLogger.warn("oplus amt service is disconnected!");
        // A disconnect drops the dead binder and reruns the support check.
        this.owner.service = null;
        callback.onBindFinished();
    }
}
