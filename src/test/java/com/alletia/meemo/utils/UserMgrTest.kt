/*
 * Tests how UserMgr reads a sign-in link. That covers the query fields it keeps, its effect on
 * CoreNet's environment and on the ticket cache, the fallback to a cached ticket, and the change
 * check between two links. UserMgr is a singleton that the rule already set up with
 * SocialEnv.USER, so each test overwrites that state.
 */
package com.alletia.meemo.utils

import com.alletia.meemo.utils.config.ConfigCallback
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol
import com.alletia.meemo.utils.net.CoreNet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserMgrTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server

    @Test
    fun initReadsTheSnsInfoQuery() {
        val user = UserMgr.getInstance()
        user.init("lolm://meemo/club?openId=o2&areaid=3&uid=u2&ticket=t2&patch_version=p1&partition=9&env=1")
        assertEquals("o2", user.rawOpenId)
        // The combined openId joins areaid, a 1 and the raw openId with dashes: area 3 and o2 give
        // 3-1-o2.
        assertEquals("3-1-o2", user.openId)
        assertEquals("u2", user.uid)
        // The link has no lang, so lang defaults to zh. path is the link's path part.
        assertEquals("zh", user.lang)
        assertEquals("/club", user.path)
        assertEquals("9", user.partition)
        assertEquals(1, user.env)
        // env 1 switches CoreNet to ENV.BETA.
        assertEquals("ENV.BETA", CoreNet.getInstance().envName)
        // The link's ticket is also cached under cache_ticket_key, for the fallback tested below.
        assertEquals("t2", MMKVUtil.decodeString("cache_ticket_key"))

        // no openid: nothing changes
        user.init("lolm://meemo/club?uid=u3")
        assertEquals("u2", user.uid)
    }

    @Test
    fun anEmptyTicketFallsBackToTheCachedOneWhenConfigured() {
        // The flag only takes effect once a config fetch brings it in, hence the forced fetch
        // before init.
        server.kv["use_cached_ticket"] = "1"
        var done = false
        PBConfigMgr.getInstance().getConfig(PBConfigProtocol.ClientKVReq(), object : ConfigCallback {
            override fun onConfigGet(code: Int, data: Map<String, String>) { done = true }
        }, true)
        SocialEnv.waitFor { done }
        val user = UserMgr.getInstance()
        // The first init caches the ticket. The second link has none, so ticket takes the cached
        // value, useCachedTicket turns on, and hasTicket stays false.
        user.init("lolm://meemo?openId=o1&areaid=7&uid=u1&ticket=cached")
        user.init("lolm://meemo?openId=o1&areaid=7&uid=u1")
        assertEquals("cached", user.ticket)
        assertTrue(user.useCachedTicket)
        assertFalse(user.hasTicket)
    }

    @Test
    fun userInfoChangeComparesTheFiveFields() {
        val user = UserMgr.getInstance()
        val a = "lolm://m?openId=o1&uid=u1&ticket=t1&accountregion=eu&lang=en"
        // partition isn't among the compared fields, so adding it is no change. The ticket and
        // lang are compared.
        assertFalse(user.isUserInfoChange(a, "$a&partition=5"))
        assertTrue(user.isUserInfoChange(a, a.replace("t1", "t9")))
        assertTrue(user.isUserInfoChange(a, a.replace("lang=en", "lang=zh")))
        // lang defaults to zh on both sides
        assertFalse(user.isUserInfoChange("lolm://m?openId=o1", "lolm://m?openId=o1&lang=zh"))
        // no old info: the current user is compared
        user.init(a)
        assertFalse(user.isUserInfoChange(null, a))
        assertTrue(user.isUserInfoChange(null, a.replace("uid=u1", "uid=u2")))
    }
}
