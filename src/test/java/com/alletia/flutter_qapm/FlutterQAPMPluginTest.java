package com.alletia.flutter_qapm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlutterQAPMPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Object call(DartExecutor dart, String method) {
        DartExecutor.DartReply r = dart.invokeFromDart("flutter_qapm", method, null);
        assertTrue(method, r.replied && !r.notImplemented);
        return r.result;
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
        assertNotEquals(id, call(dart, "getBuildId"));
        assertTrue(dart.invokeFromDart("flutter_qapm", "unknown", null).notImplemented);
    }

    @Test
    public void aDeviceBuiltWithTestKeysIsRootedAndAReleaseBuildOnThisMachineIsNot() {
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();
        ShadowBuild.setTags("release-keys");
        assertEquals(false, call(dart, "isJailBroken"));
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
        shadowOf(am).setProcesses(List.of(p));
        assertEquals(true, call(dart, "isAppForeground"));
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(List.of(p));
        assertEquals(false, call(dart, "isAppForeground"));
    }
}
