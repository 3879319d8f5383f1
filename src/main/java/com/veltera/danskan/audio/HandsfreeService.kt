/*
 * Runs a HandsfreeController inside a foreground service, so microphone practice keeps going while
 * the app is in the background, and ends it from a notification action. The companion's start
 * stores the controller in a volatile static field and then starts the service. onStartCommand
 * reads that field, posts the notification, enters the foreground and only then starts the
 * controller. The stop action, or a start with no stored controller, stops whatever controller is
 * stored and ends the service.
 */
package com.veltera.danskan.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.veltera.danskan.R
import com.veltera.danskan.practice.HandsfreeController

/**
 * Keeps hands-free practice running in the foreground with the microphone, and stops it from
 * the notification, also on the locked screen.
 */
class HandsfreeService : Service() {
    /**
     * Binding is refused, so the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val controller = running
        // With no stored controller there is nothing to run, so the service ends here instead of
        // entering the foreground.
        if (controller == null || intent?.action == ACTION_STOP) {
            controller?.stop()
            stopSelf()
            // START_NOT_STICKY keeps the system from recreating the service after killing it.
            return START_NOT_STICKY
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.handsfree_channel), NotificationManager.IMPORTANCE_LOW),
        )
        // The action's intent targets this same service with ACTION_STOP, so a tap re-enters
        // onStartCommand and takes the stop branch above.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, HandsfreeService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
        )
        // The ongoing flag keeps the notification from being swiped away, and public visibility
        // shows it with its stop action on the locked screen.
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_handsfree)
            .setContentTitle("Handfrjálst")
            .setContentText("Hlustaðu og endurtaktu")
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(Notification.Action.Builder(null, "Stöðva æfingu", stop).build())
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The microphone foreground type is passed from Android R on; earlier versions use the
            // untyped call.
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION, notification)
        }
        // The controller starts only after the service is in the foreground.
        controller.start()
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "handsfree"
        private const val NOTIFICATION = 1
        private const val ACTION_STOP = "com.veltera.danskan.action.STOP_HANDSFREE"

        /**
         * Volatile so that the write in start is seen by the read in onStartCommand.
         */
        @Volatile
        private var running: HandsfreeController? = null

        /**
         * The controller is stored before the intent is sent, so onStartCommand finds it; each
         * call replaces the previous one.
         */
        fun start(context: Context, controller: HandsfreeController) {
            running = controller
            context.startForegroundService(Intent(context, HandsfreeService::class.java))
        }
    }
}
