/*
 * Builds the ongoing notification for a foreground service and moves a service into or out of the
 * foreground. foregroundService creates the channel and passes the same channel id to
 * getNotification, because on Android O and later the notification is posted to that channel.
 */
package com.alletia.meemo.foreground_service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

object NotificationUtil {

    const val TAG = "NotificationUtil"
    @JvmStatic
    fun foregroundService(
        service: Service,
        channel: String,
        channelName: String,
        notificationId: Int
    ) {
        try {
            val notificationManager = service.getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager
            // 在Android O后创建通知必须有渠道
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Re-creating a channel with an existing id does not duplicate it, so this can run
                // on every service start.
                val notificationChannel =
                    NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(notificationChannel)
            }

            // Failures here, including any from building the notification, are caught, so the
            // caller sees no error.
            service.startForeground(
                notificationId,
                getNotification(service, channel)
            )
        } catch (e: Throwable) {
            Log.e(TAG, "e")
        }
    }

    @JvmStatic
    private fun getNotification(context: Context, channel: String): Notification {
        val builder: Notification.Builder = Notification.Builder(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channel)
        }
        // setDefaults applies default sound, vibration and lights on older versions; from Android
        // O the channel's settings take their place.
        builder.setDefaults(Notification.DEFAULT_ALL)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_club))
            .setSmallIcon(R.drawable.ic_noti_club)
            .setContentTitle(context.resources.getString(R.string.foreground_service_noti_title))
            .setContentText(context.resources.getString(R.string.foreground_service_noti_desc))

        return builder.build()
    }

    @JvmStatic
    fun stopService(
        service: Service
    ){
        try {
            // Passing true also removes the notification posted by startForeground.
            service.stopForeground(true)
        } catch (t: Throwable) {
            Log.e(TAG, "onDestroy", t)
        }
    }
}
