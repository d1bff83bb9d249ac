/*
 * Adapts a remote AMT service, reached over a bound AIDL binder, to the IAMTService calls.
 * checkAMTServer requests the bind; AmtServiceConnection then stores the binder interface in
 * service and fires a callback that probes isSupported, sets supported and notifies the listener,
 * or hands over to checkSuccessor on failure or when a one-second timeout expires first. init
 * succeeds only after supported is set, and it sets initialized, which most other calls require.
 * Control and configuration calls go through the binder and turn exceptions into error codes,
 * while performance reports and system indices are read from shared memory through
 * SharedMemManager.
 */
package com.belmeno.mgpa.selfadaption.amt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.belmeno.mgpa.selfadaption.AMTPlatformType;
import com.belmeno.mgpa.selfadaption.ErrorCode;
import com.belmeno.mgpa.selfadaption.IAMTService;
import com.belmeno.mgpa.selfadaption.PerfReport;
import com.belmeno.mgpa.selfadaption.SystemIndex;
import com.belmeno.mgpa.selfadaption.SystemIndexId;

import java.util.Timer;
import java.util.TimerTask;

/**
 * oppo amt service base on aidl communication
 */
public final class OppoAmtService extends AmtServiceBase {

    /**
     * Written by AmtServiceConnection, set on connect after the shared-memory description was
     * parsed and cleared on disconnect; every binder call here checks it for null first.
     */
    public ICosaAmtService service = null;
    /**
     * Set only by an OK result from init and not reset anywhere in this class, release included.
     */
    public boolean initialized = false;
    /**
     * Set when the bind callback sees isSupported return OK; while false, init makes no remote
     * call and getAshmemDescription returns null.
     */
    public boolean supported = false;

    @Override
    public final void checkAMTServer() {
        AmtLogger.info("start to check oplus amt service.");
        // Fires once after 1000 ms unless the bind callback cancels it first.
        final TimerTask task = new TimerTask() {
            public void run() {
                AmtLogger.info("oplus amt service bind timeout.");
                checkSuccessor();
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 1000);

        BindCallback callback =
            new BindCallback() {
                @Override
                public void onBindFinished() {
                    // Keeps the one-second timeout from firing after this result has been handled.
                    // Once the timeout has run, or this check has ended without success, a later
                    // callback changes nothing.
                    if (!task.cancel() && !supported) {
                        return;
                    }
                    // Reached for the first result before the timeout, or for any later result
                    // once support was found, such as a disconnect: with service then null,
                    // isSupported gives SERVICE_NA and control moves to checkSuccessor, while
                    // supported itself stays true.
                    if (OppoAmtService.this.isSupported() == ErrorCode.OK.getCode()) {
                        supported = true;
                        listener.onConnectSuccess(OppoAmtService.this);
                    } else {
                        AmtLogger.error("oplus amt service bind error, get binder failed!");
                        checkSuccessor();
                    }
                }
            };

        boolean bindSuccess = false;
        try {
            String packName = "com.oplus.cosa";
            String className = "com.oplus.cosa.gamemanagersdk.CosaAMTService";
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packName, className));
            Context context = AppContext.getContext();
            // BIND_AUTO_CREATE creates the service if it is not running; true only means the bind
            // request was accepted, and the outcome arrives later through AmtServiceConnection.
            bindSuccess = context.bindService(intent, new AmtServiceConnection(this, callback), Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            AmtLogger.error("connect to oplus amt service exception! exception: " + e.toString());
        }

        // No connection will follow, so the callback runs now; it cancels the timeout and, with no
        // binder stored, moves to checkSuccessor without waiting the full second.
        if (!bindSuccess) {
            AmtLogger.error("bind to oplus amt service failed!");
            callback.onBindFinished();
        }
    }


    @Override
    public final int isSupported() {
        // This starting value never survives: a null service gives SERVICE_NA, a non-OK remote
        // code is passed back unchanged, OK stays OK, and an exception gives
        // ERROR_AMT_API_INVOKE_REMOTE_EXCEPTION.
        int result = ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        if (this.service == null) {
            return ErrorCode.SERVICE_NA.getCode();
        }

        try {
            result = this.service.isSupported();
            if (result != ErrorCode.OK.getCode()) {
                return result;
            }
            result = ErrorCode.OK.getCode();
        } catch (Exception e) {
            e.printStackTrace();
            result = ErrorCode.ERROR_AMT_API_INVOKE_REMOTE_EXCEPTION.getCode();
        }

        return result;
    }


    @Override
    public final int startService() {
        // Delegates with gear 0 as the default.
        return startService(0);
    }

