/*
 * Calls the flutter_qapm channel from the Dart side of fresh engines and checks what each probe
 * answers, faking device state through Robolectric's shadows before each call. The call helper
 * fails on any method the plugin leaves unanswered or unimplemented, so every probe named here
 * must exist. The stall test also reads the calls the plugin sends back to Dart, which is how
 * reportStack payloads are seen.
 */
package com.alletia.flutter_qapm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.alletia.flutter.im.EngineMgr;
import com.alletia.meemo.utils.SocialEnv;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FlutterQAPMPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Object call(DartExecutor dart, String method) {
        return call(dart, method, null);
    }

    private Object call(DartExecutor dart, String method, Object arguments) {
        DartExecutor.DartReply r = dart.invokeFromDart("flutter_qapm", method, arguments);
        // The method name is the failure message, so a missing handler names itself.
        assertTrue(method, r.replied && !r.notImplemented);
        return r.result;
    }

    /**
     * Goes through Number because the reply may carry an Integer or a Long for the same key.
     */
    private static long number(Map<?, ?> map, String key) {
        return ((Number) map.get(key)).longValue();
    }

    @Test
    public void probesAnswerOverTheChannel() {
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, call(dart, "getPlatformVersion"));
        assertEquals(Boolean.class, call(dart, "isVpnActive").getClass());
        Map<?, ?> monitor = (Map<?, ?>) call(dart, "syncEngineMonitor");
        assertTrue(monitor.keySet().containsAll(List.of("basic", "beginLaunch", "endLaunch")));
        String id = (String) call(dart, "getBuildId");
        assertEquals(36, id.length());
        // The id is not cached: each call yields a fresh 36-character value.
        assertNotEquals(id, call(dart, "getBuildId"));
        assertTrue(dart.invokeFromDart("flutter_qapm", "unknown", null).notImplemented);
    }

    @Test
    public void aDeviceBuiltWithTestKeysIsRootedAndAReleaseBuildOnThisMachineIsNot() {
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();
        ShadowBuild.setTags("release-keys");
        assertEquals(false, call(dart, "isJailBroken"));
        // Only the build tags change between the two calls, so the test-keys tag alone turns the
        // answer to true.
        ShadowBuild.setTags("test-keys");
        assertEquals(true, call(dart, "isJailBroken"));
    }

    @Test
    public void anEmulatorFingerprintIsNoRealDevice() {
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();
        ShadowBuild.setFingerprint("google/walleye/walleye:8.1.0/OPM1/4479392:user/release-keys");
        ShadowBuild.setModel("Pixel 2");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("google");
        ShadowBuild.setDevice("walleye");
        ShadowBuild.setProduct("walleye");
        ShadowBuild.setHardware("walleye");
        assertEquals(true, call(dart, "isRealDevice"));
        // All other build fields stay as set above, so swapping only the fingerprint turns the
        // answer to false.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        assertEquals(false, call(dart, "isRealDevice"));
    }

    @Test
    public void isAppForegroundFollowsTheMainProcessImportance() {
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = app.getPackageName();
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The process is named after the package so it is taken as the app's own process; the list
        // is set again after each change to its importance.
        shadowOf(am).setProcesses(List.of(p));
        assertEquals(true, call(dart, "isAppForeground"));
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(List.of(p));
        assertEquals(false, call(dart, "isAppForeground"));
    }

    @Test
    public void theEngineMonitorAnswersTheEngineTheProgramStartedAndTheLaunchScenes() {
        long before = System.currentTimeMillis();
        // The scene name club$home,1 is later read under the key clubhome1, with '$' and ','
        // dropped.
        FlutterQAPM.beginLaunchScene("club$home,1");
        DartExecutor dart = EngineMgr.INSTANCE.preInit(app, "/").getDartExecutor();
        FlutterQAPM.endLaunchScene("club$home,1");

        // each call answers the next engine in init order: the program's engine, the newest, comes last
        Map<?, ?> monitor = (Map<?, ?>) call(dart, "syncEngineMonitor");
        Map<?, ?> basic = Map.of();
        // Loops until a reply has an empty basic section, keeping the last non-empty one, which
        // belongs to the newest engine. monitor then holds that final reply, whose launch maps are
        // read below.
        while (!((Map<?, ?>) monitor.get("basic")).isEmpty()) {
            basic = (Map<?, ?>) monitor.get("basic");
            monitor = (Map<?, ?>) call(dart, "syncEngineMonitor");
        }
        // The engine name is default followed by the engine count, for example default3 when
        // engineCount is 3.
        assertEquals("default" + number(basic, "engineCount"), basic.get("engineName"));
        // Init begin, init end and engine start must come in that order, all after the test began.
        assertTrue(before <= number(basic, "initBeginTime"));
        assertTrue(number(basic, "initBeginTime") <= number(basic, "initEndTime"));
        assertTrue(number(basic, "initEndTime") <= number(basic, "engineStartTime"));
        long begin = number((Map<?, ?>) monitor.get("beginLaunch"), "clubhome1");
        assertTrue(before <= begin && begin <= number((Map<?, ?>) monitor.get("endLaunch"), "clubhome1"));
    }

    private static List<Map<?, ?>> stalls(DartExecutor dart) {
        // Only reportStack calls whose stack mentions slowDartWork count, so stalls caused by
        // anything else on the main thread are ignored.
        return dart.methodCallsToDart("flutter_qapm").stream().filter(c -> c.method.equals("reportStack"))
                .map(c -> (Map<?, ?>) c.arguments()).filter(a -> a.get("stack").toString().contains("slowDartWork"))
                .collect(Collectors.toList());
    }

    private static void slowDartWork() {
        try {
            // Blocks the main thread for 500 ms; an interrupt fails the test instead of cutting
            // the stall short.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aStallOfTheUiThreadReachesDartWithItsStackAndCountUntilTheMonitorStops() throws Exception {
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();
        assertNull(call(dart, "syncTimeStamp", Map.of("timestamp", System.currentTimeMillis())));
        assertNull(call(dart, "startSlowFunctionMonitor", Map.of("interval", 20.0, "threshold", 150.0)));
        Handler ui = new Handler(Looper.getMainLooper());
        ui.post(FlutterQAPMPluginTest::slowDartWork);
        SocialEnv.INSTANCE.waitFor(30_000, () -> !stalls(dart).isEmpty());
        // The 500 ms stall is over three times the 150 threshold, and the report's count must be
        // above one.
        assertTrue(number(stalls(dart).get(0), "count") > 1);

        assertNull(call(dart, "stopSlowFunctionMonitor"));
        // Drains anything already queued on the main looper so the count taken next is final.
        shadowOf(Looper.getMainLooper()).idle();
        int reported = stalls(dart).size();
        ui.post(FlutterQAPMPluginTest::slowDartWork);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives a still-running monitor time to sample the second stall; the count must not grow.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reported, stalls(dart).size());
    }
}
