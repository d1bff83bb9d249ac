/*
 * Renders the friend widget from a WidgetReply that Gson parses out of cached JSON, and sends
 * system update requests to FriendReqService. onBindRemoteViewEvent picks one of four states: no
 * role, network error, friend content, or a loading view through showRefreshView. Each state sets
 * visibility on the same group of layout ids so that only one panel is shown, binds its click
 * intents, and then pushes the RemoteViews to AppWidgetManager. It also reports an empty friend
 * list at most once per day.
 */
package com.alletia.meemo.appwidget.friend

import android.appwidget.AppWidgetManager
import android.content.Context
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.BaseAppWidget
import com.alletia.meemo.appwidget.MeemoAppSmallWidget
import com.alletia.meemo.appwidget.PermissionHintAssistant
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.bindListView
import com.alletia.meemo.appwidget.bindOpenGameEvent
import com.alletia.meemo.appwidget.bindOpenWebView
import com.alletia.meemo.appwidget.bindRefreshEvent
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.report.ReportUtil

abstract class BaseFriendAppWidget : BaseAppWidget<WidgetReply>() {
    /**
     * A null json gives a null reply, and Gson errors on malformed JSON are not caught here.
     */
    override fun deserializeReply(json: String?): WidgetReply? {
        return json?.let { Gson().fromJson(it, WidgetReply::class.java) }
    }

    override fun onSystemUpdateReq() {
        // The !! throws if the base class has no context at this point.
        FriendReqService.refreshDataAsync(context!!, "update_widget_data")
    }

