/*
 * Android Service that promotes itself to the foreground on creation, using a notification from
 * NotificationUtil, and removes that notification when destroyed.
 */
package com.alletia.meemo.foreground_service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class ForegroundService : Service() {

    val TAG = "ForegroundService"
    private val NOTIFICATION_ID = 0x111
    override fun onCreate() {
        Log.i(TAG, "onCreate")
        super.onCreate()
        try {
            // A failure to go foreground is only logged; the service keeps running as a plain
            // started service.
            NotificationUtil.foregroundService(this
                , applicationContext.resources.getString(R.string.channel_id)
                , applicationContext.resources.getString(R.string.channel_name)
                , NOTIFICATION_ID)
        }catch (t:Throwable){
            Log.e(TAG, "onCreate", t)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand")
        super.onStartCommand(intent, flags, startId)
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until it is started again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        try {
            stopForeground(true)
        }catch (t:Throwable){
            Log.e(TAG, "onDestroy", t)
        }
        super.onDestroy();
    }


}
