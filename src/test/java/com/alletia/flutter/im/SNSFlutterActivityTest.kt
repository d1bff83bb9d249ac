/*
 * Tests SNSFlutterActivity through the Pigeon channels Dart calls. A helper sends a
 * StandardMessageCodec message on dev.flutter.pigeon.<api>.<method> as Dart would and decodes the
 * reply map. Value replies wrap a content entry. The tests cover NativeApi queries and broadcasts
 * that change orientation and window flags, and AudioApi recording behind the microphone
 * permission plus playback of bad input. They also cover lifecycle events sent to Dart on
 * flutter_qapm with their route, and a picture-in-picture window opened from Dart and closed by
 * game events or by Dart.
 */
package com.alletia.flutter.im

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.WindowManager
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.pip.utils.SNSWindowManager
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
import org.robolectric.shadows.ShadowSettings

/** The club screen as Dart uses it: the Pigeon channels of NativeApi and AudioApi. */
@RunWith(RobolectricTestRunner::class)
class SNSFlutterActivityTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a fresh activity with its own engine at the given route, so tests share no
     * engine state.
     */
    private fun open(route: String): ActivityController<SNSFlutterActivity> =
        Robolectric.buildActivity(SNSFlutterActivity::class.java,
            FlutterActivity.NewEngineIntentBuilder(SNSFlutterActivity::class.java).initialRoute(route).build(app)).setup()

    /** A Pigeon call from Dart: the reply map ({result} or {error}). */
    private fun pigeon(engine: FlutterEngine, api: String, method: String, arg: Any?): Map<*, *> {
        // The cast below needs the reply callback to have run inside sendFromDart; with no reply
        // it fails on null.
        var reply: Any? = null
        engine.dartExecutor.sendFromDart("dev.flutter.pigeon.$api.$method", StandardMessageCodec.INSTANCE.encodeMessage(arg)) {
            reply = StandardMessageCodec.INSTANCE.decodeMessage(it)
        }
        return reply as Map<*, *>
    }

    /**
     * Unwraps result and then content, giving null when either is missing, as for an error reply.
     */
    private fun result(reply: Map<*, *>) = (reply["result"] as Map<*, *>?)?.get("content")

    @Test
    fun dartAsksTheNativeSideForDataAndSendsItsBroadcasts() {
        val club = open("/club")
        val activity = club.get()
        val engine = activity.flutterEngine
        // Only this package is installed, so pkg_installed answers true for it and false for any
        // other name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.voice" })

        assertEquals(mapOf("com.example.voice" to true),
            result(pigeon(engine, "NativeApi", "getData", mapOf("content" to mapOf("action" to "pkg_installed", "pkg" to "com.example.voice")))))
        assertEquals(mapOf("com.example.other" to false),
            result(pigeon(engine, "NativeApi", "getData", mapOf("content" to mapOf("action" to "pkg_installed", "pkg" to "com.example.other")))))
        assertEquals(mapOf("can_draw_overlays" to false),
            result(pigeon(engine, "NativeApi", "getData", mapOf("content" to mapOf("action" to "sns.action.CHECK_CAN_DRAW_OVERLAYS")))))
        // An unknown action gives a null content rather than an error.
        assertNull(result(pigeon(engine, "NativeApi", "getData", mapOf("content" to mapOf("action" to "unknown")))))
        assertEquals(false, result(pigeon(engine, "NativeApi", "isPad", null)))

        // The test expects orientation value 1 to give SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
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

        // Without RECORD_AUDIO granted, startRecord answers false and asks for the permission
        // instead of recording.
        assertEquals(false, result(pigeon(engine, "AudioApi", "startRecord", mapOf("content" to "u1"))))
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))

        // the user allows the microphone (storage is never granted on this API level): recording starts
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The first requested permission comes back granted and the second denied; recording must
        // begin with only the first.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        // stopRecord returns the file's path, whose name ends with the id passed to startRecord,
        // u1, then .amr.
        val path = result(pigeon(engine, "AudioApi", "stopRecord", null)) as String
        assertTrue(path.endsWith("_u1.amr") && File(path).exists())

        // a recording that can't start leaves nothing to stop
        val audio = File(app.getExternalFilesDir(""), "audio")
        audio.deleteRecursively()
        // A plain file where the audio folder belongs leaves the recorder nowhere to write, so
        // startRecord fails.
        audio.writeText("not a folder")
        assertEquals(false, result(pigeon(engine, "AudioApi", "startRecord", mapOf("content" to "u1"))))
        val stopped = pigeon(engine, "AudioApi", "stopRecord", null)
        // After a failed start, stopRecord answers with neither an error nor a path.
        assertNull(stopped["error"])
        assertNull(result(stopped))
        audio.delete()

        // Playing a file that doesn't exist returns 0, not an error.
        assertEquals(0L, result(pigeon(engine, "AudioApi", "playAudio", mapOf("content" to path + ".missing"))))
        assertNull(pigeon(engine, "AudioApi", "pauseAudio", null)["error"])
        assertNull(pigeon(engine, "AudioApi", "release", null)["error"])
    }

    @Test
    fun eachLifecycleStateOfTheScreenReachesDartWithItsRoute() {
        val club = open("/club")
        val dart = club.get().flutterEngine.dartExecutor
        club.pause().stop().destroy()
        // Idling the main looper delivers the lifecycle messages posted during destroy before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle()

        // Each qapm_lifecycle call carries a map with the route and the state name.
        val states = dart.methodCallsToDart("flutter_qapm").filter { it.method == "qapm_lifecycle" }.map { it.arguments<Map<*, *>>() }
        assertTrue(states.all { it["route"] == "/club" })
        // the ON_CREATE event that follows the helper's own onCreate arrives as onUnknown
        assertEquals(listOf("onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"),
            states.map { it["state"] }.filter { it != "onUnknown" })
    }

    @Test
    fun theVideoWindowFromDartStaysWhenTheGameResumesAndClosesWhenTheGameStopsOrDartDismissesIt() {
        ShadowSettings.setCanDrawOverlays(true)
        SocialEnv.clubProcessRunning()
        val engine = open("/feed").get().flutterEngine
        val pip = SNSWindowManager.getInstance(app)
        // The service is built by hand, because started services are only recorded; each game
        // event is passed to its onStartCommand.
        val service = Robolectric.buildService(MeemoBGService::class.java).create().get()
        fun gameEvent(event: String) {
            MeemoSDK.event(app, """{"action":"game_activity_lifecycle","event":"$event"}""")
            // Skips recorded services until one carries the game_activity_lifecycle action, then
            // runs it on the service and idles the main looper so its effect lands.
            service.onStartCommand(generateSequence { shadowOf(app).nextStartedService }.first { it.action == "game_activity_lifecycle" }, 0, 1)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val show = mapOf("content" to mapOf("action" to "sns.action.SHOW_PIP", "videoData" to "dQw4w9WgXcQ", "id" to "feed1", "mediaSource" to 0))

        pigeon(engine, "NativeApi", "sendBroadcast", show)
        assertTrue(pip.isPipShow())
        gameEvent("onResume")
        // The game resuming leaves the window open, while onStop below closes it.
        assertTrue(pip.isPipShow())
        gameEvent("onStop")
        assertFalse(pip.isPipShow())

        pigeon(engine, "NativeApi", "sendBroadcast", show)
        assertTrue(pip.isPipShow())
        pigeon(engine, "NativeApi", "sendBroadcast", mapOf("content" to mapOf("action" to "sns.action.DISMISS_PIP")))
        assertFalse(pip.isPipShow())
    }
}
