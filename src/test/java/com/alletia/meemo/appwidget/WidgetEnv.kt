/*
 * A test helper that plays the launcher and widget host. It binds widget ids to provider
 * components through Robolectric's shadow AppWidgetManager, and it sends the ENABLED, UPDATE,
 * DELETED and DISABLED broadcasts in the order the system sends them. Tests call
 * routeExplicitlyLikeTheSystem first, then add and remove widgets and read the drawn result
 * through view and visible. Ids come from one counter kept by the object, so each id it hands out
 * is new. friendData gives a stub server a fixed widget payload.
 */
package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.IntentFilter
import android.content.ComponentName
import android.content.Intent
import android.view.View
import com.google.gson.JsonParser
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import stubserver.CoreNetServer

/**
 * The launcher's side: binding a widget id to a provider and sending the broadcasts the system sends.
 */
object WidgetEnv {
    /**
     * Each add takes the current value and increments it, so the first widget gets 100 and the
     * next 101.
     */
    private var nextId = 100
    val app get() = RuntimeEnvironment.getApplication()
    val manager: ShadowAppWidgetManager get() = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * The host's broadcast routing: Robolectric hands an explicit intent also to every other
     * receiver whose filter has its action, so an APPWIDGET_UPDATE meant for one provider would
     * reach all three. The system delivers it to the named provider only; the providers' filters
     * are for the launcher's lookup. Re-registered without filter, each gets only its own.
     */
    fun routeExplicitlyLikeTheSystem() {
        shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is AppWidgetProvider }.forEach {
            app.unregisterReceiver(it.broadcastReceiver)
            app.registerReceiver(it.broadcastReceiver, IntentFilter(), Context.RECEIVER_EXPORTED)
        }
    }

    fun add(provider: Class<*>): Int {
        val cn = ComponentName(app, provider)
        // This is checked before binding, so ENABLED goes out only for a provider's first
        // instance. For example, the first add sends ENABLED and then UPDATE with [100], and a
        // second add sends only UPDATE with [101].
        val first = AppWidgetManager.getInstance(app).getAppWidgetIds(cn).isEmpty()
        val id = nextId++
        manager.bindAppWidgetId(id, cn)
        if (first) app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(cn))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /** The launcher drops the id (bound to nothing any more), then tells the provider. */
    fun remove(provider: Class<*>, id: Int) {
        val cn = ComponentName(app, provider)
        // Rebinding the id to a component that does not exist takes it out of getAppWidgetIds(cn).
        // The DISABLED check below therefore sees the provider's remaining ids only.
        manager.bindAppWidgetId(id, ComponentName(app, "removed.Widget"))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(cn)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        if (AppWidgetManager.getInstance(app).getAppWidgetIds(cn).isEmpty()) {
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(cn))
        }
    }

    /**
     * Returns null when the widget has no view yet or the layout lacks viewId, and visible is then
     * false.
     */
    fun view(id: Int, viewId: Int): View? = manager.getViewFor(id)?.findViewById(viewId)

    fun visible(id: Int, viewId: Int) = view(id, viewId)?.visibility == View.VISIBLE

    /**
     * The payload has three friends, two of them counted online, plus one activity and the config
     * block the widget reads.
     */
    fun friendData(server: CoreNetServer) {
        server.widgetInfo = JsonParser.parseString(
            """{"config":{"aRefreshTime":600,"defaultJump":"lolm://meemo/home","permHintInterval":0},
               "activity":{"name":"Weekend event","count":2,"rewardName":"Gift","rewardGuide":"Claim"},
               "friends":{"onlineFriends":2,"list":[
                 {"uid":11,"nickname":"Ann","onlineValue":"2","relationValue":"1","lastLoginTime":0},
                 {"uid":12,"nickname":"Bob","onlineValue":"1","relationValue":"2","lastLoginTime":0},
                 {"uid":13,"nickname":"Cid","onlineValue":"3","relationValue":"0","lastLoginTime":1}]}}"""
        ).asJsonObject
    }
}
