/*
 * Application-wide setup that runs once per process before any activity: it registers the default
 * notification channel, then enables Firestore's local persistence.
 */
package com.elronix.crisis

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.firestoreSettings
import com.google.firebase.ktx.Firebase

class MyApp : Application() {
    companion object {
        const val TAG = "MyApp"
    }

    override fun onCreate() {
        super.onCreate()
        registerDefaultNotificationChannel()

        // Firestore settings must be set before any other use of the instance in the process,
        // which is why this happens in onCreate.
        val settings = firestoreSettings {
            isPersistenceEnabled = true
        }
        Firebase.firestore.firestoreSettings = settings
    }

    private fun registerDefaultNotificationChannel() {
        // Notification channels exist only from Android O (API 26); on older versions nothing is
        // created and only a log line is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "Default"
            val channelId = "tpcm.crisis.default"
            val channelDescription =
                "This is the channel where all other notifications get sent through."
            val channelImportance = NotificationManager.IMPORTANCE_HIGH
            // Registering the same id on every launch is allowed; the system keeps the existing
            // channel.
            NotificationChannel(channelId, channelName, channelImportance).let {
                it.description = channelDescription
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(it)
            }
        } else {
            Log.e("FirebaseMessaging", "This device doesn't support Notification Channels.")
        }
    }

}
