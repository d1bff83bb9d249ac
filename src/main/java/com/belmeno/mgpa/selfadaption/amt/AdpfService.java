/*
 * Reports Android thermal status and headroom and forwards frame timing to performance hint
 * sessions, as one link in the service-check chain. checkAMTServer copies the interval and
 * forecast from AdpfConfig, probes the headroom through isSupported and sets supported, which init
 * requires. init fetches the PowerManager and, on API 31+, the PerformanceHintManager, then sets
 * initialized, which most other calls require. registerCriticalThreads opens up to four hint
 * sessions that updateGameConfig retargets and syncRenderingFrameId feeds, while startService and
 * stopService add and remove a thermal listener; release undoes both.
 */
package com.belmeno.mgpa.selfadaption.amt;

import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PerformanceHintManager;
import android.os.PowerManager;

import com.belmeno.mgpa.selfadaption.AMTPlatformType;
import com.belmeno.mgpa.selfadaption.ErrorCode;
import com.belmeno.mgpa.selfadaption.GameConfigId;
import com.belmeno.mgpa.selfadaption.IAMTService;
import com.belmeno.mgpa.selfadaption.PerfReport;
import com.belmeno.mgpa.selfadaption.SystemIndex;
import com.belmeno.mgpa.selfadaption.SystemIndexId;

/**
 * AMT Service over PerformanceHintManager.
 */
public final class AdpfService extends AmtServiceBase {

    /**
     * Set by init and cleared by release; querySystemIndex, startService and stopService
     * dereference it, so they rely on the initialized check made before.
     */
    public PowerManager powerManager;
    public PerformanceHintManager hintManager;
    /**
     * One hint session per thread group 0 to 3, created lazily by registerCriticalThreads and
     * closed and nulled by unRegisterCriticalThreads; null means that group has no session.
     */
    public PerformanceHintManager.Session sessionGroup0;
    public PerformanceHintManager.Session sessionGroup1;
    public PerformanceHintManager.Session sessionGroup2;
    public PerformanceHintManager.Session sessionGroup3;
    /**
     * Non-null exactly while registered with powerManager, which keeps startService from adding a
     * second listener.
     */
    public PowerManager.OnThermalStatusChangedListener thermalListener;

    /**
     * Copied from AdpfConfig only in checkAMTServer, so later changes to AdpfConfig take effect
     * only on the next check.
     */
    public int headroomIntervalMs = 0;
    public int forecastSeconds = 0;
    /**
     * Last thermal headroom times 10000, truncated to int; a reading of 0.75 is stored as 7500.
     * First filled by isSupported, then refreshed by querySystemIndex.
     */
    public int thermalHeadroomScaled = 0;

    /**
     * Target frame time in nanoseconds, 1000000000 / 60 = 16666666 by default; sessions created
     * later start with the current value.
     */
    public long targetWorkDurationNs = 1000000000L / 60;
    /**
     * Start of the current frame interval for syncRenderingFrameId; set at construction, so the
     * first reported duration spans the time since this object was created.
     */
    public long lastReportNanos = System.nanoTime();
    /**
     * Zero at start, so the first refresh in querySystemIndex always passes the interval check.
     */
    public long lastHeadroomQueryMillis = 0;

    public boolean initialized = false;
    /**
     * Set only by checkAMTServer after a successful probe; once true, isSupported skips the probe
     * and init is allowed.
     */
    public boolean supported = false;

    @Override
    public void checkAMTServer() {
        headroomIntervalMs = AdpfConfig.headroomInterval;
        forecastSeconds = AdpfConfig.forecastTime;
        AmtLogger.info("start to check adpf service. headroomInterval: %d , forecastTime: %d ", headroomIntervalMs, forecastSeconds);
        // isSupported must run after the two fields above are set, because its probe uses
        // forecastSeconds.
        if (ErrorCode.OK.getCode() == isSupported()) {
            AmtLogger.info("adpf service is supported.");
            supported = true;
            // On success the chain is not continued from here; only the failure path hands over to
            // the next service.
            listener.onConnectSuccess(this);
        } else {
            checkSuccessor();
        }
    }

    @Override
    public AMTPlatformType getServiceType() {
        return AMTPlatformType.ADPF;
    }

    @Override
    public IAMTService getSuccessor() {
        // Returns this instance rather than the successor field; checkSuccessor reads the field
        // directly, so the chain does not use this value.
        return this;
    }

