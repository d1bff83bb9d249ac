/*
 * Thin platform wrappers: the running API level may differ from the target level read from the
 * app's info, and GetSP opens the same private file named lgame on every call.
 */
package com.tencent.lolm;

import android.content.SharedPreferences;
import android.os.Build;

/**
 * Levels and storage the launcher activity reads: the device's API level, the app's target level,
 * and the preferences that remember which permissions were already requested.
 */
public class lgameCustom extends lgameFeatureLifeCycle {

    public int GetAndroidSDKLevel() {
        return Build.VERSION.SDK_INT;
    }

    public int GetAndroidTargetSDKLevel() {
        return getApplicationInfo().targetSdkVersion;
    }

    public SharedPreferences GetSP() {
        return getSharedPreferences("lgame", MODE_PRIVATE);
    }
}
