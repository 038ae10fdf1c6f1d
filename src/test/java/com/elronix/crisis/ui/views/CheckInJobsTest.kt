/*
 * Tests checking in to a roll call through CheckInDialog. startWaitingForCheckIn seeds a company,
 * signed-in Bob and an active drill roll call listing him unchecked, writes the preferences and
 * logging-in flag, then starts MainActivity; it alone sets me, rollCallId and controller, so every
 * test calls it first. Tests tap the banner, answer in the dialog found by tag, and compare the
 * banner, the dashboard dot and the users map stored in the roll call document.
 */
package com.elronix.crisis.ui.views

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.TestBackend
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.utils.PreferencesHelper
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Checking in to a roll call (J28) from MainActivity's roll-call banner. */
@RunWith(RobolectricTestRunner::class)
class CheckInJobsTest {
    private lateinit var me: String
    /**
     * Generated by document() at seeding time, so tests keep it to read the roll call back.
     */
    private lateinit var rollCallId: String
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() = TestBackend.reset()

    @Test
    fun bannerOpensCheckInAndImSafeMarksMeGreen() {
        val activity = startWaitingForCheckIn()
        val banner = activity.findViewById<TextView>(R.id.main_banner_rollcall)
        // The name Quake with isDrill true shows as Quake (Drill) here and in the dialog.
        assertEquals("Roll Call: Quake (Drill)", banner.text)
        // Yellow while Bob is listed and not checked in; green once he is safe.
        assertEquals(R.drawable.round_yellow, dot(activity))

        banner.performClick()
        TestBackend.idle()
        val dialog = checkInDialog(activity)!!.requireView()
        assertEquals("Quake (Drill)", dialog.findViewById<TextView>(R.id.dialog_check_in_text_name).text)
        assertEquals("Stay put", dialog.findViewById<TextView>(R.id.dialog_check_in_text_description).text)
        dialog.findViewById<Button>(R.id.dialog_check_in_btn_safe).performClick()
        TestBackend.idle()

        assertNull(checkInDialog(activity))
        assertEquals(View.GONE, banner.visibility)
        assertEquals(R.drawable.round_green, dot(activity))
        // Only status and isCheckedIn change; the stored name stays Baker, Bob rather than the
        // preference's Bob Baker.
        assertEquals(mapOf(me to mapOf("name" to "Baker, Bob", "status" to "green", "isCheckedIn" to true)),
            TestBackend.doc("rollCalls/$rollCallId")!!["users"])
    }

    @Test
    fun checkInToADeletedRollCallKeepsTheDialogOpenToRetry() {
        val activity = startWaitingForCheckIn()
        activity.findViewById<View>(R.id.main_banner_rollcall).performClick()
        TestBackend.idle()
        // The roll call is deleted while the dialog is open, so the danger answer cannot be
        // written.
        TestBackend.db.document("rollCalls/$rollCallId").delete()
        TestBackend.idle()

        val dialog = checkInDialog(activity)!!.requireView()
        dialog.findViewById<Button>(R.id.dialog_check_in_btn_danger).performClick()
        TestBackend.idle()

        // The failed write leaves the dialog open with both buttons enabled again for a retry, and
        // does not recreate the document.
        assertTrue(checkInDialog(activity)!!.isAdded)
        assertTrue(dialog.findViewById<Button>(R.id.dialog_check_in_btn_danger).isEnabled)
        assertTrue(dialog.findViewById<Button>(R.id.dialog_check_in_btn_safe).isEnabled)
        assertNull(TestBackend.doc("rollCalls/$rollCallId"))
    }

    @Test
    fun recreatedCheckInDialogClosesAndTheBannerOpensItAgain() {
        startWaitingForCheckIn()
        controller.get().findViewById<View>(R.id.main_banner_rollcall).performClick()
        TestBackend.idle()

        // recreate swaps in a new activity; controller.get returns it, so every later lookup uses
        // the new one.
        controller.recreate()
        TestBackend.idle()

        // The dialog does not come back with the recreated activity.
        assertNull(checkInDialog(controller.get()))
        controller.get().findViewById<View>(R.id.main_banner_rollcall).performClick()
        TestBackend.idle()
        val dialog = checkInDialog(controller.get())!!.requireView()
        assertEquals("Quake (Drill)", dialog.findViewById<TextView>(R.id.dialog_check_in_text_name).text)
    }

    /** Bob, a plain user listed in an active drill roll call and not checked in, signed in as LoginActivity leaves it. */
    private fun startWaitingForCheckIn(): MainActivity {
        TestBackend.addCompany()
        me = TestBackend.addUser("Bob", "Baker", signedIn = true)
        val ref = TestBackend.db.collection("rollCalls").document()
        ref.set(hashMapOf("name" to "Quake", "rcDescription" to "Stay put", "type" to "Roll Call", "isDrill" to true,
            "companyID" to TestBackend.COMPANY, "isRCActive" to true, "dateActivated" to Timestamp.now(),
            "users" to hashMapOf(me to hashMapOf("name" to "Baker, Bob", "status" to "", "isCheckedIn" to false))))
        rollCallId = ref.id
        AppManager.setLoggingIn(true)
        // Preferences and the logging-in flag are set before MainActivity is built, so it finds
        // them at startup.
        PreferencesHelper(RuntimeEnvironment.getApplication()).apply {
            companyId = TestBackend.COMPANY
            userFullName = "Bob Baker"
            isUserAdmin = false
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestBackend.idle()
        return controller.get()
    }

    /**
     * The nullable cast gives null when no fragment has that tag, letting tests assert the dialog
     * closed.
     */
    private fun checkInDialog(activity: MainActivity) = activity.supportFragmentManager.findFragmentByTag("CheckInDialog") as CheckInDialog?

    /** The dashboard avatar's status dot. */
    private fun dot(activity: MainActivity) = shadowOf(activity.findViewById<View>(R.id.dash_avatar_offline_view).background).createdFromResId
}
