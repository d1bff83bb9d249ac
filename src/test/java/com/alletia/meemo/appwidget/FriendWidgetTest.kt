/*
 * Tests the friend app widgets against the stub server. Each test signs in, routes broadcasts like
 * the system and loads friend data, then adds a widget and waits until its views show. The widget
 * fetches widget/info, caches the reply per user, schedules a refresh alarm and posts reports,
 * which the tests read back from the server, the alarm manager shadow and MMKV. Other tests cover
 * the row factory, signing out, no network, removal and the paged large list.
 */
package com.alletia.meemo.appwidget

import android.app.AlarmManager
import android.content.Intent
import android.widget.TextView
import com.alletia.meemo.appwidget.WidgetEnv.app
import com.alletia.meemo.appwidget.WidgetEnv.visible
import com.alletia.meemo.appwidget.friend.SmallListWidgetService
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.SocialEnv
import com.alletia.meemo.utils.SocialEnv.reports
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FriendWidgetTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server
    /**
     * Read through the shadow so tests can peek at what the widget scheduled.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        // Routing and server data are in place before any widget is added, and saving
        // SocialEnv.USER as game info signs the user in.
        WidgetEnv.routeExplicitlyLikeTheSystem()
        WidgetEnv.friendData(server)
        AppWidgetHelper.saveGameInfo(app, SocialEnv.USER)
    }

    private fun text(id: Int, viewId: Int) = (WidgetEnv.view(id, viewId) as TextView).text.toString()

    @Test
    fun addingASmallWidgetFetchesAndShowsTheFriends() {
        val id = WidgetEnv.add(MeemoAppSmallWidget::class.java)
        SocialEnv.waitFor { visible(id, R.id.widget_content_layout) }
        assertTrue(AppWidgetHelper.getWidgetInstallTime("small") > 0)
        // The next scheduled alarm's PendingIntent must carry the refresh action held in ALARM.
        assertEquals(ALARM, alarms.peekNextScheduledAlarm()!!.operation.let { shadowOf(it).savedIntent.action })
        SocialEnv.waitFor { reports(server, "widget_add").any { it["type"].asString == "small" } }
        assertEquals("Friends", text(id, R.id.online_friends_txt))
        assertEquals("Weekend event", text(id, R.id.open_game_tips))
        assertEquals("2", text(id, R.id.new_activity_cnt))
        assertFalse(visible(id, R.id.no_role_layout))
        // Exactly one fetch for one added widget.
        assertEquals(1, server.requestsTo("widget/info").size)
        // the reply is kept per user for the next redraw
        assertTrue(MMKVUtil.decodeString("key_rsp_TYPE_FRIEND_u1").contains("Ann"))
    }

    @Test
    fun friendRowsShowNameAndStatus() {
        val id = WidgetEnv.add(MeemoAppSmallWidget::class.java)
        SocialEnv.waitFor { visible(id, R.id.widget_content_layout) }
        // The friend list is taken as JSON text from the cached reply and passed to the row
        // service in its extras.
        val list = com.google.gson.JsonParser.parseString(MMKVUtil.decodeString("key_rsp_TYPE_FRIEND_u1"))
            .asJsonObject["friends"].asJsonObject["list"].toString()
        val intent = Intent(app, SmallListWidgetService::class.java)
            .putExtra("widget_id", id).putExtra("friend_list_data", list).putExtra("small_widget", true)
        val service = Robolectric.buildService(SmallListWidgetService::class.java, intent).create().get()
        val factory = service.onGetViewFactory(intent)
        factory.onCreate()
        // Three friends in the stub data give three rows.
        assertEquals(3, factory.count)
        // the launcher asks for rows off its main thread
        var rows: List<android.widget.RemoteViews>? = null
        // Index 2 is asked first and index 0 second, so rows[0] is the third friend and rows[1]
        // the first.
        Thread { rows = listOf(factory.getViewAt(2), factory.getViewAt(0)) }.start()
        SocialEnv.waitFor { rows != null }
        // apply inflates the RemoteViews into real views so their texts can be read.
        val row = rows!![0].apply(app, null)
        assertEquals("Cid", (row.findViewById<TextView>(R.id.nick_name)).text.toString())
        assertEquals(app.getString(R.string.staus_gaming), (row.findViewById<TextView>(R.id.online_status)).text.toString())
        val offline = rows!![1].apply(app, null)
        assertTrue((offline.findViewById<TextView>(R.id.online_status)).text.toString().startsWith("Online"))
    }

    @Test
    fun withoutSignInTheWidgetAsksToSignIn() {
        // With empty game info the widget shows the sign-in layout and never calls widget/info.
        AppWidgetHelper.saveGameInfo(app, "")
        val id = WidgetEnv.add(MeemoAppLargeWidget::class.java)
        SocialEnv.waitFor { visible(id, R.id.no_role_layout) }
        assertFalse(visible(id, R.id.widget_content_layout))
        assertEquals(0, server.requestsTo("widget/info").size)
    }

    @Test
    fun withoutNetworkTheWidgetShowsTheNetworkError() {
        // the device is offline
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val id = WidgetEnv.add(MeemoAppSmallWidget::class.java)
        SocialEnv.waitFor { visible(id, R.id.net_error_layout) }
        assertFalse(visible(id, R.id.widget_content_layout))
        // The offline check comes before any fetch, so the server sees no request.
        assertEquals(0, server.requestsTo("widget/info").size)
    }

    @Test
    fun removingTheLastWidgetStopsRefreshesAndClearsTheCache() {
        val id = WidgetEnv.add(MeemoAppSmallWidget::class.java)
        SocialEnv.waitFor { visible(id, R.id.widget_content_layout) }
        assertNotNull(alarms.peekNextScheduledAlarm())
        WidgetEnv.remove(MeemoAppSmallWidget::class.java, id)
        // Waiting for the delete report gives the removal time to finish before the checks below.
        SocialEnv.waitFor { reports(server, "widget_delete").isNotEmpty() }
        assertNull(alarms.peekNextScheduledAlarm())
        // The cached reply reads back as an empty string and the install time as 0 once cleared.
        assertEquals("", MMKVUtil.decodeString("key_rsp_TYPE_FRIEND_u1"))
        assertEquals(0L, AppWidgetHelper.getWidgetInstallTime("small"))
    }

    @Test
    fun onVivoTheLargeListPagesByFour() {
        // a vivo device
        org.robolectric.shadows.ShadowBuild.setManufacturer("vivo")
        val list = server.widgetInfo.getAsJsonObject("friends").getAsJsonArray("list")
        // Adds three friends to the three already served, six in all. At four per page that makes
        // a full first page and a second page of two.
        for (i in 4..6) list.add(com.google.gson.JsonParser.parseString("""{"uid":$i,"nickname":"F$i","onlineValue":"1"}"""))
        val id = WidgetEnv.add(MeemoAppLargeWidget::class.java)
        SocialEnv.waitFor { visible(id, R.id.widget_content_layout) && visible(id, R.id.vivo_pageable_widget) }
        fun icon(viewId: Int) = shadowOf((WidgetEnv.view(id, viewId) as android.widget.ImageView).drawable).createdFromResId
        // On the first page up is disabled and down enabled; after page down the icons swap, since
        // the second page is also the last.
        assertEquals(R.drawable.ic_page_up_disable, icon(R.id.page_up_img))
        assertEquals(R.drawable.ic_page_down_enable, icon(R.id.page_down_img))
        WidgetEnv.view(id, R.id.page_down_click_area)!!.performClick()
        SocialEnv.waitFor { icon(R.id.page_up_img) == R.drawable.ic_page_up_enable }
        assertEquals(R.drawable.ic_page_down_disable, icon(R.id.page_down_img))
    }

    @Test
    fun aPageMoveAtTheFirstPageAfterARefreshKeepsTheFirstPage() {
        val friends = (1..6).map { com.alletia.meemo.appwidget.friend.WidgetFriend(uid = it.toLong(), nickname = "F$it") }
        val views = android.widget.RemoteViews(app.packageName, R.layout.widget_layout_friend_large)
        // A manual refresh and then page down leave the list on the second page before the alarm
        // refresh.
        PageableFriendsHelper.processPageDataRefresh(app, views, friends, "manual")
        PageableFriendsHelper.processPageDataRefresh(app, views, friends, "page_down")
        // a refresh goes back to the first page; page up there stays on it
        val first = PageableFriendsHelper.processPageDataRefresh(app, views, friends, "alarm")
        // Both calls return the same value, so page up on the first page does not move anywhere.
        assertEquals(first, PageableFriendsHelper.processPageDataRefresh(app, views, friends, "page_up"))
    }

    companion object {
        /**
         * Action that the refresh alarm's intent carries.
         */
        const val ALARM = "com.alletia.meemo.alarm_refresh_data"
    }
}
