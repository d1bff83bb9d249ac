/*
 * Builds and wires the RemoteViews of the home-screen widgets: the friend list, the click actions
 * for refresh, web page and game launch, and a relative "last online" text. bindListView fills the
 * list header, refresh buttons and activity counter. It then serializes the friend list to JSON
 * and hands it, inside an Intent, to a RemoteViewsService chosen by widget size, and finally
 * notifies AppWidgetManager. getOpenGameIntent is shared by bindListView and bindOpenGameEvent: it
 * takes the app's launch intent and extends the jump uri with the widget type and scene.
 * AppWidgetHelper keeps widget state in MMKV and asks AppWidgetManager which widget kinds are
 * installed. Request codes derived from the widget id, with fixed offsets, keep each widget's
 * PendingIntents apart.
 */
package com.alletia.meemo.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.Const
import com.alletia.meemo.appwidget.friend.Friends
import com.alletia.meemo.appwidget.friend.LargeListWidgetService
import com.alletia.meemo.appwidget.friend.SmallListWidgetService
import com.alletia.meemo.appwidget.friend.WidgetActivity
import com.alletia.meemo.appwidget.friend.WidgetReply
import com.alletia.meemo.appwidget.pk.MeemoPopularVSWidget
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.SystemUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.report.ReportUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Fills one widget's RemoteViews for the friend list and ends by telling AppWidgetManager to
 * reload the list data. If paging reports no next page, it returns early, before the adapter is
 * set and before the notify call. Any throwable is logged and swallowed, so the views may be left
 * partly updated.
 */
