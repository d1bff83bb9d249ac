/*
 * Tests PBConfigMgr's remote key-value config. The config is fetched from the server and stored in
 * MMKVUtil with its md5. It is served from the store when the server fails or sends no kv, and it
 * is read through typed getters. fetch forces a request, pumps the looper until the callback runs,
 * and returns its code and map.
 */
package com.alletia.meemo.utils.config

import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.SocialEnv
import com.alletia.meemo.utils.iswitch.SwitchBit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PBConfigMgrTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server

    private fun fetch(): Pair<Int, Map<String, String>> {
        var got: Pair<Int, Map<String, String>>? = null
        PBConfigMgr.getInstance().getConfig(PBConfigProtocol.ClientKVReq(), object : ConfigCallback {
            override fun onConfigGet(code: Int, data: Map<String, String>) {
                got = code to data
            }
        }, forceRequest = true)
        SocialEnv.waitFor { got != null }
        return got!!
    }

    private fun reportNames() = server.requestsTo("qapm/report/send").map { it.body["param"].asJsonObject["name"].asString }

    @Test
    fun configComesFromTheNetworkThenFromTheStoredCopy() {
        server.kv.putAll(mapOf("n" to "42", "d" to "2.5", "flag" to "true", "bad" to "x", "native_universal_cnf" to "10"))
        val (code, kv) = fetch()
        assertEquals(0, code)
        assertEquals("42", kv["n"])
        // The stored copy is kept under a key ending in the env name, as JSON text holding each
        // pair.
        assertTrue(MMKVUtil.decodeString("pb_config_key_ENV.RELEASE").contains("\"n\":\"42\""))
        assertTrue(MMKVUtil.decodeString("pb_config_md5").isNotEmpty())

        // the backend is down: the stored copy answers
        server.failNext("config/clientkv", 500, 1)
        val (failCode, cached) = fetch()
        assertEquals(-1, failCode)
        assertEquals("42", cached["n"])

        // same md5 again: the backend sends no kv, the stored one stays, nothing is reported
        val empties = { reportNames().count { it == "pb_config_err_empty" } }
        val before = empties()
        val (sameCode, same) = fetch()
        assertEquals(0, sameCode)
        assertEquals("2.5", same["d"])
        // Reports travel asynchronously. The sleep and one more looper pass give a stray
        // pb_config_err_empty time to arrive before the count.
        Thread.sleep(300)
        SocialEnv.waitFor { true }
        assertEquals(before, empties())

        // a new md5 with an empty kv is reported and the stored kv kept
        server.kv.clear()
        val (_, kept) = fetch()
        // The stored kv is kept, not replaced by the empty one.
        assertEquals("42", kept["n"])
        SocialEnv.waitFor { empties() > before }
    }

    @Test
    fun optGettersParseOrFallBack() {
        server.kv.putAll(mapOf("n" to "42", "d" to "2.5", "flag" to "true", "bad" to "x", "native_universal_cnf" to "10"))
        fetch()
        val cfg = PBConfigMgr.getInstance()
        // The same text parses as Long, Int or Double through the matching getter.
        assertEquals(42L, cfg.optLong("n", 0))
        assertEquals(42, cfg.optInt("n", 0))
        assertEquals(2.5, cfg.optDouble("d", 0.0), 0.0)
        // Numeric text that doesn't parse, or a missing key, gives the default passed in.
        assertEquals(7, cfg.optInt("bad", 7))
        assertEquals(3L, cfg.optLong("missing", 3))
        assertTrue(cfg.optBool("flag", false))
        // optBool of text that isn't a boolean yields false even when the default is true.
        assertFalse(cfg.optBool("bad", true))
        assertEquals("x", cfg.optString("bad", ""))
        // 10 = 0b1010: bits 1 and 3
        assertFalse(cfg.optBool(SwitchBit.PREHANDLE_FLUTTER_DESTROTY))
        // These getters read the number under native_universal_cnf rather than a key of their own.
        assertTrue(cfg.optBool(SwitchBit.INSTALLED_WIDGET))
        assertFalse(cfg.optBool(SwitchBit.GET_ASSETS_INFO))
        assertTrue(cfg.optBool(SwitchBit.NET_METRICS))
    }
}
