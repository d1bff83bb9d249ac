/*
 * Supplies the default IAMTService behaviour: operations return SERVICE_NA, isSupported returns
 * PLATFORM_NOT_SUPPORT, the ashmem getters return null, and checking passes straight on along a
 * chain of successors. Subclasses override what they support and end their own check by calling
 * checkSuccessor. That method stops the chain once AMTServiceManager reports an available type or
 * no successor is left, and signals the end through the listener.
 */
package com.belmeno.mgpa.selfadaption.amt;

import android.os.ParcelFileDescriptor;

import com.belmeno.mgpa.selfadaption.AMTPlatformType;
import com.belmeno.mgpa.selfadaption.AMTServiceManager;
import com.belmeno.mgpa.selfadaption.ErrorCode;
import com.belmeno.mgpa.selfadaption.IAMTService;
import com.belmeno.mgpa.selfadaption.PerfReport;
import com.belmeno.mgpa.selfadaption.SystemIndex;

/**
 * Base vendor service; every operation reports the service as unavailable
 * and checking passes on to the successor.
 */
public class AmtServiceBase implements IAMTService {

    /**
     * Next service to check, set through setSuccessor; null marks the end of the chain.
     */
    public IAMTService successor = null;
    /**
     * Receives connect results; checkSuccessor calls it on both ending paths, so it must be set on
     * every link before checking starts.
     */
    public ServiceConnectCallback listener = null;

    @Override
    public void checkAMTServer() {
        AmtLogger.info("The base vendor service ignore, start to check!.");
        checkSuccessor();
    }

    @Override
    public final void checkSuccessor() {
        // Once any link has connected, the remaining successors are skipped even if they were
        // never checked.
        if (AMTServiceManager.getAvailableServiceType() != AMTPlatformType.NONE) {
            AmtLogger.warn("vendor service %s check success, no need to check others!",
                    getServiceType().toString());
            listener.onConnectFinished();
            return;
        }

        // The successor's checkAMTServer ends by calling its own checkSuccessor, so the chain
        // advances link by link rather than looping here.
        IAMTService successor = this.successor;
        if (null == successor) {
            AmtLogger.warn("check vendor server finished. no vendor server is available!");
            listener.onConnectFinished();
        } else {
            AmtLogger.info("start to check next successor, vendor service type: %s",
                    successor.getServiceType().toString());
            successor.checkAMTServer();
        }
    }

    @Override
    public AMTPlatformType getServiceType() {
        return AMTPlatformType.NONE;
    }

    @Override
    public int isSupported() {
        return ErrorCode.PLATFORM_NOT_SUPPORT.getCode();
    }

    @Override
    public int init() {
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public int release() {
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public int getPerfReport(PerfReport report) {
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public int updateGameConfig(int indexId, int value) {
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public int updateGameConfig(int[] indexId, int[] value) {
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public int setServicePeriod(int serviceType, int period) {
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public int querySystemIndex(int indexId, SystemIndex[] indexs) {
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public int querySystemIndices(int indexId, SystemIndex[] indexs) {
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public int startService() {
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public int startService(int serviceType) {
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public int stopService() {
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public int stopService(int serviceType) {
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public ParcelFileDescriptor getAshmem() {
        return null;
    }

    @Override
    public String getAshmemDescription() {
        return null;
    }

    @Override
    public void syncRenderingFrameId(int frameID) {
    }

    @Override
    public int predictWorkload(int threadID, int targetDuration, int actualDuration) {
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public int registerCriticalThreads(int threadGroup, int[] threads) {
        return ErrorCode.SERVICE_NA.getCode();
    }

    @Override
    public int unRegisterCriticalThreads(int[] threads) {
        return ErrorCode.SERVICE_NA.getCode();
    }

    /**
     * Final, so subclasses cannot change how links are joined; checkSuccessor reads this field
     * directly, not getSuccessor.
     */
    @Override
    public final void setSuccessor(IAMTService successor) {
        this.successor = successor;
    }

    @Override
    public IAMTService getSuccessor() {
        return successor;
    }
}
