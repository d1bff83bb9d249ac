/*
 * Adapts a device performance-service interface to a platform service reached only through
 * reflection: GameWatchBridge looks up a manager class once, and every request goes through its
 * execute method as a method name plus an argument list. The expected order is checkAMTServer
 * first, which runs isSupported and, on success, marks the platform supported, loads the
 * shared-memory description and notifies the listener. init comes next, verifying the license and
 * setting initialized. Until init succeeds, most operations return NOT_INITIALIZED. Index and
 * performance reads go through the SharedMemManager singleton, while control calls send numeric
 * requests to the platform and map its raw result with toErrorCode.
 */
package com.belmeno.mgpa.selfadaption.amt;

import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.belmeno.mgpa.selfadaption.AMTPlatformType;
import com.belmeno.mgpa.selfadaption.ErrorCode;
import com.belmeno.mgpa.selfadaption.IAMTService;
import com.belmeno.mgpa.selfadaption.PerfReport;
import com.belmeno.mgpa.selfadaption.SystemIndex;
import com.belmeno.mgpa.selfadaption.SystemIndexId;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONObject;

public final class VaptPlatform extends AmtServiceBase {
    /**
     * Set only when init maps the platform result to OK, and cleared at the start of release;
     * gates almost every request.
     */
    public boolean initialized = false;
    /**
     * Set by checkAMTServer once isSupported returns OK, and never cleared in this class, so later
     * isSupported calls return OK without asking the platform again.
     */
    public boolean supported = false;

    @Override
    public ParcelFileDescriptor getAshmem() {
        // Returns null when not initialized or when the bridge result is not a descriptor, for
        // example the default Integer 0 that callVaptTurbo returns on failure.
        ParcelFileDescriptor ret = null;
        if (initialized) {
            Object result = callVaptTurbo(522, 120, 0, null);
            if (result instanceof ParcelFileDescriptor) {
                ret = (ParcelFileDescriptor) result;
            }
        }
        return ret;
    }

