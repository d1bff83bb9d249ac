/*
 * Decides from timestamps kept in MMKV whether the widget permission hint should show, and records
 * or clears those timestamps. shouldShowHint checks three things in order. A cancel within the
 * last five days suppresses the hint, and a server interval of 0 seconds turns it off. Otherwise
 * the hint shows once more than the interval (one hour when unset) has passed since the last auto
 * refresh, or since install when no refresh is recorded.
 */
package com.alletia.meemo.appwidget

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.MMKVUtil
import kotlin.math.abs

object PermissionHintAssistant {
    const val TAG = "PermissionHintAssistant"
    const val SHOW_PERMISSION_HINT_INTERVAL = "show_permission_hint_interval"
    // 默认时间 3600000
    const val SHOW_HINT_THRESHOLD_IN_MS = 3600000
    const val PERMISSION_CLICK_CANCEL = "widget_click_cancel"
    const val WIDGET_INSTALL_TIME = "widget_install_time"
    const val LAST_AUTO_REFRESH_TIME = "widget_last_refresh_time"

    // 用户点击取消后 忽略提示或引导的时间段
    const val SHOW_PERMISSION_HINT_INTERVAL_MS = 5 * 24 * 3600 * 1000 //5天

    /**记录自动刷新时间**/
    fun recordAutoRefreshTime() {
        MMKVUtil.encodeLong(LAST_AUTO_REFRESH_TIME, System.currentTimeMillis())
    }

    /**记录安装时间**/
    fun recordInstallTime() {
        MMKVUtil.encodeLong(WIDGET_INSTALL_TIME, System.currentTimeMillis())
    }

    /**清理安装时间记录**/
    fun clearInstallTime() {
        // Removes only the exact key, so later reads get the default of -1 and treat it as absent.
        MMKVUtil.removeKeyContains { it == WIDGET_INSTALL_TIME }
    }

    /**清理自动刷新时间记录**/
    fun clearLastAutoRefreshTime() {
        MMKVUtil.removeKeyContains { it == LAST_AUTO_REFRESH_TIME }
    }

    //用户点击了权限hint
    fun permissionHintClickCancel() {
        MMKVUtil.encodeLong(PERMISSION_CLICK_CANCEL, System.currentTimeMillis())
    }

    //取消记录
    fun removeHintClickCancelFlag() {
        // Writes 0 rather than removing the key. shouldShowHint treats 0 as no cancel.
        MMKVUtil.encodeLong(PERMISSION_CLICK_CANCEL, 0)
    }

    //处理弹窗
    fun shouldShowHint(): Boolean {
        //用户点击取消后的一段时间内不弹窗
        val userClickCancel = MMKVUtil.decodeLong(PERMISSION_CLICK_CANCEL, 0)
        if (userClickCancel > 0) {
            // Because of abs, a stored cancel time up to five days in the future also suppresses
            // the hint.
            if (abs(System.currentTimeMillis() - userClickCancel) < SHOW_PERMISSION_HINT_INTERVAL_MS) {
                TLog.i(TAG, "userClickCancel $userClickCancel")
                return false
            }
        }
        //判断线上配置  interval等于0 时 不提示 大于0 时 使用interval
        val globalInterval = MMKVUtil.decodeInt(SHOW_PERMISSION_HINT_INTERVAL, -1)
        // The server value is in seconds: 7200 becomes 7,200,000 ms. An unset value of -1 becomes
        // -1000 and falls back to the default.
        val interval = globalInterval * 1000L

        if (interval == 0L) {
            TLog.i(TAG, "interval is 0, switch off by server config")
            return false
        }

        //未覆盖线上配置时 使用默认值
        val finalInterval = if (interval < 0) {
            SHOW_HINT_THRESHOLD_IN_MS.toLong()
        } else {
            interval
        }

        //判断安装时间
        var installedTime = MMKVUtil.decodeLong(WIDGET_INSTALL_TIME, -1)
        // The first call with no install time stores now, so its delta is about 0 and it returns
        // false.
        if (installedTime == -1L) {
            installedTime = System.currentTimeMillis()
            recordInstallTime()
        }

        val lastAutoRefreshTime = MMKVUtil.decodeLong(LAST_AUTO_REFRESH_TIME, -1)
        val fixedLastRefreshTime =
            if (lastAutoRefreshTime == -1L) installedTime else lastAutoRefreshTime
        val delta = abs(fixedLastRefreshTime - System.currentTimeMillis())
        TLog.i(
            TAG,
            "shouldShowHint installedTime: $installedTime interval:$interval lastAutoRefreshTime: $lastAutoRefreshTime fixedLastRefreshTime: $fixedLastRefreshTime delta:$delta , finalInterval: $finalInterval"
        )
        // With the default interval and a last refresh 90 minutes ago, delta is 5,400,000, which
        // is greater than 3,600,000, so the result is true.
        return delta > finalInterval
    }
}
