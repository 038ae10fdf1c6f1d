/*
 * Checks how MyFirebaseMessagingService handles pushes and token refreshes on Robolectric. Each
 * test seeds a company and a signed-in user with one Android token, builds a fresh service, and
 * passes onMessageReceived a RemoteMessage made from string pairs. The NotificationManager shadow
 * then shows what was posted. Chat pushes use the chat channel and are dropped while that chat is
 * open or message notifications are off, other pushes use the default channel, and a call push
 * rings instead of notifying. onNewToken is checked against the token saved in PreferencesHelper.
 */
package com.elronix.crisis.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.telecom.TelecomManager
import androidx.navigation.findNavController
import com.elronix.crisis.MainActivity
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.TestBackend
import com.elronix.crisis.TestBackend.idle
import com.elronix.crisis.utils.PreferencesHelper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MessagingServiceJobsTest {
    private lateinit var me: String
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns the current list of posted notifications.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        TestBackend.reset()
        TestBackend.addCompany()
        // The user starts with one registered Android token, old-token, which the token test
        // replaces.
        me = TestBackend.addUser("Ann", "Lee", signedIn = true,
            extra = mapOf("fcmToken" to mapOf("android" to listOf("old-token"))))
    }

    /**
     * A new service for each push, created but not started by an intent.
     */
    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    private fun receive(vararg data: Pair<String, String>) {
        // The Bundle's keys become the message data. idle() lets the backend work started by the
        // handler finish.
        service().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        idle()
    }

    /**
     * Data of a chat push for message log log1. The title and body are expected to be shown as
     * given.
     */
    private val chatPush = arrayOf("from" to "server", "collection" to "messageLog", "uid" to "log1",
        "title" to "Bob Ray has sent a message.", "body" to "Are you safe?")

    @Test
    fun chatPushShowsAChatNotificationThatOpensTheChat() {
        receive(*chatPush)
        val n = notifications.single()
        assertEquals(MyFirebaseMessagingService.CHAT_NOTIFICATION_CHANNEL, n.channelId)
        // The channel must exist on the manager, not just be named on the notification.
        assertNotNull(context.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId))
        assertEquals("Bob Ray has sent a message.", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Are you safe?", n.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(n.contentIntent).savedIntent
        // Tapping the notification opens MainActivity with extras that name the Chat destination
        // and the log.
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("Chat", tap.getStringExtra("NOTIFICATION_NAV"))
        assertEquals("log1", tap.getStringExtra("NOTIFICATION_MESSAGE_LOG_ID"))
    }

    @Test
    fun twoChatNotificationsEachOpenTheirOwnChat() {
        receive(*chatPush)
        // The two pushes differ only in uid, and the clock moves 10 ms between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        receive(*chatPush.map { if (it.first == "uid") "uid" to "log2" else it }.toTypedArray())
        // Sorted so the stored order does not matter. Two entries show that the second
        // notification did not replace the first.
        assertEquals(listOf("log1", "log2"), notifications.map { shadowOf(it.contentIntent).savedIntent.getStringExtra("NOTIFICATION_MESSAGE_LOG_ID") }.sorted())
    }

    @Test
    fun noChatNotificationForTheOpenChatOrWithMessageNotificationsOff() {
        // The log lists this user among its messageUsers, so the chat screen can open on it.
        TestBackend.db.collection("messageLog").document("log1").set(hashMapOf("messageUsers" to listOf(TestBackend.db.document("users/$me"))))
        idle()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        // While log1 is open, its pushes post nothing.
        nav.navigate(MobileNavigationDirections.actionMainOpenChat("log1", null, null))
        idle()
        receive(*chatPush)
        assertTrue(notifications.isEmpty())

        // Leaving the chat is not enough while the preference is off. Turning it back on restores
        // the notification.
        nav.popBackStack()
        idle()
        PreferencesHelper(context).setMessageNotificationsEnabled(false)
        receive(*chatPush)
        assertTrue(notifications.isEmpty())

        PreferencesHelper(context).setMessageNotificationsEnabled(true)
        receive(*chatPush)
        assertEquals(1, notifications.size)
    }

    @Test
    fun otherPushesShowTheirNotificationOnTheDefaultChannel() {
        // The title and body come in the gcm.notification keys, and there is no from=server here.
        receive("collection" to "rollCall", "reference" to "rollCalls/rc1",
            "gcm.notification.title" to "Roll Call: Fire", "gcm.notification.body" to "Please check in")
        val n = notifications.single()
        assertEquals(MyFirebaseMessagingService.DEFAULT_NOTIFICATION_CHANNEL, n.channelId)
        assertEquals("Roll Call: Fire", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Please check in", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun callPushRingsTheIncomingCall() {
        receive("channel" to "chan-1", "caller" to "Bob Ray", "isVideo" to "true")
        // The call rings either through Telecom or by starting an activity, so the extras are read
        // from whichever one holds them.
        val extras = shadowOf(context.getSystemService(TelecomManager::class.java)).allIncomingCalls.lastOrNull()?.extras
            ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity!!.extras!!
        assertEquals("chan-1", extras.getString("cs-key-channel"))
        assertEquals("Bob Ray", extras.getString("cs-key-subscriber"))
        assertEquals(true, extras.getBoolean("IS_VIDEO"))
        // A call push posts no notification.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun newTokenReplacesThisDevicesRegisteredToken() {
        // No originalFirebaseToken is saved yet, so the stored token list is left unchanged.
        service().onNewToken("new-token")
        idle()
        assertEquals(mapOf("android" to listOf("old-token")), TestBackend.doc("users/$me")!!["fcmToken"])

        // Once the old token is on record, a new one replaces it in the list and in the
        // preferences.
        PreferencesHelper(context).originalFirebaseToken = "old-token"
        service().onNewToken("new-token")
        idle()
        assertEquals(mapOf("android" to listOf("new-token")), TestBackend.doc("users/$me")!!["fcmToken"])
        assertEquals("new-token", PreferencesHelper(context).originalFirebaseToken)
    }
}