fun bindListView(
    context: Context,
    views: RemoteViews,
    appWidgetId: Int,
    widgetReply: WidgetReply,
    isSmallWidget: Boolean = false,
    from: String
) {
    try {
        // The service class depends on widget size; the same size flag is also sent as the
        // small_widget extra.
        val intentClass = if (isSmallWidget) {
            SmallListWidgetService::class.java
        } else {
            LargeListWidgetService::class.java
        }

        val friendsIntent = Intent(context, intentClass).apply {
            putExtra("widget_id", appWidgetId)
        }
        val friendList = widgetReply.friends?.list

        // The list counts as empty when friends is null, its list is null, or the list has no
        // items.
        val emptyList = friendList.isNullOrEmpty()
        if (emptyList) {
            //在现有的业务逻辑下,一天这个事件只应该上报一次
            TLog.e("AppWidgetHelper", "horrible!!!! empty friends list")
            // Reports at most once per calendar day: the report fires only when the stored time is
            // not today, and then the stored time is replaced by now.
            if (!DateUtils.isToday(MMKVUtil.decodeLong("empty_friends_list"))) {
                MMKVUtil.encodeLong("empty_friends_list", System.currentTimeMillis())
                ReportUtil.reportEvent("ei", mapOf("name" to "empty_friends", "scence" to "AppHelperBindList"))
            }
            if (isSmallWidget) {
                views.setTextColor(R.id.list_empty_txt, context.resources.getColor(R.color.white))
            } else {
                views.setTextColor(R.id.list_empty_txt, context.resources.getColor(R.color.friend_name_txt_color_black))
            }

            // Widget id 7 gives request code 3007 when small and 4007 when large. The list
            // template below uses 1007 or 1118, so the empty-layout PendingIntent and the list
            // template never cancel each other under FLAG_CANCEL_CURRENT.
            val openGameReqCode = if (isSmallWidget) appWidgetId + 3000 else appWidgetId + 4000
            val openGameIntent = getOpenGameIntent(
                context, openGameReqCode, widgetReply.config?.defaultJump, isSmallWidget
            )
            views.setOnClickPendingIntent(R.id.list_empty_layout, openGameIntent)
        }
        TLog.d("AppWidgetHelper", "isLOLM:${!UserMgr.getInstance().isOverseasBiz} emptyList:$emptyList")
        // Only the non-overseas layout toggles these views. The refresh button left visible here
        // must match the one bindRefreshEvent attaches its click to.
        if (!UserMgr.getInstance().isOverseasBiz) {
            if (emptyList) {
                views.setViewVisibility(R.id.online_layout, View.GONE)
                views.setViewVisibility(R.id.refresh_widget_btn, View.GONE)
                views.setViewVisibility(R.id.refresh_widget_btn_for_lolm, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.online_layout, View.VISIBLE)
                views.setViewVisibility(R.id.refresh_widget_btn, View.VISIBLE)
                views.setViewVisibility(R.id.refresh_widget_btn_for_lolm, View.GONE)
            }
        }
        // Only the overseas title is formatted, with the online count, or 0 when friends is null.
        var titleString = context.getString(
            if (UserMgr.getInstance().isOverseasBiz)
                R.string.friend_list_title else R.string.friend_list_title_lolm
        )
        //加个逻辑区分是否是海外服
        if (UserMgr.getInstance().isOverseasBiz) {
            titleString = String.format(titleString, widgetReply.friends?.onlineFriends ?: 0)
        }
        // When env is 0, the HH:mm of the time stored under last_suc_work_utc is appended to the
        // title.
        if (UserMgr.getInstance().env == 0) {
            val utc = MMKVUtil.decodeLong("last_suc_work_utc", 0L)
            titleString += " " + SimpleDateFormat("HH:mm").format(Date(utc))
        }
        views.setTextViewText(R.id.online_friends_txt, titleString)

        if (!UserMgr.getInstance().isOverseasBiz) {
            val activityName = widgetReply.activity?.name ?: ""
            views.setTextViewText(R.id.open_game_tips, activityName)
        }

        val activity = widgetReply.activity
        if (activity != null) {
            // The counter badge is shown only for a positive count; a null activity or a count of
            // 0 or less hides it.
            if (activity.count > 0) {
                views.setViewVisibility(R.id.new_activity_cnt, View.VISIBLE)
                views.setTextViewText(R.id.new_activity_cnt, activity.count.toString())
            } else {
                views.setViewVisibility(R.id.new_activity_cnt, View.GONE)
            }
        } else {
            views.setViewVisibility(R.id.new_activity_cnt, View.GONE)
        }

        // 对大组件才可能需要分页处理
        val dataJson = if (isSmallWidget || !PageableFriendsHelper.enablePageableWidget(views)) {
            // Small widgets, and large ones with paging disabled, receive the whole list; the JSON
            // of a null list is "null".
            Gson().toJson(widgetReply.friends?.list)
        } else {
            // A null result means there is no next page, so the method returns and the list keeps
            // what it showed before.
            val json = PageableFriendsHelper.processPageDataRefresh(context, views, friendList, from)
            if (json == null) {
                // 没有下一页, 提前返回, 不再更新界面
                TLog.i("AppWidgetHelper", "has no next page")
                return
            } else {
                json
            }
        }
        // The id travels under both widget_id and appWidgetId. The data uri set next is built from
        // the intent with all its extras. Intent.filterEquals ignores extras but compares data, so
        // a new list JSON yields a different intent and the adapter is bound again.
        friendsIntent.putExtra("appWidgetId", appWidgetId)
        friendsIntent.putExtra("friend_list_data", dataJson)

        //让每个intent的data唯一, 以便重新设置adapter
        friendsIntent.data = Uri.parse(friendsIntent.toUri(Intent.URI_INTENT_SCHEME))

        //传递是否为单人组件
        friendsIntent.putExtra("small_widget", isSmallWidget)
        // Binds the list view to the service, which reads friend_list_data and small_widget from
        // this intent.
        views.setRemoteAdapter(R.id.online_lv, friendsIntent)

        val listReqCode = if (isSmallWidget) appWidgetId + 1000 else appWidgetId + 1111
        TLog.d(
            "AppWidgetHelper", "bind List for widgetId:${appWidgetId} openReqCode: $listReqCode " +
                    "friendsList:${widgetReply.friends?.list?.size}"
        )
        val listIntent = getOpenGameIntent(
            context, listReqCode, widgetReply.config?.defaultJump, isSmallWidget
        )
        // The launch PendingIntent becomes the template that clicks on list items are based on.
        views.setPendingIntentTemplate(R.id.online_lv, listIntent)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Makes the bound service's factory load its data again even when the adapter intent is
        // unchanged.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.online_lv)
    } catch (t: Throwable) {
        TLog.e("AppWidgetHelper", "", t)
    }
}

