/*
 * Chooses the window type for a floating overlay on the running Android version and helps the user
 * grant the draw-over-other-apps permission. When the permission is needed but missing,
 * getOverlayWindowType returns INVALID_WINDOW_TYPE. A caller can then use
 * requestOverlaysPermission, passing OVERLAY_REQUEST_CODE when called from an Activity, to open
 * the settings screen.
 */
package com.alletia.flutter.utils

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager

class WindowManagerUtil {


    companion object {

        const val INVALID_WINDOW_TYPE = -1

        const val NO_OVERLAY_PERMISSION_TIPS = "Please allow Floating window permission in Settings to use the live stream feature for CLUB"

        const val OVERLAY_REQUEST_CODE = 1001

        fun getOverlayWindowType(context: Context): Int {
            // Up to API 24, TYPE_TOAST is returned without checking the permission. API 25 uses
            // TYPE_PHONE, and API 26 and later use TYPE_APPLICATION_OVERLAY, both only when the
            // permission is granted.
            return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                WindowManager.LayoutParams.TYPE_TOAST
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                if (canDrawOverlays(context))
                    WindowManager.LayoutParams.TYPE_PHONE
                else INVALID_WINDOW_TYPE
            } else (// TYPE_APPLICATION_OVERLAY
                if (canDrawOverlays(context)) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else INVALID_WINDOW_TYPE)
        }

        @TargetApi(Build.VERSION_CODES.M)
        fun canDrawOverlays(context: Context): Boolean {
            // Below API 23 the permission is granted at install, so this returns true without
            // asking the system.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
        }

        @TargetApi(Build.VERSION_CODES.M)
        fun requestOverlaysPermission(context: Context, requestCode: Int) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            // The package URI opens this app's own entry in the overlay settings.
            intent.data = Uri.parse("package:" + context.packageName)
            // An Activity gets the outcome back through onActivityResult with requestCode; any
            // other Context needs FLAG_ACTIVITY_NEW_TASK to start the screen.
            if (context is Activity) {
                context.startActivityForResult(intent, requestCode)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }

}
