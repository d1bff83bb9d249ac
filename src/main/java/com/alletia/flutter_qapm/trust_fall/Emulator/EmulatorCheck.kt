/*
 * Guesses whether the app runs on an emulator by matching build properties and the device model
 * against known emulator markers.
 */
package com.alletia.flutter_qapm.trust_fall.Emulator

import android.os.Build
import com.tencent.lolm.PrivacyUtils

object EmulatorCheck {
    fun isEmulator(): Boolean {
        // True if any marker matches; BRAND and DEVICE must both start with generic, because &&
        // binds tighter than ||.
        return (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || PrivacyUtils.getModel().contains("google_sdk")
                || PrivacyUtils.getModel().contains("Emulator")
                || PrivacyUtils.getModel().contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk" == Build.PRODUCT);
    }
}
