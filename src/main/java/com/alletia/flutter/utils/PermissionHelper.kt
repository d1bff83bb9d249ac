/*
 * Matches each permission request to its callback by request code and sends the activity's result
 * to that callback once.
 */
package com.alletia.flutter.utils

import android.app.Activity
import androidx.core.app.ActivityCompat

object PermissionHelper {

    private val requestMap: MutableMap<Int, PermissionCallback> = HashMap()

    fun requestPermission(
        context: Activity,
        requestCode: Int,
        permissions: Array<String>,
        callback: PermissionCallback,
    ) {
        // Reusing a request code that is still pending replaces the earlier callback, which then
        // never runs.
        requestMap[requestCode] = callback
        ActivityCompat.requestPermissions(
            context,
            permissions,
            requestCode
        )
    }

    fun onPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // Results for unknown codes are dropped.
        val callback = requestMap[requestCode]
        callback?.onResult(permissions, grantResults)
        requestMap.remove(requestCode)
    }

}
