/*
 * Picks one performance-tuning service and exposes it through static methods.
 * checkAvailableService builds a chain of service objects from a list of platform types, or from a
 * brand-based default list. A service that reports success through the shared callback is stored
 * in sAvailableAMTService. init then initialises that service and, for non-ADPF types, a shared
 * memory reader, and release undoes both, with hasInited guarded by lock. Every other public call
 * forwards to the stored service and returns SERVICE_NA until a connection has succeeded, so
 * checkAvailableService must complete first.
 */
package com.belmeno.mgpa.selfadaption;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.belmeno.mgpa.selfadaption.amt.AdpfConfig;
import com.belmeno.mgpa.selfadaption.amt.AdpfService;
import com.belmeno.mgpa.selfadaption.amt.AmtLogger;
import com.belmeno.mgpa.selfadaption.amt.AmtServiceBase;
import com.belmeno.mgpa.selfadaption.amt.AppContext;
import com.belmeno.mgpa.selfadaption.amt.DeviceBrand;
import com.belmeno.mgpa.selfadaption.amt.DirectoryUtil;
import com.belmeno.mgpa.selfadaption.amt.OppoAmtService;
import com.belmeno.mgpa.selfadaption.amt.ServiceConnectCallback;
import com.belmeno.mgpa.selfadaption.amt.SharedMemManager;
import com.belmeno.mgpa.selfadaption.amt.StandardAmtService;
import com.belmeno.mgpa.selfadaption.amt.VaptPlatform;

import java.io.File;
import java.util.ArrayList;

// 动态调节服务管理类（对外提供管理类）
public class AMTServiceManager {
    /**
     * Set only by the connect callback in checkAvailableService and never cleared in this class;
     * it is volatile so forwarders called on other threads see the connected service, and null is
     * what every caller treats as no service.
     */
    private static volatile IAMTService sAvailableAMTService;
    /**
     * True between a successful init and the next release; read and written only while holding
     * lock.
     */
    private static volatile boolean hasInited = false;

    /**
     * Serialises init and release against each other; the connect callback writes the service
     * under the class monitor instead, so this lock does not cover that write.
     */
    private static final Object lock = new Object();

    // 对外提供，主动检查服务
    public static void checkAvailableService(final Context context, ArrayList<AMTPlatformType> serviceTypeList, final IServerConnectListener listener) {
        // Once any service has connected, later calls return at once without touching the
        // listener, so passing a different type list cannot replace the chosen service.
        if (AMTServiceManager.getAvailableServiceType() != AMTPlatformType.NONE) {
            // 只要检测成功，就不再检测
            AmtLogger.info("vendor service is connected, needn't check again! type: %s", AMTServiceManager.getAvailableServiceType().toString());
            return;
        }
        // A null context or listener also returns after only a log line; the listener is never
        // called in that case, so a caller waiting on it gets no callback.
        if (context == null) {
            AmtLogger.error("the context for check vendor service should not be null!");
            return;
        }
        if (listener == null) {
            AmtLogger.error("the listener should not be null!");
            return;
        }

        // A null or empty list falls back to getDefaultServiceTypeList; a list holding only MAGT,
        // QEGA or NONE is not empty, so it passes this check and yields a chain with no services.
        if (serviceTypeList == null || serviceTypeList.size() == 0) {
            // 默认方案
            AmtLogger.warn("service bridge list is null or empty, use local default to check!");
            serviceTypeList = getDefaultServiceTypeList();
        }

        // 初始化文件目录（log和amt目录）
        AppContext.init();
        // Runs after AppContext.init so that getStoragePath is set; the storage root is created
        // first, then its Log and AMT subdirectories.
        DirectoryUtil.ensureDirectory(AppContext.getStoragePath());
        DirectoryUtil.ensureDirectory(AppContext.getStoragePath() + File.separator + "Log");
        DirectoryUtil.ensureDirectory(AppContext.getStoragePath() + File.separator + "AMT");

        // One callback object is shared by every service in the chain, so each outcome names the
        // service that produced it; only a success changes state here, storing the service before
        // telling the listener its type.
        ServiceConnectCallback callback = new ServiceConnectCallback() {
            @Override
            public void onConnectFinished() {
                listener.onConnectFinished();
            }

            @Override
            public void onConnectSuccess(IAMTService service) {
                // service 检测完毕
                synchronized (AMTServiceManager.class) {
                    AMTServiceManager.sAvailableAMTService = service;
                }

                listener.onConnectSuccess(service.getServiceType());
            }

            // Failure and loss only log and relay to the listener; neither clears
            // sAvailableAMTService, so after a broken connection the forwarders still target the
            // old service.
            public void onConnectFail(IAMTService service) {
                // service 检测失败结果
                AmtLogger.warn("vendor service check failed! type: %s", service.getServiceType().toString());
                listener.onConnectFail();
            }

            public void onConnectionBroken(IAMTService service) {
                AmtLogger.warn("vendor service is lost! type: %s", service.getServiceType().toString());
                listener.onConnectLost();
            }

        };

        // base is a head sentinel with no platform of its own, and tmp tracks the chain's tail;
        // each non-null service is linked as tmp.successor, so chain order equals list order, e.g.
        // the default list for an unmatched brand gives base -> StandardAmtService -> AdpfService.
        AmtServiceBase base = new AmtServiceBase();
        AmtServiceBase tmp = base;

        // Types that map to null (MAGT, QEGA, NONE) are skipped; a repeated type gets a fresh
        // instance each time and so appears twice in the chain.
        for (AMTPlatformType item : serviceTypeList) {
            AmtServiceBase service = AMTServiceManager.getVenderService(item);

            if (service != null) {
                // 为空的不加到审核链上，跳过
                service.listener = callback;
                tmp.successor = service;
                tmp = service;
            }
        }

        // 从链头开始检查服务链
        base.checkAMTServer();
    }

