/*
 * Handles widget broadcasts from alarms, manual refresh, permission checks, auth changes and page
 * turns. If no widget is placed, it cancels all scheduled work and stops, and page turns only
 * redraw the friend widget. Otherwise it sets the from label according to the action. It then
 * picks one request path from two config flags: a direct wake-lock request, a one-time WorkManager
 * job, GameDataReqService, or the async refresh services.
 */
package com.alletia.meemo.appwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.WidgetAlarmMgr.ALARM_REFRESH_DATA
import com.alletia.meemo.appwidget.WidgetAlarmMgr.AUTH_INFO_CHANGED
import com.alletia.meemo.appwidget.WidgetAlarmMgr.KEY_FROM
import com.alletia.meemo.appwidget.WidgetAlarmMgr.MANUAL_REFRESH_DATA
import com.alletia.meemo.appwidget.WidgetAlarmMgr.REFRESH_ORIGIN
import com.alletia.meemo.appwidget.WidgetAlarmMgr.WIDGET_REFRESH_PERMISSION_CHECK
import com.alletia.meemo.appwidget.friend.FriendReqService
import com.alletia.meemo.appwidget.pk.PkInfoReqService
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil
import java.util.HashMap

/**
 * Compared against the from extra, not against the intent action.
 */
const val MANUAL_REFRESH_ACTION = "manual"


class UserActionReceiver : BroadcastReceiver() {
    companion object {
        const val TAG = "UserActionReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        try {
            if(!AppWidgetHelper.hasAddedWidget(context)){
                TLog.d(TAG,"app widget was not installed, cancel alarm")
                WidgetAlarmMgr.cancelAllWork(context)
                return;
            }

            val action = intent?.action
            // from is a var because the refresh branch below replaces it with a label derived from
            // the action.
            var from = intent?.getStringExtra(KEY_FROM) ?: ""
            val manualRefresh = from == MANUAL_REFRESH_ACTION
            val customReqWithWakeLock = PBConfigMgr.getInstance().optBool("widget_req_wakelock", false)
            val workFirst = PBConfigMgr.getInstance().optBool("worker_first", false)
            TLog.i(
                TAG,
                "action: ${action} from:${from} manualRefresh:${manualRefresh}  " +
                        "workFirst:$workFirst customReqWithWakeLock:$customReqWithWakeLock"
            )
            if (PageableFriendsHelper.isPageAction(from)) {
                // 翻页触发
                GameDataReqService.sendUpdateWidgetEvent(context, null, WidgetType.TYPE_FRIEND, from, false)
                return
            }

            // The alarm is set as one-shot, so each broadcast with from=alarm schedules the next
            // one here, whatever its action.
            if (from == "alarm") {
                // alarm触发后重新注册下一次
                WidgetAlarmMgr.startRegisterJob(context)
            }

            // A manual refresh first redraws both widget types with the last flag true, then still
            // requests fresh data below if the action matches.
            if (manualRefresh) {
                GameDataReqService.sendUpdateWidgetEvent(context, null, WidgetType.TYPE_FRIEND, "manual", true)
                GameDataReqService.sendUpdateWidgetEvent(context, null, WidgetType.TYPE_PK, "manual", true)
            }
            val refreshOrigin = intent?.getStringExtra(REFRESH_ORIGIN) ?: ""
            val isAuthChange = action == AUTH_INFO_CHANGED
            if (from == "manual") {
                val eventMap: MutableMap<String, String> = HashMap()
                eventMap["name"] = "manual_refresh"
                eventMap["extra"] = refreshOrigin
                eventMap["third_code"] = from
                ReportUtil.reportEvent("ei", eventMap)
            }

            // Only these four actions fetch data; any other action stops here after the steps
            // above.
            if (action == MANUAL_REFRESH_DATA || action == ALARM_REFRESH_DATA || action == WIDGET_REFRESH_PERMISSION_CHECK || isAuthChange) {
                if (manualRefresh) {
                    from = "manual"
                } else {
                    // The else branch covers MANUAL_REFRESH_DATA sent without a manual from, which
                    // keeps the incoming from.
                    from = when (action) {
                        ALARM_REFRESH_DATA -> {
                            PermissionHintAssistant.recordAutoRefreshTime()
                            "alarm"
                        }
                        WIDGET_REFRESH_PERMISSION_CHECK -> {
                            "perm_check"
                        }

                        AUTH_INFO_CHANGED -> {
                            "auth_change"
                        }
                        else -> {
                            from
                        }
                    }
                }
                // The wake-lock path is taken only when worker_first is off and
                // widget_req_wakelock is on. For example, with both flags false, alarm and
                // auth_change refreshes go to GameDataReqService, while with both true they go to
                // a one-time work request.
                if (!workFirst && customReqWithWakeLock) {
                    // 直接请求
                    FriendReqService.refreshDataAsyncWithWakeLock(context, from)
                    PkInfoReqService.refreshDataAsyncWithWakeLock(context, from)
                } else {
                    // The literal equals WIDGET_REFRESH_PERMISSION_CHECK, so manual refreshes and
                    // permission checks always go straight to the async services.
                    if (from != "manual" && action != "com.alletia.meemo.widget_perm_check") {
                        if(workFirst) {
                            WidgetAlarmMgr.sendOneTimeRequest(context, from)
                        }else{
                            GameDataReqService.doRequestData(context,Intent(MANUAL_REFRESH_DATA).apply { putExtra(KEY_FROM,from) })

                        }
                    } else {
                        FriendReqService.refreshDataAsync(context, from)
                        PkInfoReqService.refreshDataAsync(context, from)
                    }

                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "onReceive", t)
        }

    }
}
