/*
 * Drives the "foreground_service" channel from Dart. startService must start ForegroundService,
 * whose manifest declares the special-use type and permission, and creating that service must post
 * its foreground notification. stopService must stop it, and getPlatformVersion must return
 * "Android " plus the release.
 */
package com.alletia.meemo.foreground_service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServicePluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startServiceFromDartRunsTheServiceInTheForegroundAndStopServiceStopsIt() throws Exception {
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();

        DartExecutor.DartReply start = dart.invokeFromDart("foreground_service", "startService", null);
        // replied is checked without idling the looper, so the handler must answer synchronously.
        assertTrue(start.replied);
        // Robolectric only records the start; the service is created by hand further down.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        // from API 34 a device lets the service into the foreground only with its type and that type's permission
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                app.getPackageManager().getServiceInfo(started.getComponent(), 0).getForegroundServiceType());
        assertTrue(java.util.Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains("android.permission.FOREGROUND_SERVICE_SPECIAL_USE"));
        // The service is built from the recorded intent, so its onCreate sees exactly what the
        // plugin sent.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Club", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("meemo_foreground_service", n.getChannelId());

        DartExecutor.DartReply stop = dart.invokeFromDart("foreground_service", "stopService", null);
        assertTrue(stop.replied);
        // Stopping is checked through the recorded stop intent, again by class name.
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        assertEquals("Android " + android.os.Build.VERSION.RELEASE,
                dart.invokeFromDart("foreground_service", "getPlatformVersion", null).result);
    }
}