    @Override
    public int release() {
        if (!initialized) return ErrorCode.NOT_INITIALIZED.getCode();
        // The flag is cleared before the platform call, so the object counts as uninitialized even
        // if the release request fails.
        initialized = false;
        int result = 0;
        try {
            // A non-Integer result makes the cast throw; the catch leaves result at 0, which
            // toErrorCode reports as a failure.
            result = (int) callVaptTurbo(521, 0, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toErrorCode(result);
    }

    @Override
    public String getAshmemDescription() {
        String json = "";
        if (supported) {
            // Only supported is required here, not initialized, because checkAMTServer reads this
            // description before init runs; an empty string is returned if the call yields nothing
            // usable.
            Object result = callVaptTurbo(522, 121, 1, new int[0]);
            try {
                json = result.toString();
            } catch (Exception e) {
            }
        }
        return json;
    }

    @Override
    public int getPerfReport(PerfReport report) {
        // platformSupport is filled in even when the report itself cannot be read because init has
        // not succeeded.
        if (supported && report != null) {
            report.platformSupport = 1;
        }
        if (initialized) {
            SharedMemManager shareManager = SharedMemManager.getInstance();
            IndexReader reader = shareManager.reader;
            // Checks run in order: a missing shared-memory reader, then a null report, and only
            // then the actual read.
            return reader == null ? ErrorCode.NOT_INITIALIZED.getCode()
                    : report == null ? ErrorCode.AMT_PERF_REPORT_PARAM_SIZE_INVALID.getCode()
                    : reader.readPerfReport(report).getCode();
        } else {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
    }

    @Override
    public AMTPlatformType getServiceType() {
        return AMTPlatformType.VAPT;
    }

    @Override
    public IAMTService getSuccessor() {
        return this;
    }

    @Override
    public int init() {
        if (!supported) {
            return ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        }
        // 检查 license key
        if (TextUtils.isEmpty(AdpfConfig.statusMessage)) {
            return ErrorCode.CLOUD_CONFIG_LICENSE_INVALID.getCode();
        }
        String license = AdpfConfig.statusMessage;
        boolean success = false;
        try {
            // The license is checked again here even though isSupported already checked it, so
            // init fails on its own if the permission has been revoked since.
            Object[] object = GameWatchBridge.getInstance().execute("checkPermission", license);
            if (object != null && object.length > 0) {
                // A non-Boolean first element makes the cast throw; the catch leaves success
                // false, which yields LICENSE_VERIFY_ERROR.
                success = (boolean) object[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!success) {
            return ErrorCode.LICENSE_VERIFY_ERROR.getCode();
        }
        // 调用init方法，返回错误码
        int result = 0;
        try {
            result = (Integer) callVaptTurbo(520, 2, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a raw platform result of 1 maps to OK and marks the object initialized.
        int ret = toErrorCode(result);
        if (ret == ErrorCode.OK.getCode()) {
            initialized = true;
        }
        return ret;
    }

    @Override
    public void checkAMTServer() {
        int ret = isSupported();
        if (ret == ErrorCode.OK.getCode()) {
            supported = true;
            // 检查共享内存
            SharedMemManager shareManager = SharedMemManager.getInstance();
            String description = getAshmemDescription();
            // A parse failure is only logged; the connection is still reported as successful, and
            // later reads fail with NOT_INITIALIZED if no reader was set up.
            ErrorCode code = shareManager.parseDescription(description);
            if (code != ErrorCode.OK) {
                AmtLogger.warn("ash mem decription parse result: " + code.getCode());
            }
            this.listener.onConnectSuccess(this);
        } else {
            AmtLogger.warn("check vivo vapt over, device isn't supported!");
            // An unsupported device hands the check on to the next service in the chain instead of
            // notifying the listener.
            checkSuccessor();
        }
    }

    @Override
    public int isSupported() {
        if (supported) {
            return ErrorCode.OK.getCode();
        }
        // 检查平台license key
        if (TextUtils.isEmpty(AdpfConfig.statusMessage)) {
            return ErrorCode.CLOUD_CONFIG_LICENSE_INVALID.getCode();
        }
        boolean permission = false;
        try {
            Object[] object = GameWatchBridge.getInstance().execute("checkPermission", AdpfConfig.statusMessage);
            if (object != null && object.length > 0) {
                permission = (boolean) object[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 检查当前版本
        int version = 0;
        try {
            // If the call fails, the default Integer 0 is cast, so version stays 0 and fails the
            // version check below.
            version = (int) callTurbo2(14, 0, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 检查api接口是否支持
        boolean apiSupport = isApiSupported();
        // All three results are gathered and logged before any of them is judged, so the log shows
        // the full state even when the check fails early.
        AmtLogger.info("vapt permission: %s , api version: %d, support: %s", String.valueOf(permission), version, String.valueOf(apiSupport));
        // Checks run in order: a missing permission is reported before a bad version, and both
        // come before missing API support.
        if (!permission) {
            return ErrorCode.LICENSE_VERIFY_ERROR.getCode();
        }
        if (version <= 0) {
            return ErrorCode.LICENSE_VERIFY_ERROR.getCode();
        }
        if (!apiSupport) {
            return ErrorCode.DEVICE_NOT_SUPPORT.getCode();
        }
        return ErrorCode.OK.getCode();
    }

    @Override
    public int querySystemIndex(int index, SystemIndex[] destSystemIndex) {
        if (initialized) {
            SharedMemManager shareManager = SharedMemManager.getInstance();
            IndexReader reader = shareManager.reader;
            // Only destSystemIndex[0] is filled, and only for ids in the half-open range from
            // CPU_ALL_DATA up to but not including GPU_COUNTER_END; an out-of-range id returns the
            // undefined-index code.
            return reader == null ? ErrorCode.NOT_INITIALIZED.getCode() :
                    (destSystemIndex != null && destSystemIndex.length > 0) ?
                            (index >= SystemIndexId.CPU_ALL_DATA && index < SystemIndexId.GPU_COUNTER_END ? reader.readIndex(index, destSystemIndex[0]) :
                                    ErrorCode.AMT_SHARED_MEM_READ_DATA_INDEX_ID_UN_DEFINE).getCode() :
                            ErrorCode.AMT_SYSTEM_INDEX_PARAM_SIZE_INVALID.getCode();
        }
        return ErrorCode.NOT_INITIALIZED.getCode();
    }

    @Override
    public int querySystemIndices(int index, SystemIndex[] destSystemIndex) {
        // All array checks and the multi-entry read are left to SharedMemManager.readIndexes.
        return (initialized ? SharedMemManager.getInstance().readIndexes(index, destSystemIndex) : ErrorCode.NOT_INITIALIZED).getCode();
    }

    @Override
    public int predictWorkload(int reserved1, int reserved2, int reserved3) {
        // Always returns 0, whatever the arguments.
        return 0;
    }

    @Override
    public int registerCriticalThreads(int threadGroup, int[] destThreadList) {
        if (initialized) {
            int result = 0;
            try {
                // Operate 1 registers the threads, and unRegisterCriticalThreads sends operate 2
                // with the same request code.
                result = (int) callTurbo2(15, 1, threadGroup, destThreadList);
            } catch (Exception e) {
            }
            return toErrorCode(result);
        } else {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
    }

    @Override
    public int setServicePeriod(int periodType, int period) {
        if (initialized) {
            // periodType is only checked against 0, 1 and 2 and is not forwarded; only period
            // reaches the platform.
            if (periodType != 0 && periodType != 1 && periodType != 2) {
                return ErrorCode.PLATFORM_NOT_SUPPORT.getCode();
            }
            int result = 0;
            try {
                result = (int) callVaptTurbo(523, 130, period, null);
            } catch (Exception e) {
            }
            return toErrorCode(result);
        }
        // When not initialized, this returns SERVICE_NA rather than the NOT_INITIALIZED code that
        // the other requests use.
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public int startService(int scenesId) {
        if (initialized) {
            // Scene 0 enables scenes 1, 7, 8, 2 and 5 in turn, but only scene 1's result decides
            // the return value; the results of the other four are ignored.
            if (scenesId == 0) {
                int fps = enableScene(1);
                enableScene(7);
                enableScene(8);
                enableScene(2);
                enableScene(5);
                return toErrorCode(fps);
            }
            return toErrorCode(enableScene(scenesId));
        }
        return ErrorCode.NOT_INITIALIZED.getCode();
    }

    @Override
    public int startService() {
        return startService(0);
    }

    @Override
    public int stopService(int scenesId) {
        if (initialized) {
            int result = 0;
            try {
                // Request 523 with flag 0 stops a scene, while enableScene sends flag 1 to
                // enable it.
                result = (int) callVaptTurbo(523, scenesId, 0, null);
            } catch (Exception e) {
            }
            return toErrorCode(result);
        }
        return ErrorCode.NOT_INITIALIZED.getCode();
    }

    @Override
    public int stopService() {
        // Sends scene id 0 with the stop flag, mirroring the scene 0 used by startService().
        return stopService(0);
    }

    @Override
    public int unRegisterCriticalThreads(int[] destThreadList) {
        if (initialized) {
            int result = 0;
            try {
                result = (int) callTurbo2(15, 2, 0, destThreadList);
            } catch (Exception e) {
            }
            return toErrorCode(result);
        } else {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
    }

    @Override
    public int updateGameConfig(int configId, int configValue) {
        if (initialized) {
            // Locale.ENGLISH keeps the digits ASCII; configId 3 with configValue 60 gives
            // {"3":"60"}.
            String json = String.format(Locale.ENGLISH, "{\"%d\":\"%d\"}", configId, configValue);
            int result = 1;
            try {
                result = (int) callTurbo(json);
            } catch (Exception e) {
            }
            return toErrorCode(result);
        } else {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
    }

    @Override
    public int updateGameConfig(int[] configIdList, int[] configValueList) {
        if (initialized) {
            try {
                JSONObject object = new JSONObject();
                for (int i = 0; i < configIdList.length; i++) {
                    // The loop runs over configIdList, so extra values are ignored; a shorter
                    // value list or a null array throws, and the outer catch turns that into the
                    // build-exception code.
                    object.put(String.valueOf(configIdList[i]), String.valueOf(configValueList[i]));
                }
                String json = object.toString();
                int result = 1;
                try {
                    result = (int) callTurbo(json);
                } catch (Exception e) {
                }
                return toErrorCode(result);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                return ErrorCode.ERROR_AMT_UPDATE_GAME_DATA_BUILD_EXCEPTION.getCode();
            }
        } else {
            return ErrorCode.NOT_INITIALIZED.getCode();
        }
    }

    /**
     * Maps the platform's raw result: 1 becomes OK; 0, -1 and -2 become the API-failed code; any
     * other value, such as 5, becomes the undefined-code error.
     */
    public final int toErrorCode(int vivoRetCode) {
        ErrorCode ret;
        switch (vivoRetCode) {
            case 1:
                ret = ErrorCode.OK;
                break;
            case 0:
            case -1:
            case -2:
                ret = ErrorCode.ERROR_VIVO_API_RET_FAILED;
                break;
            default:
                ret = ErrorCode.ERROR_VIVO_API_RET_UN_DEFINE_CODE;
                break;
        }
        return ret.getCode();
    }

    // 通过反射调用vivo的GameWatchManager
    public static final class GameWatchBridge {
        public static GameWatchBridge instance;

        public Object target = null;
        public Method executeMethod = null;

        /**
         * A lazily created singleton with a double null check, so the reflective lookup runs only
         * once per process.
         */
        public static GameWatchBridge getInstance() {
            if (instance == null) {
                synchronized (GameWatchBridge.class) {
                    if (instance == null) {
                        instance = new GameWatchBridge();
                    }
                }
            }
            return instance;
        }

        public GameWatchBridge() {
            try {
                // Any lookup failure is caught, leaving target and executeMethod null, which makes
                // every later execute call return null.
                Class<?> target = Class.forName("com.vivo.gamewatch.common.GameWatchManager");
                Method getInstance = target.getMethod("getInstance");

                // getInstance is static, so the receiver passed to invoke is ignored.
                this.target = getInstance.invoke(target);
                this.executeMethod = target.getMethod("execute", String.class, Object[].class);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        public final Object[] execute(String name, Object... args) {
            if (this.target == null || this.executeMethod == null) {
                return null;
            }
            try {
                // args is passed as the single Object[] parameter of the reflected method; any
                // failure, including a result that is not an Object[], returns null.
                return (Object[]) this.executeMethod.invoke(this.target, name, args);
            } catch (Throwable t) {
                t.printStackTrace();
                return null;
            }
        }
    }

    public static Object callVaptTurbo(int requestId, int operate, int param, int[] threadIds) {
        Object result = 0;
        // The result defaults to the Integer 0 when the bridge returns null or an empty array,
        // which callers map to a failure code.
        Object[] object = GameWatchBridge.getInstance().execute("vaptTurbo", requestId, operate, param, null, threadIds, null, null, null);
        if (object != null && object.length > 0) {
            result = object[0];
        }
        return result;
    }

    public static Object callTurbo2(int requestCode, int operate, int param, int[] threadIds) {
        Object result = 0;
        Object[] object = GameWatchBridge.getInstance().execute("turbo2", requestCode, operate, param, null, threadIds, null, null, null);
        if (object != null && object.length > 0) {
            result = object[0];
        }
        return result;
    }

    public static Object callTurbo(String json) {
        // A null or empty reply returns 0; the initial value of 1 is returned only if an exception
        // escapes before result is reassigned.
        Object result = 1;
        try {
            Object[] object = GameWatchBridge.getInstance().execute("turbo", 6, 0, 0, json);
            if (object == null || object.length <= 0) {
                return 0;
            }
            result = object[0];
        } catch (Exception e) {
        }
        return result;
    }

    // enables the given scene (523 with flag 1)
    public static int enableScene(int scenesType) {
        int ret = 0;
        try {
            // The raw platform result is returned unmapped, so callers must pass it through
            // toErrorCode.
            ret = (int) callVaptTurbo(523, scenesType, 1, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean isApiSupported() {
        boolean ret = false;
        try {
            // On failure the default Integer 0 cannot be cast to boolean; the exception is caught
            // and the method returns false.
            ret = (boolean) callVaptTurbo(530, 0, 0, null);
        } catch (Exception e) {
        }
        return ret;
    }
}
