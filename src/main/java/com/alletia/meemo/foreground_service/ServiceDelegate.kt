/*
 * Starts and stops ForegroundService through plain Context calls for the Flutter plugin's
 * startService and stopService methods. Exceptions are printed, not rethrown.
 */
package com.alletia.meemo.foreground_service

import android.content.Context
import android.content.Intent
import android.util.Log

object ServiceDelegate {

    val TAG = "ServiceDelegate"
    @JvmStatic
    fun startService(context: Context){
        Log.i(TAG, "startService")
        try {
            // Uses startService, not startForegroundService; the service moves itself to the
            // foreground in onCreate.
            context.startService(Intent(context, ForegroundService::class.java));
        }catch (e:Exception){e.printStackTrace()}
    }

    @JvmStatic
    fun stopService(context: Context){
        Log.i(TAG, "stopService")
        try {
            context.stopService(Intent(context, ForegroundService::class.java));
        }catch (e:Exception){e.printStackTrace()}
    }
}
