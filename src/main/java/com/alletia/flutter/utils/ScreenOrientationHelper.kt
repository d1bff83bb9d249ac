/*
 * Turns the raw tilt angles from an OrientationEventListener into one of four coarse orientation
 * values and reports each change to a single registered callback. init must run first because it
 * builds the sensor listener. enable and disable then start and stop that listener. destroy drops
 * both the callback and the listener, so a later enable does nothing until init runs again. A
 * change is reported only when the tilt falls inside a band around a right angle and the display's
 * current rotation agrees; currentType keeps the last reported value so repeats are suppressed.
 */
package com.alletia.flutter.utils

import android.content.Context
import android.provider.Settings
import android.util.Log
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager

object ScreenOrientationHelper {
    const val TAG = "ScreenOrientationHelper"

    /**
     * Callback set by init. While it is null, the sensor callback returns at once.
     */
    private var screenOrientationChangeListener: ScreenOrientationChangeListener? = null
    const val ORIENTATION_TYPE_0 = 0
    const val ORIENTATION_TYPE_90 = 90
    const val ORIENTATION_TYPE_180 = 180
    const val ORIENTATION_TYPE_270 = 270


    /**
     * Last value passed to onChange. It starts at 0, so holding the device upright at start
     * reports nothing.
     */
    private var currentType = ORIENTATION_TYPE_0

    fun init(context: Context, listener: ScreenOrientationChangeListener) {
        screenOrientationChangeListener = listener
        orientationEventListener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                try {
                    if (screenOrientationChangeListener == null) return
                    // This band wraps around zero (341..359 and 0..19). Angles between bands, such
                    // as 45, match nothing and leave currentType as it was.
                    if (orientation > 340 || orientation < 20) {
                        if (currentType == ORIENTATION_TYPE_0) {
                            return
                        }
                        // If the display has not followed the tilt yet, nothing is reported and
                        // currentType is unchanged, so a later event in the same band tries again.
                        if (getScreenRotation(context) == Surface.ROTATION_0) {
                            screenOrientationChangeListener!!.onChange(ORIENTATION_TYPE_0)
                            currentType = ORIENTATION_TYPE_0
                        }
                        return
                    }
                    if (orientation in 71..109) {
                        // 右横
                        if (currentType == ORIENTATION_TYPE_90) {
                            return
                        }
                        // Example: an angle of 95 with display rotation ROTATION_270 calls
                        // onChange(90) and sets currentType to 90; a sensor angle of 90 pairs with
                        // ROTATION_270 here, and 270 pairs with ROTATION_90.
                        if (getScreenRotation(context) == Surface.ROTATION_270) {
                            screenOrientationChangeListener!!.onChange(ORIENTATION_TYPE_90)
                            currentType = ORIENTATION_TYPE_90
                        }

                    } else if (orientation in 161..199) {
                        // 反竖屏
                        if (currentType == ORIENTATION_TYPE_180) {
                            return
                        }
                        if (getScreenRotation(context) == Surface.ROTATION_180) {
                            screenOrientationChangeListener!!.onChange(ORIENTATION_TYPE_180)
                            currentType = ORIENTATION_TYPE_180
                        }
                    } else if (orientation in 251..289) {
                        // 左横
                        if (currentType == ORIENTATION_TYPE_270) {
                            return
                        }
                        if (getScreenRotation(context) == Surface.ROTATION_90) {
                            screenOrientationChangeListener!!.onChange(ORIENTATION_TYPE_270)
                            currentType = ORIENTATION_TYPE_270
                        }
                    }
                } catch (e: Throwable) {
                    // Any failure inside the sensor callback is logged and swallowed, so the
                    // listener keeps running.
                    Log.e(TAG, "onCreate: onOrientationChanged=$e")
                }

            }
        }
    }

    // 获取屏幕旋转角度
    private fun getScreenRotation(context: Context): Int {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        // Falls back to ROTATION_0 when no display is returned, which the upright band then treats
        // as a match.
        return display?.rotation ?: Surface.ROTATION_0
    }

    fun destroy() {
        // The callback is cleared before the sensor is stopped, so any event still delivered
        // returns early at the null check.
        screenOrientationChangeListener = null
        disable()
        orientationEventListener = null
    }

    fun enable() {
        try {
            orientationEventListener?.enable()
        } catch (e: Throwable) {
            Log.e(TAG, "enable: e=$e")
        }
    }

    fun disable() {
        try {
            orientationEventListener?.disable()
        } catch (e: Throwable) {
            Log.e(TAG, "disable: e=$e")
        }
    }

    fun isAutoRotateOn(context: Context): Boolean {
        // Reads the system auto-rotate setting; 1 means on, and a missing value defaults to 0,
        // giving false.
        return Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
    }

    /**
     * Stays null until init runs, so enable and disable before init do nothing.
     */
    private var orientationEventListener: OrientationEventListener? = null


    /**
     * Receives one of the four ORIENTATION_TYPE_ values.
     */
    interface ScreenOrientationChangeListener {
        fun onChange(orientation: Int)
    }
}
