/*
 * Singleton that owns the shared-memory reader and a map of index layouts keyed by id.
 * parseDescription must fill that map first, because initSharedMemory returns an error when it is
 * empty. initSharedMemory then checks the region size, hands the descriptor to native code and
 * registers each layout natively. readIndexes then turns a group id into an open id range and
 * reads it through the reader.
 */
package com.belmeno.mgpa.selfadaption.amt;

import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.belmeno.mgpa.selfadaption.ErrorCode;
import com.belmeno.mgpa.selfadaption.GameAdaptionNative;
import com.belmeno.mgpa.selfadaption.SystemIndex;
import com.belmeno.mgpa.selfadaption.SystemIndexId;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 共享内存管理
 */
public final class SharedMemManager {
    public static SharedMemManager instance;
    /**
     * Null until initSharedMemory creates it, and reset to null if native descriptor setup fails;
     * readIndexes reports NOT_INITIALIZED while it is null.
     */
    public IndexReader reader = null;
    /**
     * Filled only by parseDescription and never cleared here, so a repeated id overwrites its
     * earlier entry.
     */
    public final HashMap<Integer, AshmemConfig> configs = new HashMap<>();

    /**
     * 初始化共享内存
     *
     * @param fd ParcelFileDescriptor
     * @return 错误码
     */
    public final ErrorCode initSharedMemory(ParcelFileDescriptor fd) {
        if (fd == null) {
            return ErrorCode.AMT_SHARED_MEM_FD_IS_NULL;
        }

        // The reader is created once and reused on later calls.
        if (reader == null) {
            reader = new IndexReader();
        }
        long size = reader.getMemorySize(fd);
        AmtLogger.debug("get shared memory size: " + size);
        // Fails before the descriptor is handed to native code; the reader is kept.
        if (size <= 0) {
            return ErrorCode.AMT_SHARED_MEM_CREATE_EXCEPTION;
        }
        ErrorCode ret = this.reader.setDescriptor(fd);
        if (ret != ErrorCode.OK) {
            if (reader != null) {
                // Releases the native mapping and drops the reader, so later reads report not
                // initialized.
                GameAdaptionNative.releaseASMemory();
                reader = null;
            }
            return ret;
        }
        // This check runs after the descriptor is already set natively, so the native side keeps
        // it even when this call returns an error.
        if (configs.size() <= 0) {
            return ErrorCode.AMT_SHARED_MEM_DESC_PARSE_JSON_DATA_ERROR;
        }

        for (Map.Entry<Integer, AshmemConfig> entry : configs.entrySet()) {
            AshmemConfig config = entry.getValue();
            // Only id, start, length, maximum and minimum go to native code; name and type stay on
            // the Java side.
            GameAdaptionNative.setASMemoryDescription(entry.getKey(), config.start, config.length,
                    config.maximum, config.minimum);
        }

        return ErrorCode.OK;
    }

