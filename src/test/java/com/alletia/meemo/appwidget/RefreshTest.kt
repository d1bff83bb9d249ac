/*
 * Covers the ways the small and large widgets refresh or prompt: the refresh button, the alarm,
 * remote config switches, a new sign-in and the permission hint. Every test signs in and loads
 * friend data first, then adds a widget through addShown or directly. It then watches the server's
 * reports, the alarm shadow, MMKV values and the widget's views. Remote switches go through the
 * config helper, which the tests call before adding the widget.
 */
package com.alletia.meemo.appwidget

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.alletia.meemo.appwidget.WidgetEnv.app
import com.alletia.meemo.appwidget.WidgetEnv.visible
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.SocialEnv
import com.alletia.meemo.utils.SocialEnv.reports
import com.alletia.meemo.utils.config.ConfigCallback
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        WidgetEnv.routeExplicitlyLikeTheSystem()
        WidgetEnv.friendData(server)
        AppWidgetHelper.saveGameInfo(app, SocialEnv.USER)
    }

    private fun addShown(): Int {
        val id = WidgetEnv.add(MeemoAppSmallWidget::class.java)
        SocialEnv.waitFor { visible(id, R.id.widget_content_layout) }
        return id
    }

    /** A switch turned on in the remote config, fetched again. */
    private fun config(key: String) {
        server.kv[key] = "1"
        var done = false
        // Waits on the callback, whatever code it brings, so the fetch has ended before the test
        // goes on.
        PBConfigMgr.getInstance().getConfig(PBConfigProtocol.ClientKVReq(), object : ConfigCallback {
            override fun onConfigGet(code: Int, data: Map<String, String>) { done = true }
        }, true)
        SocialEnv.waitFor { done }
    }

    private fun friendsNamed(name: String) {
        // Changes the activity name the server sends, which the widget shows as its tips text.
        server.widgetInfo.getAsJsonObject("activity").addProperty("name", name)
    }

    private fun shows(id: Int, name: String) =
        (WidgetEnv.view(id, R.id.open_game_tips) as? TextView)?.text?.toString() == name

    @Test
    fun refreshButtonFetchesAndReportsWhereItWasTapped() {
        val id = addShown()
        friendsNamed("New event")
        WidgetEnv.view(id, R.id.refresh_widget_btn)!!.performClick()
        SocialEnv.waitFor { shows(id, "New event") }
        SocialEnv.waitFor { reports(server, "manual_refresh").isNotEmpty() }
        // The extra tells where the tap happened; a tap on the widget's own refresh button reports
        // normal.
        assertEquals("normal", reports(server, "manual_refresh").last()["extra"].asString)
    }

    @Test
    fun alarmReArmsItself() {
        addShown()
        val alarm = alarms.peekNextScheduledAlarm()!!
        alarms.fireAlarm(alarm)
        // A new alarm, not the one just fired, must be scheduled.
        SocialEnv.waitFor { alarms.peekNextScheduledAlarm().let { it != null && it !== alarm } }
        // The fired refresh also stores its time.
        assertTrue(MMKVUtil.decodeLong("widget_last_refresh_time", 0) > 0)
    }

    @Test
    fun workerFirstConfigQueuesTheOneTimeWork() {
        config("worker_first")
        // the app's startup provider sets WorkManager up when the process starts
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "com.tencent.lolm.androidx-startup")
        addShown()
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        val manager = androidx.work.WorkManager.getInstance(app)
        // With worker_first on, firing the alarm must queue work under the unique name
        // one_time_req.
        SocialEnv.waitFor { manager.getWorkInfosForUniqueWork("one_time_req").get().isNotEmpty() }
    }

    @Test
    fun signingInAgainRefreshesTheWidgets() {
        config("widget_req_wakelock")
        val id = addShown()
        friendsNamed("After sign-in")
        // Only the ticket changes, t1 to t2, and the widget must then show the newly served name.
        AppWidgetHelper.saveGameInfo(app, SocialEnv.USER.replace("ticket=t1", "ticket=t2"))
        SocialEnv.waitFor { shows(id, "After sign-in") }
    }

    @Test
    fun permissionHintWaitsForALongServerInterval() {
        // 30 days, in seconds; the last auto refresh was 2 hours ago
        server.widgetInfo.getAsJsonObject("config").addProperty("permHintInterval", 30 * 24 * 3600)
        // Two hours is 7,200 s against an interval of 2,592,000 s, so the hint stays hidden.
        MMKVUtil.encodeLong("widget_last_refresh_time", System.currentTimeMillis() - 2 * 3600_000L)
        val id = WidgetEnv.add(MeemoAppLargeWidget::class.java)
        SocialEnv.waitFor { visible(id, R.id.widget_content_layout) }
        assertFalse(visible(id, R.id.widget_permission_hint))
    }

    @Test
    fun permissionHintOpensTheGuideAndHidesItself() {
        // A local interval of 1 and no earlier cancel leave the way open. The last refresh, 10 s
        // ago, is past the server's interval of 1 s, so the hint appears.
        MMKVUtil.encodeInt("show_permission_hint_interval", 1)
        MMKVUtil.encodeLong("widget_click_cancel", 0)
        MMKVUtil.encodeLong("widget_last_refresh_time", System.currentTimeMillis() - 10_000)
        server.widgetInfo.getAsJsonObject("config").addProperty("permHintInterval", 1)
        server.widgetInfo.getAsJsonObject("config").addProperty("permUrl", "https://guide.example/perm")
        val id = WidgetEnv.add(MeemoAppLargeWidget::class.java)
        SocialEnv.waitFor { visible(id, R.id.widget_permission_hint) }

        WidgetEnv.view(id, R.id.widget_permission_hint)!!.performClick()
        // The tap opens OnePixelActivity first, which then opens the guide and finishes itself.
        val pixel = shadowOf(app).nextStartedActivity
        assertEquals(OnePixelActivity::class.java.name, pixel.component!!.className)
        val activity = Robolectric.buildActivity(OnePixelActivity::class.java, pixel).setup().get()
        val guide = shadowOf(activity).nextStartedActivity
        val url = Uri.parse(guide.dataString)
        assertEquals("guide.example", url.host)
        assertEquals("7-1-o1", url.getQueryParameter("id"))
        assertEquals("permission", url.fragment)
        assertTrue(activity.isFinishing)
        SocialEnv.waitFor { reports(server, "widget_perm_hint_click").isNotEmpty() }
        // tapped: no hint for the next days
        assertTrue(MMKVUtil.decodeLong("widget_click_cancel", 0) > 0)
        assertFalse(PermissionHintAssistant.shouldShowHint())
    }
}
