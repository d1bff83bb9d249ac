/*
 * Memoizes device and network identifiers. Each getter reads from the system on its first call,
 * stores the value in a static field with a matching has-flag, and from then on returns the stored
 * value, logging which path it took. The flags are private and never reset, so each value is read
 * from the system at most once per loaded class.
 */
package com.tencent.lolm;

import android.content.ContentResolver;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class PrivacyUtils {
    public static final String TAG = "PrivacyUtils";
    private static String lastAndroidId = "";
    private static String lastDeviceModel = "";
    private static String lastSerial = "";
    private static String lastMacAddr = "";
    private static String lastSSID = "";
    private static String lastBSSID = "";
    private static String lastExtraInfo = "";

    private static boolean hasAndroidID = false;
    private static boolean hasDeviceModel = false;
    private static boolean hasSerial = false;
    private static boolean hasMacAddr = false;
    private static boolean hasSSID = false;
    private static boolean hasBSSID = false;
    private static boolean hasExtraInfo = false;

    /**
     * Only the ANDROID_ID key is cached; every other key goes straight to Settings.Secure on each
     * call. key must be non-null, since equals is called on it.
     */
    public static String getString(ContentResolver contentResolver, String key) {
        if (key.equals(android.provider.Settings.Secure.ANDROID_ID)) {
            boolean isSystemAPI = !hasAndroidID;
            if (isSystemAPI) {
                lastAndroidId = Settings.Secure.getString(contentResolver, key);
                // The flag is set even when the system returns null, so a null result is cached
                // and also returned on later calls.
                hasAndroidID = true;
            }

            printCall("getAndroidID", isSystemAPI, lastAndroidId);
            return lastAndroidId;
        } else {
            return Settings.Secure.getString(contentResolver, key);
        }
    }

    public static String getSerial() {
        boolean isSystemAPI = !hasSerial;
        if (isSystemAPI) {
            lastSerial = Build.SERIAL;
            hasSerial = true;
        }

        printCall("getSerial", isSystemAPI, lastSerial);
        return lastSerial;
    }

    public static String getModel() {
        boolean isSystemAPI = !hasDeviceModel;
        if (isSystemAPI) {
            lastDeviceModel = Build.MODEL;
            hasDeviceModel = true;
        }

        printCall("getModel", isSystemAPI, lastDeviceModel);
        return lastDeviceModel;
    }

    public static String getMacAddr(WifiInfo wifiInfo){
        boolean isSystemAPI = !hasMacAddr;
        if (isSystemAPI) {
            lastMacAddr = wifiInfo.getMacAddress();
            hasMacAddr = true;
        }

        printCall("getMacAddr", isSystemAPI, lastMacAddr);
        return lastMacAddr;
    }

    public static String getSSID(WifiInfo wifiInfo){
        boolean isSystemAPI = !hasSSID;
        if (isSystemAPI) {
            // Later calls ignore the wifiInfo passed in. After a first call on one network,
            // calling again with another network's WifiInfo still returns the first SSID.
            lastSSID = wifiInfo.getSSID();
            hasSSID = true;
        }

        printCall("getSSID", isSystemAPI, lastSSID);
        return lastSSID;
    }

    public static String getBSSID(WifiInfo wifiInfo){
        boolean isSystemAPI = !hasBSSID;
        if (isSystemAPI) {
            lastBSSID = wifiInfo.getBSSID();
            hasBSSID = true;
        }

        printCall("getBSSID", isSystemAPI, lastBSSID);
        return lastBSSID;
    }

    public static String getExtraInfo(NetworkInfo networkInfo){
        boolean isSystemAPI = !hasExtraInfo;
        if (isSystemAPI) {
            lastExtraInfo = networkInfo.getExtraInfo();
            hasExtraInfo = true;
        }

        printCall("getExtraInfo", isSystemAPI, lastExtraInfo);
        return lastExtraInfo;
    }
    /**
     * isSystemAPI separates a fresh read from a cache hit; the value itself is written to the
     * debug log in both cases.
     */
    private static void printCall(String method, boolean isSystemAPI, String value) {
        if (isSystemAPI) {
            Log.d(TAG, String.format("Call systemAPI: %s, value: %s", method, value));
        } else {
            Log.d(TAG, String.format("Use cache: %s, value: %s", method, value));
        }
    }
}
