/*
 * Turns widget broadcasts into rendered widget views and keeps install, alarm and cache state in
 * step with widgets being added and removed. onReceive stores the incoming intent and context in
 * fields before the framework dispatches to onUpdate, onDeleted, onEnabled or onDisabled, so
 * onUpdate reads its extras from that stored intent. onUpdate takes reply JSON from the intent, or
 * from the cache for system updates and page actions. It deserializes the reply through the
 * subclass, derives no-auth, network-error and loading flags, and hands them to the subclass once
 * per widget id.
 */
package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.report.ReportUtil
import java.util.HashMap
import kotlin.math.abs

/**
 * T is the reply type that subclasses build in deserializeReply; widgetReply holds the result for
 * the broadcast being handled.
 */
abstract class BaseAppWidget<T : BaseWidgetReply> : AppWidgetProvider() {
    companion object {
        const val TAG = "BaseAppWidget"
        const val WIDGET_REPLY_DATA = "reply_data"
        const val FROM = "from"
        const val EXTRA_ITEM_POSITION = "item_pos"
        const val IS_REFRESH_ACTION = "is_refresh_action"
        const val FROM_WIDGET_UPDATE_DATA_EVENT = "update_widget_data"
        const val APP_WIDGET_INSTALL_KEY_SUFFIX = "_install_time"
        /**
         * Milliseconds; onUpdate compares the age of the last successful work against it to decide
         * whether cached content is stale.
         */
        const val ONE_MINUTE = 60 * 1000
    }

    /**
     * Assigned in onReceive before super.onReceive, so the lifecycle callbacks see the broadcast
     * that triggered them; it stays null if a callback runs without onReceive.
     */
    var intent: Intent? = null
    protected var widgetReply: T? = null
    protected var context: Context? = null

    override fun onReceive(context: Context, intent: Intent?) {
        this.intent = intent
        this.context = context
        // Catching Throwable around the framework dispatch keeps an exception in any lifecycle
        // callback from escaping the receiver; the message is reported as an "onreceiver_error"
        // event instead.
        try {
            super.onReceive(context, intent)
        } catch (e: Throwable) {
            e.printStackTrace()
            val values = HashMap<String, String>()
            values["name"] = "onreceiver_error"
            values["extra"] = e.message.toString()
            ReportUtil.reportEvent("ei", values)
        }
    }

    private fun allowSystemEventRefresh(): Boolean {
        // Remote config flag, true when no value is stored; it gates both alarm registration and
        // data requests on system updates.
        return WidgetConfigMgr.optBool("widget_sys_update_reg_alarm", true)
    }

    abstract fun getWidgetType(): String
    abstract fun deserializeReply(json: String?): T?

