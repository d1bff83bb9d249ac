/*
 * Tests how reports reach the server's qapm/report/send endpoint. It covers the scene number,
 * renamed params, the common fields taken from the signed-in user, and how ReportUtil maps an
 * event type to a scene. sent returns the first body whose param name matches, or null while none
 * has arrived.
 */
package com.alletia.meemo.utils.report

import com.alletia.meemo.utils.SocialEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QAPMReportTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server

    private fun sent(name: String) = server.requestsTo("qapm/report/send").map { it.body }
        .firstOrNull { it["param"].asJsonObject["name"]?.asString == name }

    @Test
    fun reportSendsTheSceneParamsAndCommonFields() {
        QAPMReport.report(4, mapOf("name" to "mem", "from" to "page"))
        SocialEnv.waitFor { sent("mem") != null }
        val body = sent("mem")!!
        assertEquals(4, body["scene"].asInt)
        val param = body["param"].asJsonObject
        // from is sent as s_from and not under its own name.
        assertEquals("page", param["s_from"].asString)
        assertNull(param["from"])
        val common = body["common"].asJsonObject
        // The common fields come from the rule's user: the combined openid 7-1-o1 and lang en.
        assertEquals("7-1-o1", common["openid"].asString)
        assertEquals("en", common["lang"].asString)
        assertEquals("737e73e3_2.3.0.34-lolm", common["sdk_version"].asString)
    }

    @Test
    fun reportEventSendsEachTypeUnderItsScene() {
        ReportUtil.reportEvent("pi", mapOf("name" to "page_x", "code" to 3, "desc" to null))
        SocialEnv.waitFor { sent("page_x") != null }
        val body = sent("page_x")!!
        // Type pi goes out under scene 2.
        assertEquals(2, body["scene"].asInt)
        // Values are sent as text: code 3 becomes 3, a null desc the empty string, and env the 2
        // from the user's link.
        assertEquals("3", body["param"].asJsonObject["code"].asString)
        assertEquals("", body["param"].asJsonObject["desc"].asString)
        assertEquals("2", body["param"].asJsonObject["env"].asString)
    }
}
