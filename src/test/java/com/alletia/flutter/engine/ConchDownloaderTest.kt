/*
 * Checks that entering the game lobby downloads the patch offered at config/client_version_update
 * when the conch mode property is set. The patch is unzipped under an external folder named by the
 * md5 that gets stored in MMKV, and the conch_on flag is set. A second lobby entry with the offer
 * marked rollback deletes that folder and clears the flag. Each step waits on stored state,
 * because the work runs off the test thread.
 */
package com.alletia.flutter.engine

import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.SocialEnv
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.CoreNetServer
import java.io.File

/** A conch build (CONCH_MODE): each lobby entry asks for the engine's patch. */
@RunWith(RobolectricTestRunner::class)
class ConchDownloaderTest {
    companion object {
        /**
         * The property is set in the companion's static initializer, so it already holds when the
         * class loads, before the rule or any test runs.
         */
        init { System.setProperty("meemo.conchMode", "true") }
    }

    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun thePatchIsFetchedCheckedAndUnzippedAndARollbackClearsIt() {
        val patch = CoreNetServer.Offer()
        patch.name = "conch_patch.zip"
        patch.entries["patch/"] = ByteArray(0)
        patch.entries["patch/main.bin"] = ByteArray(4000) { (it % 89).toByte() }
        server.offers["config/client_version_update"] = patch

        SocialEnv.command("enter_game_lobby")
        SocialEnv.waitFor { MMKVUtil.decodeString("conch_md5", "").isNotEmpty() }
        assertTrue(MMKVUtil.decodeBool("conch_on", false))
        // The folder name comes from the stored md5, so the wait above must finish before this
        // path can be built.
        val dir = File(app.getExternalFilesDir("conch"), MMKVUtil.decodeString("conch_md5"))
        assertArrayEquals(patch.entries["patch/main.bin"], File(dir, "patch/main.bin").readBytes())

        patch.rollback = true
        SocialEnv.command("enter_game_lobby")
        SocialEnv.waitFor { !dir.exists() }
        assertFalse(MMKVUtil.decodeBool("conch_on", true))
    }
}
