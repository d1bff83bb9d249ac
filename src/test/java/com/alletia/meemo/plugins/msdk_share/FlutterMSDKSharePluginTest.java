/*
 * Exercises the share plugin's method channel on a Flutter engine hosted by Robolectric. While an
 * activity is attached, each share returns true and adds one MSDKFriend.Delivery to a static list.
 * The tests read that list, the activity MSDKPlatform holds, and MSDKSensitive's collection flag.
 * A configuration change is simulated by detaching the engine's plugins and attaching a new
 * activity before the next call. Destroying the activity turns later shares into false answers
 * that deliver nothing.
 */
package com.alletia.meemo.plugins.msdk_share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.friend.MSDKFriend;
import com.tencent.gcloud.msdk.api.sensitive.MSDKSensitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class FlutterMSDKSharePluginTest {
    private static final String CHANNEL = "plugins.meemo.sirius/flutter_msdk_share";

    /**
     * Turns alternating key/value varargs into an argument map. Keys must be Strings, and an odd
     * count throws ArrayIndexOutOfBoundsException on the missing last value.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void afterAConfigurationChangeSharesStartFromTheNewActivity() {
        FlutterEngine engine = Robolectric.buildActivity(FlutterActivity.class).setup().get().getFlutterEngine();
        DartExecutor dart = engine.getDartExecutor();
        // The first share runs while the original activity is attached. The later assertSame
        // therefore shows the platform's activity is replaced after reattaching, not fixed by the
        // first call.
        assertEquals(true, dart.invokeFromDart(CHANNEL, "shareLink", args("link", "https://club.example/p/1",
                "channel", "QQ", "moment", false, "type", -1)).result);
        // the screen turns: the engine's plugins leave the old activity and are given the new one
        engine.getPlugins().detachFromActivityForConfigChanges();
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        engine.getPlugins().attachToActivity(recreated);
        assertEquals(true, dart.invokeFromDart(CHANNEL, "shareLink", args("link", "https://club.example/p/2",
                "channel", "QQ", "moment", false, "type", -1)).result);
        assertSame(recreated, MSDKPlatform.getActivity());
    }

    @Test
    public void sensitiveInfoIsCollectedOnlyWhileTheCallerAllowsIt() {
        DartExecutor dart = Robolectric.buildActivity(FlutterActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // collectSensitive is applied per call: true turns the flag on and false turns it off. A
        // shareSilent call without the key leaves it off, so an absent key does not switch
        // collection back on.
        dart.invokeFromDart(CHANNEL, "shareLink", args("link", "https://club.example/p/1", "channel", "QQ",
                "moment", false, "type", -1, "collectSensitive", true));
        assertTrue(MSDKSensitive.couldCollectSensitiveInfo());
        dart.invokeFromDart(CHANNEL, "shareLink", args("link", "https://club.example/p/1", "channel", "QQ",
                "moment", false, "type", -1, "collectSensitive", false));
        assertFalse(MSDKSensitive.couldCollectSensitiveInfo());
        dart.invokeFromDart(CHANNEL, "shareSilent", args("gopenid", "g1", "link", "https://club.example/p/3",
                "title", "s", "desc", "d", "imagePath", "/img.png", "gameTag", "tag1"));
        assertFalse(MSDKSensitive.couldCollectSensitiveInfo());
    }

    @Test
    public void sharesReachTheirChannelsWhileAnActivityIsAttached() {
        // delivered is static and shared by every test in the JVM, so it is cleared here for the
        // size counts to start at 0.
        MSDKFriend.delivered.clear();
        ActivityController<FlutterActivity> activity = Robolectric.buildActivity(FlutterActivity.class).setup();
        DartExecutor dart = activity.get().getFlutterEngine().getDartExecutor();
        // The extra is put on the intent before the activity is destroyed at the end, and the same
        // executor keeps being used after that destroy.
        activity.get().getIntent().putExtra("destroy_engine_with_activity", false);

        assertEquals(true, dart.invokeFromDart(CHANNEL, "shareLink", args("link", "https://club.example/p/1",
                "channel", "QQ", "title", "t", "moment", false, "type", -1)).result);
        assertEquals(true, dart.invokeFromDart(CHANNEL, "shareWeChatMiniApp", args("link", "https://club.example/p/2",
                "title", "mini", "thumbnail", "/thumb.png", "appId", "wx1", "miniProgramType", 2)).result);
        assertEquals(true, dart.invokeFromDart(CHANNEL, "shareSilent", args("gopenid", "g1", "link", "https://club.example/p/3",
                "title", "s", "desc", "d", "imagePath", "/img.png", "gameTag", "tag1")).result);

        // Each successful share adds exactly one Delivery, in call order: the link, then the mini
        // app share, then the silent share.
        assertEquals(3, MSDKFriend.delivered.size());
        MSDKFriend.Delivery link = MSDKFriend.delivered.get(0);
        assertEquals(MSDKFriend.METHOD_SEND_MESSAGE, link.methodNameID);
        assertEquals("QQ", link.channel);
        // The request type the test expects depends on the share kind: 10001 for a link, 10006 for
        // a mini app share and 20003 for a silent share.
        assertEquals(10001, link.reqInfo.type);
        MSDKFriend.Delivery mini = MSDKFriend.delivered.get(1);
        // The mini app call passed no channel argument, yet its Delivery has a fixed channel. Its
        // appId and miniProgramType reach extraJson under the keys weapp_id and mini_program_type.
        assertEquals("WeChat", mini.channel);
        assertEquals(10006, mini.reqInfo.type);
        assertTrue(mini.reqInfo.extraJson, mini.reqInfo.extraJson.contains("\"weapp_id\":\"wx1\""));
        assertTrue(mini.reqInfo.extraJson.contains("\"mini_program_type\":2"));
        MSDKFriend.Delivery silent = MSDKFriend.delivered.get(2);
        assertEquals("QQ", silent.channel);
        assertEquals(20003, silent.reqInfo.type);
        // In a silent share, gopenid becomes reqInfo.user and gameTag becomes the only key in
        // extraJson.
        assertEquals("g1", silent.reqInfo.user);
        assertEquals("{\"game_tag\":\"tag1\"}", silent.reqInfo.extraJson);

        // After the activity is destroyed, shareLink answers false and nothing is delivered, so
        // the count stays at 3.
        activity.pause().stop().destroy();
        assertEquals(false, dart.invokeFromDart(CHANNEL, "shareLink", args("link", "https://club.example/p/4",
                "channel", "QQ", "moment", true, "type", -1)).result);
        assertEquals(3, MSDKFriend.delivered.size());
    }
}
