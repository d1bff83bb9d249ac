/*
 * Drives the slice build end to end through the background service. An obb with two libraries is
 * written, and launch_club commands extract them into the app's so directory. The club activity's
 * Dart VM arguments show which libapp the engine loads. Reports on the stub server are how the
 * test sees each launch check, and a second pass without the obb expects the libraries gone while
 * the lobby command still goes through.
 */
package com.alletia.flutter.interceptor

import com.alletia.flutter.im.MeemoBGService
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.SocialEnv
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * A slice build (ENABLE_SLICE_MODE): the engine's libraries come from the game's obb and must match
 * the build's md5s before the club runs.
 */
@RunWith(RobolectricTestRunner::class)
class SliceModeEventInterceptorTest {
    companion object {
        /**
         * Set during class initialisation, so the switch is already on before the rule and any
         * test in the class run.
         */
        init { System.setProperty("meemo.enableSliceMode", "true") }
    }

    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Keeps the check_launch reports whose scence field equals the given scene, in the order the
     * server received them.
     */
    private fun checks(scene: String) = SocialEnv.reports(server, "check_launch").filter { it["scence"].asString == scene }

    @Test
    fun librariesThatFailTheirMd5AreReExtractedFromTheObbAndTheClubWaitsButTheLobbyGoesOn() {
        val obb = SocialEnv.writeObb(mapOf("lib/libapp.so" to "app".toByteArray(), "lib/libflutter.so" to "engine".toByteArray()))
        val soDir = MeemoUtil.getSoDir(app)

        val service = Robolectric.buildService(MeemoBGService::class.java).create().get()
        SocialEnv.waitFor { checks("service_on_create").isNotEmpty() }

        SocialEnv.command("launch_club", service)
        // The club must not open yet: launch_club starts no activity while the libraries are still
        // being checked.
        assertNull(shadowOf(app).nextStartedActivity)
        SocialEnv.waitFor { File(soDir, "libapp.so").exists() && File(soDir, "libflutter.so").exists() }
        assertEquals("engine", File(soDir, "libflutter.so").readText())
        // the club screen's engine runs the obb's libapp
        val club = Robolectric.buildActivity(SNSFlutterActivity::class.java).setup().get()
        // The engine is pointed at the extracted libapp by absolute path inside the so directory,
        // not at a library bundled with the app.
        assertTrue(club.flutterEngine.dartVmArgs.contains("--aot-shared-library-name=$soDir/libapp.so"))
        SocialEnv.waitFor { checks("launch_sdk").isNotEmpty() }
        // The first launch_sdk check reports code -1 in this run.
        assertEquals("-1", checks("launch_sdk")[0]["code"].asString)

        // not this build's libraries: the next command deletes them again and the club still waits
        obb.delete()
        SocialEnv.command("launch_club", service)
        assertFalse(File(soDir, "libapp.so").exists())
        assertNull(shadowOf(app).nextStartedActivity)

        // entering the lobby is not held back
        val configs = server.requestsTo("config/clientkv").size
        SocialEnv.command("enter_game_lobby", service)
        SocialEnv.waitFor { server.requestsTo("config/clientkv").size > configs }
    }
}