    /**
     * Clears hasInited before anything else, so a second release returns OK without doing work;
     * native shared memory is freed only if a reader exists, and the result is then the service's
     * own release code, or SERVICE_NA if no service is stored.
     */
    public static int release() {
        synchronized (lock) {
            if (!hasInited) {
                AmtLogger.warn("self-adaption has already released, just return!");
                return ErrorCode.OK.getCode();
            }
            hasInited = false;
            if (AMTServiceManager.getAvailableAMTService() != null) {
                SharedMemManager sharedMemManager = SharedMemManager.getInstance();
                if (sharedMemManager.reader != null) {
                    GameAdaptionNative.releaseASMemory();
                    sharedMemManager.reader = null;
                }
                return AMTServiceManager.getAvailableAMTService().release();
            }
            return ErrorCode.SERVICE_NA.getCode();
        }
    }

    // 获取可用的服务（获取的是哪个供应商的智能调频服务）
    private static AmtServiceBase getVenderService(AMTPlatformType type) {
        // Builds a new service object on each call for the four service-backed types; the chip
        // platforms and any other type return null after a warning, which the chain builder treats
        // as a skip.
        switch (type) {
            case ADPF: {
                return new AdpfService();
            }
            case AMT_OPPO: {
                return new OppoAmtService();
            }
            case AMT_STANDARD: {
                return new StandardAmtService();
            }
            case VAPT: {
                return new VaptPlatform();
            }
            case MAGT:
            case QEGA: {
                AmtLogger.warn("chip vendor %s please use native api directly!", type.toString());
                return null;
            }
            default: {
                AmtLogger.warn("vendor service %s is not support, ple check the config!", type.toString());
                return null;
            }
        }
    }

    // 默认方案
    public static ArrayList<AMTPlatformType> getDefaultServiceTypeList() {
        // Lowercasing makes the brand match case-insensitive; the list always starts with
        // AMT_STANDARD and ends with ADPF, with at most one brand type between, e.g. the first
        // case gives [AMT_STANDARD, VAPT, ADPF], the three-name case adds AMT_OPPO instead, and
        // any other brand gives [AMT_STANDARD, ADPF].
        String brand = DeviceBrand.get().toLowerCase();
        ArrayList<AMTPlatformType> list = new ArrayList<AMTPlatformType>();
        // ADPF最后检测
        AMTPlatformType type = AMTPlatformType.ADPF;
        // 默认保持最高优先级
        list.add(AMTPlatformType.AMT_STANDARD);
        // 按品牌加入厂商服务
        switch (brand) {
            case "vivo":
                list.add(AMTPlatformType.VAPT);
                break;
            case "oppo":
            case "realme":
            case "oneplus":
                // OPPO
                list.add(AMTPlatformType.AMT_OPPO);
                break;
            default:
                break;
        }

        list.add(type);

        return list;
    }

