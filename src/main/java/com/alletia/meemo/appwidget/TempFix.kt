/*
 * Backfills a missing install time for each widget kind flagged in a bitmask. It writes a time six
 * minutes in the past into MMKV, but only where the stored value is 0, so existing install times
 * are never overwritten.
 */
package com.alletia.meemo.appwidget

import com.alletia.meemo.utils.MMKVUtil

/**
 * 修复小组件installTime未记录的问题
 */
object TempFix {
    const val TAG = "TempFix"

    /**
     * 修复逻辑，如果发现installTime为0，就修复为当前时间之前6分钟
     */
    fun fixWidgetInstallTime(widgetType: Int) {
        val fixInstallTime = System.currentTimeMillis() - 360000L

        // Bit 1 is the small widget, bit 2 the large one and bit 8 the PK widget; for example
        // widgetType 9 repairs the small and PK times only.
        val hasSmallWidget = (widgetType and 1) != 0
        val hasLargeWidget = (widgetType and 2) != 0
        val hasPkWidget = (widgetType and 8) != 0

        if (hasSmallWidget) {
            tryFixSmallInstallTime(fixInstallTime)
        }

        if (hasLargeWidget) {
            tryFixLargeInstallTime(fixInstallTime)
        }

        if (hasPkWidget) {
            tryFixPKInstallTime(fixInstallTime)
        }


    }

    private fun tryFixSmallInstallTime(fixInstallTime: Long) {
        val key = AppWidgetHelper.getWidgetInstallTimeKey("small")
        val curInstallTime = AppWidgetHelper.getWidgetInstallTime("small")
        if (curInstallTime == 0L) {
            MMKVUtil.encodeLong(key, fixInstallTime)
        }
    }

    private fun tryFixLargeInstallTime(fixInstallTime: Long) {
        val key = AppWidgetHelper.getWidgetInstallTimeKey("large")
        val curInstallTime = AppWidgetHelper.getWidgetInstallTime("large")
        if (curInstallTime == 0L) {
            MMKVUtil.encodeLong(key, fixInstallTime)
        }
    }

    private fun tryFixPKInstallTime(fixInstallTime: Long) {
        // The PK widget's install time is stored under the vs key.
        val key = AppWidgetHelper.getWidgetInstallTimeKey("vs")
        val curInstallTime = AppWidgetHelper.getWidgetInstallTime("vs")
        if (curInstallTime == 0L) {
            MMKVUtil.encodeLong(key, fixInstallTime)
        }
    }
}