    /**
     * Fills configs from the service's ashmem description, JSON of
     * {id: {name, start, length, type, maximum, minimum}}.
     */
    public final ErrorCode parseDescription(String description) {
        ErrorCode code;
        // TextUtils.isEmpty is true for both null and "".
        if (TextUtils.isEmpty(description)) {
            code = ErrorCode.AMT_SHARED_MEM_DESC_IS_NULL;
        } else {
            try {
                AmtLogger.info("start to parse ashmem config: " + description);
                JSONObject config = new JSONObject(description);
                Iterator<String> keys = config.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each entry has its own try. A non-numeric key, a non-object value, or a
                    // missing start, length or type skips only that entry. Example: in
                    // {"a":{...},"3":{...}} only id 3 is stored.
                    try {
                        int id = Integer.parseInt(key);
                        JSONObject item = config.getJSONObject(key);
                        String name = item.optString("name", "");
                        int start = item.getInt("start");
                        int length = item.getInt("length");
                        String type = item.getString("type");
                        // Missing bounds default to -1.
                        int maximum = item.optInt("maximum", -1);
                        int minimum = item.optInt("minimum", -1);
                        AshmemConfig indexConfig = new AshmemConfig();
                        indexConfig.key = id;
                        if (name == null) {
                            name = "";
                        }
                        indexConfig.name = name;
                        indexConfig.start = start;
                        indexConfig.length = length;
                        indexConfig.type = type;
                        indexConfig.maximum = maximum;
                        indexConfig.minimum = minimum;
                        configs.put(id, indexConfig);
                    } catch (Exception e) {
                        AmtLogger.info("parse ashmem config exception, ple check!");
                        e.printStackTrace();
                    }
                }
                // OK even if every entry was skipped; initSharedMemory then reports the empty map.
                code = ErrorCode.OK;
            } catch (Exception e) {
                AmtLogger.info("parse ashmem config exception " + e.getMessage());
                e.printStackTrace();
                // Only a top-level JSON parse failure gives this code.
                code = ErrorCode.AMT_SHARED_MEM_DESC_PARSE_JSON_EXCEPTION;
            }
        }
        return code;
    }

    /**
     * 获取单例
     *
     * @return SharedMemManager
     */
    public static SharedMemManager getInstance() {
        // Double-checked locking creates a single instance on first call.
        if (instance == null) {
            synchronized (SharedMemManager.class) {
                if (instance == null) {
                    instance = new SharedMemManager();
                }
            }
        }

        return instance;
    }

    /**
     * 读共享内存
     *
     * @param indexGroupName 索引ID名称
     * @param indexes        返回数组
     * @return 错误码
     */
    public final ErrorCode readIndexes(int indexGroupName, SystemIndex[] indexes) {
        if (reader == null) {
            return ErrorCode.NOT_INITIALIZED;
        }
        if (indexes == null || indexes.length <= 0) {
            // 入参校验
            return ErrorCode.AMT_SYSTEM_INDEX_PARAM_SIZE_INVALID;
        }

        // Ids outside [CPU_ALL_DATA, GPU_COUNTER_END) are rejected before the group is looked up.
        if (indexGroupName < SystemIndexId.CPU_ALL_DATA || indexGroupName >= SystemIndexId.GPU_COUNTER_END) {
            return ErrorCode.AMT_SHARED_MEM_READ_DATA_INDEX_ID_UN_DEFINE;
        }

        // 左右区间都是开区间
        if (indexGroupName == SystemIndexId.CPU_ALL_DATA) {
            // Each group reads the ids strictly between its own group id and the next group's id.
            // For CPU that is CPU_ALL_DATA+1 through GPU_ALL_DATA-1.
            return reader.readRange(SystemIndexId.CPU_ALL_DATA, SystemIndexId.GPU_ALL_DATA, indexes);
        } else if (indexGroupName == SystemIndexId.GPU_ALL_DATA) {
            return reader.readRange(SystemIndexId.GPU_ALL_DATA, SystemIndexId.BAT_ALL_DATA, indexes);
        } else if (indexGroupName == SystemIndexId.BAT_ALL_DATA) {
            return reader.readRange(SystemIndexId.BAT_ALL_DATA, SystemIndexId.TEMP_ALL_DATA, indexes);
        } else if (indexGroupName == SystemIndexId.TEMP_ALL_DATA) {
            return reader.readRange(SystemIndexId.TEMP_ALL_DATA, SystemIndexId.MEMORY_ALL_DATA, indexes);
        } else if (indexGroupName == SystemIndexId.MEMORY_ALL_DATA) {
            return reader.readRange(SystemIndexId.MEMORY_ALL_DATA, SystemIndexId.CRITICAL_THREAD_ALL_DATA, indexes);
        } else if (indexGroupName == SystemIndexId.CRITICAL_THREAD_ALL_DATA) {
            return reader.readRange(SystemIndexId.CRITICAL_THREAD_ALL_DATA, SystemIndexId.CRITICAL_THREAD_DATA_END_ID, indexes);
        } else if (indexGroupName == SystemIndexId.ALL_GPU_COUNTER) {
            // The upper bound for the GPU counter group is the literal 11100, not a constant.
            return reader.readRange(SystemIndexId.ALL_GPU_COUNTER, 11100, indexes);
        } else {
            // Reached by any in-range id that is not one of the group ids above.
            return ErrorCode.AMT_SYSTEM_INDEX_INDICES_ID_NOT_INVALID;
        }
    }
}
