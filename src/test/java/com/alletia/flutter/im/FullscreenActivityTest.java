/*
 * Checks FullscreenActivity as a Flutter screen with its own engine. On setup it shows a
 * FullScreen toast, sets the fullscreen window flag and runs the main entrypoint at the intent's
 * route. It also registers ForegroundServicePlugin, which answers getPlatformVersion. Destroying
 * the activity destroys the engine, and the channel then reports not implemented.
 * EngineMgr.preInit is checked to start one engine at the first caller's route, return that engine
 * to later callers, and cache it under MEEMO_SDK.
 */
package com.alletia.flutter.im;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.WindowManager;

import com.alletia.meemo.foreground_service.ForegroundServicePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    @Test
    public void theFullScreenClubRunsDartWithTheProgramsPluginsAndDestroysItsEngineWithIt() {
        // A new-engine intent makes the activity create its own engine instead of taking a cached
        // one, which is why destroying the activity must destroy it.
        Intent intent = new FlutterActivity.NewEngineIntentBuilder(FullscreenActivity.class)
                .initialRoute("/club?tab=1").build(RuntimeEnvironment.getApplication());
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
        FullscreenActivity activity = controller.get();

        assertEquals("FullScreen", ShadowToast.getTextOfLatestToast());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        FlutterEngine engine = activity.getFlutterEngine();
        assertEquals("main", engine.getDartExecutor().getEntrypoint().dartEntrypointFunctionName);
        assertEquals("/club?tab=1", engine.getDartExecutor().methodCallsToDart("flutter/navigation").get(0).arguments);
        assertTrue(engine.getPlugins().has(ForegroundServicePlugin.class));
        // The plugin answers with "Android " followed by Build.VERSION.RELEASE.
        assertEquals("Android " + android.os.Build.VERSION.RELEASE,
                engine.getDartExecutor().invokeFromDart("foreground_service", "getPlatformVersion", null).result);

        controller.pause().stop().destroy();
        assertTrue(engine.isDestroyed());
        assertTrue(engine.getDartExecutor().invokeFromDart("foreground_service", "getPlatformVersion", null).notImplemented);
    }

    @Test
    public void thePreInitEngineStartsAtTheCallersRouteAndIsSharedAndCachedForTheClub() {
        FlutterEngine first = EngineMgr.INSTANCE.preInit(RuntimeEnvironment.getApplication(), "/club?tab=2");
        assertEquals("/club?tab=2", first.getDartExecutor().methodCallsToDart("flutter/navigation").get(0).arguments);
        // A later call with another route gets back the same running engine rather than a new one.
        assertSame(first, EngineMgr.INSTANCE.preInit(RuntimeEnvironment.getApplication(), "/"));
        assertSame(first, FlutterEngineCache.getInstance().get(EngineMgr.MEEMO_SDK));
        assertTrue(first.getDartExecutor().isExecutingDart());
    }
}
