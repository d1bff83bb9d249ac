/*
 * Reads the opt_widget_rsp flag from WidgetConfigMgr, passing false as the default.
 */
package com.alletia.meemo.appwidget

import com.alletia.meemo.appwidget.base.WidgetConfigMgr

/**
 * 方案切换开关
 */
object StrategySwitch {

    fun enableReqWithMd5(): Boolean {
        return WidgetConfigMgr.optBool("opt_widget_rsp", false)
    }

}
