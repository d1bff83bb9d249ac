/*
 * getMemoryInfo fills total and available memory from /proc/meminfo through meminfo.
 * getProcessMemoryInfo returns one Debug.MemoryInfo per requested pid. Every other ActivityManager
 * call keeps ShadowActivityManager's behaviour.
 */
package com.alletia.meemo.deviceinfo;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Host stand-in (the Android host's ActivityManager, for every run): Robolectric's ActivityManager
 * answers getMemoryInfo with 0 and getProcessMemoryInfo with null, which a device never does. Here
 * the device's total and available memory are this machine's (/proc/meminfo MemTotal and
 * MemAvailable), and each process gets the memory this JVM uses, in kB.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
    @Implementation
    protected void getMemoryInfo(ActivityManager.MemoryInfo outInfo) {
        outInfo.totalMem = meminfo("MemTotal:");
        outInfo.availMem = meminfo("MemAvailable:");
    }

    /** The /proc/meminfo value of the given key, in bytes (0 if this machine has no such line). */
    private static long meminfo(String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith(key)) {
                    // The text after the key, minus "kB" and spaces, is parsed and converted to
                    // bytes. For example, "MemAvailable:   8123456 kB" becomes 8123456 * 1024.
                    return Long.parseLong(line.substring(key.length()).replace("kB", "").trim()) * 1024;
                }
            }
        } catch (IOException e) {
            // A read failure is only printed, and the method falls through to 0.
            e.printStackTrace();
        }
        return 0;
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        // An empty pid array gives an empty result.
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        Runtime rt = Runtime.getRuntime();
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Every pid gets the same figure: the JVM's used heap, total minus free, in kB.
            infos[i].dalvikPss = (int) ((rt.totalMemory() - rt.freeMemory()) / 1024);
        }
        return infos;
    }
}
