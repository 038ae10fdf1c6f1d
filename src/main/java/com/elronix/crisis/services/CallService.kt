package com.elronix.crisis.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.managers.AppManager

/**
 * Foreground service kept alive for the length of a call. It ends on the local "CALL_SERVICE_STOP"
 * broadcast or in onDestroy.
 */
class CallService : Service() {

    private var serviceLooper: Looper? = null
    private var serviceHandler: CallHandler? = null

    override fun onCreate() {
        // The handler runs on its own background thread, not the main thread.
        HandlerThread("CallServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND).apply {
            start()
            serviceLooper = looper
            serviceHandler = CallHandler(looper)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(TAG, "Service started!")
        // The startId travels to the handler so endService can stop the service by that id.
        serviceHandler?.obtainMessage()?.also { msg ->
            msg.arg1 = startId
            serviceHandler?.sendMessage(msg)
        }

        // register a NotificationChannel
        registerDefaultNotificationChannel()

        val bringToFrontIntent: Intent = Intent(this, MainActivity::class.java).apply {
            this.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            this.putExtra("isCallService", true)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 0.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, bringToFrontIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notification = NotificationCompat.Builder(this, DEFAULT_NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.flash_notification_icon)
            .setContentTitle("Ongoing Call")
            .setContentText(AppManager.agoraManager?.callerName.toString())
            .setContentIntent(pendingIntent)
            .build()
        // A fixed id means a repeated start replaces the same ongoing notification.
        startForeground(12345, notification)

        // The service is not recreated if the process is killed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        // Quitting the looper stops further message handling before the service is stopped.
        serviceLooper?.quit()
        serviceHandler?.endService()
        serviceLooper = null
        serviceHandler = null
        Log.e(TAG, "Service onDestroy.")
    }

    private fun registerDefaultNotificationChannel() {
        // 1.1 Check for the Build VERSION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 1.2 Create Notification Channel object with its id, name, and importance
            val channel: NotificationChannel = NotificationChannel(
                DEFAULT_NOTIFICATION_CHANNEL,
                "Default",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "This is the channel where all other notifications get sent through."
            }

            // 1.3 Register the created channel with the system by passing it to the createNotificationChannel method
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        } else {
            // 1.4 Handle scenario where this is run on a device < API 26
            Log.e("FirebaseMessaging", "This device doesn't support Notification Channels.")
        }
    }

    inner class CallHandler(looper: Looper) : Handler(looper) {

        /**
         * Holds the startId of the latest message handled, or null before any.
         */
        var serviceId: Int? = null

        private val stopBroadcastReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.e(TAG, "Broadcast onReceive - CALL_SERVICE_STOP")
                endService()
            }
        }

        override fun handleMessage(msg: Message) {
            if (msg != null) {
                serviceId = msg.arg1
                LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
                    stopBroadcastReceiver,
                    IntentFilter("CALL_SERVICE_STOP")
                )
            } else {
                endService()
                Log.e("CallHandler", "Stop Self!")
            }
        }

        /**
         * stopSelf(id) stops the service only if id is the most recent startId.
         * stopForeground(true) also removes the call notification. The stop receiver is
         * unregistered here, on the stop broadcast and in onDestroy, so none is left behind holding
         * this handler; a later start registers it again.
         */
        fun endService() {
            LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(stopBroadcastReceiver)
            if (serviceId != null) {
                // Stop the service using the startId, so that we don't stop
                // the service in the middle of handling another job
                Log.e("CallHandler", "stopSelf with serviceId")
                stopForeground(true)
                stopSelf(serviceId!!)
            } else {
                Log.e("CallHandler", "StopForeground + stopSelf()")
                stopForeground(true)
                stopSelf()
            }
        }

    }

    companion object {
        const val DEFAULT_NOTIFICATION_CHANNEL = "tpcm.crisis.default"
        const val TAG = "CallService"
    }
}
