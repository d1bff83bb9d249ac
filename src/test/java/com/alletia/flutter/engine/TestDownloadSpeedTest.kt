/*
 * Checks that TestDownloadSpeed, after setEnterClub, downloads the probe URL once and sends one
 * qapm report named test_downloaded with code 0 and extra "entered". It stores the URL under the
 * "tested" key and leaves its download folder empty. A second call for the same URL neither
 * fetches nor reports again.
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

@RunWith(RobolectricTestRunner::class)
class TestDownloadSpeedTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server

    /**
     * Parses the param object from each qapm request body and keeps only the events named
     * test_downloaded.
     */
    private fun reports() = server.requestsTo("qapm/report/send").map { it.body["param"].asJsonObject }
        .filter { it["name"]?.asString == "test_downloaded" }

    @Test
    fun theProbeDownloadsOnceAndReportsOnce() {
        val app = RuntimeEnvironment.getApplication()
        server.files["probe.bin"] = ByteArray(100_000) { it.toByte() }
        val url = "https://api.corenet.example/files/probe.bin"
        TestDownloadSpeed.setEnterClub()
        TestDownloadSpeed.download(app, url)
        SocialEnv.waitFor { reports().isNotEmpty() }
        val report = reports().single()
        assertEquals("0", report["code"].asString)
        assertEquals("entered", report["extra"].asString)
        assertEquals(url, MMKVUtil.decodeString("tested"))
        assertEquals(0, File(TestDownloadSpeed.getDownloadPath(app)!!).listFiles()?.size ?: 0)

        TestDownloadSpeed.download(app, url)
        // Nothing should happen on the second call, so there is no state to wait on; the sleep
        // gives any stray download time to show up in the counts.
        Thread.sleep(300)
        SocialEnv.waitFor { true }
        assertEquals(1, server.requestsTo("files/probe.bin").size)
        assertEquals(1, reports().size)
    }
}
