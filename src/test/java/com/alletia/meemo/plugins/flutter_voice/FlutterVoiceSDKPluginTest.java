/*
 * Drives the voice plugin's method channel from a Flutter engine hosted by Robolectric. Each call
 * is made the way Dart would make it, and the calls the plugin sends back are read from the
 * executor. One test moves the engine's plugins to a fresh activity, as a configuration change
 * does, and checks that init then hands GCloudVoiceEngine that activity. The other test runs init,
 * two record/stop pairs and destroy in order. Answers to Dart only appear once the main looper has
 * been idled, so poll sits between every step that triggers a callback and the assertion that
 * reads it.
 */
package com.alletia.meemo.plugins.flutter_voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.gcloudsdk.gcloud.voice.GCloudVoiceEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class FlutterVoiceSDKPluginTest {
    private static final String CHANNEL = "plugins.meemo.sirius/flutter_voice";

    /**
     * Turns alternating key/value varargs into an argument map, so args("seq", 7) gives {seq=7}.
     * Keys must be Strings or the cast throws, and an odd count throws
     * ArrayIndexOutOfBoundsException on the missing last value.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Advances the main looper by 400 ms of scheduled time, so callbacks posted within that window
     * run before the next assertion.
     */
    private static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void initAfterAConfigurationChangeGivesTheEngineTheNewActivity() {
        FlutterEngine engine = Robolectric.buildActivity(FlutterActivity.class).setup().get().getFlutterEngine();
        // the screen turns: the engine's plugins leave the old activity and are given the new one
        engine.getPlugins().detachFromActivityForConfigChanges();
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        engine.getPlugins().attachToActivity(recreated);
        assertEquals(true, engine.getDartExecutor().invokeFromDart(CHANNEL, "init", args("server_info", "udp://voice.local:10001",
                "appid", "app", "app_key", "key", "user_id", "u1", "is_overseas", true)).result);
        // The engine's activity must be the recreated one and not the FlutterActivity built first,
        // which shows that init used the activity attached last.
        assertSame(recreated, GCloudVoiceEngine.getInstance().getActivity());
    }

    @Test
    public void recordsGiveTheirResultsToDartUntilDestroy() {
        DartExecutor dart = Robolectric.buildActivity(FlutterActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        assertEquals(true, dart.invokeFromDart(CHANNEL, "init", args("server_info", "udp://voice.local:10001",
                "appid", "app", "app_key", "key", "user_id", "u1", "is_overseas", true)).result);
        poll(); // the message key arrives through the engine's poll

        // The record/stop pair must give exactly one call to Dart, onRsttResult, carrying the seq
        // given at start (7) and the code 0xA001.
        assertEquals(true, dart.invokeFromDart(CHANNEL, "rsttRecord", args("seq", 7, "srcLang", 1, "destLang", 2)).result);
        assertEquals(true, dart.invokeFromDart(CHANNEL, "stop", null).result);
        poll();
        // methodCallsToDart returns every call sent on the channel so far. The list grows from 1
        // to 2 across the test, and the newest call is at index 1.
        List<MethodCall> calls = dart.methodCallsToDart(CHANNEL);
        assertEquals(1, calls.size());
        assertEquals("onRsttResult", calls.get(0).method);
        assertEquals(7, (int) calls.get(0).argument("seq"));
        assertEquals(0xA001, (int) calls.get(0).argument("code"));

        assertEquals(true, dart.invokeFromDart(CHANNEL, "mainlandRecord", args("seq", 8)).result);
        assertEquals(true, dart.invokeFromDart(CHANNEL, "mainlandStopRecord", null).result);
        poll();
        calls = dart.methodCallsToDart(CHANNEL);
        assertEquals(2, calls.size());
        assertEquals("OnStreamSpeechToText", calls.get(1).method);
        assertEquals(8, (int) calls.get(1).argument("seq"));
        assertEquals(0x5001, (int) calls.get(1).argument("code"));

        assertEquals(true, dart.invokeFromDart(CHANNEL, "destroy", null).result);
        // the engine is released: a new record cannot start
        assertEquals(false, dart.invokeFromDart(CHANNEL, "rsttRecord", args("seq", 9, "srcLang", 1, "destLang", 2)).result);
    }
}
