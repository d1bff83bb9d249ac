/*
 * Persists server-sent widget configuration from a reply. It saves the kv data through
 * WidgetConfigMgr, re-registers the alarm job when the refresh interval changes, and stores both
 * intervals in MMKV. Any failure is logged and swallowed.
 */
package com.alletia.meemo.appwidget

import android.content.Context
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.utils.MMKVUtil

object ConfigMgr {
    const val TAG = "ConfigMgr"
    fun saveConfig(context: Context, reply: BaseWidgetReply?) {
        try {
            val config = reply?.config
            // Nothing is saved unless both the reply and its config are present.
            if (reply == null || config == null) {
                TLog.w(TAG, "saveConfig data is null, return")
                return
            }
            //保存服务端下发的cnf数据
            WidgetConfigMgr.saveCnf(reply.kv)

            //alarm_interval
            val newInterval = config.aRefreshTime
            //   原有间隔防脏数据
            val oldInterval = MMKVUtil.decodeInt("alarm_interval", 0)
            // An unset old value reads as 0, so a first save with a positive interval also
            // restarts the job; for example, old 0 and new 30 differ. A negative value skips the
            // restart, but it is still stored below.
            if (oldInterval >= 0 && newInterval >= 0 && oldInterval != newInterval) {
                TLog.i(TAG, "config changed, setAlarm now")
                WidgetAlarmMgr.startRegisterJob(context)
            }
            MMKVUtil.encodeInt("alarm_interval", config.aRefreshTime)
            MMKVUtil.encodeInt("show_permission_hint_interval", config.permHintInterval)
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
    }

}
