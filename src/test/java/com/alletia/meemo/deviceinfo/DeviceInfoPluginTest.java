/*
 * Tests that the "deviceinfo" method channel, called as Dart would call it through a
 * FlutterEngine's DartExecutor, reports this machine's real memory, disk, CPU and build figures.
 * Each reply map is compared with values the test reads itself from /proc/meminfo, the file
 * system, the JVM runtime and Build. Free-space figures are compared within 256 MB, because they
 * change while the test runs.
 */
package com.alletia.meemo.deviceinfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 1024 * 1024 bytes, the divisor that turns byte counts into the MB the plugin reports.
     */
    private static final long MB = 1024 * 1024;

    /** This machine's memory in MB, from /proc/meminfo. */
    static int memTotalMb() throws Exception {
        // get() throws if no MemTotal line exists. Stripping every non-digit from "MemTotal:
        // 16315488 kB" leaves 16315488 kB, and dividing by 1024 gives 15933 MB.
        String line = Files.readAllLines(Paths.get("/proc/meminfo")).stream()
                .filter(l -> l.startsWith("MemTotal:")).findFirst().get();
        return (int) (Long.parseLong(line.replaceAll("\\D", "")) / 1024);
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 s in total, and idles the main looper
     * each time so that replies posted there run. On timeout it still returns the reply, and its
     * result is then unset.
     */
    static DartExecutor.DartReply await(DartExecutor.DartReply reply) throws InterruptedException {
        for (int i = 0; i < 1000 && !reply.replied; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply;
    }

    @Test
    public void realTimeInfoHoldsThisMachinesMemoryAndDiskAndAnUnknownMethodIsNotImplemented() throws Exception {
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();

        Map<?, ?> info = (Map<?, ?>) await(dart.invokeFromDart("deviceinfo", "getDeviceRealTimeInfo", null)).result;
        assertEquals(memTotalMb(), info.get("sysMem"));
        // Available memory must be positive and no larger than the total.
        assertTrue((Integer) info.get("sysAvailMem") > 0 && (Integer) info.get("sysAvailMem") <= memTotalMb());
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), info.get("sdk_int"));
        // free space moves with other writers on this machine: within 256 MB of it
        assertEquals(new File("/").getUsableSpace() / MB, (Integer) info.get("availInternSize"), 256);
        assertEquals(Environment.getExternalStorageDirectory().getUsableSpace() / MB, (Integer) info.get("availSDSize"), 256);
        Runtime rt = Runtime.getRuntime();
        // The app's memory must fit within the JVM's current heap, in MB.
        assertTrue((Integer) info.get("appMem") > 0 && (Integer) info.get("appMem") <= rt.totalMemory() / (1024 * 1024));

        // An unknown method answers notImplemented at once, without waiting.
        assertTrue(dart.invokeFromDart("deviceinfo", "getBatteryInfo", null).notImplemented);
    }

    @Test
    public void baseInfoHoldsThisMachinesMemoryDisksCpusAndFrequencies() throws Exception {
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();

        Map<?, ?> info = (Map<?, ?>) await(dart.invokeFromDart("deviceinfo", "getDeviceBaseInfo", null)).result;
        assertEquals(memTotalMb(), info.get("sysMem"));
        // the device's /data is not on this machine: its disk is the one at /
        assertEquals((int) (new File("/").getTotalSpace() / MB), info.get("internSize"));
        assertEquals((int) (Environment.getExternalStorageDirectory().getTotalSpace() / MB), info.get("sdSize"));
        assertEquals(Runtime.getRuntime().availableProcessors(), info.get("cpuNum"));
        // The frequencies must be ordered, and the minimum and current ones positive.
        assertTrue((Integer) info.get("maxFreq") >= (Integer) info.get("minFreq"));
        assertTrue((Integer) info.get("minFreq") > 0 && (Integer) info.get("curFreq") > 0);
        assertEquals(android.os.Build.MODEL, info.get("model"));
        assertEquals(android.os.Build.BRAND, info.get("brand"));
        assertFalse(((String) info.get("hardware")).isEmpty());
    }
}
