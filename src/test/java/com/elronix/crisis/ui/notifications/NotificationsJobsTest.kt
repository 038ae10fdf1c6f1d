/*
 * Drives the notifications screen end to end under Robolectric: each test seeds
 * notificationHistory documents in TestBackend, then openFromBell starts MainActivity and taps the
 * toolbar bell, and the helpers read the shown rows, the current destination and each document's
 * readUsers. The fields me and bob come from setUp, but controller and activity are set only by
 * openFromBell, so nav, screen, rows and tapBell must not run before it. Users and references are
 * stored as document references, which is why expected readUsers values are built with ref.
 */
package com.elronix.crisis.ui.notifications

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.TestBackend
import com.elronix.crisis.TestBackend.idle
import com.elronix.crisis.ui.views.CheckInDialog
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotificationsJobsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var me: String
    private lateinit var bob: String

    @Before
    fun setUp() {
        TestBackend.reset()
        TestBackend.addCompany()
        bob = TestBackend.addUser("Bob", "Ray")
        me = TestBackend.addUser("Ann", "Lee", signedIn = true)
    }

    /**
     * Builds the same reference type the seeded documents store, so it compares equal to entries
     * of users and readUsers.
     */
    private fun ref(uid: String) = TestBackend.db.collection("users").document(uid)

    private val nav get() = activity.findNavController(R.id.nav_host_fragment)

    /**
     * The activity's primary navigation fragment is the nav host; its own primary child is the
     * destination fragment on screen, and either !! fails if nothing is shown.
     */
    private val screen: Fragment
        get() = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!

    /**
     * The date is now minus minutesAgo times 60 seconds, with zero nanoseconds, so minutesAgo = 5
     * sorts ahead of 60; readUsers starts empty so later asserts see exactly who was marked.
     */
    private fun addNotification(id: String, message: String, reference: String, minutesAgo: Long, users: List<String> = listOf(me)) {
        TestBackend.db.collection("notificationHistory").document(id).set(hashMapOf(
            "message" to message, "users" to users.map(::ref), "date" to Timestamp(Timestamp.now().seconds - minutesAgo * 60, 0),
            "reference" to TestBackend.db.document(reference), "readUsers" to emptyList<Any>()))
        idle()
    }

    /** Starts the app and taps the bell. */
    private fun openFromBell() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
        tapBell()
    }

    private fun tapBell() {
        // The bell is a menu item of the support action bar, found by AppCompat's action_bar id;
        // performIdentifierAction runs it as a tap would.
        activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.performIdentifierAction(R.id.menu_notifications, 0)
        idle()
        assertEquals(R.id.navigation_notifications, nav.currentDestination!!.id)
    }

    private fun rows(): List<View> {
        val rv = screen.requireView().findViewById<RecyclerView>(R.id.notifications_recycler)
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // works only while every seeded row fits on screen.
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun messages() = rows().map { it.findViewById<TextView>(R.id.item_notification_text_message).text.toString() }

    private fun readUsers(id: String) = TestBackend.doc("notificationHistory/$id")!!["readUsers"]

    @Test
    fun bellListsMyNotificationsNewestFirstTapOpensTheChatAndClearDeletesThem() {
        addNotification("n1", "Bob Ray has sent a message.", "messageLog/log1", minutesAgo = 60)
        addNotification("n2", "Roll Call: Fire", "rollCalls/rc1", minutesAgo = 5)
        addNotification("other", "Not for me", "messageLog/log2", minutesAgo = 1, users = listOf(bob))
        openFromBell()
        // n2 at 5 minutes comes before n1 at 60, and other is missing because its users list holds
        // only bob.
        assertEquals(listOf("Roll Call: Fire", "Bob Ray has sent a message."), messages())

        // Row 1 is n1; tapping it marks only that entry read and opens the chat with the id of the
        // document its reference points to.
        rows()[1].performClick()
        idle()
        assertEquals(listOf(ref(me)), readUsers("n1"))
        assertEquals(R.id.navigation_chat, nav.currentDestination!!.id)
        assertEquals("log1", nav.currentBackStackEntry!!.arguments!!.getString("messageLogId"))

        nav.popBackStack()
        idle()
        screen.requireView().findViewById<Button>(R.id.notifications_btn_clear).performClick()
        idle()
        // Clear deletes only the signed-in user's entries, so bob's entry survives and the
        // empty-list title shows.
        assertEquals(listOf("Not for me"), TestBackend.collection("notificationHistory").map { it["message"] })
        assertEquals(emptyList<String>(), messages())
        assertEquals("All notifications have been read.", screen.requireView().findViewById<TextView>(R.id.no_results_title).text.toString())
    }

    @Test
    fun rollCallEntryOpensItsCheckInAndAMissingOneSaysSo() {
        TestBackend.db.collection("rollCalls").document("rc1").set(hashMapOf(
            "name" to "Fire", "type" to "Roll Call", "rcDescription" to "Meet at lot B", "companyID" to TestBackend.COMPANY,
            "isRCActive" to false, "users" to hashMapOf(me to hashMapOf("name" to "Ann Lee", "status" to "", "isCheckedIn" to false))))
        addNotification("n1", "Roll Call: Fire", "rollCalls/rc1", minutesAgo = 5)
        // rollCalls/gone is never written, so this entry points at a missing roll call.
        addNotification("n2", "Roll Call: Old", "rollCalls/gone", minutesAgo = 60)
        openFromBell()

        rows()[0].performClick()
        idle()
        // The dialog lives in the notifications screen's child fragment manager; the cast throws
        // if no fragment has that tag.
        val dialog = screen.childFragmentManager.findFragmentByTag("CheckInDialog") as CheckInDialog
        assertEquals("Meet at lot B", dialog.requireView().findViewById<TextView>(R.id.dialog_check_in_text_description).text.toString())
        dialog.dismiss()
        idle()

        rows()[1].performClick()
        idle()
        // A missing roll call gives a toast, yet the entry is still marked read.
        assertEquals("This Roll Call no longer exists", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(ref(me)), readUsers("n2"))
    }

    @Test
    fun leavingByBackOrUpMarksAllReadAlsoAfterTheAppWasInTheBackground() {
        addNotification("n1", "One", "messageLog/log1", minutesAgo = 5)
        addNotification("n2", "Two", "messageLog/log2", minutesAgo = 6)
        openFromBell()
        // Takes the app to the background and back before leaving, so marking read must survive a
        // stop and restart.
        controller.pause().stop().restart().start().resume()
        idle()
        // Neither entry was tapped; leaving by Back alone marks both read.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.navigation_dashboard, nav.currentDestination!!.id)
        assertEquals(listOf(ref(me)), readUsers("n1"))
        assertEquals(listOf(ref(me)), readUsers("n2"))

        addNotification("n3", "Three", "messageLog/log3", minutesAgo = 1)
        tapBell()
        shadowOf(activity).clickMenuItem(android.R.id.home)
        idle()
        assertEquals(R.id.navigation_dashboard, nav.currentDestination!!.id)
        assertEquals(listOf(ref(me)), readUsers("n3"))
    }
}
