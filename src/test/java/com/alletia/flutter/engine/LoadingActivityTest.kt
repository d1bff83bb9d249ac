/*
 * Exercises the remote-resource flow with the useRemoteRes property set. The server offers a
 * zipped pack at config/get_client_framework, and AssetsLoader fetches it, resumes a partial file
 * with a Range header, unzips it and hands the flutter_assets path to the Flutter loader.
 * LoadingActivity drives this for a club launch, shows progress, shows errors with their code, and
 * offers retry and close. Entering the lobby runs the same fetch with no screen. The AssetsLoader
 * singleton and the loader's custom path outlive a test, so setUp clears the path and the last
 * test waits for a check still running.
 */
package com.alletia.flutter.engine

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.alletia.flutter.im.R
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.meemo.utils.SocialEnv
import com.alletia.meemo.utils.net.Const
import io.flutter.FlutterInjector
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.CoreNetServer
import java.io.File

/** A build that ships without its resources (USE_REMOTE_RES): they come as a pack from the server. */
@RunWith(RobolectricTestRunner::class)
class LoadingActivityTest {
    companion object {
        init { System.setProperty("meemo.useRemoteRes", "true") }
    }

    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The Flutter loader is process-wide, so a path left by an earlier test would let the
        // lobby test's wait pass at once.
        FlutterInjector.instance().flutterLoader().setCustomAssetsPath(null)
    }

    /**
     * Registers the pack offer and returns it, so tests can change its entries or ext later; the
     * failure test shows that an empty ext makes the load fail.
     */
    private fun pack(): CoreNetServer.Offer {
        val o = CoreNetServer.Offer()
        o.name = "club_pack.zip"
        o.entries["flutter_assets/"] = ByteArray(0)
        o.entries["flutter_assets/AssetManifest.json"] = "{\"assets/a.png\":[]}".toByteArray()
        // Patterned contents of a known length let the size be checked after unzip, for example
        // 3000 bytes for VmSnapshotData.dat.
        o.entries["VmSnapshotData.dat"] = ByteArray(3000) { (it % 251).toByte() }
        o.entries["IsolateSnapshotData.dat"] = ByteArray(2000) { (it % 13).toByte() }
        o.ext = "{\"separateAssets\":1,\"separateSo\":1,\"dartVmLeakSwitch\":1}"
        server.offers["config/get_client_framework"] = o
        return o
    }

    @Test
    fun launchingTheClubShowsTheLoadingScreenThatResumesThePackChecksUnzipsAndHandsThePathsToTheEngine() {
        val zip = CoreNetServer.zip(pack())
        // half of the pack was fetched by an earlier run (to external storage, which has room)
        val partial = File(app.getExternalFilesDir("assets"), "zip/" + Const.REVISION + "_club_pack.zip")
        partial.parentFile!!.mkdirs()
        // For a zip of 1000 bytes, this writes the first 500, and the single fetch below must then
        // ask for bytes=500-1000.
        partial.writeBytes(zip.copyOf(zip.size / 2))
        SocialEnv.command("launch_club")
        val loading = shadowOf(app).nextStartedActivity
        assertEquals(LoadingActivity::class.java.name, loading.component!!.className)

        val activity = Robolectric.buildActivity(LoadingActivity::class.java, loading).setup().get()
        // The activity finishes itself once the resources are ready, and its progress text then
        // reads 100.00%.
        SocialEnv.waitFor { activity.isFinishing }
        assertEquals("100.00%", activity.findViewById<TextView>(R.id.tv_progress).text.toString())
        // the club opens once its resources are in place
        assertEquals(SNSFlutterActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        val fetch = server.requestsTo("files/club_pack.zip").single()
        // Only one request reaches the pack file, and its Range starts at the partial file's size,
        // so the download resumed rather than restarted.
        assertEquals("bytes=${zip.size / 2}-${zip.size}", fetch.headers.getFirst("RANGE"))
        val loader = FlutterInjector.instance().flutterLoader()
        // customAssetsPath is the flutter_assets folder, so its parent is the unpack root that
        // also holds the snapshot files.
        val dir = File(loader.customAssetsPath).parentFile!!
        assertEquals("{\"assets/a.png\":[]}", File(loader.customAssetsPath, "AssetManifest.json").readText())
        assertEquals(3000L, File(dir, "VmSnapshotData.dat").length())
        // The zip is removed after unpacking, which can happen after the activity has finished,
        // hence the wait.
        SocialEnv.waitFor { !partial.exists() }
        assertEquals(dir.path, AssetsLoader.instance.getUnzippedAssets()!!.localAssetsPath)
    }

    @Test
    fun enteringTheLobbyFetchesThePackInTheBackground() {
        pack()
        SocialEnv.command("enter_game_lobby")
        SocialEnv.waitFor { FlutterInjector.instance().flutterLoader().customAssetsPath != null }
        assertNull(shadowOf(app).nextStartedActivity)
        assertNotNull(AssetsLoader.instance.getUnzippedAssets())
    }

    @Test
    fun aLoadAnsweredFromTheUnpackedPackHearsNothingOfTheChangedPackFetchedAfterIt() {
        val offer = pack()
        var results = 0
        val callback = object : OnAssetCallback {
            override fun onSuccess(assets: AssetsInfo) { results++ }
            override fun onFailed(code: Int, msg: String) { results++ }
            override fun onProgress(downloaded: Int, total: Int) {}
        }
        val zip = File(app.getExternalFilesDir("assets"), "zip/" + Const.REVISION + "_club_pack.zip")
        AssetsLoader.instance.assembleAssets(app, callback, false)
        // Waits for the one answer and for the zip's removal, so the first load has fully unpacked
        // before the pack changes.
        SocialEnv.waitFor { results == 1 && !zip.exists() }

        // the server's pack changes: the next load is answered at once from the unpacked one,
        // and the changed pack is fetched and unpacked in the background
        offer.entries["flutter_assets/NOTICES"] = "new".toByteArray()
        // The count is already 2 as soon as the call returns, so the answer comes from the
        // unpacked files without waiting for any fetch.
        AssetsLoader.instance.assembleAssets(app, callback, false)
        assertEquals(2, results)
        SocialEnv.waitFor { server.requestsTo("files/club_pack.zip").size == 2 }
        SocialEnv.waitFor { !zip.exists() }
        // Idling the main looper delivers anything posted, so the final count of 2 shows the
        // background unpack told the callback nothing.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(File(AssetsLoader.instance.getUnzippedAssets()!!.localAssetsPath, "flutter_assets/NOTICES").exists())
        assertEquals(2, results)
    }

    @Test
    fun failuresShowTheErrorWithItsCodeRetryLoadsAndCloseQuits() {
        pack()
        // The next config request fails once with status 500, so the first load reports
        // ERR_ASSETS_INFO in the error text.
        server.failNext("config/get_client_framework", 500, 1)
        val activity = Robolectric.buildActivity(LoadingActivity::class.java, Intent(app, LoadingActivity::class.java)).setup().get()
        val err = activity.findViewById<TextView>(R.id.err_tips)
        SocialEnv.waitFor { err.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.download_failed, AssetsLoader.ERR_ASSETS_INFO), err.text.toString())
        // back is swallowed
        assertTrue(activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null))
        assertFalse(activity.isFinishing)

        // a pack without ext settings is an error too, not an endless wait
        server.offers["config/get_client_framework"]!!.ext = ""
        activity.findViewById<View>(R.id.retry).performClick()
        // Retry hides the error at once, before the new load has any result.
        assertEquals(View.GONE, err.visibility)
        SocialEnv.waitFor { err.visibility == View.VISIBLE }

        pack()
        activity.findViewById<View>(R.id.retry).performClick()
        SocialEnv.waitFor { activity.isFinishing }
        assertNotNull(AssetsLoader.instance.getUnzippedAssets())

        // the unpacked files are gone while the stored md5 is unchanged: the pack is fetched again
        File(AssetsLoader.instance.getUnzippedAssets()!!.localAssetsPath!!).deleteRecursively()
        val again = Robolectric.buildActivity(LoadingActivity::class.java, Intent(app, LoadingActivity::class.java)).setup().get()
        SocialEnv.waitFor { again.isFinishing }
        assertEquals(2, server.requestsTo("files/club_pack.zip").size)

        val closed = Robolectric.buildActivity(LoadingActivity::class.java, Intent(app, LoadingActivity::class.java)).setup().get()
        closed.findViewById<View>(R.id.close).performClick()
        assertTrue(closed.isFinishing)
        // the config check that page started is still in flight: the next test's loader waits for it
        val loading = AssetsLoader::class.java.getDeclaredField("isLoading").apply { isAccessible = true }
        SocialEnv.waitFor { !loading.getBoolean(AssetsLoader.instance) }
    }
}
