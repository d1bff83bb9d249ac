/*
 * Tests GameAdaptionManager and AMTServiceManager, which pick one performance service for the game
 * and pass its queries and controls to it. A test first sets up a device: a bindable
 * CosaAMTService for the brand set in config, the standard AMTServer found by intent action, or
 * the system thermal service for ADPF. It then calls prepare, which searches for a service whose
 * bind may answer on the main looper, and calls init before any query. newProcess resets the
 * static state the SDK keeps, since the chosen service and its flags would otherwise carry from
 * one test into the next.
 */
package com.belmeno.mgpa.selfadaption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IThermalService;
import android.os.Looper;
import android.os.PowerManager;

import com.belmeno.mgpa.selfadaption.amt.AdpfConfig;
import com.belmeno.mgpa.selfadaption.amt.AdpfService;
import com.belmeno.mgpa.selfadaption.amt.AppContext;
import com.belmeno.mgpa.selfadaption.amt.DeviceBrand;
import com.belmeno.mgpa.selfadaption.amt.ReflectiveInvoker;
import com.belmeno.mgpa.selfadaption.amt.SharedMemManager;
import com.belmeno.mgpa.selfadaption.amt.VaptPlatform;
import com.belmeno.mgpa.vendorsdk.AMTServer;
import com.oplus.cosa.gamemanagersdk.CosaAMTService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Performance adaption as the game calls it, on devices with and without the vendor services. */
@RunWith(RobolectricTestRunner.class)
public class GameAdaptionManagerTest {
    /**
     * This is the component the manager binds to for CosaAMTService. oppoDevice routes a bind to
     * it to the local service.
     */
    private static final ComponentName COSA =
            new ComponentName("com.oplus.cosa", "com.oplus.cosa.gamemanagersdk.CosaAMTService");

    private Application app;
    private GameAdaptionManager manager;

