/*
 * Holds the manufacturer names that screenshot detection compares against the device's build
 * manufacturer.
 */
package com.tencent.lolm.ScreenShotUtils;

enum CommonBadgeUtilImpl {
    ;
    public static String MANUFACTURER_OF_HARDWARE_VIVO = "vivo";
    public static String MANUFACTURER_OF_HARDWARE_XIAOMI = "Xiaomi";

}
