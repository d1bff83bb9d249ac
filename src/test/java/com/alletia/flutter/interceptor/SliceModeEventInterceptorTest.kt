package com.alletia.flutter.interceptor

import com.alletia.flutter.im.MeemoBGService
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A slice build (ENABLE_SLICE_MODE): the engine's libraries come from the game's obb and must match
 * the build's md5s before the club runs.
 */
@RunWith(RobolectricTestRunner::class)
class SliceModeEventInterceptorTest {
    companion object {
        init { System.setProperty("meemo.enableSliceMode", "true") }
    }

    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server
    private val app get() = RuntimeEnvironment.getApplication()

    private fun zip(entries: Map<String, ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { z ->
            entries.forEach { (name, data) -> z.putNextEntry(ZipEntry(name)); z.write(data); z.closeEntry() }
        }
        return bytes.toByteArray()
    }

    private fun checks(scene: String) = server.requestsTo("qapm/report/send").map { it.body["param"].asJsonObject }
        .filter { it["name"].asString == "check_launch" && it["scence"].asString == scene }

    @Test
    fun librariesThatFailTheirMd5AreReExtractedFromTheObbAndTheClubWaitsButTheLobbyGoesOn() {
        // the game's obb (this host has no shared obb folder: the backup place in the app's files)
        val vc = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        val obb = File(app.filesDir, "obbstore/main.$vc.${app.packageName}.obb")
        obb.parentFile!!.mkdirs()
        val libs = zip(mapOf("lib/libapp.so" to "app".toByteArray(), "lib/libflutter.so" to "engine".toByteArray()))
        obb.writeBytes(zip(mapOf("ShadowTrackerExtra/Content/libs/arm64-v8a/sos.zip" to libs)))
        val soDir = MeemoUtil.getSoDir(app)

        val service = Robolectric.buildService(MeemoBGService::class.java).create().get()
        SocialEnv.waitFor { checks("service_on_create").isNotEmpty() }

        SocialEnv.command("launch_club", service)
        assertNull(shadowOf(app).nextStartedActivity)
        SocialEnv.waitFor { File(soDir, "libapp.so").exists() && File(soDir, "libflutter.so").exists() }
        assertEquals("engine", File(soDir, "libflutter.so").readText())
        SocialEnv.waitFor { checks("launch_sdk").isNotEmpty() }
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