    public static IAMTService getAvailableAMTService() {
        return sAvailableAMTService;
    }

    public static AMTPlatformType getAvailableServiceType() {
        // Returns NONE while nothing has connected, otherwise the type the stored service reports.
        if (sAvailableAMTService == null) {
            return AMTPlatformType.NONE;
        }
        return sAvailableAMTService.getServiceType();
    }

    /**
     * Has three kinds of result: the platform number (1 to 6, e.g. 6 for ADPF) when the service
     * reports OK, 0 when a service exists but reports anything else, and -10000
     * (PLATFORM_NOT_SUPPORT) when no service has connected.
     */
    public static int isSupported() {
        if (getAvailableAMTService() != null) {
            if (getAvailableAMTService().isSupported() == ErrorCode.OK.getCode()) {
                return getAvailableServiceType().getPlatType();
            }
            return AMTPlatformType.NONE.getPlatType();
        }
        return ErrorCode.PLATFORM_NOT_SUPPORT.getCode();
    }

    /**
     * Serialized with release on the same lock. Only non-ADPF services get a shared memory reader
     * built from the service's ashmem descriptor, and hasInited is set only once that reader is
     * ready (for ADPF, once the service has inited).
     */
    public static int init() {
        // If shared memory setup fails after the service's own init succeeded, hasInited stays
        // false, so a retry calls the service's init again; ret carries the code of whichever step
        // failed.
        synchronized (lock) {
            if (hasInited) {
                AmtLogger.warn("self-adaption has already inited, just return!");
                return ErrorCode.OK.getCode();
            }
            if (getAvailableAMTService() != null) {
                int ret = getAvailableAMTService().init();
                if (ret == ErrorCode.OK.getCode()) {
                    if (getAvailableServiceType() != AMTPlatformType.ADPF) {
                        ParcelFileDescriptor smParcelFd = getAvailableAMTService().getAshmem();
                        ret = SharedMemManager.getInstance().initSharedMemory(smParcelFd).getCode();
                        if (ret == ErrorCode.OK.getCode()) {
                            AmtLogger.info("init shared memory reader success!");
                            hasInited = true;
                        }
                    } else {
                        hasInited = true;
                    }
                }
                return ret;
            }
            return ErrorCode.SERVICE_NA.getCode();
        }
    }

    public static int querySystemIndex(int index, SystemIndex[] systemIndices) {
        // The array check runs only when a service exists, so with none this returns SERVICE_NA
        // even for a null array; otherwise a null or empty array gives -10030 before the service
        // is asked.
        if (getAvailableAMTService() != null) {
            if (systemIndices == null || systemIndices.length < 1) {
                return ErrorCode.AMT_SYSTEM_INDEX_PARAM_SIZE_INVALID.getCode();
            }
            return getAvailableAMTService().querySystemIndex(index, systemIndices);
        }
        return ErrorCode.SERVICE_NA.getCode();
    }

    public static int serServicePeriod(int serviceType, int period) {
        if (getAvailableAMTService() != null) {
            // Forwards to setServicePeriod with both arguments unchanged.
            return getAvailableAMTService().setServicePeriod(serviceType, period);
        }
        return ErrorCode.SERVICE_NA.getCode();
    }

    public static int predictWorkload(int period, int index, int workloadFeatureId) {
        if (getAvailableAMTService() != null) {
            return getAvailableAMTService().predictWorkload(period, index, workloadFeatureId);
        }
        return ErrorCode.SERVICE_NA.getCode();
    }

    public static int updateGameConfig(int index, int value) {
        if (getAvailableAMTService() != null) {
            return getAvailableAMTService().updateGameConfig(index, value);
        }
        return ErrorCode.SERVICE_NA.getCode();
    }

