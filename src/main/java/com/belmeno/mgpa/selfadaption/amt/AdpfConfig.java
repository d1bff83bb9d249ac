package com.belmeno.mgpa.selfadaption.amt;

import java.util.ArrayList;

/**
 * Static settings that AdpfService reads when its check starts.
 */
public final class AdpfConfig {
    public static boolean enabled = false;

    /**
     * Minimum time between two thermal headroom queries, in milliseconds.
     * The default value is 30.
     */
    public static int headroomInterval = 30;

    /**
     * Forecast time passed to the thermal headroom query. The default value is 0.
     */
    public static int forecastTime = 0;

    public static final ArrayList<String> serviceList = new ArrayList<>();

    public static String statusMessage = null;
}
