package com.alletia.meemo.deviceinfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemory.class)
public class DeviceInfoPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static DartExecutor.DartReply await(DartExecutor.DartReply reply) throws InterruptedException {
        for (int i = 0; i < 1000 && !reply.replied; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }

    @Test
    public void realTimeInfoIsComputedFromTheDevicesMemoryAndAnUnknownMethodIsNotImplemented() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 6L * 1024 * 1024 * 1024;
        mi.availMem = 2L * 1024 * 1024 * 1024;
        mi.threshold = 512L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();

        Map<?, ?> info = (Map<?, ?>) await(dart.invokeFromDart("deviceinfo", "getDeviceRealTimeInfo", null)).result;
        assertEquals(6144, info.get("sysMem"));
        assertEquals(2048, info.get("sysAvailMem"));
        assertEquals(512L, info.get("threshold"));
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), info.get("sdk_int"));
        assertTrue((Integer) info.get("availInternSize") >= 0);
        Runtime rt = Runtime.getRuntime();
        assertTrue((Integer) info.get("appMem") > 0 && (Integer) info.get("appMem") <= rt.totalMemory() / (1024 * 1024));

        assertTrue(dart.invokeFromDart("deviceinfo", "getBatteryInfo", null).notImplemented);
    }

    @Test
    public void baseInfoHoldsThisMachinesMemoryCpusAndFrequencies() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 8L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();

        Map<?, ?> info = (Map<?, ?>) await(dart.invokeFromDart("deviceinfo", "getDeviceBaseInfo", null)).result;
        assertEquals(8192, info.get("sysMem"));
        assertEquals(Runtime.getRuntime().availableProcessors(), info.get("cpuNum"));
        assertTrue((Integer) info.get("maxFreq") >= (Integer) info.get("minFreq"));
        assertTrue((Integer) info.get("minFreq") > 0 && (Integer) info.get("curFreq") > 0);
        assertEquals(android.os.Build.MODEL, info.get("model"));
        assertEquals(android.os.Build.BRAND, info.get("brand"));
        assertFalse(((String) info.get("hardware")).isEmpty());
        assertTrue((Integer) info.get("internSize") >= 0);
    }
}
