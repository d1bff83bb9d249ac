/*
 * Reads system values from the shared-memory region through GameAdaptionNative. The region's file
 * descriptor is first measured and handed to native code. After that, values are read one id at a
 * time, and each read returns an int array of [status code, value]. readRange fills a caller's
 * array from the ids between two bounds. readPerfReport fills a PerfReport from five fixed ids.
 */
package com.belmeno.mgpa.selfadaption.amt;

import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.belmeno.mgpa.selfadaption.ErrorCode;
import com.belmeno.mgpa.selfadaption.GameAdaptionNative;
import com.belmeno.mgpa.selfadaption.PerfReport;
import com.belmeno.mgpa.selfadaption.SystemIndex;
import com.belmeno.mgpa.selfadaption.SystemIndexId;

/**
 * 读取Index数据
 */
public final class IndexReader {
    public final long getMemorySize(ParcelFileDescriptor fd) {
        // SharedMemManager treats a size of zero or less as failure and does not go on to
        // setDescriptor.
        return GameAdaptionNative.getASMemorySize(fd.getFd());
    }

    /**
     * 设置共享内存文件描述符
     */
    public final ErrorCode setDescriptor(ParcelFileDescriptor descriptor) {
        int ret = GameAdaptionNative.setASMemoryFD(descriptor.getFd());
        AmtLogger.debug("init shared memory reader from native ret: " + ret);
        // Every non-zero native result maps to the same not-compatible code; the raw value appears
        // only in the debug log.
        return ret == 0 ? ErrorCode.OK : ErrorCode.AMT_SHARED_MEM_PLATFORM_NOT_COMPAT;
    }

    /**
     * 读取Range数据
     */
    public final ErrorCode readRange(int lowIndexId, int highIndexId, SystemIndex[] indexes) {
        // Counts filled slots; it advances only on a successful read, so a failed id leaves its
        // slot free for the next id. Example: bounds 0 and 5 read ids 1 to 4; if id 2 fails, slots
        // 0, 1 and 2 hold ids 1, 3 and 4.
        int index = 0;
        int arrayMaxSize = indexes.length;
        ErrorCode ret;
        // Both bounds are excluded, and the loop stops early once every slot is filled.
        for (int i = lowIndexId + 1; i < highIndexId && index < arrayMaxSize; i++) {
            ret = readIndex(i, indexes[index]);
            if (ret == ErrorCode.OK) {
                index++;
            }
        }
        // Returns OK whatever the single reads gave, so callers cannot learn from it how many
        // slots were filled. Unfilled slots keep their earlier contents.
        return ErrorCode.OK;
    }

    /**
     * 读取指定索引数据
     */
    public final ErrorCode readIndex(int key, SystemIndex index) {
        try {
            int[] resultArray = GameAdaptionNative.readASMemoryData(key);
            // Any length other than two is rejected before either element is used.
            if (resultArray.length != 2) {
                return ErrorCode.AMT_SHARED_MEM_READ_DATA_RETURN_SIZE_INVALID;
            }
            // The value and id are stored only when the status equals OK's code; any other status
            // is mapped back to an ErrorCode.
            if (resultArray[0] == ErrorCode.OK.getCode()) {
                index.indexId = key;
                index.value0 = resultArray[1];
                AmtLogger.debug("read data from native ash success, index: %d , value: %d ", key, resultArray[1]);
                return ErrorCode.OK;
            } else {
                return ErrorCode.getByCode(resultArray[0]);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ErrorCode.AMT_SHARED_MEM_READ_DATA_EXCEPTION;
    }

    /**
     * 读取性能数据
     */
    public final ErrorCode readPerfReport(PerfReport report) {
        // Below API 33 nothing is read and the report is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return ErrorCode.AMT_SHARED_MEM_PLATFORM_NOT_COMPAT;
        }
        try {
            // Each of the five reads has its own try, so one failure does not stop the rest. A
            // field whose read fails keeps its previous value.
            int[] resultArray = GameAdaptionNative.readASMemoryData(SystemIndexId.CPU_AVG_URATE);
            if (resultArray.length == 2 && resultArray[0] == ErrorCode.OK.getCode()) {
                report.cpuRate = resultArray[1];
                report.cpuPerfIndex = resultArray[1];
                // On success the rate is copied into both rate and perf index, and the load index
                // is fixed at 100.
                report.cpuLoadIndex = 100;
            }
        } catch (Exception e) {
            AmtLogger.debug("read index id %d for perf report exception: %s", SystemIndexId.CPU_AVG_URATE, e.getMessage());
        }

        try {
            int[] resultArray = GameAdaptionNative.readASMemoryData(SystemIndexId.GPU_AVG_URATE);
            if (resultArray.length == 2 && resultArray[0] == ErrorCode.OK.getCode()) {
                report.gpuRate = resultArray[1];
                report.gpuPerfIndex = resultArray[1];
                report.gpuLoadIndex = 100;
            }
        } catch (Exception e) {
            AmtLogger.debug("read index id %d for perf report exception: %s", SystemIndexId.GPU_AVG_URATE, e.getMessage());
        }

        try {
            int[] resultArray = GameAdaptionNative.readASMemoryData(SystemIndexId.TEMP_SKIN);
            if (resultArray.length == 2 && resultArray[0] == ErrorCode.OK.getCode()) {
                // Only the temperature field is set from this id.
                report.curTemperature = resultArray[1];
            }
        } catch (Exception e) {
            AmtLogger.debug("read index id %d for perf report exception: %s", SystemIndexId.TEMP_SKIN, e.getMessage());
        }

        try {
            int[] resultArray = GameAdaptionNative.readASMemoryData(SystemIndexId.CPU_FRAME_TIME);
            if (resultArray.length == 2 && resultArray[0] == ErrorCode.OK.getCode()) {
                report.cpuFrameTime = resultArray[1];
            }
        } catch (Exception e) {
            AmtLogger.debug("read index id %d for perf report exception: %s", SystemIndexId.CPU_FRAME_TIME, e.getMessage());
        }
        try {
            int[] resultArray = GameAdaptionNative.readASMemoryData(SystemIndexId.GPU_FRAME_TIME);
            if (resultArray.length == 2 && resultArray[0] == ErrorCode.OK.getCode()) {
                report.gpuFrameTime = resultArray[1];
            }
        } catch (Exception e) {
            AmtLogger.debug("read index id %d for perf report exception: %s", SystemIndexId.GPU_FRAME_TIME, e.getMessage());
        }

        // OK is returned even if all five reads failed.
        return ErrorCode.OK;
    }
}
