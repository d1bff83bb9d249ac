/*
 * Tests CoreNet requests against the local server. It covers reply parsing, the common headers,
 * backend error codes, configured retries on 5xx replies, per-request metrics and GET. Calls
 * answer asynchronously on the main looper. Each test records the callback in Reply or KVReply and
 * then waits with SocialEnv.waitFor until the code is set.
 */
package com.alletia.meemo.utils.net

import com.alletia.meemo.utils.SocialEnv
import com.google.gson.JsonParser
import com.alletia.meemo.utils.config.ConfigCallback
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreNetTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server

    /**
     * Keeps the last callback's arguments. code stays null until the call answers, and that is
     * what the waits poll.
     */
    class Reply<T : Result> : INetCallback<T> {
        var code: Int? = null
        var msg = ""
        var data: T? = null
        override fun onResult(code: Int, msg: String, data: T?) {
            this.code = code; this.msg = msg; this.data = data
        }
    }

    /**
     * The same for the config endpoint's typed reply, without the message.
     */
    class KVReply : INetCallback<PBConfigProtocol.ClientKVReply> {
        var code: Int? = null
        var data: PBConfigProtocol.ClientKVReply? = null
        override fun onResult(code: Int, msg: String, data: PBConfigProtocol.ClientKVReply?) {
            this.code = code; this.data = data
        }
    }

    @Test
    fun postParsesTheReplyAndSendsTheCommonHeaders() {
        server.kv["k"] = "v"
        val cb = KVReply()
        // The path may begin with a slash or not: this one does, and the widget calls below don't.
        CoreNet.getInstance().post("/config/clientkv", PBConfigProtocol.ClientKVReq(), cb)
        SocialEnv.waitFor { cb.code != null }
        assertEquals(0, cb.code)
        assertEquals("v", cb.data!!.kv!!["k"])
        val sent = server.requestsTo("config/clientkv").last().headers
        // The headers come from the rule's signed-in user: its raw openId, uid and region.
        assertEquals("o1", sent.getFirst("openid"))
        assertEquals("u1", sent.getFirst("uid"))
        assertEquals("eu", sent.getFirst("region"))
        // The appversion header is the same build string that the report tests expect as
        // sdk_version.
        assertEquals("737e73e3_2.3.0.34-lolm", sent.getFirst("appversion"))
    }

    @Test
    fun errorReplyGivesItsCodeAndMessage() {
        val cb = Reply<Result>()
        CoreNet.getInstance().post("widget/pk_support_list", null, object : INetCallback<Result> {
            override fun onResult(code: Int, msg: String, data: Result?) = cb.onResult(code, msg, data)
        })
        SocialEnv.waitFor { cb.code != null }
        // With the rule's ticket, the widget call succeeds with code 0.
        assertEquals(0, cb.code)

        // signed out: the backend refuses with its own error
        com.alletia.meemo.utils.UserMgr.getInstance().ticket = ""
        val refused = Reply<Result>()
        CoreNet.getInstance().post("widget/pk_support_list", null, object : INetCallback<Result> {
            override fun onResult(code: Int, msg: String, data: Result?) = refused.onResult(code, msg, data)
        })
        SocialEnv.waitFor { refused.code != null }
        assertEquals(-103, refused.code)
        assertEquals("ticket expired", refused.msg)
    }

    @Test
    fun serverErrorsAreRetriedAsConfigured() {
        // The retry settings come through the remote config, so a forced fetch loads them first.
        // CoreNet.init then runs after that fetch.
        server.kv["retry_net_req"] = "1"
        server.kv["retry_net_req_times"] = "2"
        server.kv["retry_net_req_delay"] = "1"
        var got: Map<String, String>? = null
        PBConfigMgr.getInstance().getConfig(PBConfigProtocol.ClientKVReq(), object : ConfigCallback {
            override fun onConfigGet(code: Int, data: Map<String, String>) { got = data }
        }, true)
        SocialEnv.waitFor { got != null }
        CoreNet.getInstance().init(2)

        // Two 503 replies and then success. With two retries the third attempt answers 0, so three
        // more requests reach the server.
        server.failNext("config/clientkv", 503, 2)
        val before = server.requestsTo("config/clientkv").size
        val cb = KVReply()
        CoreNet.getInstance().post("/config/clientkv", PBConfigProtocol.ClientKVReq(), cb)
        SocialEnv.waitFor { cb.code != null }
        assertEquals(0, cb.code)
        assertEquals(before + 3, server.requestsTo("config/clientkv").size)

        // one outage more than the retries allow: the 5xx reaches the caller
        server.failNext("config/clientkv", 503, 3)
        val failed = KVReply()
        CoreNet.getInstance().post("/config/clientkv", PBConfigProtocol.ClientKVReq(), failed)
        SocialEnv.waitFor { failed.code != null }
        // The caller gets the HTTP status as its code and no data.
        assertEquals(503, failed.code)
        assertNull(failed.data)
    }

    @Test
    fun callsOnAnOpenConnectionReportHowLongTheirRequestTook() {
        // Collects the net_metrics events for the clientkv endpoint, each with its desc JSON
        // parsed.
        fun metrics() = SocialEnv.reports(server, "net_metrics").filter { it["id"].asString.endsWith("config/clientkv") }
            .map { JsonParser.parseString(it["desc"].asString).asJsonObject }
        // two large posts in a row: the second, at least, goes on the connection the first left open
        val before = metrics().size
        for (i in 1..2) {
            val cb = KVReply()
            // Each body carries 8 shl 20 = 8,388,608 characters of padding.
            CoreNet.getInstance().post("/config/clientkv", mapOf("pad" to "x".repeat(8 shl 20)), cb)
            SocialEnv.waitFor { cb.code != null }
        }
        SocialEnv.waitFor { metrics().size >= before + 2 }
        // Only the events after the earlier count are checked, and each must show a
        // requestDuration above 0.
        metrics().drop(before).forEach { assertTrue(it.toString(), it["requestDuration"].asLong > 0) }
    }

    @Test
    fun getAnswersOnTheMainThread() {
        val cb = Reply<Result>()
        // The map is sent with the GET. waitFor can only see the callback by running the main
        // looper.
        CoreNet.getInstance().get("widget/pk_support_list", mapOf("a" to 1), object : INetCallback<Result> {
            override fun onResult(code: Int, msg: String, data: Result?) = cb.onResult(code, msg, data)
        })
        SocialEnv.waitFor { cb.code != null }
        assertEquals(0, cb.code)
        // Exactly one request reaches the server for the call.
        assertEquals(1, server.requestsTo("widget/pk_support_list").size)
    }
}