    //onSystemUpdate优化策略: 距离上次成功刷新在一分钟内且有内容时、则不请求刷新数据
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Network state is only read here and feeds isNetError together with whether a reply could
        // be deserialized.
        val isConnected = AppWidgetHelper.isNetworkConnected(context)
        var replyContent = intent?.getStringExtra(WIDGET_REPLY_DATA)
        val from = intent?.getStringExtra(FROM)
        // A broadcast counts as a system update only when its action is ACTION_APPWIDGET_UPDATE
        // and it carries no FROM extra; broadcasts that set FROM are treated as app-originated.
        val systemUpdate = intent?.action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) && from == null
        val isManualRefreshAction = if (from == "manual") {
            intent?.getBooleanExtra(IS_REFRESH_ACTION, false) == true
        } else {
            false
        }
        // Only broadcasts without FROM register widget ids with AppWidgetHelper; onDeleted removes
        // them again.
        if (from == null) {
            AppWidgetHelper.addAppWidgetIds(appWidgetIds)
        }
        TLog.i(TAG, "${getWidgetType()} intent: ${intent?.action} from:$from systemUpdate:$systemUpdate isManualRefreshAction:${isManualRefreshAction} " +
                " content null: ${replyContent.isNullOrEmpty()}")
        if (systemUpdate) {
            if (allowSystemEventRefresh()) {
                WidgetAlarmMgr.startRegisterJob(context)
            }
            // System updates show cached content when the intent carried none, so the widget is
            // not blank while new data is requested.
            replyContent = fallbackToCachedReply(replyContent)
            val lastWorkTime = MMKVUtil.decodeLong("last_suc_work_utc", 0L)
            // abs keeps a stored time in the future from counting as fresh forever. Example: now
            // 1,000,000 and last 950,000 gives 50,000 ms, which is not stale, so no request is
            // made if content exists; last 900,000 gives 100,000 ms, which is stale and triggers
            // onSystemUpdateReq.
            val isCacheStale = abs(System.currentTimeMillis() - lastWorkTime) > ONE_MINUTE
            TLog.w(TAG, "${getWidgetType()} system update event, cache stale:$isCacheStale content len:${replyContent?.length}")
            if (isCacheStale || replyContent.isNullOrEmpty()) {
                if (allowSystemEventRefresh()) {
                    onSystemUpdateReq()
                }
            }

        }
        // Page actions with blank content also fall back to the cache, but they do not trigger a
        // request.
        if (PageableFriendsHelper.isPageAction(from ?: "")) {
            if (replyContent.isNullOrBlank()) {
                replyContent = fallbackToCachedReply(replyContent)
            }
        }
        // A manual refresh needs loading only when content is null; an empty string does not count
        // here. A system update needs loading when content is still null or empty after the cache
        // fallback.
        val needsRefresh = if (isManualRefreshAction && replyContent == null) {
            true
        } else {
            systemUpdate && replyContent.isNullOrEmpty()
        }
        try {
            // If deserialization throws, widgetReply keeps whatever value it held before this
            // call.
            widgetReply = deserializeReply(replyContent)
        } catch (e: Throwable) {
            TLog.e(TAG, "${getWidgetType()}", e)
            e.printStackTrace()
        }
        // Missing auth is only inferred when there is no reply; any deserialized reply means
        // noAuth is false.
        val noAuth = if (widgetReply != null) {
            false
        } else {
            AppWidgetHelper.getSnsInfo().isNullOrEmpty()
        }
        // The network error state applies only when there is no connection and also no reply to
        // show.
        val isNetError = !isConnected && widgetReply == null
        TLog.i(
            TAG, "${getWidgetType()} onUpdate" +
                    "  isNetError:$isNetError noConnection:${!isConnected} noAuth:$noAuth showLoadingStatus:$needsRefresh " +
                    "widgetReply null:${widgetReply == null}"
        )
        // Environment 0 logs the full reply content.
        if (UserMgr.getInstance().env == 0) {
            TLog.d(TAG, "${getWidgetType()} debug content: $replyContent")
        }

        // One RemoteViews is built for all ids and the same instance is passed to each bind call
        // below.
        val remoteViews = getRemoteViews(context, noAuth, appWidgetIds)
        if (needsRefresh) {
            WidgetAlarmMgr.startRegisterJob(context)
        }

        //为每个widget绑定事件
        appWidgetIds.forEach { appWidgetId ->
            onBindRemoteViewEvent(noAuth, needsRefresh, remoteViews, context, appWidgetId, isNetError, from)
        }
    }

    //get remote view
    abstract fun getRemoteViews(context: Context, noAuth: Boolean, appWidgetIds: IntArray): RemoteViews

    /**
     * Called only on system updates whose content is stale or empty and only when the config flag
     * allows it.
     */
    abstract fun onSystemUpdateReq()

    /**
     * Called once per widget id in onUpdate, with flags that are identical for every id in the
     * batch.
     */
    abstract fun onBindRemoteViewEvent(
        noAuth: Boolean, showLoadingStatus: Boolean, remoteViews: RemoteViews, context: Context,
        appWidgetId: Int, isNetError: Boolean, from: String?
    )

    /**
     * 显示刷新界面，即只显示转圈，并绑定刷新事件
     */
    protected fun showRefreshView(
        remoteViews: RemoteViews,
        context: Context,
        appWidgetId: Int,
        isNetError: Boolean,
        appWidgetManager: AppWidgetManager
    ) {
        // Only the loading layout stays visible; content, network-error and no-role layouts are
        // hidden.
        remoteViews.setViewVisibility(R.id.widget_loading_layout, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.widget_content_layout, View.GONE)
        remoteViews.setViewVisibility(R.id.net_error_layout, View.GONE)
        remoteViews.setViewVisibility(R.id.no_role_layout, View.GONE)
        bindRefreshEvent(context, appWidgetId, remoteViews, isNetError)
        // Pushed last, because RemoteViews changes and the bound refresh event take effect only
        // when they are sent to the manager.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Mirrors the id registration that onUpdate does for broadcasts without FROM.
        AppWidgetHelper.removeAppWidgetIds(appWidgetIds)
        appWidgetIds.forEach {
            TLog.i(TAG, "onDeleted ${getWidgetType()} appWidgetId:$it")
        }
    }

    override fun onEnabled(context: Context) {
        try {
            val widgetType = getWidgetType()
            // Recomputed from the widgets currently installed, so it reflects the widget just
            // enabled.
            UserMgr.getInstance().widgetType = AppWidgetHelper.getInstalledWidgetTypes(context)
            WidgetAlarmMgr.startRegisterJob(context)
            val installTime = AppWidgetHelper.getWidgetInstallTime(this@BaseAppWidget.getWidgetType())
            // A stored install time of 0 means none was recorded, so the time is written only on
            // the first enable after a clear in onDisabled.
            val firstInstall = installTime == 0L
            if (firstInstall) {
                MMKVUtil.encodeLong(
                    AppWidgetHelper.getWidgetInstallTimeKey(this@BaseAppWidget.getWidgetType()),
                    System.currentTimeMillis()
                )
            }
            // This is computed from the value read before the write, so on a first install it is
            // the current time minus 0.
            val install = System.currentTimeMillis() - installTime
            val newReport = WidgetConfigMgr.optBool("new_widget_add_stat", true)
            TLog.i(TAG, "onEnabled $widgetType installDelta:$install newReport:$newReport newAdded:$firstInstall")
            // When the flag is on, only first installs are reported, with a fixed duration of
            // 1,800,000 ms. When it is off, every enable is reported with the seconds since boot.
            if (newReport) {
                if (firstInstall) {
                    val values = HashMap<String, String>()
                    values["name"] = "widget_add"
                    values["type"] = widgetType
                    values["duration"] = (30 * 60 * 1000).toString()
                    ReportUtil.reportEvent("ei", values)
                }
            } else {
                val values = HashMap<String, String>()
                values["name"] = "widget_add"
                values["type"] = widgetType
                values["duration"] = (SystemClock.elapsedRealtime() / 1000).toString()
                ReportUtil.reportEvent("ei", values)
            }
            PermissionHintAssistant.recordInstallTime()
        } catch (throwable: Throwable) {
            TLog.e(TAG, "", throwable)
        }
    }

    override fun onDisabled(context: Context) {
        try {
            TLog.i(TAG, "${getWidgetType()} onDisabled ${getWidgetType()}")
            // Refreshed first, so the delete report and the hasAddedWidget check see the remaining
            // widgets.
            UserMgr.getInstance().widgetType = AppWidgetHelper.getInstalledWidgetTypes(context)
            AppWidgetHelper.clearWidgetInstallTime(getWidgetType())
            val snsInfo = AppWidgetHelper.getSnsInfo()
            val values = HashMap<String, String>()
            values["name"] = "widget_delete"
            values["type"] = getWidgetType()
            values["code"] = AppWidgetHelper.getInstalledWidgetTypes(context).toString()
            // Reports "true" when no sns info is stored.
            values["extra"] = snsInfo.isNullOrEmpty().toString()
            ReportUtil.reportEvent("ei", values)
            // If any widget is still installed, scheduled work and shared hint state are kept and
            // only this type's install time is cleared.
            if (AppWidgetHelper.hasAddedWidget(context)) {
                TLog.i(TAG, "${getWidgetType()} install widget type:${UserMgr.getInstance().widgetType}")
                return
            }
            WidgetAlarmMgr.cancelAllWork(context)
            TLog.i(TAG, "${getWidgetType()} all widgets were removed, will clear alarm")
            PermissionHintAssistant.clearInstallTime()
            PermissionHintAssistant.clearLastAutoRefreshTime()
            PermissionHintAssistant.removeHintClickCancelFlag()
            // The cache is saved as an empty string, so fallbackToCachedReply finds nothing for
            // this type. The friend type then consults the old per-uid key.
            GameDataReqService.saveCacheRsp(getWidgetTypeEnum(), "")
        } catch (throwable: Throwable) {
            TLog.e(TAG, getWidgetType(), throwable)
        }
    }

    private fun getWidgetTypeEnum(): WidgetType {
        // Any type string other than "vs" maps to TYPE_FRIEND.
        return if (getWidgetType() == "vs") {
            WidgetType.TYPE_PK
        } else {
            WidgetType.TYPE_FRIEND
        }
    }

    private fun getOldVersionContent(): String? {
        // Keyed by the current uid, so a different logged-in user does not read this entry.
        return MMKVUtil.decodeString("key_rsp_" + UserMgr.getInstance().uid)
    }

    /**
     * Returns the input unchanged unless it is null or empty and a non-empty cache exists.
     * Example: input "" with cache "{...}" returns the cache; a non-empty input is always returned
     * as is.
     */
    private fun fallbackToCachedReply(replyContent: String?): String? {
        var mutableReplyContent = replyContent
        val uid = UserMgr.getInstance().uid
        //兼容篝火升级前用户
        var cacheRsp: String? = GameDataReqService.getCacheRsp(getWidgetTypeEnum())
        // Only the friend type checks the old per-uid key, and only when the type cache is null or
        // empty.
        if (cacheRsp.isNullOrEmpty() && getWidgetTypeEnum() == WidgetType.TYPE_FRIEND) {
            cacheRsp = getOldVersionContent()
        }
        if (mutableReplyContent.isNullOrEmpty() && !cacheRsp.isNullOrEmpty()) {
            TLog.d(TAG, "${getWidgetType()} use cached widget reply for $uid cache len:${cacheRsp.length}")
            mutableReplyContent = cacheRsp
        }
        return mutableReplyContent
    }
}