    public static int updateGameConfig(int[] keys, int[] values) {
        if (getAvailableAMTService() != null) {
            // The arrays must have equal length, e.g. 3 keys with 2 values returns -10201 without
            // calling the service.
            if (keys.length != values.length) {
                return ErrorCode.ERROR_AMT_UPDATE_GAME_DATA_NOT_MATCH.getCode();
            }
            return getAvailableAMTService().updateGameConfig(keys, values);
        }
        return ErrorCode.SERVICE_NA.getCode();
    }

    public static void syncRenderingFrameId(int frameId) {
        // Has no return value, so when no service is connected the frame id is dropped without any
        // signal.
        if (getAvailableAMTService() != null) {
            getAvailableAMTService().syncRenderingFrameId(frameId);
        }
    }

    /**
     * Here and in the forwarders below, the result is the service's own code, or SERVICE_NA (-7)
     * before any service has connected.
     */
    public static int startService() {
        if (getAvailableAMTService() != null) {
            return getAvailableAMTService().startService();
        }
        return ErrorCode.SERVICE_NA.getCode();
    }

    public static int startService(int serviceType) {
        if (getAvailableAMTService() != null) {
            return getAvailableAMTService().startService(serviceType);
        }
        return ErrorCode.SERVICE_NA.getCode();
    }

    public static int stopService() {
        if (getAvailableAMTService() != null) {
            return getAvailableAMTService().stopService();
        }
        return ErrorCode.SERVICE_NA.getCode();
    }

    public static int stopService(int serviceType) {
        if (getAvailableAMTService() != null) {
            return getAvailableAMTService().stopService(serviceType);
        }
        return ErrorCode.SERVICE_NA.getCode();
    }

    public static int querySystemIndices(int index, SystemIndex[] systemIndices) {
        // Unlike querySystemIndex, the array is passed on here with no size check.
        if (getAvailableAMTService() != null) {
            return getAvailableAMTService().querySystemIndices(index, systemIndices);
        }
        return ErrorCode.SERVICE_NA.getCode();
    }

    public static int getPerfReport(PerfReport perfReport) {
        if (getAvailableAMTService() != null) {
            return getAvailableAMTService().getPerfReport(perfReport);
        }
        return ErrorCode.SERVICE_NA.getCode();
    }

    public static int registerCriticalThreads(int threadGroup, int[] threadIds) {
        if (getAvailableAMTService() != null) {
            return getAvailableAMTService().registerCriticalThreads(threadGroup, threadIds);
        }
        return ErrorCode.SERVICE_NA.getCode();
    }

    public static int unRegisterCriticalThreads(int[] threadIds) {
        if (getAvailableAMTService() != null) {
            return getAvailableAMTService().unRegisterCriticalThreads(threadIds);
        }
        return ErrorCode.SERVICE_NA.getCode();
    }

    public static ArrayList<AMTPlatformType> getCloudServiceTypeList() {
        // Maps only exact lowercase strings to ADPF, AMT_OPPO or VAPT; empty and unknown entries
        // are dropped, order is kept, and AMT_STANDARD never appears, e.g. ["adpf", "", "x",
        // "vapt"] gives [ADPF, VAPT], and an all-unknown config gives an empty list that
        // checkAvailableService would replace with the default.
        ArrayList<String> serviceTypes = AdpfConfig.serviceList;
        ArrayList<AMTPlatformType> list = new ArrayList<AMTPlatformType>();
        for (String item : serviceTypes) {
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            AMTPlatformType type = null;
            if (item.equals("adpf")) {
                type = AMTPlatformType.ADPF;
            } else if (item.equals("oppo")) {
                type = AMTPlatformType.AMT_OPPO;
            } else if (item.equals("vapt")) {
                type = AMTPlatformType.VAPT;
            }
            if (type != null) {
                list.add(type);
            }
        }

        return list;
    }

    public static String getVersionName() {
        return "1.1.1";
    }

    // 静态初始化
    static {
        // Runs once when the class is first used, so the native library load is attempted before
        // any method here can reach GameAdaptionNative, such as release freeing shared memory.
        GameAdaptionNative.tryLoadLibrary();
    }

}
