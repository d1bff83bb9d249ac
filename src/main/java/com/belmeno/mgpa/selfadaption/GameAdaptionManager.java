/*
 * Gives game code one entry point to a platform performance service, with most calls forwarded to
 * AMTServiceManager. The constructor loads the native library and initialises it. setConfigData
 * writes shared static settings in AmtLogger and DeviceBrand. prepare reads the cloud config by
 * reflection into the static AdpfConfig fields, picks a service type list, and asks
 * AMTServiceManager to find an available service. isSupported reads AdpfConfig.enabled, so its
 * answer depends on whether prepare, through loadCloudConfig, has run. Forwarded calls return
 * AMTServiceManager's int codes unchanged.
 */
package com.belmeno.mgpa.selfadaption;

import android.util.Log;

import com.belmeno.mgpa.selfadaption.amt.AdpfConfig;
import com.belmeno.mgpa.selfadaption.amt.AmtLogger;
import com.belmeno.mgpa.selfadaption.amt.AppContext;
import com.belmeno.mgpa.selfadaption.amt.DeviceBrand;
import com.belmeno.mgpa.selfadaption.amt.ReflectiveInvoker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameAdaptionManager {
    /**
     * Keys for setConfigData: only CONFIG_KEY_DEVICE_BRAND (3) and CONFIG_KEY_ENABLE_LOG (4) have
     * a case there, so keys 1 and 2 reach the default branch and are only logged.
     */
    public static final int CONFIG_KEY_VIVO_PERMISSION_CODE = 1;
    public static final int CONFIG_KEY_MAGT_LICENSE = 2;
    public static final int CONFIG_KEY_DEVICE_BRAND = 3;
    public static final int CONFIG_KEY_ENABLE_LOG = 4;
    public static final int GAME_LOAD_REASON_NOT_SET = 0;
    public static final int GAME_LOAD_REASON_GRAPHIC_QUALITY_ADJUST = 1;
    public static final int GAME_LOAD_REASON_GAME_SCENE_CHANGE = 2;
    public static final int THREAD_TYPE_DEFAULT_LOGIC = 0;
    public static final int THREAD_TYPE_RENDER = 1;
    public static final int THREAD_TYPE_RENDERWORK = 2;
    public static final int THREAD_TYPE_OTHER = 3;
    public static final int THREAD_PRIORITY_HIGH = 1;
    public static final int THREAD_PRIORITY_MIDDLE = 2;
    public static final int THREAD_PRIORITY_LOW = 3;
    private static final String TAG = "GameAdaptionManager";

    public GameAdaptionManager() {
        // The library must be loaded before jniInitialize, because a native method is bound only
        // once its library is loaded. The log flag is read once here, so a later
        // CONFIG_KEY_ENABLE_LOG change through setConfigData does not call jniInitialize again.
        GameAdaptionNative.tryLoadLibrary();
        GameAdaptionNative.jniInitialize(AmtLogger.isEnabled());
    }

    public void setConfigData(int key, String val) {
        switch (key) {
            case CONFIG_KEY_ENABLE_LOG:
                // Only the exact string "true" enables logging; "True" or "1" disable it. A null
                // val throws NullPointerException here but not for the brand key.
                AmtLogger.enabled = val.equals("true");
                break;
            case CONFIG_KEY_DEVICE_BRAND:
                DeviceBrand.manufacturer = val;
                break;
            default:
                Log.d(TAG, "config key " + key + " is not found, ple check!");
        }
    }

    public void prepare() {
        // When a service is already available, prepare returns at once, so the cloud config is not
        // reloaded and no new check runs.
        if (AMTServiceManager.getAvailableAMTService() != null) {
            Log.i(TAG, "service is available, no need to check again!");
            return;
        }
        boolean defaultConf = AdpfConfig.enabled;
        // loadCloudConfig catches its own failures, so prepare goes on to the service check even
        // when the helper class or its config cannot be read.
        loadCloudConfig();
        ArrayList<AMTPlatformType> tmpTypes = AMTServiceManager.getCloudServiceTypeList();
        // Falls back to the default list when the cloud list is null or has zero entries.
        if (tmpTypes == null || tmpTypes.size() == 0) {
            tmpTypes = AMTServiceManager.getDefaultServiceTypeList();
        }

        //--- Connect Server Listener.
        IServerConnectListener connectListener = new IServerConnectListener() {

            @Override
            public void onConnectFail() {
                Log.d(TAG, "AMT: onConnectFail");
            }

            @Override
            public void onConnectSuccess(AMTPlatformType type) {
                Log.d(TAG, "AMT: onConnectSuccess: " + type.getPlatType());
            }

            @Override
            public void onConnectLost() {
                Log.d(TAG, "AMT: onConnectLost");
            }

            @Override
            public void onConnectFinished() {
                Log.d(TAG, "AMT: onConnectFinished");
            }
        };
        //--- Check Server
        AMTServiceManager.checkAvailableService(AppContext.getContext(), tmpTypes, connectListener);
    }

    public void setForeground(int foreground) {
    }

    /**
     * Synchronised on this instance only, so init and release on two different managers do not
     * exclude each other.
     */
    public synchronized int init() {
        return AMTServiceManager.init();
    }

    public synchronized int release() {
        return AMTServiceManager.release();
    }

    public int startService(int type) {
        return AMTServiceManager.startService(type);
    }

    public int stopService(int type) {
        return AMTServiceManager.stopService(type);
    }

    public int serServicePeriod(int serviceType, int period) {
        return AMTServiceManager.serServicePeriod(serviceType, period);
    }

    public int startService() {
        return AMTServiceManager.startService();
    }

    public int stopService() {
        return AMTServiceManager.stopService();
    }

    public int predictWorkload(int date_type, int cpu_loading, int gpu_loading) {
        return AMTServiceManager.predictWorkload(date_type, cpu_loading, gpu_loading);
    }

    public int querySystemIndex(int indexId, SystemIndex[] systemIndices) {
        return AMTServiceManager.querySystemIndex(indexId, systemIndices);
    }

    public int querySystemIndices(int indexId, SystemIndex[] systemIndices) {
        return AMTServiceManager.querySystemIndices(indexId, systemIndices);
    }

    public int registerCriticalThreads(int threadGroup, int[] threads) {
        return AMTServiceManager.registerCriticalThreads(threadGroup, threads);
    }

    public int registerThread(int threadType, int threadInfo, int thread) {
        // Wraps the single id in a one-element array and passes threadType as the group, e.g.
        // THREAD_TYPE_RENDER gives group 1. threadInfo is not passed on.
        return registerCriticalThreads(threadType, new int[]{thread});
    }

    public int updateGameConfig(int key, int val) {
        return AMTServiceManager.updateGameConfig(key, val);
    }

    public int updateGameConfig(int[] key, int[] val) {
        return AMTServiceManager.updateGameConfig(key, val);
    }

    public int getPerfReport(PerfReport perfReport) {
        return AMTServiceManager.getPerfReport(perfReport);
    }

    public int unRegisterCriticalThreads(int[] threads) {
        return AMTServiceManager.unRegisterCriticalThreads(threads);
    }

    public int unregisterThread(int thread) {
        return unRegisterCriticalThreads(new int[]{thread});
    }

    public int isSupported() {
        // Returns CLOUD_CONFIG_NOT_OPEN whenever the cloud flag last read by loadCloudConfig was
        // false, without asking any service.
        if (!AdpfConfig.enabled) {
            return ErrorCode.CLOUD_CONFIG_NOT_OPEN.getCode();
        }
        return AMTServiceManager.isSupported();
    }

    public void syncRenderingFrameId(int frameId) {
        AMTServiceManager.syncRenderingFrameId(frameId);
    }

    /**
     * Reads settings through reflection, so there is no compile-time dependency on the helper
     * class. The two try blocks are independent: an exception in the first still lets the vendor
     * config load. A return in the first block leaves the method, however, so vendor config is
     * skipped when the feature is off or getConfig gives null.
     */
    private void loadCloudConfig() {
        try {
            Class<?> cls = null;
            try {
                cls = Class.forName("com.belmeno.mgpa.function.GameAdaptionHelper");
            } catch (Exception e) {
                // Wrapping turns a missing class into an exception that the outer catch logs,
                // instead of one leaving the method.
                throw new ReflectiveInvoker.ReflectiveInvokeException(e);
            }
            ReflectiveInvoker ret = new ReflectiveInvoker(cls, cls)
                    .callMethod("isFuncOpen");
            // A null target fails on unboxing before the assignment, so enabled keeps its previous
            // value and the catch below logs the failure.
            AdpfConfig.enabled = (Boolean) ret.target;
            if (!AdpfConfig.enabled) {
                AmtLogger.debug("[loadCloudConfig]: gameadaption is disable!");
                return;
            }
            Class<?> cls1 = null;
            try {
                cls1 = Class.forName("com.belmeno.mgpa.function.GameAdaptionHelper");
            } catch (Exception e) {
                throw new ReflectiveInvoker.ReflectiveInvokeException(e);
            }
            ReflectiveInvoker ret1 = new ReflectiveInvoker(cls1, cls1)
                    .callMethod("getConfig");
            JSONObject configObj = (JSONObject) ret1.target;
            if (configObj == null) {
                AmtLogger.debug("[loadCloudConfig]: configObj get from tgpa failed!");
                return;
            }
            // Values are read but not kept; a missing "gameCode" makes the load fail.
            configObj.optInt("apiVersion", 100);
            configObj.getInt("gameCode");
            configObj.optString("license", "");
            configObj.optInt("gameCodeQega", 0);
            configObj.optInt("qegaApiVersion", 1);
            JSONArray serviceList = configObj.optJSONArray("service_list");
            // Clearing happens only after gameCode was read, so a config without gameCode leaves
            // the old list untouched. A non-string entry that makes getString throw mid-loop
            // leaves a partly filled list.
            AdpfConfig.serviceList.clear();
            if (serviceList != null && serviceList.length() != 0) {
                for (int i = 0; i < serviceList.length(); i++) {
                    AdpfConfig.serviceList.add(serviceList.getString(i));
                }
            }
            // Missing keys give 30 for the interval and 0 for the forecast time.
            AdpfConfig.headroomInterval = configObj.optInt("headroom_interval", 30);
            AdpfConfig.forecastTime = configObj.optInt("headroom_forecast", 0);
        } catch (Throwable e) {
            AmtLogger.debug("[loadCloudConfig]: load fail! ");
        }

        try {
            Class<?> cls2 = null;
            try {
                cls2 = Class.forName("com.belmeno.mgpa.function.GameAdaptionHelper");
            } catch (Exception e) {
                throw new ReflectiveInvoker.ReflectiveInvokeException(e);
            }
            JSONObject vendorConfig = (JSONObject) new ReflectiveInvoker(cls2, cls2)
                    .callMethod("getVendorConfig").target;
            if (vendorConfig == null) {
                AmtLogger.debug("[loadCloudConfig]: getVendorConfig get from tgpa failed!");
            } else {
                // A vendor config without permissionCode sets statusMessage to the empty string.
                AdpfConfig.statusMessage = vendorConfig.optString("permissionCode", "");
                vendorConfig.optString("gameFlags", "");
            }
        } catch (Exception e) {
        }
    }

    public String getVersionName() {
        return "1.1.1";
    }
}
