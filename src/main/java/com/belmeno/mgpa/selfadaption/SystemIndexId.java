/*
 * Integer ids for system indices, grouped in numbered blocks. Each block starts at a round value
 * that is the ALL_DATA id, with single items following it. CPU uses 10000, and its L, M and B
 * clusters use 10010, 10020 and 10030, each with items at offsets 1 to 4, e.g. CPU_M_CORE_LOAD =
 * 10020 + 3. GPU uses 10200, battery 10300, temperature 10400, memory 10500 and critical threads
 * 10600. GPU counters take the range 11000 to 12000. The temperature block is declared before
 * battery although its values are higher.
 */
package com.belmeno.mgpa.selfadaption;

public class SystemIndexId {
    /**
     * Same value as SystemIndex's initial indexId, so an unwritten SystemIndex carries this id.
     */
    public static final int ERROR_INDEX = -1;
    /* CPU */
    public static final int CPU_ALL_DATA = 10000;
    public static final int CPU_FRAME_TIME = 10001;
    public static final int CPU_AVG_FREQ = 10002;
    public static final int CPU_AVG_URATE = 10003;
    /* CPU L */
    public static final int CPU_L_ALL_DATA = 10010;
    public static final int CPU_L_CORE_NUM = 10011;
    public static final int CPU_L_CORE_FREQ = 10012;
    public static final int CPU_L_CORE_LOAD = 10013;
    public static final int CPU_L_CORE_ACTUAL_LOAD = 10014;
    /* CPU M */
    public static final int CPU_M_ALL_DATA = 10020;
    public static final int CPU_M_CORE_NUM = 10021;
    public static final int CPU_M_CORE_FREQ = 10022;
    public static final int CPU_M_CORE_LOAD = 10023;
    public static final int CPU_M_CORE_ACTUAL_LOAD = 10024;
    /* CPU B */
    public static final int CPU_B_ALL_DATA = 10030;
    public static final int CPU_B_CORE_NUM = 10031;
    public static final int CPU_B_CORE_FREQ = 10032;
    public static final int CPU_B_CORE_LOAD = 10033;
    public static final int CPU_B_CORE_ACTUAL_LOAD = 10034;
    /* GPU */
    public static final int GPU_ALL_DATA = 10200;
    public static final int GPU_FRAME_TIME = 10201;
    public static final int GPU_FREQ = 10202;
    public static final int GPU_AVG_URATE = 10203;
    /* TEMP */
    public static final int TEMP_ALL_DATA = 10400;
    public static final int TEMP_CPU = 10401;
    public static final int TEMP_GPU = 10402;
    public static final int TEMP_BATTERY = 10403;
    /**
     * Skin temperature ids start at 10411, leaving 10404–10410 unused in this block.
     */
    public static final int TEMP_SKIN = 10411;
    public static final int TEMP_SKIN_DEF_LIGHT = 10412;
    public static final int TEMP_SKIN_DEF_MIDDLE = 10413;
    public static final int TEMP_SKIN_DEF_SEVERE = 10414;
    /**
     * The two thermal status ids follow the skin thresholds at 10415 and 10416.
     */
    public static final int THERMAL_STATUS_GOOGLE = 10415;
    public static final int THERMAL_STATUS_OEM = 10416;
    /* BATTERY */
    public static final int BAT_ALL_DATA = 10300;
    public static final int BAT_NOW_VOLTAGE = 10301;
    public static final int BAT_NOW_CURRENT = 10302;
    public static final int BAT_NOW_POWER = 10303;
    public static final int BAT_AVG_CURRENT = 10304;
    public static final int BAT_AVG_POWER = 10305;
    public static final int BAT_ADVICE_CURRENT = 10306;
    public static final int BAT_ADVICE_POWER = 10307;
    /* MEMORY */
    public static final int MEMORY_ALL_DATA = 10500;
    /**
     * GPU_BANDWIDTH uses the first slot of the memory block despite its GPU prefix.
     */
    public static final int GPU_BANDWIDTH = 10501;
    public static final int MEMORY_TOTAL_FREE = 10502;
    public static final int MEMORY_AVAIL_USED = 10503;
    public static final int MEM_GPU_TOTAL_FREE = 10504;
    public static final int MEM_GPU_AVAIL_USED = 10505;
    /* CRITICAL THREAD */
    public static final int CRITICAL_THREAD_ALL_DATA = 10600;
    public static final int CRITICAL_THREAD_LOAD_LIST = 10601;
    public static final int CRITICAL_THREAD_JUMP_L_CORE_TIMES = 10602;
    public static final int CRITICAL_THREAD_CPU_L_CORE_RUN_TIME = 10603;
    public static final int CRITICAL_THREAD_TID_LIST = 10604;
    /**
     * Upper bound of the critical thread block, ten above its base.
     */
    public static final int CRITICAL_THREAD_DATA_END_ID = 10610;
    /* GPU COUNTER */
    public static final int ALL_GPU_COUNTER = 11000;
    public static final int GPU_COUNTER_END = 12000;

}
