/*
 * Home-screen widget for the popularity "vs" match, which renders a PKWidgetReply into
 * RemoteViews. getRemoteViews inflates the large vs layout. onBindRemoteViewEvent first fills the
 * match content through PKWidgetHelper, then picks exactly one state: loading/refresh, no-auth,
 * network error, or content. Each of the last three makes only its own layout visible and pushes
 * the views with updateAppWidget. deserializeReply turns cached or fetched JSON into the reply
 * with Gson, and onSystemUpdateReq starts an asynchronous data refresh. widgetReply and context
 * are inherited state from BaseAppWidget.
 */
package com.alletia.meemo.appwidget.pk

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.RemoteViews

import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.BaseAppWidget
import com.alletia.meemo.appwidget.PermissionHintAssistant
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.bindOpenWebView
import com.alletia.meemo.appwidget.bindRefreshEvent
import com.alletia.meemo.appwidget.pk.PK.PKWidgetReply

class MeemoPopularVSWidget : BaseAppWidget<PKWidgetReply>() {

    /**
     * Type key for this widget; it also tags the log lines written below.
     */
    override fun getWidgetType(): String {
        return "vs"
    }

    override fun getRemoteViews(
        context: Context,
        noAuth: Boolean,
        appWidgetIds: IntArray
    ): RemoteViews {
        // Every view id whose visibility is toggled in onBindRemoteViewEvent must exist in this
        // layout.
        val widgetView = RemoteViews(context.packageName, R.layout.widget_layout_vs_large)
        // The background and corner radius are looked up but not applied to the view
        val background = AppWidgetHelper.getBigWidgetBg()
        val cornerRadius = context.resources.getDimensionPixelSize(R.dimen.list_corner_radius)
        return widgetView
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

        // Stays null when there is no reply or no config. It is passed to the open-game tap in
        // both the no-auth and content states.
        var jump: String? = null
        // Content views are filled before any state is chosen. When widgetReply is null, only a
        // log line is written instead.
        widgetReply?.run {
            jump = widgetReply?.config?.defaultJump
            PKWidgetHelper.updateNormalUI(context, remoteViews, appWidgetId, widgetReply!!)
        } ?: TLog.i("BaseAppWidget", "${getWidgetType()} empty friend data from:$from appWidgetId:$appWidgetId")
        // Null if the reply, pkInfo or pkRound is missing; that null is passed on to
        // bindOpenGameEvent.
        val status = widgetReply?.pkInfo?.pkRound?.pkStatus
        val widgetManager = AppWidgetManager.getInstance(context)
        // Branch order decides the state. Loading applies only when authorised, no-auth beats
        // network error, and content comes last. For example, noAuth=true with isNetError=true
        // shows the no-role layout. This branch hands off to showRefreshView and returns without
        // calling updateAppWidget here.
        if (!noAuth && showLoadingStatus) {
            remoteViews.setViewVisibility(R.id.widget_permission_hint, View.GONE)
            showRefreshView(remoteViews, context, appWidgetId, isNetError, widgetManager!!)
            return
        }
        // No-auth state: only no_role_layout is visible, and the game tap is bound with its flag
        // set to true.
        if (noAuth) {
            remoteViews.setViewVisibility(R.id.widget_permission_hint, View.GONE)
            remoteViews.setViewVisibility(R.id.widget_loading_layout, View.GONE)
            remoteViews.setViewVisibility(R.id.widget_content_layout, View.GONE)
            remoteViews.setViewVisibility(R.id.net_error_layout, View.GONE)
            remoteViews.setViewVisibility(R.id.no_role_layout, View.VISIBLE)
            PKWidgetHelper.bindOpenGameEvent(
                context,
                appWidgetId,
                true,
                remoteViews,
                jump,
                status
            )
            widgetManager.updateAppWidget(appWidgetId, remoteViews)
            return
        }
        // Network error state: only net_error_layout is visible, and a tap on it is bound to a
        // data refresh.
        if (isNetError) {
            remoteViews.setViewVisibility(R.id.widget_permission_hint, View.GONE)
            remoteViews.setViewVisibility(R.id.widget_loading_layout, View.GONE)
            remoteViews.setViewVisibility(R.id.widget_content_layout, View.GONE)
            remoteViews.setViewVisibility(R.id.net_error_layout, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.no_role_layout, View.GONE)
            PKWidgetHelper.bindRefreshEvent(context, appWidgetId, remoteViews)
            widgetManager.updateAppWidget(appWidgetId, remoteViews)
            return
        }
        // Content state: reached only when authorised, not loading and without a network error.
        TLog.d("BaseAppWidget", "show widget content for ${getWidgetType()} $appWidgetId")
        remoteViews.setViewVisibility(R.id.widget_loading_layout, View.GONE)
        remoteViews.setViewVisibility(R.id.widget_content_layout, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.net_error_layout, View.GONE)
        remoteViews.setViewVisibility(R.id.no_role_layout, View.GONE)
        // The permission hint is shown only when PermissionHintAssistant asks for it. Its tap
        // opens config.permUrl, which may be null.
        if (PermissionHintAssistant.shouldShowHint()) {
            remoteViews.setViewVisibility(R.id.widget_permission_hint, View.VISIBLE)
            bindOpenWebView(context, appWidgetId, remoteViews, widgetReply?.config?.permUrl)
        } else {
            remoteViews.setViewVisibility(R.id.widget_permission_hint, View.GONE)
        }
        PKWidgetHelper.bindOpenGameEvent(
            context, appWidgetId, false, remoteViews, jump, status
        )
        bindRefreshEvent(
            context,
            appWidgetId,
            remoteViews, false
        )
        // Pushes all the visibility changes and bindings made above to this widget instance in one
        // update.
        widgetManager.updateAppWidget(appWidgetId, remoteViews)

    }

    /**
     * A null string gives a null reply without parsing. Malformed JSON makes Gson throw.
     */
    override fun deserializeReply(json: String?): PKWidgetReply? {
        if (json == null) {
            return null
        }
        return Gson().fromJson(json, PKWidgetReply::class.java)
    }

    /**
     * context!! throws if the base class has no context set. The string passed along tags the
     * reason for the refresh.
     */
    override fun onSystemUpdateReq() {
        PkInfoReqService.refreshDataAsync(context!!, "update_widget_data")
    }
}