    @Override
    public int isSupported() {
        if (!supported) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final PowerManager enhancedPm = (PowerManager) AppContext.getContext()
                        .getSystemService(Context.POWER_SERVICE);
                // Looks the PowerManager up itself because powerManager is only set later by init.
                final double headroom = enhancedPm.getThermalHeadroom(forecastSeconds);
                // NaN and exactly 0 both count as no usable reading and fall through to
                // DEVICE_NOT_SUPPORT; below API 30 the probe is skipped entirely.
                if (!Double.isNaN(headroom) && headroom != 0) {
                    // A successful probe also seeds the scaled headroom, which querySystemIndex
                    // returns if its first refresh reads NaN.
                    thermalHeadroomScaled = (int) (headroom * 10000);
                    return ErrorCode.OK.getCode();
                }
            }
            return ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        }
        return ErrorCode.OK.getCode();
    }

    @Override
    public int init() {
        if (!supported) {
            return ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        }
        if (null == powerManager) {
            // Existing managers are reused, so calling init twice keeps the same instances.
            powerManager = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
        }
        // Below API 31 hintManager stays null, and registering or unregistering threads then does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (null == hintManager) {
                hintManager = (PerformanceHintManager) AppContext.getContext().getSystemService(Context.PERFORMANCE_HINT_SERVICE);
            }
        }
        initialized = true;
        return ErrorCode.OK.getCode();
    }

    @Override
    public int release() {
        // Undoes startService and registerCriticalThreads, and queries fail until init runs again.
        stopService();
        // The argument is ignored; every open session is closed.
        unRegisterCriticalThreads(new int[0]);
        // Cleared only after the two calls above, because both return NOT_INITIALIZED once this
        // flag is false.
        initialized = false;
        powerManager = null;
        return ErrorCode.OK.getCode();
    }

    @Override
    public int getPerfReport(PerfReport report) {
        if (!initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
        // The report is left untouched; only the initialized check has an effect.
        return ErrorCode.OK.getCode();
    }

    @Override
    public int updateGameConfig(int indexId, int value) {
        switch (indexId) {
            // target frame rate
            case GameConfigId.TARGET_FPS:
                // Whole nanoseconds per frame, so 30 fps gives 1000000000 / 30 = 33333333; a value
                // of 0 throws ArithmeticException. This overload does not check initialized and
                // always returns 0.
                final long targetDuration = 1000000000L / value;
                if (targetDuration != targetWorkDurationNs) {
                    targetWorkDurationNs = targetDuration;
                }
                long targetWorkDurationUpdate = targetWorkDurationNs;
                // Only sessions that exist now are retargeted; groups registered later start with
                // the stored value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (sessionGroup0 != null) {
                        sessionGroup0.updateTargetWorkDuration(targetWorkDurationUpdate);
                    }
                    if (sessionGroup1 != null) {
                        sessionGroup1.updateTargetWorkDuration(targetWorkDurationUpdate);
                    }
                    if (sessionGroup2 != null) {
                        sessionGroup2.updateTargetWorkDuration(targetWorkDurationUpdate);
                    }
                    if (sessionGroup3 != null) {
                        sessionGroup3.updateTargetWorkDuration(targetWorkDurationUpdate);
                    }
                }
                AmtLogger.info("updateGameConfig: target fps: %d, target ns: %d", value, targetWorkDurationNs);
                break;
            default:
                // ignore.
                break;
        }
        return 0;
    }

    @Override
    public int updateGameConfig(int[] indexId, int[] value) {
        ErrorCode errorCode = ErrorCode.OK;
        if (!initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
        // A length mismatch is rejected before any entry is applied; otherwise each pair goes
        // through the single-entry overload, whose results are ignored, so unknown ids still yield
        // OK.
        if (indexId.length != value.length) {
            return ErrorCode.AMT_PERF_REPORT_PARAM_SIZE_INVALID.getCode();
        }
        for (int index = 0; index < indexId.length; ++index) {
            updateGameConfig(indexId[index], value[index]);
        }
        return errorCode.getCode();
    }

    @Override
    public int setServicePeriod(int serviceType, int period) {
        // Both arguments are ignored.
        return ErrorCode.OK.getCode();
    }

    @Override
    public int querySystemIndex(int indexId, SystemIndex[] indexs) {
        if (!initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
        // Any other id, or an API below 30, returns OK without writing to indexs; for this id
        // indexs must hold a non-null element at position 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                indexId == SystemIndexId.THERMAL_STATUS_GOOGLE) {
            indexs[0].indexId = SystemIndexId.THERMAL_STATUS_GOOGLE;
            int systemIndexThermalStatus = powerManager.getCurrentThermalStatus();

            // Re-query the headroom only after the configured interval has passed.
            final long currentTime = System.currentTimeMillis();
            // With an interval of 30 ms, a call 20 ms after the last refresh reuses the stored
            // headroom and a call 40 ms after it queries again.
            if ((currentTime - lastHeadroomQueryMillis) > headroomIntervalMs &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final double headroom = powerManager.getThermalHeadroom(forecastSeconds);
                // A NaN reading keeps the old value and leaves the timestamp unchanged, so the
                // next call retries at once.
                if (!Double.isNaN(headroom)) {
                    thermalHeadroomScaled = (int) (headroom * 10000);
                    lastHeadroomQueryMillis = currentTime;
                }
            }
            int systemIndexThermalHeadroom = thermalHeadroomScaled;

            AmtLogger.info("querySystemIndex: thermal status %d, %d",
                    systemIndexThermalStatus, systemIndexThermalHeadroom);

            // value0 carries the PowerManager thermal status and value1 the scaled headroom.
            indexs[0].value0 = systemIndexThermalStatus;
            indexs[0].value1 = systemIndexThermalHeadroom;
        }
        return ErrorCode.OK.getCode();
    }

    @Override
    public int querySystemIndices(int indexId, SystemIndex[] indexs) {
        ErrorCode result = ErrorCode.OK;
        // Only TEMP_ALL_DATA is answered, by filling the Google thermal index; every other id
        // returns OK with indexs untouched.
        if (indexId == SystemIndexId.TEMP_ALL_DATA) {
            return querySystemIndex(SystemIndexId.THERMAL_STATUS_GOOGLE, indexs);
        }
        return result.getCode();
    }

    @Override
    public int startService() {
        if (!initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The listener is created and registered once; repeated calls return OK without adding
            // another, and it only logs the new status.
            if (null == thermalListener) {
                thermalListener = new PowerManager.OnThermalStatusChangedListener() {
                    @Override
                    public void onThermalStatusChanged(int status) {
                        AmtLogger.info("onThermalStatusChanged: %d", status);
                    }
                };
                powerManager.addThermalStatusListener(thermalListener);
            }
        } else {
            return ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        }
        return ErrorCode.OK.getCode();
    }

    @Override
    public int startService(int serviceType) {
        // serviceType is ignored here and in stopService(int).
        return startService();
    }

    @Override
    public int stopService() {
        if (!initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Removing and nulling together let a later startService register again.
            if (null != thermalListener) {
                powerManager.removeThermalStatusListener(thermalListener);
                thermalListener = null;
            }
        } else {
            return ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        }
        return ErrorCode.OK.getCode();
    }

    @Override
    public int stopService(int serviceType) {
        return stopService();
    }

    @Override
    public ParcelFileDescriptor getAshmem() {
        // No shared memory is offered by this service.
        return null;
    }

    @Override
    public void syncRenderingFrameId(int frameId) {
        if (initialized && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The duration is the time between consecutive calls, so calls 16 ms apart report
            // about 16000000 ns; it is sent only to groups 0 and 1.
            final long now = System.nanoTime();
            long duration = now - lastReportNanos;
            lastReportNanos = now;
            AmtLogger.info("reportPerfHintSession: actual duration %d", duration);
            if (sessionGroup0 != null) {
                sessionGroup0.reportActualWorkDuration(duration);
            }
            if (sessionGroup1 != null) {
                sessionGroup1.reportActualWorkDuration(duration);
            }
        }
    }

    @Override
    public int predictWorkload(int threadID, int targetPeriodNano, int actualCost) {
        // All arguments are ignored.
        return 0;
    }

    @Override
    public int registerCriticalThreads(int threadGroup, int [] threads) {
        if (!initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
        // Without API 31 or a hint manager nothing is registered, yet OK is returned; group
        // numbers outside 0 to 3 are ignored the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && null != hintManager) {
            if (threadGroup == 0) {
                if (sessionGroup0 == null) {
                    // An existing session is kept; only on API 34+ does setThreads replace its
                    // thread list, so on API 31 to 33 a second call for the same group keeps the
                    // threads given first.
                    sessionGroup0 = hintManager.createHintSession(threads ,targetWorkDurationNs);
                }
                if (sessionGroup0 != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    sessionGroup0.setThreads(threads);
                }
            }

            if (threadGroup == 1) {
                if (sessionGroup1 == null) {
                    sessionGroup1 = hintManager.createHintSession(threads, targetWorkDurationNs);
                }
                if (sessionGroup1 != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    sessionGroup1.setThreads(threads);
                }
            }

            if (threadGroup == 2) {
                if (sessionGroup2 == null) {
                    sessionGroup2 = hintManager.createHintSession(threads, targetWorkDurationNs);
                }
                if (sessionGroup2 != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    sessionGroup2.setThreads(threads);
                }
            }

            if (threadGroup == 3) {
                if (null == sessionGroup3) {
                    sessionGroup3 = hintManager.createHintSession(threads, targetWorkDurationNs);
                }
                if (sessionGroup3 != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    sessionGroup3.setThreads(threads);
                }
            }
        }
        return ErrorCode.OK.getCode();
    }

    @Override
    public int unRegisterCriticalThreads(int [] threads) {
        if (!initialized) {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
        // The threads argument is not used; every open session is closed and its field nulled so
        // registerCriticalThreads can create a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && null != hintManager) {
            if (sessionGroup0 != null) {
                sessionGroup0.close();
                sessionGroup0 = null;
            }

            if (sessionGroup1 != null) {
                sessionGroup1.close();
                sessionGroup1 = null;
            }

            if (sessionGroup2 != null) {
                sessionGroup2.close();
                sessionGroup2 = null;
            }

            if (sessionGroup3 != null) {
                sessionGroup3.close();
                sessionGroup3 = null;
            }
        }
        return ErrorCode.OK.getCode();
    }
}