    @Override
    public final int startService(int gear) {
        // Guards run in a fixed order, NOT_INITIALIZED first, then SERVICE_NA for a missing
        // binder, then the remote result; catching Throwable turns any failure inside the call
        // into ERROR_AMT_API_INVOKE_REMOTE_EXCEPTION. The other binder-backed calls below follow
        // the same pattern.
        if (!this.initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }

        int result = ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        if (this.service == null) {
            result = ErrorCode.SERVICE_NA.getCode();
        } else {
            try {
                result = this.service.startService(gear);
            } catch (Throwable e) {
                e.printStackTrace();
                result = ErrorCode.ERROR_AMT_API_INVOKE_REMOTE_EXCEPTION.getCode();
            }
        }

        return result;
    }

    @Override
    public final int setServicePeriod(int serviceType, int period) {
        // Before init this returns SERVICE_NA, while the neighbouring calls return
        // NOT_INITIALIZED.
        if (!this.initialized) {
            return ErrorCode.SERVICE_NA.getCode();
        }

        int result = ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        if (this.service == null) {
            result = ErrorCode.SERVICE_NA.getCode();
        } else {
            try {
                result = this.service.setServicePeriod(serviceType, period);
            } catch (Throwable e) {
                e.printStackTrace();
                result = ErrorCode.ERROR_AMT_API_INVOKE_REMOTE_EXCEPTION.getCode();
            }
        }

        return result;
    }

    @Override
    public final int stopService() {
        // Delegates with gear 0, matching startService().
        return stopService(0);
    }

    @Override
    public final int stopService(int gear) {
        if (!this.initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }

        int result = ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        if (this.service == null) {
            result = ErrorCode.SERVICE_NA.getCode();
        } else {
            try {
                result = this.service.stopService(gear);
            } catch (Throwable e) {
                e.printStackTrace();
                result = ErrorCode.ERROR_AMT_API_INVOKE_REMOTE_EXCEPTION.getCode();
            }
        }

        return result;
    }

