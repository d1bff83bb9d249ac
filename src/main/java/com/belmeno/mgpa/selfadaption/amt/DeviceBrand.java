/*
 * Caches Build.MANUFACTURER on first request, using double-checked locking on a volatile field, so
 * later calls return the stored string.
 */
package com.belmeno.mgpa.selfadaption.amt;

import android.os.Build;

/**
 * 设备厂商
 */
public final class DeviceBrand {
    public static volatile String manufacturer;

    /**
     * 获取厂商
     *
     * @return 厂商名称
     */
    public static String get() {
        if (manufacturer == null) {
            synchronized (DeviceBrand.class) {
                if (manufacturer == null) {
                    manufacturer = Build.MANUFACTURER;
                }
            }
        }
        return manufacturer;
    }
}
