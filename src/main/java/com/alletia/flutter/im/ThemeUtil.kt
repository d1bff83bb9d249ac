/*
 * Switches an activity's window to full screen, using a window flag plus decor-view system UI
 * flags.
 */
package com.alletia.flutter.im

import android.app.Activity
import android.view.View
import android.view.WindowManager

/**
 * Full-screen window: no title, no status or navigation bar, content under the bars (sticky
 * immersive, so a swipe shows the bars only for a moment).
 */
object ThemeUtil {
    @JvmStatic
    fun fullScreen(activity: Activity) {
        // An activity with no window yet is left as it is.
        val window = activity.window ?: return
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The assignment replaces any earlier flags. The LAYOUT_* flags keep content laid out as
        // if the bars were hidden, so nothing jumps when the bars briefly show.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}
