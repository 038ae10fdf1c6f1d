/*
 * Handles Firebase Cloud Messaging token refreshes and incoming push messages for the app.
 * onNewToken swaps the signed-in user's stored Android token for the new one, but only when the
 * token saved on this device is among the user's tokens. onMessageReceived routes each message by
 * its data: call invites go to CallManager, chat messages become a local chat notification, and
 * anything else becomes a default notification built from the message's notification title and
 * body. Only the chat channel is created in this class, and it is registered again before each
 * chat notification is posted.
 */
package com.elronix.crisis.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.CallManager
import com.elronix.crisis.utils.PreferencesHelper

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        const val TAG = "FirebaseMessaging"

        /**
         * Channel IDs passed to NotificationCompat.Builder; on Android O and later a notification
         * is shown only if its channel has been created.
         */
        const val CHAT_NOTIFICATION_CHANNEL = "tpcm.crisis.chat"
        const val DEFAULT_NOTIFICATION_CHANNEL = "tpcm.crisis.default"
    }

    /**
     * Replaces the locally stored token on the current user with the new one,
     * but only if that user is registered with this device's old token.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // A null saved token means this device never stored one, so the elvis branch at the end
        // only logs and nothing is updated.
        val originalToken = PreferencesHelper(applicationContext).originalFirebaseToken
        originalToken?.let { originalID ->
            AppManager.getCurrentUser { user ->

                val localUserFCMToken = user?.fcmToken
                // The saved token must appear in the user's "android" entry; the `== true` turns a
                // missing entry (null) into false, so a user without Android tokens is skipped.
                if (user != null && localUserFCMToken != null && localUserFCMToken.containsKey("android") && localUserFCMToken["android"]?.contains(originalID) == true) {
                    // The new token is written only inside the delete callback, so the old token
                    // is removed before the new one is added.
                    user.deleteFirebaseToken(originalID) {
                        Log.e(TAG, "onNewToken() - This device is active, updating user's fcmToken to new token!")
                        user.setFirebaseToken(this@MyFirebaseMessagingService.applicationContext, token)
                    }
                } else {
                    Log.e(TAG, "Tokens do not match - this device is not currently registered, skip updating.")
                }
            }
        } ?: Log.e(TAG, "No locally stored token, device is not currently in use.")
    }

    override fun handleIntent(intent: Intent?) {
        super.handleIntent(intent)
        // Runs after the superclass has dispatched the intent, and only logs the "uid" and
        // "collection" extras.
        Log.e("TEST", "HandleIntent Chat Extras = " + intent?.extras?.getString("uid") + ", " + intent?.extras?.getString("collection"))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.e(TAG, "onMessageReceived: $message")

        Log.e(TAG, "From: ${message.from}")

        Log.e(TAG, "Message data payload: " + message.data)

        // Call invites are checked first, so a message carrying "channel" is never treated as chat
        // even if it also names the messageLog collection.
        if (message.data.containsKey("channel")) {
            val channel = message.data["channel"]
            val callerName = message.data["caller"]
            // String.toBoolean gives true only for "true" in any case, e.g. "TRUE" gives true and
            // "yes" gives false; the result is null only when the key is absent.
            val isVideo = message.data["isVideo"]?.toBoolean()
            Log.e("TEST", "Notification isVideo = $isVideo")

            if (channel != null && callerName != null && isVideo != null) {
                CallManager.showIncomingCallFromInviteNotificationData(baseContext, channel, callerName, isVideo)
            } else {
                Log.e(TAG, "Failed to parse call data from intercepted push notification.")
            }

        } else if (message.data.toString().contains("collection=messageLog")) {
            Log.e(TAG, "Intercepted Chat Notification")

            if (AppManager.getIsPushMessagesSettingEnabled(applicationContext)) {
                showAsLocalChatNotification(message, message.from.toString())
            } else {
                Log.e(TAG, "Message Notifications have been disabled in App Settings.")
            }

        } else {
            Log.e(TAG, "Fallback to show as local default notification (misc)")
            showAsLocalDefaultNotification(message)
        }

        // Runs after routing, whichever branch was taken, and only logs the body.
        message.notification?.let {
            Log.e(TAG, "Message Notification Body: ${it.body}")
        }
    }

    private fun showAsLocalChatNotification(remoteMessage: RemoteMessage, fromUserID: String) {
        val messageLogID = remoteMessage.data["uid"].toString()

        // The "uid" value names the conversation, so no notification is posted while that same
        // conversation is open.
        if (AppManager.activeChatMessageLogID == messageLogID) {
            Log.e(TAG, "Skipping chat notification since this conversation is currently open.")
            return
        }

        // Uptime in milliseconds, cut to Int, gives each notification its own ID, so a later one
        // does not replace an earlier one unless both arrive in the same millisecond.
        val notificationID = SystemClock.uptimeMillis().toInt()

        registerChatNotificationChannel()

        val title = remoteMessage.data["title"].toString()
        val body = remoteMessage.data["body"].toString()

        // MainActivity reads these extras to open the Chat screen for this conversation; CLEAR_TOP
        // removes activities above an existing MainActivity.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("NOTIFICATION_NAV", "Chat")
            putExtra("NOTIFICATION_MESSAGE_LOG_ID", messageLogID)
        }
        // The notification's own ID is the request code, so each notification keeps its own
        // one-shot PendingIntent with its own conversation, instead of sharing the first one's.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT)

        // Priority and vibration here govern only devices below Android O; on newer devices the
        // channel's importance and vibration pattern apply.
        val builder = NotificationCompat.Builder(this, CHAT_NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.flash_notification_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pendingIntent)
            .setVibrate(longArrayOf(500, 500))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)

        with(NotificationManagerCompat.from(this)) {
            notify(notificationID, builder.build())
        }

        Log.e("TEST", "showAsLocalChatNotification() fired!")
    }

    private fun showAsLocalDefaultNotification(remoteMessage: RemoteMessage) {
        // Same ID scheme as for chat, so default notifications stack instead of replacing each
        // other.
        val notificationID = SystemClock.uptimeMillis().toInt()

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // As for chat: one one-shot PendingIntent per notification, so tapping one leaves the
        // others working.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT)

        val builder = NotificationCompat.Builder(this, DEFAULT_NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.flash_notification_icon)
            .setContentTitle(remoteMessage.notification?.title)
            .setContentText(remoteMessage.notification?.body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        with(NotificationManagerCompat.from(this)) {
            notify(notificationID, builder.build())
        }
    }

    private fun registerChatNotificationChannel() {
        // Notification channels exist only from Android O, so older devices skip registration and
        // post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "Chat"
            val description = "Only chat notifications are sent through this channel."
            val mChannel = NotificationChannel(CHAT_NOTIFICATION_CHANNEL, name, NotificationManager.IMPORTANCE_HIGH)
            mChannel.description = description
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = longArrayOf(500, 500)
            mChannel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC

            // Register the channel with the system. You can't change the importance or other notification behaviors after this.
            val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)

        } else {
            Log.e(TAG, "This device doesn't support Notification Channels.")
        }
    }
}
