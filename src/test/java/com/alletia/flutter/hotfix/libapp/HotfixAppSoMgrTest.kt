/*
 * Drives the libapp hotfix flow with the hotfix property set. downloadAppSo fetches the zip
 * offered at config/client_version_update_appso and unzips libapp.so and flutter_assets into a
 * version folder. It records the ext's version and stop flag in MMKV and sets an apply tag. The
 * club then starts its engine on that library and bundle. A later offer marked rollback clears the
 * folder path, the version and the completeness, sets the revoke tag and drops the library
 * argument, all without fetching the zip again.
 */
package com.alletia.flutter.hotfix.libapp

import android.content.Intent
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.SocialEnv
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.CoreNetServer
import java.io.File

/** A build that takes libapp hotfixes (ENABLE_HOTFIX_APP_SO). */
@RunWith(RobolectricTestRunner::class)
class HotfixAppSoMgrTest {
    companion object {
        init { System.setProperty("meemo.enableHotfixAppSo", "true") }
    }

    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server

    @Test
    fun thePatchIsDownloadedRecordedAppliedThroughTheShellArgsAndRevokedByRollback() {
        val app = RuntimeEnvironment.getApplication()
        val patch = CoreNetServer.Offer()
        patch.name = "libapp_patch.zip"
        patch.entries["libapp.so"] = ByteArray(5000) { (it % 97).toByte() }
        patch.entries["flutter_assets/"] = ByteArray(0)
        patch.entries["flutter_assets/AssetManifest.json"] = "{}".toByteArray()
        // ext gives the version string to record, includes flutter_assets, and carries the flag
        // that ends up in MMKV as stopDownloadAppSoWhenGameStart.
        patch.ext = "{\"hotfixAppSoVersion\":\"1.0.7\",\"includeFlutterAssets\":1,\"stopDownloadAppSoWhenGameStart\":1}"
        server.offers["config/client_version_update_appso"] = patch

        HotfixAppSoMgr.downloadAppSo(app, false)
        SocialEnv.waitFor { HotfixAppSoUtil.getApplyNewPatchTag() }
        val dir = HotfixAppSoUtil.getHotfixAppSoPatchCurrentVersionUnzippedPath()
        assertArrayEquals(patch.entries["libapp.so"], File(dir, "libapp.so").readBytes())
        assertEquals("1.0.7", MMKVUtil.decodeString("hotfix_app_so_version"))
        assertTrue(HotfixAppSoUtil.isPatchFilesComplete())
        assertTrue(MMKVUtil.decodeBool("stopDownloadAppSoWhenGameStart"))

        // the club opened next runs the patched library on the patch's assets
        SocialEnv.command("launch_club")
        val club = Robolectric.buildActivity(SNSFlutterActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The patched library reaches the engine as a Dart VM argument with its full path inside
        // the version folder.
        assertTrue(club.flutterEngine.dartVmArgs.contains("--aot-shared-library-name=$dir/libapp.so"))
        assertEquals("$dir/flutter_assets", club.flutterEngine.dartExecutor.entrypoint.pathToBundle)
        // the next start reports the applied patch once
        HotfixAppSoMgr.checkIfReportApplyPatchEvent()
        // Reporting clears the apply tag, so one applied patch is reported once.
        assertFalse(HotfixAppSoUtil.getApplyNewPatchTag())

        patch.rollback = true
        HotfixAppSoMgr.downloadAppSo(app, false)
        SocialEnv.waitFor { HotfixAppSoUtil.getApplyRevokePatchTag() }
        assertEquals("", HotfixAppSoUtil.getHotfixAppSoPatchCurrentVersionUnzippedPath())
        assertEquals("", MMKVUtil.decodeString("hotfix_app_so_version"))
        assertFalse(HotfixAppSoUtil.isPatchFilesComplete())
        assertTrue(HotfixAppSoMgr.getFlutterShellArgs(app, Intent()).toArray().none { it.startsWith("--aot-shared-library-name") })
        // The pack file was requested only once across both calls, so rollback needs no download.
        assertEquals(1, server.requestsTo("files/libapp_patch.zip").size)
    }
}
