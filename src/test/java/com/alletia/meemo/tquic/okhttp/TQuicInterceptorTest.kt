/*
 * Checks that turning on the tquic client config sends CoreNet posts through TQuicEngine, while
 * QAPM reports still go over plain OkHttp. A CoreNetServer answers the config with tquic=1, and
 * the app is set up in the ":plugin" process. The test fetches that config, then moves UserMgr to
 * the other environment so CoreNet builds a new client that reads it. TQuicEngine.seq counts
 * requests sent through the engine, so comparing it before and after each request shows which path
 * it took.
 */
package com.alletia.meemo.tquic.okhttp

import android.os.Looper
import com.alletia.meemo.tquic.TQuicEngine
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.alletia.meemo.utils.report.QAPMReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import stubserver.CoreNetServer

@RunWith(RobolectricTestRunner::class)
class TQuicInterceptorTest {
    /**
     * Polls every 20 ms, idling the main looper each time so callbacks posted there run, for up to
     * ten seconds. It asserts the condition at the end, so a timeout fails the test.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    @Test
    fun coreNetWithTquicOnSendsThroughTQuicButReportsThroughOkHttp() {
        val server = CoreNetServer().start()
        try {
            // Set on the server before the app starts, so the first config fetch already sees
            // tquic=1.
            server.kv["tquic"] = "1"
            // the social module runs in the ":plugin" process (manifest), where its MMKV is set up
            ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().packageName + ":plugin")
            MeemoUtil.initMeemoApp(RuntimeEnvironment.getApplication(), false)
            var config: Map<String, String>? = null
            PBConfigMgr.getInstance().getConfig(PBConfigProtocol.ClientKVReq(), object : com.alletia.meemo.utils.config.ConfigCallback {
                override fun onConfigGet(code: Int, data: Map<String, String>) {
                    config = data
                }
            }, true)
            waitFor { config != null }
            assertEquals("1", config!!["tquic"])

            // a user in another env (dev or beta) makes CoreNet build its client again, now with the
            // tquic config on
            val env = if (CoreNet.getInstance().env == 0) 1 else 0
            UserMgr.getInstance().init("meemo://club?openId=o1&env=$env")
            val sent = TQuicEngine.seq.get()
            var reply: PBConfigProtocol.ClientKVReply? = null
            CoreNet.getInstance().post("/config/clientkv", PBConfigProtocol.ClientKVReq(),
                object : INetCallback<PBConfigProtocol.ClientKVReply> {
                    override fun onResult(code: Int, msg: String, data: PBConfigProtocol.ClientKVReply?) {
                        reply = data
                    }
                })
            waitFor { reply != null }
            assertEquals("1", reply!!.kv!!["tquic"])
            // The post raised seq by exactly one. The openid from the user URI reached the server
            // as a request header.
            assertEquals(sent + 1, TQuicEngine.seq.get())
            assertEquals("o1", server.requestsTo("config/clientkv").last().headers.getFirst("openid"))

            QAPMReport.report(1, mapOf("from" to "test"))
            waitFor { server.requestsTo("qapm/report/send").isNotEmpty() }
            // The report reached the server while seq stayed the same, so it did not go through
            // TQuicEngine.
            assertEquals(sent + 1, TQuicEngine.seq.get())
        } finally {
            server.stop()
        }
    }
}
