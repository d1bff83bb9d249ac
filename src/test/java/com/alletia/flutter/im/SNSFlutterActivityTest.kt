package com.alletia.flutter.im

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.view.WindowManager
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.engine.ShortcutActivity
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.utils.SocialEnv
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.StandardMessageCodec
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The club screen as Dart uses it: the Pigeon channels of NativeApi and AudioApi. */
@RunWith(RobolectricTestRunner::class)
class SNSFlutterActivityTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(route: String): ActivityController<SNSFlutterActivity> =
        Robolectric.buildActivity(SNSFlutterActivity::class.java,
            FlutterActivity.NewEngineIntentBuilder(SNSFlutterActivity::class.java).initialRoute(route).build(app)).setup()

    /** A Pigeon call from Dart: the reply map ({result} or {error}). */
    private fun pigeon(engine: FlutterEngine, api: String, method: String, arg: Any?): Map<*, *> {
        var reply: Any? = null
        engine.dartExecutor.sendFromDart("dev.flutter.pigeon.$api.$method", StandardMessageCodec.INSTANCE.encodeMessage(arg)) {
            reply = StandardMessageCodec.INSTANCE.decodeMessage(it)
        }
        return reply as Map<*, *>
    }

    private fun result(reply: Map<*, *>) = (reply["result"] as Map<*, *>?)?.get("content")

    @Test
    fun dartAsksTheNativeSideForDataAndSendsItsBroadcasts() {
        val club = open("/club")
        val activity = club.get()
        val engine = activity.flutterEngine
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.voice" })

        assertEquals(mapOf("com.example.voice" to true),
            result(pigeon(engine, "NativeApi", "getData", mapOf("content" to mapOf("action" to "pkg_installed", "pkg" to "com.example.voice")))))
        assertEquals(mapOf("com.example.other" to false),
            result(pigeon(engine, "NativeApi", "getData", mapOf("content" to mapOf("action" to "pkg_installed", "pkg" to "com.example.other")))))
        assertEquals(mapOf("can_draw_overlays" to false),
            result(pigeon(engine, "NativeApi", "getData", mapOf("content" to mapOf("action" to "sns.action.CHECK_CAN_DRAW_OVERLAYS")))))
        assertNull(result(pigeon(engine, "NativeApi", "getData", mapOf("content" to mapOf("action" to "unknown")))))
        assertEquals(false, result(pigeon(engine, "NativeApi", "isPad", null)))

        pigeon(engine, "NativeApi", "sendBroadcast", mapOf("content" to mapOf("action" to "sns.action.set_orientation", "orientation" to 1)))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        pigeon(engine, "NativeApi", "sendBroadcast", mapOf("content" to mapOf("action" to "sns.action.NEED_KEEP_SCREEN_ON", "is_need_screen_on" to true)))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        pigeon(engine, "NativeApi", "fullScreen", null)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
    }

    @Test
    fun recordingAsksForTheMicrophoneFirstThenRecordsToAFileThatStopHandsBack() {
        val club = open("/chat")
        val activity = club.get()
        val engine = activity.flutterEngine

        assertEquals(false, result(pigeon(engine, "AudioApi", "startRecord", mapOf("content" to "u1"))))
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, result(pigeon(engine, "AudioApi", "startRecord", mapOf("content" to "u1"))))
        val path = result(pigeon(engine, "AudioApi", "stopRecord", null)) as String
        assertTrue(path.endsWith("_u1.amr") && File(path).exists())

        assertEquals(0L, result(pigeon(engine, "AudioApi", "playAudio", mapOf("content" to path + ".missing"))))
        assertNull(pigeon(engine, "AudioApi", "pauseAudio", null)["error"])
        assertNull(pigeon(engine, "AudioApi", "release", null)["error"])
    }

    @Test
    fun aDeepLinkOpensTheClubOnItsPathAndTheSharedQueryJoinsLaterPages() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lolm://meemo/post?id=3")).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals("com.alletia.flutter.engine.DeeplinkActivity", target)
        val trampoline = Robolectric.buildActivity(Class.forName(target) as Class<android.app.Activity>, link).setup()
        assertTrue(trampoline.get().isFinishing)
        val forwarded = shadowOf(app).nextStartedActivity
        assertEquals(SNSFlutterActivity::class.java.name, forwarded.component!!.className)
        val club = Robolectric.buildActivity(SNSFlutterActivity::class.java, forwarded).setup()
        assertEquals("/post?id=3", club.get().flutterEngine.dartExecutor.methodCallsToDart("flutter/navigation")[0].arguments)

        // a page opened from inside the club carries the query of the route the club was launched with
        MeemoSDK.launchMeemoUI("/home?openId=o1&areaid=7", app, null)
        shadowOf(app).nextStartedActivity
        MeemoSDK.innerLaunchSdkPage(app, "lolm://meemo/feed?fid=9")
        assertEquals("lolm://meemo/feed?fid=9&openId=o1&areaid=7", shadowOf(app).nextStartedActivity.data.toString())
        // and none is added to a launch route without a query
        MeemoSDK.launchMeemoUI("/home", app, null)
        shadowOf(app).nextStartedActivity
        MeemoSDK.innerLaunchSdkPage(app, "lolm://meemo/feed?fid=9")
        assertFalse(shadowOf(app).nextStartedActivity.data.toString().contains("null"))
    }

    @Test
    fun theShortcutOpensTheStoredSignInAsAShortcutSceneOrTheGameWhenThereIsNone() {
        val shortcut = Intent(app, ShortcutActivity::class.java)
        Robolectric.buildActivity(ShortcutActivity::class.java, shortcut).setup()
        assertEquals("com.tencent.lolm.lgame", shadowOf(app).nextStartedActivity.component!!.className)

        // the game signed in earlier (the widgets hear of it through WorkManager, set up at process start)
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "com.tencent.lolm.androidx-startup")
        AppWidgetHelper.saveGameInfo(app, SocialEnv.USER)
        val trampoline = Robolectric.buildActivity(ShortcutActivity::class.java, shortcut).setup()
        assertTrue(trampoline.get().isFinishing)
        val forwarded = shadowOf(app).nextStartedActivity
        assertEquals(SNSFlutterActivity::class.java.name, forwarded.component!!.className)
        assertEquals("shortcut", forwarded.data!!.getQueryParameter("game_scene"))
        assertEquals("o1", forwarded.data!!.getQueryParameter("openId"))
    }
}