    override fun onBindRemoteViewEvent(
        noAuth: Boolean,
        showLoadingStatus: Boolean,
        remoteViews: RemoteViews,
        context: Context,
        appWidgetId: Int,
        isNetError: Boolean,
        from: String?
    ) {
        val widgetManager = AppWidgetManager.getInstance(context)
        // This flag decides how the list is bound and whether one open binding or two are made
        // further down.
        val smallWidget = this is MeemoAppSmallWidget

        // Wrapped so that a failure in logging or reporting can never stop the widget from
        // rendering.
        try {//检测到一个极端case,widget的friends 里面的list居然是空
            if (widgetReply != null) {
                val list = widgetReply?.friends?.list
                if (list.isNullOrEmpty()) {
                    TLog.e("BaseAppWidget", "widget friends is empty")
                    // Throttles the report by the saved timestamp. For example, after a report at
                    // 09:00 today, an empty reply at 15:00 is only logged, and the first empty
                    // reply tomorrow reports again.
                    if (!DateUtils.isToday(MMKVUtil.decodeLong("empty_friends_widget"))) {
                        // The timestamp is saved before the report is sent, so a report that
                        // throws is not retried later the same day.
                        MMKVUtil.encodeLong("empty_friends_widget", System.currentTimeMillis())
                        ReportUtil.reportEvent(
                            "ei", mapOf(
                                "name" to "empty_friends",
                                "scence" to "BaseAppWidget"
                            )
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e("BaseAppWidget", "", e)
        }

        // noAuth takes priority over every other flag. With noAuth false and showLoadingStatus
        // true, the loading path runs even when isNetError is true, and isNetError is then passed
        // on to showRefreshView.
        if (noAuth || !showLoadingStatus) {
            if (noAuth) {
                remoteViews.setViewVisibility(R.id.widget_permission_hint, View.GONE)
                remoteViews.setViewVisibility(R.id.widget_loading_layout, View.GONE)
                remoteViews.setViewVisibility(R.id.widget_content_layout, View.GONE)
                remoteViews.setViewVisibility(R.id.net_error_layout, View.GONE)
                // The no-role panel is the only visible layer in this state, and even the
                // background is hidden.
                remoteViews.setViewVisibility(R.id.no_role_layout, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.bg, View.GONE)
                // The jump target is null when there is no reply or no config yet.
                bindOpenGameEvent(
                    context,
                    appWidgetId,
                    true,
                    remoteViews,
                    widgetReply?.config?.defaultJump,
                    smallWidget
                )
                widgetManager.updateAppWidget(appWidgetId, remoteViews)
            } else if (isNetError) {
                remoteViews.setViewVisibility(R.id.widget_permission_hint, View.GONE)
                remoteViews.setViewVisibility(R.id.widget_loading_layout, View.GONE)
                remoteViews.setViewVisibility(R.id.widget_content_layout, View.GONE)
                // The error panel replaces the content; its refresh binding receives whatever
                // friends data is cached, which may be null.
                remoteViews.setViewVisibility(R.id.net_error_layout, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.no_role_layout, View.GONE)
                remoteViews.setViewVisibility(R.id.bg, View.GONE)


                // 网络异常时，界面提示网络错误
                bindRefreshEvent(
                    context,
                    appWidgetId,
                    remoteViews,
                    true,
                    widgetReply?.friends,
                )
                widgetManager.updateAppWidget(appWidgetId, remoteViews)
            } else {
                TLog.d("BaseAppWidget", "show widget content for $appWidgetId")
                // Content state: the background and content are shown and the loading, error and
                // no-role panels are hidden.
                remoteViews.setViewVisibility(R.id.bg, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.widget_loading_layout, View.GONE)
                remoteViews.setViewVisibility(R.id.widget_content_layout, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.net_error_layout, View.GONE)
                remoteViews.setViewVisibility(R.id.no_role_layout, View.GONE)
                // When this flag is on, the default is true. It pushes an early update with only
                // the visibility changes, before the list and click bindings are added. The update
                // at the end of this branch runs either way.
                if (WidgetConfigMgr.optBool("normal_update_widget", true)) {
                    widgetManager.updateAppWidget(appWidgetId, remoteViews)
                }

                //权限弹窗
                if (PermissionHintAssistant.shouldShowHint()) {
                    // The hint opens the permission page URL from the config, which is null when
                    // there is no reply or no config.
                    remoteViews.setViewVisibility(R.id.widget_permission_hint, View.VISIBLE)
                    bindOpenWebView(context, appWidgetId, remoteViews, widgetReply?.config?.permUrl)
                } else {
                    remoteViews.setViewVisibility(R.id.widget_permission_hint, View.GONE)
                }

                // adapter on list fresh
                val defaultJump = if (widgetReply != null) {
                    // Returns config.defaultJump, which is used later for the small widget, while
                    // also running the list bindings as a side effect. The value is null when the
                    // config is missing.
                    widgetReply?.config?.defaultJump.also {
                        // A null list or an empty list shows the empty-state layout over the list.
                        if (widgetReply?.friends?.list.isNullOrEmpty()) {
                            remoteViews.setViewVisibility(R.id.list_empty_layout, View.VISIBLE)
                        } else {
                            remoteViews.setViewVisibility(R.id.list_empty_layout, View.GONE)
                        }
                        // The !! relies on widgetReply having been non-null at the check just
                        // above.
                        bindListView(
                            context, remoteViews, appWidgetId,
                            widgetReply!!, smallWidget, from ?: ""
                        )
                        bindRefreshEvent(context, appWidgetId, remoteViews, false, widgetReply!!.friends)
                    }
                } else {
                    // With no reply, defaultJump stays null and the list is left unbound.
                    TLog.w("BaseAppWidget", "empty friend data from:$from appWidgetId:$appWidgetId")
                    null
                }

                //bind open event
                if (!smallWidget) {
                    //绑定带活动的打开事件
                    bindOpenGameEvent(
                        context,
                        appWidgetId,
                        false,
                        remoteViews,
                        widgetReply?.activity?.jump,
                        false,
                        true
                    )
                    //绑定普通的打开事件
                    bindOpenGameEvent(
                        context,
                        appWidgetId,
                        false,
                        remoteViews,
                        widgetReply?.config?.defaultJump,
                        false,
                        false
                    )
                } else {
                    // The small widget gets only a single open binding, using the defaultJump
                    // worked out above.
                    bindOpenGameEvent(
                        context,
                        appWidgetId,
                        false,
                        remoteViews,
                        defaultJump,
                        true
                    )
                }
                // The refresh event is bound again here so that it exists even when there is no
                // reply and the list branch was skipped.
                bindRefreshEvent(
                    context,
                    appWidgetId,
                    remoteViews,
                    false,
                    widgetReply?.friends
                )
                // Final push that carries all the bindings made in this branch.
                widgetManager.updateAppWidget(appWidgetId, remoteViews)
            }
        } else {
            remoteViews.setViewVisibility(R.id.widget_permission_hint, View.GONE)
            // Loading state: the permission hint is hidden first, and showRefreshView handles the
            // remaining views and the update.
            showRefreshView(remoteViews, context, appWidgetId, isNetError, widgetManager)
        }
    }

}