/**
 * Stores the large-widget background under the key that getBigWidgetBg reads, and returns the url.
 * If storing throws, it returns "" instead.
 */
fun saveUrl(url: String): String {
    return try {
        MMKVUtil.encodeString("big_bg_path", url)
        url
    } catch (t: Throwable) {
        t.printStackTrace()
        TLog.e("AppWidgetHelper", "", t)
        ""
    }
}

/**
 * Attaches the manual refresh broadcast to one of three buttons. Priority goes network error
 * first, then overseas, then an empty non-overseas list, then the normal button. With the default
 * null friends, a non-overseas widget gets the button for the empty list.
 */
fun bindRefreshEvent(
    context: Context, appWidgetId: Int, views: RemoteViews, isNetError: Boolean, friends: Friends? = null
) {
    val refreshIntent = Intent(context, UserActionReceiver::class.java).apply {
        action = "com.alletia.meemo.refresh_data"
        putExtra("from", "manual")
    }
    val emptyList = friends?.list.isNullOrEmpty()
    val viewId: Int
    val refreshType: String
    if (isNetError) {
        viewId = R.id.net_error_refresh_widget_btn
        refreshType = "net_error"
    } else if (UserMgr.getInstance().isOverseasBiz) {
        viewId = R.id.refresh_widget_btn
        refreshType = "normal"
    } else if (emptyList) {
        viewId = R.id.refresh_widget_btn_for_lolm
        refreshType = "normal"
    } else {
        viewId = R.id.refresh_widget_btn
        refreshType = "normal"
    }
    Log.d("AppWidgetHelper", "refreshType:$refreshType emptyList:$emptyList refreshId:$viewId")
    refreshIntent.putExtra("origin", refreshType)
    // The request code is the widget id. FLAG_CANCEL_CURRENT replaces that widget's earlier
    // refresh PendingIntent, so the origin extra is always the latest one.
    val refreshEvent = PendingIntent.getBroadcast(
        context, appWidgetId, refreshIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    views.setOnClickPendingIntent(
        viewId, refreshEvent
    )
}

/**
 * Makes the permission hint open OnePixelActivity with the given url as an extra; a null url is
 * passed on as a null extra.
 */
fun bindOpenWebView(context: Context, appWidgetId: Int, views: RemoteViews, url: String?) {
    try {
        val open = Intent(context, OnePixelActivity::class.java)
        open.putExtra("url", url)
        val openEvent = PendingIntent.getActivity(
            context, appWidgetId, open, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_permission_hint, openEvent)
    } catch (e: Throwable) {
        e.printStackTrace()
        TLog.e("AppWidgetHelper", "", e)
    }
}

/**
 * The click target depends on the state. Without auth it is sign_in_game. With auth, an activity
 * event goes to the launch and reward areas, and any other event goes to the whole content layout.
 * The loading layout always gets the intent too. When the app has no launch intent, nothing is
 * bound and only a log line is written.
 */
fun bindOpenGameEvent(
    context: Context,
    appwidgetId: Int,
    noAuth: Boolean,
    views: RemoteViews,
    uri: String? = "",
    isSmallWidget: Boolean = false,
    isOpenActivityEvent: Boolean = false
) {
    val queryGameIntent: PendingIntent? = getOpenGameIntent(
        context, appwidgetId, uri, isSmallWidget, isOpenActivityEvent
    )
    val type = if (isOpenActivityEvent) "activity:" else "default:"
    if (queryGameIntent != null) {
        if (noAuth) { //需要授权
            views.setOnClickPendingIntent(R.id.sign_in_game, queryGameIntent)
        } else {
            if (isOpenActivityEvent) {
                //仅仅更换活动文案的点击区域为活动的跳转
                views.setOnClickPendingIntent(R.id.launch_game_layout, queryGameIntent)
                views.setOnClickPendingIntent(R.id.reward_layout, queryGameIntent)
            } else {
                //不需要授权,挂载到不需要授权
                views.setOnClickPendingIntent(R.id.widget_content_layout, queryGameIntent)
            }
        }
        views.setOnClickPendingIntent(R.id.widget_loading_layout, queryGameIntent)
        TLog.d("AppWidgetHelper", "bind intent with $type $uri")
    } else {
        TLog.d("AppWidgetHelper", "queryGameIntent is null for pkg:${context.packageName}")
    }
}

/**
 * Returns null only when the package has no launch intent.
 */
fun getOpenGameIntent(
    context: Context,
    appwidgetId: Int,
    uri: String?,
    isSmallWidget: Boolean = false,
    isOpenActivityEvent: Boolean = false
): PendingIntent? {
    var queryGameIntent: PendingIntent? = null
    val packageName = context.packageName
    val appIntent = context.packageManager.getLaunchIntentForPackage(packageName)
    //将组件类型和场景追加到跳转uri
    if (appIntent != null) {
        try {
            var extraUri = uri
            try {
                // Example: uri a?b=1 on a small widget, not from an activity, becomes
                // a?b=1&type=2&scence=other. A large widget from an activity with uri a?b=1&
                // becomes a?b=1&type=1&scence=activity, with no second ampersand added.
                if (!extraUri.isNullOrEmpty()) {
                    val scence = if (isSmallWidget) 2 else 1
                    val endMarker = if (extraUri.endsWith("&")) "" else "&"
                    //追加原始信息
                    val originScence = if (isOpenActivityEvent) "activity" else "other"
                    extraUri = "${uri}${endMarker}type=${scence}&scence=${originScence}"
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            // A null or empty uri is not extended. If setting the data throws, the exception is
            // printed and the intent still launches the app.
            appIntent.data = Uri.parse(extraUri)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added only
        // there.
        queryGameIntent = if (Build.VERSION.SDK_INT >= 31) PendingIntent.getActivity(
            context, appwidgetId, appIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ) else PendingIntent.getActivity(
            context, appwidgetId, appIntent, PendingIntent.FLAG_CANCEL_CURRENT
        )
    }
    return queryGameIntent
}
//PendingIntent
//1.FLAG_CANCEL_CURRENT，如果当前系统中已经存在一个相同的 PendingIntent 对象，那么就将先将已有的 PendingIntent 取消，然后重新生成一个 PendingIntent 对象。
//2.FLAG_NO_CREATE，如果当前系统中不存在相同的 PendingIntent 对象，系统将不会创建该 PendingIntent 对象而是直接返回 null 。
//3.FLAG_ONE_SHOT，该 PendingIntent 只作用一次。
//4.FLAG_UPDATE_CURRENT，如果系统中有一个和你描述的 PendingIntent 对等的 PendingIntent ，那么系统将使用该 PendingIntent 对象，但是会使用新的 Intent 来更新之前 PendingIntent 中的 Intent 对象数据。

fun getLastOnlineText(context: Context, timeInMils: Long): String {
    // The interval is measured from now back to timeInMils.
    val now = Calendar.getInstance()
    val interval = now.time.time - timeInMils
    return when {
        // Anything over three days is capped: five days still shows 3.
        interval > 3 * DAY_IN_MILS -> {
            context.getString(R.string.staus_online_d).run {
                String.format(this, 3)
            }
        }
        // Integer division rounds down: 50 hours gives 2 days.
        interval > DAY_IN_MILS && interval <= 3 * DAY_IN_MILS -> {
            context.getString(R.string.staus_online_d).run {
                String.format(this, interval / DAY_IN_MILS)
            }
        }
        // The hour branch starts one millisecond past an hour, so exactly 3,600,000 ms falls to
        // the minute branch and shows 60. Ninety minutes shows 1 hour.
        interval >= HOUR_IN_MILS + 1 && interval < DAY_IN_MILS -> {
            context.getString(R.string.staus_online_h, interval / HOUR_IN_MILS).run {
                String.format(this)
            }
        }
        else -> { //interval <= HOUR_IN_MILS
            context.getString(R.string.staus_online_m,
                (interval / MIN_IN_MILS).let {
                    // Intervals under a minute, such as 30 seconds, show 1 minute instead of 0.
                    if (it == 0L) 1L else it
                }
            ).run {
                String.format(this)
            }
        }
    }
}

/**
 * The Long suffix keeps every product in Long arithmetic: one day is 86,400,000 ms and 3 *
 * DAY_IN_MILS is 259,200,000.
 */
const val DAY_IN_MILS = 24 * 3600 * 1000L
const val HOUR_IN_MILS = 3600 * 1000L
const val MIN_IN_MILS = 60 * 1000L

/**
 * Widget state kept for the whole app: the signed-in user (sns info), which widgets are installed and
 * since when, and the redraw of bitmaps loaded for a widget.
 */
object AppWidgetHelper {
    private const val TAG = "AppWidgetHelper"
    /**
     * MMKV key of the set of widget ids, each stored as a string.
     */
    private const val KEY_WIDGET_IDS = "app_widget_ids"

    /**
     * Order is the type number the Dart side sends when it asks to pin a widget.
     */
    enum class AppWidgetType {
        ONLINE_FRIEND, PK
    }

    /**
     * Returns false when there is no active network or when the lookup throws.
     */
    fun isNetworkConnected(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.activeNetworkInfo?.isConnected == true
        } catch (t: Throwable) {
            TLog.e(TAG, "isNetworkConnected", t)
            false
        }
    }

    fun addAppWidgetIds(appWidgetIds: IntArray) {
        // A set union: ids that are already stored are not duplicated.
        MMKVUtil.encodeSet(KEY_WIDGET_IDS, MMKVUtil.decodeSet(KEY_WIDGET_IDS) + appWidgetIds.map { it.toString() })
    }

    fun removeAppWidgetIds(appWidgetIds: IntArray) {
        // A set difference: ids that are not stored are ignored.
        MMKVUtil.encodeSet(KEY_WIDGET_IDS, MMKVUtil.decodeSet(KEY_WIDGET_IDS) - appWidgetIds.map { it.toString() }.toSet())
    }

    fun getSnsInfo(): String? {
        // Returns "" when no sns info has been saved.
        return MMKVUtil.decodeString(Const.User.SNS_INFO, "")
    }

    /**
     * A new sign-in (or sign-out, "") tells the widgets to fetch again.
     */
    fun saveGameInfo(context: Context, snsInfo: String) {
        // The old value is read before the write, so that the comparison sees it. Saving the same
        // info again sends no broadcast.
        val old = getSnsInfo()
        MMKVUtil.encodeString(Const.User.SNS_INFO, snsInfo)
        if (old != snsInfo) {
            context.sendBroadcast(Intent(context, UserActionReceiver::class.java).apply {
                action = WidgetAlarmMgr.AUTH_INFO_CHANGED
            })
        }
    }

    fun clearGameInfo() {
        // Unlike saveGameInfo with "", this sends no AUTH_INFO_CHANGED broadcast.
        MMKVUtil.remove(Const.User.SNS_INFO)
    }

    /**
     * Bit mask of the installed widgets: 1 small, 2 large, 8 vs; -1 when it can't be read.
     */
    fun getInstalledWidgetTypes(context: Context): Int {
        return try {
            val manager = AppWidgetManager.getInstance(context)
            var types = 0
            // Each provider is queried separately and its bit is ORed in: small plus vs gives 9,
            // and all three give 11.
            if (manager.getAppWidgetIds(ComponentName(context, MeemoAppSmallWidget::class.java)).isNotEmpty()) types = types or 1
            if (manager.getAppWidgetIds(ComponentName(context, MeemoAppLargeWidget::class.java)).isNotEmpty()) types = types or 2
            if (manager.getAppWidgetIds(ComponentName(context, MeemoPopularVSWidget::class.java)).isNotEmpty()) types = types or 8
            types
        } catch (t: Throwable) {
            TLog.e(TAG, "getInstalledWidgetTypes", t)
            -1
        }
    }

    fun getWidgetInstallTimeKey(type: String): String {
        // Key example: type "small" becomes "small" followed by
        // BaseAppWidget.APP_WIDGET_INSTALL_KEY_SUFFIX.
        return type + BaseAppWidget.APP_WIDGET_INSTALL_KEY_SUFFIX
    }

    fun getWidgetInstallTime(type: String): Long {
        return MMKVUtil.decodeLong(getWidgetInstallTimeKey(type), 0L)
    }

    fun clearWidgetInstallTime(type: String) {
        MMKVUtil.remove(getWidgetInstallTimeKey(type))
    }

    fun hasAddedWidget(context: Context): Boolean {
        // Greater than 0 excludes both "none installed" (0) and the read failure (-1).
        return getInstalledWidgetTypes(context) > 0
    }

    fun hasAddWidgetFriend(context: Context): Boolean {
        val types = getInstalledWidgetTypes(context)
        // The types > 0 check is needed because -1 has every bit set, so -1 and 3 would be
        // nonzero. Mask 3 matches a small or a large friend widget.
        return types > 0 && (types and 3) != 0
    }

    fun hasAddWidgetPK(context: Context): Boolean {
        val types = getInstalledWidgetTypes(context)
        // The same guard applies for bit 8, the vs widget.
        return types > 0 && (types and 8) != 0
    }

    /**
     * Background of the large widgets, as last sent by the server (saveUrl).
     */
    fun getBigWidgetBg(): String {
        return MMKVUtil.decodeString("big_bg_path", "")
    }

    /**
     * The activity banner of the large widget: name colour, reward name and guide with their
     * colours, the reward part shown only when there is a reward.
     */
    fun setUpActivityInfo(context: Context, views: RemoteViews, activity: WidgetActivity?, appWidgetIds: IntArray) {
        try {
            // The reward part is hidden when there is no activity or the reward name is empty. A
            // colour is set only where ColorUtil parses one; otherwise the current colour stays.
            if (activity == null || activity.rewardName.isEmpty()) {
                views.setViewVisibility(R.id.reward_layout, View.GONE)
            } else {
                views.setViewVisibility(R.id.reward_layout, View.VISIBLE)
                views.setTextViewText(R.id.reward_info, activity.rewardName)
                views.setTextViewText(R.id.reward_status, activity.rewardGuide)
                ColorUtil.parseColor(activity.rewardNameColor)?.let { views.setTextColor(R.id.reward_info, it) }
                ColorUtil.parseColor(activity.rewardGuideColor)?.let { views.setTextColor(R.id.reward_status, it) }
            }
            // The activity name colour is applied whether or not a reward is shown.
            activity?.let { a -> ColorUtil.parseColor(a.nameColor)?.let { views.setTextColor(R.id.open_game_tips, it) } }
        } catch (t: Throwable) {
            TLog.e(TAG, "setUpActivityInfo", t)
        }
    }

    /**
     * A bitmap loaded for a widget view (null clears it), pushed to those widgets.
     */
    fun updateBitmap(bitmap: Bitmap?, context: Context, views: RemoteViews, viewId: Int, appWidgetIds: IntArray) {
        try {
            views.setImageViewBitmap(viewId, bitmap)
            // Pushes the whole RemoteViews, not just the image, to every listed widget id.
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds, views)
        } catch (t: Throwable) {
            TLog.e(TAG, "updateBitmap", t)
        }
    }

    /**
     * Lets the widgets check whether their refresh still runs (permission hint) and fetch.
     */
    fun triggerCheckPermission(context: Context) {
        context.sendBroadcast(Intent(context, UserActionReceiver::class.java).apply {
            action = WidgetAlarmMgr.WIDGET_REFRESH_PERMISSION_CHECK
        })
    }

    /**
     * Asks the launcher to pin the widget; false where it can't.
     */
    fun pinAppWidget(context: Context, provider: Class<*>, type: Int): Boolean {
        return try {
            val manager = AppWidgetManager.getInstance(context)
            // Pinning needs API 26 and a launcher that supports it; the type is only logged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !manager.isRequestPinAppWidgetSupported) {
                TLog.w(TAG, "pin widget not supported, type:$type")
                return false
            }
            // The result tells whether the request was sent, not whether the user placed the
            // widget.
            manager.requestPinAppWidget(ComponentName(context, provider), null, null)
        } catch (t: Throwable) {
            TLog.e(TAG, "pinAppWidget", t)
            false
        }
    }

    /**
     * On MIUI the launcher needs the shortcut permission before a widget can be pinned.
     */
    fun needReqShortcutPermForWidget(context: Context): Boolean {
        // True only on MIUI when the shortcut permission check reports it denied.
        return SystemUtil.isMIUI() && SystemUtil.isShortcutPerDenyForXM(context)
    }
}