    @Override
    public final int updateGameConfig(int key, int value) {
        if (!this.initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
        int result = ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        if (this.service == null) {
            result = ErrorCode.SERVICE_NA.getCode();
        } else {
            try {
                result = this.service.updateGameConfig(key, value);
            } catch (Throwable e) {
                // Here, in predictWorkload and in the thread registration calls a failure is
                // mapped to the code without printing a stack trace.
                result = ErrorCode.ERROR_AMT_API_INVOKE_REMOTE_EXCEPTION.getCode();
            }
        }

        return result;
    }

    @Override
    public final int updateGameConfig(int[] key, int[] value) {
        if (!this.initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
        int result = ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        if (this.service == null) {
            result = ErrorCode.SERVICE_NA.getCode();
        } else {
            try {
                result = this.service.updateGameConfig(key, value);
            } catch (Throwable e) {
                result = ErrorCode.ERROR_AMT_API_INVOKE_REMOTE_EXCEPTION.getCode();
            }
        }

        return result;
    }

    @Override
    public final int predictWorkload(int type, int gear, int fpsLevel) {
        if (!this.initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
        int result = ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        if (this.service == null) {
            result = ErrorCode.SERVICE_NA.getCode();
        } else {
            try {
                result = this.service.predictWorkload(type, gear, fpsLevel);
            } catch (Throwable e) {
                result = ErrorCode.ERROR_AMT_API_INVOKE_REMOTE_EXCEPTION.getCode();
            }
        }

        return result;
    }

    @Override
    public final ParcelFileDescriptor getAshmem() {
        // Failures come back as null rather than a code, before init, without a binder or when the
        // call throws, so callers must check for null.
        ParcelFileDescriptor result = null;
        if (!this.initialized) {
            return result;
        }
        if (this.service == null) {
            return result;
        } else {
            try {
                result = this.service.getAshmem();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public final int init() {
        // Without a passed support check no remote call is made and the result stays
        // DEVICE_NOT_SUPPORT.
        int result = ErrorCode.DEVICE_NOT_SUPPORT.getCode();

        if (this.supported) {
            if (this.service == null) {
                result = ErrorCode.SERVICE_NA.getCode();
            } else {
                try {
                    result = this.service.init();
                } catch (Throwable e) {
                    e.printStackTrace();
                    result = ErrorCode.ERROR_AMT_API_INVOKE_REMOTE_EXCEPTION.getCode();
                }
            }
            // Only OK from the service marks the adapter initialized; after any other result init
            // may be called again.
            if (result == ErrorCode.OK.getCode()) {
                this.initialized = true;
            }
        }

        return result;
    }

    @Override
    public final int release() {
        // initialized stays true after release, so the other calls keep passing this guard and
        // reach the service.
        if (!this.initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
        int result = ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        if (this.service == null) {
            result = ErrorCode.SERVICE_NA.getCode();
        } else {
            try {
                result = this.service.release();
            } catch (Throwable e) {
                e.printStackTrace();
                result = ErrorCode.ERROR_AMT_API_INVOKE_REMOTE_EXCEPTION.getCode();
            }
        }

        return result;
    }

    @Override
    public final int registerCriticalThreads(int threadGroup, int threads[]) {
        if (!this.initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }

        int result = ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        if (this.service == null) {
            result = ErrorCode.SERVICE_NA.getCode();
        } else {
            try {
                result = this.service.registerCriticalThreads(threadGroup, threads);
            } catch (Throwable e) {
                result = ErrorCode.ERROR_AMT_API_INVOKE_REMOTE_EXCEPTION.getCode();
            }
        }

        return result;
    }

    @Override
    public final int unRegisterCriticalThreads(int threads[]) {
        if (!this.initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }

        int result = ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        if (this.service == null) {
            result = ErrorCode.SERVICE_NA.getCode();
        } else {
            try {
                result = this.service.unRegisterCriticalThreads(threads);
            } catch (Throwable e) {
                result = ErrorCode.ERROR_AMT_API_INVOKE_REMOTE_EXCEPTION.getCode();
            }
        }

        return result;
    }

    @Override
    public final int getPerfReport(PerfReport report) {
        int result = ErrorCode.OK.getCode();

        // platformSupport is written before the initialized check, so a caller that gets
        // NOT_INITIALIZED still learns that the support check passed.
        if (this.supported && report != null) {
            report.platformSupport = 1;
        }
        if (!this.initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }

        {
            // The report comes from the SharedMemManager reader, not the binder; a null reader is
            // reported as NOT_INITIALIZED and a null report as a parameter-size error.
            IndexReader reader = SharedMemManager.getInstance().reader;
            if (null == reader) {
                result = ErrorCode.NOT_INITIALIZED.getCode();
            } else {
                if (report == null) {
                    result = ErrorCode.AMT_PERF_REPORT_PARAM_SIZE_INVALID.getCode();
                } else {
                    ErrorCode code = reader.readPerfReport(report);
                    result = code.getCode();
                }

            }
        }

        return result;
    }

    @Override
    public final int querySystemIndex(int indexId, SystemIndex[] systemIndices) {
        int result = ErrorCode.OK.getCode();
        if (!this.initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }

        {
            IndexReader reader = SharedMemManager.getInstance().reader;
            if (null == reader) {
                result = ErrorCode.NOT_INITIALIZED.getCode();
            } else {
                if (systemIndices == null || systemIndices.length <= 0) {
                    result = ErrorCode.AMT_SYSTEM_INDEX_PARAM_SIZE_INVALID.getCode();
                } else {
                    // Valid ids run from CPU_ALL_DATA inclusive to GPU_COUNTER_END exclusive; only
                    // systemIndices[0] is filled however long the array is, and ids outside the
                    // range get the undefined-id code.
                    if (indexId >= SystemIndexId.CPU_ALL_DATA && indexId < SystemIndexId.GPU_COUNTER_END) {
                        ErrorCode code = reader.readIndex(indexId, systemIndices[0]);
                        result = code.getCode();
                    } else {
                        result = ErrorCode.AMT_SHARED_MEM_READ_DATA_INDEX_ID_UN_DEFINE.getCode();
                    }
                }
            }
        }

        return result;
    }

    @Override
    public final int querySystemIndices(int indexId, SystemIndex[] systemIndices) {
        if (!this.initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }

        {
            // Unlike querySystemIndex, no reader, array or id checks happen here; they are left to
            // SharedMemManager.readIndexes.
            return SharedMemManager.getInstance().readIndexes(indexId, systemIndices).getCode();
        }

    }

    @Override
    public final String getAshmemDescription() {
        String description = null;
        // Gated on supported rather than initialized, so it can be called between the support
        // check and init; null stands for every failure, a thrown call included.
        if (!this.supported) {
            return description;
        }
        if (this.service == null) {
            return description;
        } else {
            try {
                description = this.service.getAshmemDescription();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return description;
    }

    @Override
    public final IAMTService getSuccessor() {
        // Returns itself rather than another service.
        return this;
    }

    @Override
    public final AMTPlatformType getServiceType() {
        return AMTPlatformType.AMT_OPPO;
    }
}
