package com.alletia.meemo.appwidget

import android.graphics.Color

object ColorUtil {

    /**
     * Convert the color string to color value, if fail, return null
     * @param colorStr color string value, such as "#F2895A"
     */
    fun parseColor(colorStr: String): Int? {
        // Color.parseColor throws on unknown formats, so callers get null instead.
        return try {
            Color.parseColor(colorStr)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }
}
