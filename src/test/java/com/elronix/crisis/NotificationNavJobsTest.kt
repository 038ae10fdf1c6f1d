/*
 * Checks how MainActivity routes notification taps, which carry NOTIFICATION_NAV and, for chats,
 * NOTIFICATION_MESSAGE_LOG_ID. The tap may start the activity or arrive later through newIntent.
 * setUp seeds a two-member message log with one message, so an opened chat is confirmed by its
 * RecyclerView holding one item.
 */
package com.elronix.crisis

import android.content.Intent
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.TestBackend.idle
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationNavJobsTest {
    /**
     * The signed-in user's uid, used to check the profile destination's argument.
     */
    private lateinit var me: String

    @Before
    fun setUp() {
        TestBackend.reset()
        TestBackend.addCompany()
        val bob = TestBackend.addUser("Bob", "Ray")
        me = TestBackend.addUser("Ann", "Lee", signedIn = true)
        val users = TestBackend.db.collection("users")
        val log = TestBackend.db.collection("messageLog").document("log1")
        log.set(hashMapOf("messageOwner" to users.document(bob), "messageUsers" to listOf(users.document(bob), users.document(me)),
            "title" to null, "lastMessage" to "Are you safe?"))
        // A single message linked to log1 through logReference is what the chat is expected to
        // list.
        TestBackend.db.collection("messages").add(hashMapOf("fromID" to users.document(bob), "message" to "Are you safe?",
            "isImage" to false, "timeStamp" to Timestamp.now(), "logReference" to log))
        idle()
    }

    /**
     * Builds the intent a notification tap carries; logId is added only when it is given.
     */
    private fun tap(nav: String, logId: String? = null) = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .putExtra("NOTIFICATION_NAV", nav).apply { logId?.let { putExtra("NOTIFICATION_MESSAGE_LOG_ID", it) } }

    private fun shownMessages(activity: MainActivity) =
        activity.findViewById<RecyclerView>(R.id.chat_recycler_view).adapter!!.itemCount

    @Test
    fun startedFromAChatNotificationOpensThatChat() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap("Chat", "log1")).setup().get()
        idle()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        assertEquals(R.id.navigation_chat, nav.currentDestination!!.id)
        assertEquals("log1", nav.currentBackStackEntry!!.arguments!!.getString("messageLogId"))
        assertEquals(1, shownMessages(activity))
        // The activity is expected to remove the routing extra once it has acted on it.
        assertNull(activity.intent.getStringExtra("NOTIFICATION_NAV"))
    }

    @Test
    fun resumedWithAChatOrProfileNotificationOpensIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val nav = controller.get().findNavController(R.id.nav_host_fragment)
        // newIntent hands the tap to the running activity through onNewIntent instead of onCreate.
        controller.newIntent(tap("Chat", "log1"))
        idle()
        assertEquals(R.id.navigation_chat, nav.currentDestination!!.id)
        assertEquals(1, shownMessages(controller.get()))

        controller.newIntent(tap("Profile"))
        idle()
        assertEquals(R.id.navigation_profile, nav.currentDestination!!.id)
        // A Profile tap with no log id opens the signed-in user's own profile, passed as a
        // users/<uid> path.
        assertEquals("users/$me", nav.currentBackStackEntry!!.arguments!!.getString("userRefPath"))
    }
}
