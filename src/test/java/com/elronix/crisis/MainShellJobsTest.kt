/*
 * Exercises MainActivity's shell against seeded Firestore data: logging out, tab and drawer
 * navigation, unread badges, and the roll-call and critical-event banners. Each test resets shared
 * state first, seeds documents through TestBackend and builds the activity with setup(). It then
 * calls TestBackend.idle() after every change, because snapshot listeners and navigation deliver
 * their results as main-looper tasks that run only when the looper is drained. Assertions read
 * views, the nav controller and stored documents directly.
 */
package com.elronix.crisis

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.navigation.findNavController
import com.elronix.crisis.ui.login.LoginActivity
import com.elronix.crisis.ui.views.CheckInDialog
import com.elronix.crisis.utils.PreferencesHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainShellJobsTest {

    /**
     * Runs before every test, so each one starts with empty backends, no signed-in user and fixed
     * AppManager flags.
     */
    @Before
    fun setUp() = TestBackend.reset()

    @Test
    fun logOut() {
        // The stored fcmToken lists this device's token after another device's token, so logging
        // out has to remove exactly the current one.
        val token = deviceToken()
        val uid = TestBackend.addUser("Ada", "Lovelace", signedIn = true,
            extra = mapOf("fcmToken" to mapOf("android" to listOf("other-device", token))))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.idle()
        // Records the device token as this install's own; the test expects logging out to remove
        // it from the user document and clear it here.
        PreferencesHelper(main).originalFirebaseToken = token

        main.findViewById<NavigationView>(R.id.nav_drawer_view).menu.performIdentifierAction(R.id.nav_drawer_logout, 0)
        TestBackend.idle()

        val log = TestBackend.collection("userLog").single()
        assertEquals("signout", log["logType"])
        assertEquals("Ada Lovelace has signed out.", log["message"])
        // Only the other device's token is expected to remain in the users document.
        assertEquals(mapOf("android" to listOf("other-device")), TestBackend.doc("users/$uid")!!["fcmToken"])
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(PreferencesHelper(main).originalFirebaseToken)
        // Logging out finishes MainActivity and starts LoginActivity; that activity, built from
        // the same intent, is expected to show its sign-in button and start nothing further.
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_btn_sign_in).visibility)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun logOutKeepsOtherDevicesTokens() {
        // With no stored device token, logging out still leaves the other device's entry untouched
        // and signs out.
        val uid = TestBackend.addUser("Ada", "Lovelace", signedIn = true,
            extra = mapOf("fcmToken" to mapOf("android" to listOf("other-device"))))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.idle()

        main.findViewById<NavigationView>(R.id.nav_drawer_view).menu.performIdentifierAction(R.id.nav_drawer_logout, 0)
        TestBackend.idle()

        assertEquals(mapOf("android" to listOf("other-device")), TestBackend.doc("users/$uid")!!["fcmToken"])
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun tabsAndDrawerOpenTheirScreens() {
        TestBackend.addCompany()
        TestBackend.addUser("Ada", "Lovelace", signedIn = true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.idle()
        val nav = main.findNavController(R.id.nav_host_fragment)
        val tabs = main.findViewById<BottomNavigationView>(R.id.nav_bottom_view)
        val drawer = main.findViewById<NavigationView>(R.id.nav_drawer_view)
        // The drawer's header item shows the signed-in user's first and last name.
        assertEquals("Ada Lovelace", drawer.menu.findItem(R.id.nav_drawer_header_text).title.toString())

        // Selecting each bottom tab must make it the nav controller's current destination, since
        // the tab ids double as destination ids.
        for (tab in listOf(R.id.navigation_messages, R.id.navigation_contacts_pager, R.id.navigation_dashboard)) {
            tabs.selectedItemId = tab
            TestBackend.idle()
            assertEquals(tab, nav.currentDestination!!.id)
        }
        // Profile and settings opened from the drawer hide the bottom tabs; popping back restores
        // them, which is checked after the loop.
        for ((item, destination) in listOf(R.id.nav_drawer_profile to R.id.navigation_profile,
                                           R.id.nav_drawer_settings to R.id.navigation_settings)) {
            drawer.menu.performIdentifierAction(item, 0)
            TestBackend.idle()
            assertEquals(destination, nav.currentDestination!!.id)
            assertEquals(View.GONE, tabs.visibility)
            nav.popBackStack()
            TestBackend.idle()
        }
        assertEquals(View.VISIBLE, tabs.visibility)
    }

    @Test
    fun badgesFollowListeners() {
        // One unread message log (usersRead empty, this user among messageUsers) should give the
        // messages tab a badge of 1 while the bell shows no count.
        val uid = TestBackend.addUser("Ada", "Lovelace", signedIn = true)
        val me = TestBackend.db.collection("users").document(uid)
        TestBackend.db.collection("messageLog").document("log1").set(mapOf("messageUsers" to listOf(me),
            "usersRead" to emptyList<Any>(), "latestTimestamp" to Timestamp.now(), "title" to null))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.idle()
        val badge = main.findViewById<BottomNavigationView>(R.id.nav_bottom_view).getBadge(R.id.navigation_messages)!!
        assertTrue(badge.isVisible)
        assertEquals(1, badge.number)
        assertEquals("", bellText(main))

        // Marking the log read and adding an unread notification flips both indicators: the tab
        // badge hides and the bell counts 1, so both follow live listeners.
        TestBackend.db.document("messageLog/log1").update("usersRead", listOf(me))
        TestBackend.db.collection("notificationHistory").add(mapOf("users" to listOf(me), "readUsers" to emptyList<Any>(),
            "date" to Timestamp.now(), "message" to "Fire drill at noon"))
        TestBackend.idle()
        assertFalse(badge.isVisible)
        assertEquals("1", bellText(main))
    }

    @Test
    fun bannersOpenCheckInAndEventChat() {
        TestBackend.addCompany()
        val uid = TestBackend.addUser("Ada", "Lovelace", signedIn = true)
        val me = TestBackend.db.collection("users").document(uid)
        // One active roll call still waits for this user, and one critical alert is already
        // checked into; the message log's title joins the alert type and name.
        addRollCall("Roll Call", "Headcount", uid, checkedIn = false)
        addRollCall("Critical Event Alert", "Fire", uid, checkedIn = true)
        TestBackend.db.collection("messageLog").document("fireLog").set(mapOf("messageUsers" to listOf(me),
            "title" to "Critical Event Alert: Fire", "latestTimestamp" to Timestamp.now()))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.idle()

        val rollCallBanner = main.findViewById<TextView>(R.id.main_banner_rollcall)
        val criticalBanner = main.findViewById<TextView>(R.id.main_banner_critical)
        // The roll-call banner joins type and name, and the critical banner shows even though this
        // user has checked in.
        assertEquals(View.VISIBLE, rollCallBanner.visibility)
        assertEquals("Roll Call: Headcount", rollCallBanner.text.toString())
        assertEquals(View.VISIBLE, criticalBanner.visibility)
        assertEquals("Critical Event: Fire", criticalBanner.text.toString())

        rollCallBanner.performClick()
        TestBackend.idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("CheckInDialog") as CheckInDialog
        assertTrue(dialog.dialog!!.isShowing)
        dialog.dismiss()
        TestBackend.idle()

        // Tapping the critical banner is expected to open the chat whose log title matches the
        // alert, with its id passed as messageLogId.
        criticalBanner.performClick()
        TestBackend.idle()
        val nav = main.findNavController(R.id.nav_host_fragment)
        assertEquals(R.id.navigation_chat, nav.currentDestination!!.id)
        assertEquals("fireLog", nav.currentBackStackEntry!!.arguments!!.getString("messageLogId"))
    }

    @Test
    fun rollCallBannerOnlyWhileWaitingForMe() {
        TestBackend.addCompany()
        val uid = TestBackend.addUser("Ada", "Lovelace", signedIn = true)
        // None of these four should show a banner: one is checked in, one is inactive, one belongs
        // to another company and one lacks this user.
        val done = addRollCall("Roll Call", "Headcount", uid, checkedIn = true)
        addRollCall("Roll Call", "Old headcount", uid, checkedIn = false, active = false)
        addRollCall("Roll Call", "Elsewhere", uid, checkedIn = false, company = "company2")
        addRollCall("Roll Call", "Others only", "someone-else", checkedIn = false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.idle()
        val rollCallBanner = main.findViewById<TextView>(R.id.main_banner_rollcall)
        assertEquals(View.GONE, rollCallBanner.visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_banner_critical).visibility)

        // Setting this user's isCheckedIn to false through a dotted field path makes the listener
        // show that roll call's banner.
        TestBackend.db.document("rollCalls/$done").update("users.$uid.isCheckedIn", false)
        TestBackend.idle()
        assertEquals(View.VISIBLE, rollCallBanner.visibility)
        assertEquals("Roll Call: Headcount", rollCallBanner.text.toString())
    }

    /**
     * Writes a roll call with one user entry keyed by uid and returns its generated id; by default
     * it is active and belongs to TestBackend.COMPANY.
     */
    private fun addRollCall(type: String, name: String, uid: String, checkedIn: Boolean, active: Boolean = true,
                            company: String = TestBackend.COMPANY): String {
        val ref = TestBackend.db.collection("rollCalls").document()
        ref.set(mapOf("companyID" to company, "name" to name, "type" to type, "rcDescription" to "Please check in",
            "isRCActive" to active, "isDrill" to false, "dateActivated" to Timestamp.now(),
            "users" to mapOf(uid to mapOf("name" to "Ada Lovelace", "status" to "", "isCheckedIn" to checkedIn))))
        TestBackend.idle()
        return ref.id
    }

    /** The count the action bar's bell badge draws ("" when it draws none). */
    private fun bellText(main: MainActivity): String {
        val bell = main.window.decorView.findViewById<ActionMenuItemView>(R.id.menu_notifications)
        // The bell icon is a LayerDrawable whose count layer draws text. Robolectric's shadow
        // canvas records each drawText call, so the first recorded text is the count shown.
        val badge = (bell.itemData.icon as LayerDrawable).findDrawableByLayerId(R.id.ic_notification_count)
        val canvas = Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888))
        badge.setBounds(0, 0, 48, 48)
        badge.draw(canvas)
        return if (shadowOf(canvas).textHistoryCount == 0) "" else shadowOf(canvas).getDrawnTextEvent(0).text
    }

    private fun deviceToken(): String {
        var token = ""
        // The token arrives in a success listener, and idle runs that listener before the function
        // returns; if the call fails, the token stays empty.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { token = it.token }
        TestBackend.idle()
        return token
    }
}
