/*
 * Tests MeemoUtil's process-level setup: file logging, extraction of a native library from the
 * game's obb, engine shell flags, a pinned shortcut, the locale and report sampling. Each test
 * runs after SocialEnv.Rule, so the app is already initialised as the :plugin process and a local
 * server collects the reports. Reports arrive asynchronously, so every report check polls with
 * SocialEnv.waitFor before reading.
 */
package com.alletia.meemo.utils

import android.app.Activity
import android.content.pm.ShortcutManager
import com.alletia.common.log.TLog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeemoUtilTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Gives the params of the first event of that name the server has received, or null while none
     * has come yet.
     */
    private fun reported(name: String) = SocialEnv.reports(server, name).firstOrNull()

    @Test
    fun initSetsUpFileLoggingAndTheStoreInThePluginProcess() {
        TLog.i("MeemoUtilTest", "line for the file")
        // The flush pushes buffered lines to disk, so the file read below can see the line just
        // logged.
        TLog.appenderFlush(true)
        val log = TLog.getAppenderFile()
        assertEquals("log", log.parentFile!!.name)
        assertTrue(log.name.startsWith("app_"))
        assertTrue(log.readText().contains("line for the file"))
        MMKVUtil.encodeString("init_check", "1")
        assertEquals("1", MMKVUtil.decodeString("init_check"))
    }

    @Test
    fun soFileIsExtractedFromTheObb() {
        // The obb holds two libraries, and only the one named in the call should come out.
        SocialEnv.writeObb(mapOf("lib/libapp.so" to "elf!".toByteArray(), "lib/libother.so" to "x".toByteArray()))
        MeemoUtil.decompressSoFile(app, "libapp.so")
        val so = File(MeemoUtil.getSoDir(app), "libapp.so")
        // The library lands in an arm64-v8a folder under getSoDir, with its bytes unchanged.
        assertEquals("arm64-v8a", so.parentFile!!.name)
        assertEquals("elf!", so.readText())
        assertFalse(File(MeemoUtil.getSoDir(app), "libother.so").exists())
        // decompress_cost is sent after the extraction and carries code 1 when it succeeded.
        SocialEnv.waitFor { reported("decompress_cost") != null }
        assertEquals("1", reported("decompress_cost")!!["code"].asString)
    }

    @Test
    fun shellArgsPointTheEngineAtTheExtractedLibappOnlyInSliceMode() {
        // The boolean extra verbose-logging becomes the --verbose-logging flag.
        val intent = android.content.Intent().putExtra("verbose-logging", true)
        val lib = "--aot-shared-library-name=${MeemoUtil.getSoDir(app)}/libapp.so"
        // When the third argument is true, the args also point the engine at libapp.so in the
        // extraction folder. When it is false, only the flag from the extra appears.
        assertEquals(listOf("--verbose-logging", lib), MeemoUtil.getFlutterShellArgs(app, intent, true).toArray().toList())
        assertEquals(listOf("--verbose-logging"), MeemoUtil.getFlutterShellArgs(app, intent, false).toArray().toList())
    }

    @Test
    fun missingObbAndEscapingEntriesAreReported() {
        // No obb has been written yet in this test, so the extraction reports obb_not_found.
        MeemoUtil.decompressSoFile(app, "libapp.so")
        SocialEnv.waitFor { reported("obb_not_found") != null }

        // The entry's name climbs two folders up with .. segments. Nothing may be written there;
        // the extraction must report decompress_so_file_exception instead.
        SocialEnv.writeObb(mapOf("../../evil.so" to "x".toByteArray()))
        MeemoUtil.decompressSoFile(app, "evil.so")
        SocialEnv.waitFor { reported("decompress_so_file_exception") != null }
        assertFalse(File(MeemoUtil.getSoDir(app).parentFile!!.parentFile, "evil.so").exists())
    }

    @Test
    fun createShortcutPinsTheClubShortcut() {
        MeemoUtil.createShortcut(app, android.R.drawable.star_on, "Club", Activity::class.java)
        val pinned = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts
        // Exactly one shortcut ends up pinned, under the fixed id club-shortcut-id.
        assertEquals("club-shortcut-id", pinned.single().id)
        SocialEnv.waitFor { reported("create_shortcut_result") != null }
        // create_shortcut_result carries code 1 once the pin request has gone through.
        assertEquals("1", reported("create_shortcut_result")!!["code"].asString)
    }

    @Test
    fun setLocaleAndSampling() {
        MeemoUtil.setLocale(app, "fr")
        assertEquals("fr", app.resources.configuration.locales[0].language)
        // An empty uid is expected to report whatever the rate. For a real uid, rate 1.0 reports
        // and 0.0 doesn't.
        assertTrue(MeemoUtil.shouldReport("", 0.0))
        assertTrue(MeemoUtil.shouldReport("u1", 1.0))
        assertFalse(MeemoUtil.shouldReport("u1", 0.0))
        // the same uid always lands on the same side
        val inHalf = MeemoUtil.shouldReport("u7", 0.5)
        assertEquals(inHalf, MeemoUtil.shouldReport("u7", 0.5))
    }
}
