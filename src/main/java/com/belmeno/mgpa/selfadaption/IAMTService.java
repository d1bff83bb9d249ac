/*
 * Operations one platform service implementation provides: lifecycle, data queries, thread
 * registration, game config updates and performance reports, mostly returning int codes. It also
 * exposes a shared-memory descriptor and description, and successor accessors that let
 * implementations be linked to one another.
 */
package com.belmeno.mgpa.selfadaption;

import android.os.ParcelFileDescriptor;

public interface IAMTService {

    int isSupported();

    void syncRenderingFrameId(int id);

    int init();

    int release();

    int startService(int serviceType);

    int stopService(int serviceType);

    int setServicePeriod(int serviceType, int period);

    int startService();

    int stopService();

    int predictWorkload(int workload, int cpu_max_freq, int gpu_max_freq);

    int querySystemIndex(int indexId, SystemIndex[] systemIndex);

    int querySystemIndices(int indexId, SystemIndex[] systemIndices);

    int registerCriticalThreads(int threadGroup, int[] threadIds);

    int updateGameConfig(int optionId, int value);

    int updateGameConfig(int[] optionId, int[] value);

    int getPerfReport(PerfReport report);

    int unRegisterCriticalThreads(int[] threadIds);

    String getAshmemDescription();

    ParcelFileDescriptor getAshmem();

    AMTPlatformType getServiceType();

    /**
     * Successor accessors link one implementation to another; checkSuccessor and checkAMTServer
     * take no arguments and return nothing.
     */
    IAMTService getSuccessor();

    void setSuccessor(IAMTService instance);

    void checkSuccessor();

    void checkAMTServer();
}
