/*
 * Gives each result the library returns a fixed integer: OK is 0 and every failure is negative.
 * getByCode turns a raw int back into its enum.
 */
package com.belmeno.mgpa.selfadaption;

public enum ErrorCode {
    OK(0),                      //!< Operation successful
    GENERAL_ERROR(-1),          //!< Unspecified error
    BAD_PARAM(-2),              //!< Invalid parameter
    NOT_READY(-3),              //!< Not ready
    OUT_OF_MEMORY(-4),          //!< Insufficient memory
    LACK_OF_DATA(-5),           //!< Lack of data
    NOT_INITIALIZED(-6),        //!< No initialized
    SERVICE_NA(-7),             //!< service not available
    LICENSE_VERIFY_ERROR(-8),   //!< failed to pass license verification
    LICENSE_OUTDATED(-9),       //!< license is outdated

    /**
     * The library's own codes start at -10000, far below the general codes from 0 to -9, and are
     * grouped by area in blocks of ten or a hundred.
     */
    PLATFORM_NOT_SUPPORT(-10000),    // 平台不支持
    DEVICE_NOT_SUPPORT(-10001),      // 设备不支持
    CLOUD_CONFIG_NOT_OPEN(-10002),   // 云控未开启
    INVALID_RETURN_VALUE(-10003),    // 不合法的返回值
    CLOUD_CONFIG_CODE_INVALID(-10004),  // 代码合法性检测失败
    CLOUD_CONFIG_LICENSE_INVALID(-10005), // 校验失败

    // SharedMemManager begin
    AMT_SHARED_MEM_DESC_IS_NULL(-10010),
    /**
     * The shared memory codes run consecutively from -10010 to -10023, one per failure point in
     * descriptor parsing, creation and reading.
     */
    AMT_SHARED_MEM_FD_IS_NULL(-10011),
    AMT_SHARED_MEM_DESC_PARSE_JSON_EXCEPTION(-10012),
    AMT_SHARED_MEM_DESC_PARSE_JSON_DATA_ERROR(-10013),
    AMT_SHARED_MEM_PLATFORM_NOT_COMPAT(-10014),
    AMT_SHARED_MEM_CREATE_SIZE_INVALID(-10015),
    AMT_SHARED_MEM_CREATE_EXCEPTION(-10016),
    AMT_SHARED_MEM_READ_NO_INDEX_ID(-10017),
    AMT_SHARED_MEM_READ_DATA_EXCEPTION(-10018),
    AMT_SHARED_MEM_READ_DATA_INDEX_ID_UN_DEFINE(-10019),
    AMT_SHARED_MEM_READ_DATA_INDEX_LENGTH_OVERFLOW(-10020),
    AMT_SHARED_MEM_READ_DATA_INT_SIZE_INVALID(-10021),
    AMT_SHARED_MEM_READ_DATA_RETURN_SIZE_INVALID(-10022),
    AMT_SHARED_MEM_READ_DATA_FAILED(-10023),
    // SharedMemManager end

    AMT_SYSTEM_INDEX_PARAM_SIZE_INVALID(-10030),
    AMT_SYSTEM_INDEX_INDICES_ID_NOT_INVALID(-10031),

    AMT_PERF_REPORT_PARAM_SIZE_INVALID(-10040),

    // vivo 接口错误 begin
    ERROR_VIVO_API_RET_FAILED(-10100),
    ERROR_VIVO_API_RET_NOT_REGISTER(-10101),
    ERROR_VIVO_API_RET_UN_DEFINE(-10102),
    ERROR_VIVO_API_RET_UN_DEFINE_CODE(-10103),
    ERROR_VIVO_CHECK_AFTER_INIT_SUCCESS_EXCEPTION(-10104),
    // vivo 接口错误 end

    // AMT Common Error (公共接口错误)
    ERROR_AMT_API_INVOKE_REMOTE_EXCEPTION(-10200),
    ERROR_AMT_UPDATE_GAME_DATA_NOT_MATCH(-10201),
    ERROR_AMT_UPDATE_GAME_DATA_BUILD_EXCEPTION(-10202);


    /**
     * A code is fixed per constant, and no two constants share one, so a lookup by code finds at
     * most one match.
     */
    private final int code;

    ErrorCode(int c) {
        code = c;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans values() in order and returns the constant whose code matches; any unlisted int falls
     * back to GENERAL_ERROR, e.g. getByCode(-7) gives SERVICE_NA but getByCode(1) gives
     * GENERAL_ERROR, so callers cannot tell an unlisted code apart from -1.
     */
    public static ErrorCode getByCode(int code) {
        for (ErrorCode item : ErrorCode.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return GENERAL_ERROR;
    }
}
