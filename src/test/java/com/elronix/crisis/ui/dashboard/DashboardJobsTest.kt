/*
 * Robolectric tests of the dashboard cover the name and role text, the status dot, navigation from
 * each card, the admin-only flash card, and logging out when the account is deactivated, deleted
 * or missing. Each test resets TestBackend, seeds a company and a signed-in user with
 * addUser(signedIn = true), then builds MainActivity directly through openMain. TestBackend.idle()
 * runs after each action so backend answers reach the screen before assertions. Destinations are
 * read from the NavController of nav_host_fragment; dialogs are read through ShadowDialog.
 */
package com.elronix.crisis.ui.dashboard

import android.view.View
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.TestBackend
import com.elronix.crisis.texts
import com.elronix.crisis.ui.login.LoginActivity
import com.elronix.crisis.utils.PreferencesHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {

    /**
     * Runs before every test; the account test also resets inside its loop so each case starts
     * from an empty backend.
     */
    @Before
    fun setUp() = TestBackend.reset()

    @Test
    fun staffDashboardCardsOpenTheirScreens() {
        TestBackend.addCompany()
        // The uid is kept to check the profile argument the avatar passes.
        val uid = TestBackend.addUser("Ada", "Lovelace", role = "user", signedIn = true)
        // One form whose companies list refers to the test company document.
        TestBackend.db.collection("forms").add(mapOf("title" to "Incident report",
            "companies" to listOf(TestBackend.db.collection("companies").document(TestBackend.COMPANY))))
        val main = openMain()
        val nav = main.findNavController(R.id.nav_host_fragment)

        assertEquals("Ada Lovelace", text(main, R.id.dash_text_name))
        assertEquals("user", text(main, R.id.dash_text_role))
        assertEquals(R.drawable.round_green, shadowOf(main.findViewById<View>(R.id.dash_avatar_offline_view).background).createdFromResId)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dash_forms_card).visibility)
        // For a plain user, the flash card is GONE and the forms card is shown.
        assertEquals(View.GONE, main.findViewById<View>(R.id.dash_flash_card).visibility)

        // Each card is paired with the destination it must open; popping back after each click
        // means the next card is clicked on the dashboard again.
        for ((card, destination) in listOf(R.id.dash_messages_card to R.id.navigation_messages,
                                           R.id.dash_library_card to R.id.navigation_library,
                                           R.id.dash_checklist_card to R.id.navigation_erp_list_pager,
                                           R.id.dash_teams_card to R.id.navigation_contacts_pager,
                                           R.id.dash_forms_card to R.id.navigation_forms,
                                           R.id.dash_avatar_gthumb to R.id.navigation_profile)) {
            main.findViewById<View>(card).performClick()
            TestBackend.idle()
            assertEquals(destination, nav.currentDestination!!.id)
            // The avatar passes the signed-in user's own path as userRefPath, e.g. "users/<uid>".
            if (card == R.id.dash_avatar_gthumb) assertEquals("users/$uid", nav.currentBackStackEntry!!.arguments!!.getString("userRefPath"))
            back(nav)
        }

        // The meeting card opens a bottom sheet with a start-video-call row instead of navigating.
        main.findViewById<View>(R.id.dash_meeting_card).performClick()
        TestBackend.idle()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        assertTrue(sheet.findViewById<View>(R.id.bottom_meeting_layout_start_video_call)!!.isShown)
    }

    @Test
    fun adminDashboardOpensFlashes() {
        TestBackend.addCompany()
        TestBackend.addUser("Ada", "Lovelace", role = "admin", signedIn = true)
        // The locally stored admin flag is set as well as the backend role.
        PreferencesHelper(RuntimeEnvironment.getApplication()).isUserAdmin = true
        val main = openMain()

        assertEquals("admin", text(main, R.id.dash_text_role))
        // The forms card is INVISIBLE rather than GONE for an admin, while the flash card takes
        // its place.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.dash_forms_card).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dash_flash_card).visibility)
        main.findViewById<View>(R.id.dash_flash_card).performClick()
        TestBackend.idle()
        assertEquals(R.id.flash_fragment, main.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
    }

    @Test
    fun statusDotFollowsOfflineAndCheckIn() {
        TestBackend.addCompany()
        // The user starts with isOffline true, so the dot opens round_black.
        val uid = TestBackend.addUser("Ada", "Lovelace", signedIn = true, extra = mapOf("isOffline" to true))
        val main = openMain()
        val dot = main.findViewById<View>(R.id.dash_avatar_offline_view)
        assertEquals(R.drawable.round_black, shadowOf(dot.background).createdFromResId)

        // An active, non-drill roll call arrives after the screen is open and lists the user as
        // not checked in, so the dot must follow live data and turn round_yellow.
        TestBackend.db.collection("rollCalls").add(mapOf("companyID" to TestBackend.COMPANY, "name" to "Headcount",
            "type" to "Roll Call", "isRCActive" to true, "isDrill" to false, "dateActivated" to Timestamp.now(),
            "users" to mapOf(uid to mapOf("name" to "Ada Lovelace", "status" to "", "isCheckedIn" to false))))
        TestBackend.idle()
        assertEquals(R.drawable.round_yellow, shadowOf(dot.background).createdFromResId)
    }

    @Test
    fun disabledOrMissingAccountIsLoggedOut() {
        // Three cases: deactivated, deleted, and no user document at all (extra null, so the
        // document is deleted right after creation).
        for ((extra, message) in listOf(mapOf("deactivated" to true) to "This account has been deactivated.",
                                        mapOf("deleted" to true) to "This account has been deleted.",
                                        null to "Failed to retrieve your User data")) {
            TestBackend.reset()
            val uid = TestBackend.addUser("Ada", "Lovelace", signedIn = true, extra = extra ?: emptyMap())
            if (extra == null) TestBackend.db.document("users/$uid").delete()
            TestBackend.idle()
            val main = openMain()
            // The dashboard content stays INVISIBLE while the account dialog is shown.
            assertEquals(View.INVISIBLE, dashboardRoot(main).visibility)
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            // startsWith allows the dialog text to continue past the expected message.
            assertTrue(texts(dialog).any { it.startsWith(message) })
            // Confirming signs the user out and starts LoginActivity.
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            TestBackend.idle()
            assertNull(FirebaseAuth.getInstance().currentUser)
            assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    private fun openMain(): MainActivity {
        // setup() takes the activity through create, start and resume; idling then lets the
        // backend answer the dashboard's loads.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.idle()
        return main
    }

    private fun dashboardRoot(main: MainActivity): View =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!.requireView()

    private fun back(nav: NavController) {
        // popBackStack returns to the dashboard; idling lets it redraw before the next card is
        // clicked.
        nav.popBackStack()
        TestBackend.idle()
    }

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()
}
