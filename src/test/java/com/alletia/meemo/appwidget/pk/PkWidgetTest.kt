/*
 * Robolectric tests of the PK widget and its configuration screen, run against the stub server
 * from SocialEnv.Rule. setUp routes widget broadcasts to their named provider and seeds three
 * players, with popularity for two of them. It also saves game info for SocialEnv.USER and clears
 * the followed player, so each test starts with no choice. Tests set the server's pkRound, add the
 * widget through WidgetEnv and wait on its drawn views. The configuration test drives
 * PkConfigActivity and checks the saved choice, the result intent and a report.
 */
package com.alletia.meemo.appwidget.pk

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.WidgetEnv
import com.alletia.meemo.appwidget.WidgetEnv.app
import com.alletia.meemo.appwidget.WidgetEnv.visible
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.SocialEnv
import com.alletia.meemo.utils.SocialEnv.reports
import com.google.gson.JsonParser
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
class PkWidgetTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server

    /**
     * Builds a player JSON object whose uid is the openid with a "u-" prefix and whose avatar path
     * ends in the openid.
     */
    private fun player(openid: String, name: String) = JsonParser.parseString(
        """{"uid":"u-$openid","openid":"$openid","nickname":"$name","avatar":"https://img.widget-host.example/img/$openid.png"}"""
    ).asJsonObject

    /**
     * extra is pasted raw inside the object, so it must begin with a comma. For example, round(3,
     * ",\"endTime\":5") yields {"round":2,"pkType":"1","pkStatus":"3","endTime":5}, with the
     * status written as a string.
     */
    private fun round(status: Int, extra: String = "") {
        server.pkRound = JsonParser.parseString("""{"round":2,"pkType":"1","pkStatus":"$status"$extra}""").asJsonObject
    }

    @Before
    fun setUp() {
        // This must run before any add; otherwise an UPDATE meant for this provider also reaches
        // the other providers.
        WidgetEnv.routeExplicitlyLikeTheSystem()
        server.players.addAll(listOf(player("o1", "Me"), player("p2", "Pia"), player("p3", "Quin")))
        // With o1 at 30 and p3 at 70, the running-PK test expects a bar of max 100 at progress 30,
        // which is 30 out of a total of 100.
        server.popularity["o1"] = 30L
        server.popularity["p3"] = 70L
        AppWidgetHelper.saveGameInfo(app, SocialEnv.USER)
        // A follow choice saved by an earlier test would otherwise change which opponent is
        // requested.
        MMKVUtil.remove("follow_vs_openid")
    }

    private fun text(id: Int, viewId: Int) = (WidgetEnv.view(id, viewId) as TextView).text.toString()

    @Test
    fun aRunningPkShowsBothSidesForTheFollowedPlayer() {
        MMKVUtil.encodeString("follow_vs_openid", "p3")
        val now = System.currentTimeMillis() / 1000
        // endTime is in seconds, 2 h 10 min after now.
        round(3, ""","endTime":${now + 2 * 3600 + 600}""")
        val id = WidgetEnv.add(MeemoPopularVSWidget::class.java)
        SocialEnv.waitFor { visible(id, R.id.widget_vs_layout) }
        // The followed openid saved above is what goes out as targetId in the pkinfo request.
        assertEquals("p3", server.requestsTo("widget/pkinfo").last().body["targetId"].asString)
        assertEquals("Me", text(id, R.id.blue_name))
        assertEquals("Quin", text(id, R.id.red_name))
        assertEquals("70", text(id, R.id.red_val_txt))
        val bar = WidgetEnv.view(id, R.id.pk_progress) as ProgressBar
        assertEquals(100, bar.max)
        assertEquals(30, bar.progress)
        assertFalse(visible(id, R.id.widget_vs_register))
    }

    @Test
    fun beforeSignUpTheRegisterButtonIsOffWithACountdown() {
        val now = System.currentTimeMillis() / 1000
        // Status 1 with sign-up opening three hours from now.
        round(1, ""","signUpStartTime":${now + 3 * 3600}""")
        val id = WidgetEnv.add(MeemoPopularVSWidget::class.java)
        // the layout shows the register part before any data: the countdown is what the round sets
        SocialEnv.waitFor { visible(id, R.id.countdown_layout) }
        assertTrue(visible(id, R.id.widget_vs_register))
        assertTrue(visible(id, R.id.register_btn_disable_layout))

        // sign-up opens: the register button is on
        round(2)
        // The test relies on this call to make the widget fetch the round again and redraw with
        // status 2.
        AppWidgetHelper.triggerCheckPermission(app)
        SocialEnv.waitFor { !visible(id, R.id.register_btn_disable_layout) }
        assertTrue(visible(id, R.id.widget_vs_register))
    }

    @Test
    fun countdownShowsDaysOrHoursWhileTheyRemain() {
        val min = 60_000L
        val hour = 60 * min
        // Both arguments are milliseconds. 24 h 30 min shows days and hours with the minutes
        // dropped, while 2 h 1 min shows hours and minutes.
        assertEquals("1 d 0 h left", PKWidgetHelper.getCountdownStr(app, 0, 24 * hour + 30 * min))
        assertEquals("2 h 1 min left", PKWidgetHelper.getCountdownStr(app, 0, 2 * hour + min))
    }

    @Test
    fun configScreenListsPlayersAndSavesTheChoice() {
        val id = WidgetEnv.add(MeemoPopularVSWidget::class.java)
        // The configuration activity is found through the manifest's ACTION_APPWIDGET_CONFIGURE
        // entry in this package; single() fails if none or several match.
        val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.packageName)
        val component = app.packageManager.queryIntentActivities(configure, 0).single().activityInfo
        val controller = Robolectric.buildActivity(PkConfigActivity::class.java,
            configure.setClassName(component.packageName, component.name).putExtra("appWidgetId", id)).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.pk_user_list)
        // The test waits for both the adapter's count and the laid-out rows, one per seeded
        // player.
        SocialEnv.waitFor { list.adapter?.itemCount == 3 && list.childCount == 3 }
        // the avatars load, and drawn again (from memory) they stay
        fun avatarsShown() = (0 until 3).all {
            val d = list.getChildAt(it).findViewById<ImageView>(R.id.support_avatar_img).drawable
            // A drawable made from ic_head_load_error counts as a failed avatar.
            d != null && shadowOf(d).createdFromResId != R.drawable.ic_head_load_error
        }
        SocialEnv.waitFor { avatarsShown() }
        list.adapter!!.notifyDataSetChanged()
        // The test waits until the rebind has been laid out before checking the avatars again.
        SocialEnv.waitFor { !list.hasPendingAdapterUpdates() && !list.isLayoutRequested }
        assertTrue(avatarsShown())
        // Row 1 is the second seeded player, since rows follow the server's player order.
        assertEquals("Pia", list.getChildAt(1).findViewById<TextView>(R.id.support_nick_txt).text.toString())
        list.getChildAt(1).performClick()
        assertEquals("p2", MMKVUtil.decodeString("follow_vs_openid"))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("p2", shadowOf(activity).resultIntent.getStringExtra("openid"))
        controller.pause().stop().destroy()
        // The config_result report with code "0" is awaited only after the activity has gone
        // through pause, stop and destroy.
        SocialEnv.waitFor { reports(server, "config_result").any { it["code"].asString == "0" } }
    }
}
