/*
 * Connects to a system-only Binder service found by intent action and joins the service-check
 * chain. checkAMTServer starts a one-second timeout, resolves and binds the service, and
 * StandardServiceConnection stores the proxy in amtServer before calling back. Whichever of the
 * callback or the timeout comes first reports success if a proxy exists, then continues the chain.
 */
package com.belmeno.mgpa.selfadaption.amt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.ParcelFileDescriptor;

import com.belmeno.mgpa.selfadaption.AMTPlatformType;
import com.belmeno.mgpa.selfadaption.AMTServiceManager;
import com.belmeno.mgpa.selfadaption.IAMTService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AMT Service over binder.
 */
public final class StandardAmtService extends AmtServiceBase {

    /**
     * Set by StandardServiceConnection on connect and cleared on disconnect; null means no remote
     * calls can be made.
     */
    public IAmtServer amtServer = null;

    @Override
    public AMTPlatformType getServiceType() {
        return AMTPlatformType.AMT_STANDARD;
    }

    @Override
    public ParcelFileDescriptor getAshmem() {
        if (null == amtServer) {
            return null;
        }

        try {
            return amtServer.getAshmem();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void checkAMTServer() {
        AmtLogger.info("start to check standard amt service.");

        final TimerTask bindTimeout = new TimerTask() {
            @Override
            public void run() {
                AmtLogger.info("standard amt service bind timeout.");
                checkSuccessor();
            }
        };

        // If no bind result arrives within 1000 ms, the task continues the chain without this
        // service.
        new Timer().schedule(bindTimeout, 1000);

        final BindCallback bindCallback = new BindCallback() {
            @Override
            public void onBindFinished() {
                // Cancelling the timeout keeps it from starting checkSuccessor a second time after
                // a completed bind. Once the timeout has run, or the check has ended without this
                // service, a later result changes nothing.
                if (!bindTimeout.cancel() && AMTServiceManager.getAvailableAMTService() != StandardAmtService.this) {
                    return;
                }
                if (null != amtServer) {
                    listener.onConnectSuccess(StandardAmtService.this);
                } else {
                    AmtLogger.error("standard amt service bind error, get binder failed!");
                }
                checkSuccessor();
            }
        };

        boolean bindResult = false;
        try {
            Context applicationContext = AppContext.getContext();
            Intent targetIntent = new Intent("com.belmeno.mgpa.AMT_SERVER");
            PackageManager pm = applicationContext.getPackageManager();
            List<ResolveInfo> searchResult = pm.queryIntentServices(
                    targetIntent, PackageManager.MATCH_SYSTEM_ONLY);
            ComponentName serviceName = null;

            // Only the first matching service is used.
            if (searchResult != null && searchResult.size() > 0) {
                serviceName = new ComponentName(searchResult.get(0).serviceInfo.packageName,
                        searchResult.get(0).serviceInfo.name);
            }

            if (null == serviceName) {
                AmtLogger.warn("can not find any amt service in the system!");
                // Called synchronously here; the timeout has not run, so cancel succeeds and the
                // callback logs that no binder was obtained before continuing the chain.
                bindCallback.onBindFinished();
                return;
            }
            targetIntent.setComponent(serviceName);
            bindResult = applicationContext.bindService(targetIntent,
                    new StandardServiceConnection(this, bindCallback), Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            AmtLogger.error("connect to standard amt service exception! exception: "+ ex.toString());
        }

        // bindResult stays false after a caught exception, so exceptions and a refused bind share
        // this fallback.
        if (!bindResult) {
            AmtLogger.error("bind to standard amt service failed!");
            bindCallback.onBindFinished();
        }
    }

    @Override
    public IAMTService getSuccessor() {
        return this;
    }
}