    /** Each test starts as a new app process would: the SDK's static state as at class load. */
    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // sAvailableAMTService holds the chosen service and hasInited the init flag. Both are
        // private, so they are reset by reflection.
        setStatic(AMTServiceManager.class, "sAvailableAMTService", null);
        setStatic(AMTServiceManager.class, "hasInited", false);
        SharedMemManager.instance = null;
        AppContext.application = null;
        DeviceBrand.manufacturer = null;
        // The AdpfConfig fields go back to the values these tests assume. A test that changes
        // headroomInterval would otherwise change later tests.
        AdpfConfig.enabled = false;
        AdpfConfig.headroomInterval = 30;
        AdpfConfig.forecastTime = 0;
        AdpfConfig.statusMessage = null;
        AdpfConfig.serviceList.clear();
        manager = new GameAdaptionManager();
    }

    @Test
    public void oppoDeviceServesIndicesThroughSharedMemory() throws Exception {
        CosaAMTService device = oppoDevice();
        // Before prepare no service has been chosen, so isSupported answers with
        // CLOUD_CONFIG_NOT_OPEN's code.
        assertEquals(ErrorCode.CLOUD_CONFIG_NOT_OPEN.getCode(), manager.isSupported());

        manager.prepare();
        // prepare only starts the bind. Its answer comes on the main looper, so the idle must run
        // before the platform is known.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AMTPlatformType.AMT_OPPO.getPlatType(), manager.isSupported());
        assertEquals(0, manager.init());
        device.writeIndex(SystemIndexId.CPU_FRAME_TIME, 16);
        // Values go through as written, negatives too, as the group query's 10002=-2 below shows.
        device.writeIndex(SystemIndexId.CPU_AVG_FREQ, -2);
        device.writeIndex(SystemIndexId.CPU_AVG_URATE, 73);
        device.writeIndex(SystemIndexId.GPU_AVG_URATE, 55);
        device.writeIndex(SystemIndexId.TEMP_SKIN, 41);

        SystemIndex[] one = {new SystemIndex()};
        assertEquals(0, manager.querySystemIndex(SystemIndexId.CPU_AVG_URATE, one));
        assertEquals(73, one[0].value0);
        SystemIndex[] group = {new SystemIndex(), new SystemIndex(), new SystemIndex()};
        // CPU_ALL_DATA fills the three slots in order with the CPU frame time, the average
        // frequency and the average usage rate. Each slot carries its own index id.
        assertEquals(0, manager.querySystemIndices(SystemIndexId.CPU_ALL_DATA, group));
        assertEquals("[10001=16, 10002=-2, 10003=73]", show(group));
        PerfReport report = new PerfReport();
        // The report takes its values from the same indices. platformSupport is 1 once a platform
        // has been chosen.
        assertEquals(0, manager.getPerfReport(report));
        assertEquals(1, report.platformSupport);
        assertEquals(73, report.cpuRate);
        assertEquals(55, report.gpuRate);
        assertEquals(41, report.curTemperature);
        assertEquals(16, report.cpuFrameTime);
    }

    @Test
    public void controlsReachTheOppoDevice() throws Exception {
        CosaAMTService device = oppoDevice();
        manager.prepare();
        shadowOf(Looper.getMainLooper()).idle();
        manager.init();

        assertEquals(0, manager.updateGameConfig(GameConfigId.TARGET_FPS, 60));
        // Ids and values pair up by position. Arrays of unequal length give
        // ERROR_AMT_UPDATE_GAME_DATA_NOT_MATCH's code.
        assertEquals(0, manager.updateGameConfig(new int[]{1, 2}, new int[]{10, 20}));
        assertEquals(ErrorCode.ERROR_AMT_UPDATE_GAME_DATA_NOT_MATCH.getCode(),
                manager.updateGameConfig(new int[]{1, 2}, new int[]{10}));
        assertEquals("{1=10, 2=20, " + GameConfigId.TARGET_FPS + "=60}", device.gameConfig.toString());
        // Two threads are registered and 101 is removed, so the device keeps only 102 and the
        // thread-list index counts 1 in value0.
        assertEquals(0, manager.registerCriticalThreads(0, new int[]{101, 102}));
        assertEquals(0, manager.unregisterThread(101));
        assertEquals("[102]", device.criticalThreads.toString());
        SystemIndex[] threads = {new SystemIndex()};
        manager.querySystemIndex(SystemIndexId.CRITICAL_THREAD_TID_LIST, threads);
        assertEquals(1, threads[0].value0);
        // Scenes start and stop by number: starting 3 and 5 and then stopping 3 leaves only 5
        // running.
        assertEquals(0, manager.startService(3));
        assertEquals(0, manager.startService(5));
        assertEquals(0, manager.stopService(3));
        assertEquals("[5]", device.runningScenes.toString());
        // The period is stored per service id on the device, here 33 for 1.
        assertEquals(0, manager.serServicePeriod(1, 33));
        assertEquals("{1=33}", device.periods.toString());
        assertEquals(90, manager.predictWorkload(1, 90, 40));
    }

    @Test
    public void releaseFreesSharedMemoryAndTheService() throws Exception {
        CosaAMTService device = oppoDevice();
        manager.prepare();
        shadowOf(Looper.getMainLooper()).idle();
        manager.init();
        assertTrue(device.initialized);

        // release shuts the device service down and frees the shared memory. Queries then answer
        // NOT_INITIALIZED until init runs again, and init works without another prepare.
        assertEquals(0, manager.release());

        assertFalse(device.initialized);
        assertEquals(ErrorCode.NOT_INITIALIZED.getCode(),
                manager.querySystemIndex(SystemIndexId.CPU_AVG_URATE, new SystemIndex[]{new SystemIndex()}));
        assertEquals(0, manager.init());
    }

    @Test
    public void standardAmtServerOfTheSystemIsFound() throws Exception {
        standardDevice();
        Listener listener = new Listener();

        // With no platform list, the check still finds the standard server. The listener hears
        // success and then finished, in that order.
        AMTServiceManager.checkAvailableService(app, null, listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("success AMT_STANDARD", "finished"), listener.events);
        // The check alone leaves the manager's init answering SERVICE_NA.
        assertEquals(ErrorCode.SERVICE_NA.getCode(), manager.init());
    }

    @Test
    public void unansweredBindMovesOnAfterOneSecond() throws Exception {
        // No CosaAMTService has been set up, so nothing answers the bind.
        Listener listener = new Listener();

        AMTServiceManager.checkAvailableService(app, new ArrayList<>(Arrays.asList(AMTPlatformType.AMT_OPPO)), listener);
        // The timeout runs on its own timer thread. The listener stays silent until then, and
        // sleeping past one second is enough without running the looper.
        assertTrue(listener.events.isEmpty());
        Thread.sleep(1500);

        assertEquals(Arrays.asList("finished"), listener.events);
        // After the timeout only finished has been heard, and no platform is chosen.
        assertEquals(AMTPlatformType.NONE, AMTServiceManager.getAvailableServiceType());
    }

    @Test
    public void bindsAnsweredAfterTheirTimeoutChangeNothing() throws Exception {
        standardDevice();
        oppoDevice();
        Listener listener = new Listener();

        // Both services exist, but their bind answers only arrive when the main looper runs. The
        // test holds that off until finished has come from the timeouts.
        AMTServiceManager.checkAvailableService(app, new ArrayList<>(Arrays.asList(
                AMTPlatformType.AMT_STANDARD, AMTPlatformType.AMT_OPPO)), listener);
        // both one-second timeouts run on their timer threads; the binds answer on the main looper after them
        for (int i = 0; i < 100 && !listener.events.contains("finished"); i++) Thread.sleep(100);
        // Now the late bind answers run. They must not add events or choose a platform.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("finished"), listener.events);
        assertEquals(AMTPlatformType.NONE, AMTServiceManager.getAvailableServiceType());
    }

    @Test
    public void vivoPermissionCheckStaysInForce() throws Exception {
        // With this brand value, prepare goes through the permission check, which fails here, so
        // no platform is chosen.
        manager.setConfigData(GameAdaptionManager.CONFIG_KEY_DEVICE_BRAND, "vivo");
        manager.prepare();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AMTPlatformType.NONE, AMTServiceManager.getAvailableServiceType());
        AdpfConfig.statusMessage = "some-code";
        // A direct VaptPlatform check still answers LICENSE_VERIFY_ERROR with a status message
        // set.
        assertEquals(ErrorCode.LICENSE_VERIFY_ERROR.getCode(), new VaptPlatform().isSupported());
    }

    @Test
    public void adpfAnswersThermalStatusFromTheSystem() throws Exception {
        PowerManager power = thermalService();
        // The ADPF search needs no looper idle; the next line checks its result right after
        // prepare.
        manager.prepare();

        assertEquals(AMTPlatformType.ADPF.getPlatType(), manager.isSupported());
        assertEquals(0, manager.init());
        SystemIndex[] thermal = {new SystemIndex()};
        // TEMP_ALL_DATA puts the thermal status in value0 and the headroom in value1 as a whole
        // number. The service answers 0.75, which comes back as 7500, so the scale is 10000.
        assertEquals(0, manager.querySystemIndices(SystemIndexId.TEMP_ALL_DATA, thermal));
        assertEquals(PowerManager.THERMAL_STATUS_MODERATE, thermal[0].value0);
        assertEquals(7500, thermal[0].value1);
        // startService with no argument registers one thermal status listener, and stopService
        // removes it.
        assertEquals(0, manager.startService());
        assertEquals(1, shadowOf(power).getThermalStatusListeners().size());
        assertEquals(0, manager.stopService());
        assertTrue(shadowOf(power).getThermalStatusListeners().isEmpty());
        assertEquals(0, manager.release());
        // release also drops the service's PowerManager reference.
        assertNull(((AdpfService) AMTServiceManager.getAvailableAMTService()).powerManager);
    }

    @Test
    public void adpfIsFoundWithAHeadroomIntervalOfSeveralHundredMs() throws Exception {
        thermalService();
        // With 500 ms between headroom reads, the search must still report success before
        // checkAvailableService returns.
        AdpfConfig.headroomInterval = 500;
        Listener listener = new Listener();

        AMTServiceManager.checkAvailableService(app, new ArrayList<>(Arrays.asList(AMTPlatformType.ADPF)), listener);

        assertEquals(Arrays.asList("success ADPF"), listener.events);
    }

    @Test
    public void adpfReleaseStopsItsWorkUntilInitedAgain() throws Exception {
        PowerManager power = thermalService();
        manager.prepare();
        manager.init();
        manager.startService();

        // After release the listener is gone and queries fail. init and startService then work
        // again on the same service without another prepare.
        assertEquals(0, manager.release());
        assertTrue(shadowOf(power).getThermalStatusListeners().isEmpty());
        assertEquals(ErrorCode.NOT_INITIALIZED.getCode(),
                manager.querySystemIndices(SystemIndexId.TEMP_ALL_DATA, new SystemIndex[]{new SystemIndex()}));
        assertEquals(0, manager.init());
        assertEquals(0, manager.startService());
        assertEquals(1, shadowOf(power).getThermalStatusListeners().size());
    }

    @Test
    public void wrapperOfANullResultHashesAndCompares() {
        // getAshmem on a new AdpfService gives a wrapper around a null result.
        ReflectiveInvoker none = new ReflectiveInvoker(AdpfService.class, new AdpfService()).callMethod("getAshmem");

        // A wrapper of null must work as a set member. It equals another wrapper of null whatever
        // its declared type, and differs from a wrapper of a real value.
        assertTrue(new HashSet<>(Arrays.asList(none)).contains(none));
        assertFalse(none.equals(new ReflectiveInvoker(String.class, "x")));
        assertTrue(none.equals(new ReflectiveInvoker(Object.class, null)));
    }

    /** The system's thermal service: headroom 0.75 for a forecast of 0 to 60 s, else NaN; status moderate. */
    private PowerManager thermalService() {
        // It is registered under the thermal service name, so PowerManager's headroom calls reach
        // this object.
        ShadowServiceManager.addBinderService(Context.THERMAL_SERVICE, IThermalService.class, new IThermalService.Default() {
            @Override
            public float getThermalHeadroom(int forecastSeconds) {
                return forecastSeconds >= 0 && forecastSeconds <= 60 ? 0.75f : Float.NaN;
            }
        });
        PowerManager power = app.getSystemService(PowerManager.class);
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        // The main looper runs one second of its clock before the test uses the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return power;
    }

    /** The system has the standard AMT server: a system package's service found by its action. */
    private void standardDevice() {
        ComponentName server = new ComponentName("com.belmeno.mgpa.vendorsdk", AMTServer.class.getName());
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = server.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = server.getPackageName();
        // FLAG_SYSTEM marks the package as a system app. The server is then registered by
        // component, by an intent filter on its action, and for binding.
        pkg.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(server);
        shadowOf(app.getPackageManager()).addIntentFilterForService(server, new IntentFilter("com.belmeno.mgpa.AMT_SERVER"));
        // A bind to that action and component returns the AMTServer's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.belmeno.mgpa.AMT_SERVER").setComponent(server), server,
                Robolectric.setupService(AMTServer.class).onBind(null));
    }

    /** The device has the COSA service: binding to its component reaches it. */
    private CosaAMTService oppoDevice() {
        // The brand goes in through the manager's config call, the way the game would set it.
        manager.setConfigData(GameAdaptionManager.CONFIG_KEY_DEVICE_BRAND, "OPPO");
        CosaAMTService device = Robolectric.setupService(CosaAMTService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(COSA), COSA, device.onBind(null));
        return device;
    }

    /**
     * Prints each index as id=value0 in array order, so a whole group can be compared as one
     * string.
     */
    private static String show(SystemIndex[] indices) {
        List<String> parts = new ArrayList<>();
        for (SystemIndex index : indices) {
            parts.add(index.indexId + "=" + index.value0);
        }
        return parts.toString();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver makes this set the static field.
        field.set(null, value);
    }

    /**
     * Records the callbacks in the order they come, as short strings that the tests compare as a
     * whole list.
     */
    private static class Listener implements IServerConnectListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onConnectFail() {
            events.add("fail");
        }

        @Override
        public void onConnectSuccess(AMTPlatformType type) {
            events.add("success " + type);
        }

        @Override
        public void onConnectLost() {
            events.add("lost");
        }

        @Override
        public void onConnectFinished() {
            events.add("finished");
        }
    }
}
