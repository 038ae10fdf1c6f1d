/*
 * Robolectric tests drive MainActivity through the profile screen against TestBackend. They check
 * what another user's profile shows and starts (calls, chat), the offline toggle on my own profile
 * and how the dashboard dot follows it, when the covid section is visible, and the edit form with
 * its validation, change logs and picture upload. Each test resets TestBackend, seeds a company
 * and users, then calls signInAndStart, which stores the viewer's uid in `me` and launches
 * MainActivity through the `started` rule. Screens are reached with openProfile and a
 * "users/<uid>" path. After each click, settle() or TestBackend.idle() runs before any assertion,
 * so pending backend answers and UI work have landed; results are read back from views and from
 * TestBackend documents.
 */
package com.elronix.crisis.ui.contacts

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.navigation.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.elronix.crisis.MainActivity
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.StartedActivities
import com.elronix.crisis.TestBackend
import com.elronix.crisis.clickMenuItem
import com.elronix.crisis.dialogMessage
import com.elronix.crisis.extensions.toSimpleDateString
import com.elronix.crisis.optionsMenu
import com.elronix.crisis.settle
import com.elronix.crisis.ui.agora.AgoraActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Profiles (J18), going offline/online (J19) and editing my profile (J20). */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {

    /**
     * Uid of the user created by signInAndStart; it is lateinit, so every test calls
     * signInAndStart before building paths like "users/$me".
     */
    private lateinit var me: String

    /**
     * MainActivity is started only through this rule; its stopAll and main() let the covid test
     * restart the activity after changing company data.
     */
    @get:Rule
    val started = StartedActivities()

    /**
     * Runs before every test so seeded users and log collections from one test never reach the
     * counts another asserts, such as exactly three userLog entries.
     */
    @Before
    fun setUp() = TestBackend.reset()

    @Test
    fun anotherUsersProfileShowsDetailsTeamsAndEmergencyContactAndStartsChatAndCalls() {
        // Tracking is on, yet the covid section is expected hidden below because the viewer is
        // neither Ann nor an admin.
        TestBackend.addCompany(vaccineTracking = true)
        val ann = TestBackend.addUser("Ann", "Zed", extra = mapOf("phoneNumber" to "(555) 010-1111",
            "emergencyName" to "Al Zed", "emergencyPhone" to "(555) 010-2222", "covid19" to covid(secondary = false)))
        // Team order on screen is not fixed, so the assertion splits the text on ", " and compares
        // sets.
        addTeam("Medical", ann)
        addTeam("Night Shift", ann)
        // Signing in after Ann is added leaves `me` holding the viewer's uid, not Ann's.
        val activity = signInAndStart("Me", "Myself")

        openProfile(activity, "users/$ann")
        assertEquals("Ann Zed", text(activity, R.id.profile_text_name))
        assertEquals("(555) 010-1111", text(activity, R.id.profile_text_phone))
        assertEquals("ann@example.com", text(activity, R.id.profile_text_email))
        assertEquals(setOf("Medical", "Night Shift"), text(activity, R.id.profile_text_teams).split(", ").toSet())
        assertEquals("Al Zed", text(activity, R.id.profile_emergency_text_name))
        assertEquals("(555) 010-2222", text(activity, R.id.profile_emergency_text_number))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.profile_layout_offline).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.profile_layout_covid).visibility)  // not mine, not admin
        // Someone else's profile has no edit item, so findItem returns null.
        assertNull(optionsMenu(activity).findItem(R.id.profile_menu_edit))

        activity.findViewById<View>(R.id.profile_button_call).performClick()
        TestBackend.idle()
        // The voice button starts AgoraActivity; the getBooleanExtra default of true means the
        // check fails if IS_VIDEO is missing as well as if it is true.
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(AgoraActivity::class.java.name, call.component?.className)
        assertFalse(call.getBooleanExtra("IS_VIDEO", true))
        activity.findViewById<View>(R.id.profile_button_video).performClick()
        TestBackend.idle()
        // Here the default is false, so only an explicit IS_VIDEO of true passes.
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("IS_VIDEO", false))

        activity.findViewById<View>(R.id.profile_button_chat).performClick()
        TestBackend.idle()
        assertEquals(R.id.navigation_chat, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        // single() fails on zero or several chats, so the button must create exactly one
        // messageLog document.
        val chat = TestBackend.collection("messageLog").single()
        // containsAll ignores member order and extra members; both references are compared by
        // path.
        assertTrue((chat["messageUsers"] as List<*>).map { (it as DocumentReference).path }.containsAll(listOf("users/$ann", "users/$me")))
    }

    @Test
    fun myProfileGoesOfflineAndBackOnlineAndTheDashboardDotFollows() {
        TestBackend.addCompany()
        val activity = signInAndStart("Me", "Myself")
        // The dashboard avatar opens the signed-in user's own profile.
        activity.findViewById<View>(R.id.dash_avatar_gthumb).performClick()
        settle()

        assertEquals(R.id.navigation_profile, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        assertEquals("My Profile", activity.supportActionBar?.title)
        // My own profile hides the call, video and chat buttons and instead offers the edit menu
        // item.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.profile_layout_buttons).visibility)
        assertTrue(optionsMenu(activity).findItem(R.id.profile_menu_edit) != null)
        val toggle = activity.findViewById<TextView>(R.id.profile_online_toggle)
        // A fresh user starts online, so the toggle offers the opposite state.
        assertEquals("Go Offline", toggle.text.toString())

        toggle.performClick()
        settle()
        // One click writes isOffline = true on my user document, flips the label and turns the
        // avatar dot round_black.
        assertEquals(true, TestBackend.doc("users/$me")!!["isOffline"])
        assertEquals("Go Online", toggle.text.toString())
        assertEquals(R.drawable.round_black, drawableId(activity.findViewById(R.id.profile_avatar_offline_view)))

        // The dashboard's own dot must reflect the change made on the profile screen.
        activity.onBackPressed()
        settle()
        assertEquals(R.id.navigation_dashboard, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        assertEquals(R.drawable.round_black, drawableId(activity.findViewById(R.id.dash_avatar_offline_view)))

        // Reopening the profile must read the offline state back, so the label is "Go Online"
        // rather than a reset "Go Offline".
        activity.findViewById<View>(R.id.dash_avatar_gthumb).performClick()
        settle()
        activity.findViewById<TextView>(R.id.profile_online_toggle).apply {
            assertEquals("Go Online", text.toString())
            performClick()
        }
        settle()
        assertEquals(false, TestBackend.doc("users/$me")!!["isOffline"])
        activity.onBackPressed()
        settle()
        // After going back online the dashboard dot returns to round_green.
        assertEquals(R.drawable.round_green, drawableId(activity.findViewById(R.id.dash_avatar_offline_view)))
    }

    @Test
    fun leavingMyProfileBeforeItsLoadOrItsOfflineWriteAnswersKeepsTheAppRunning() {
        TestBackend.addCompany()
        val activity = signInAndStart("Me", "Myself")
        val nav = activity.findNavController(R.id.nav_host_fragment)
        // No settle() after navigating, so the profile's load is still pending when back is
        // pressed.
        nav.navigate(MobileNavigationDirections.actionMainOpenProfile("users/$me"))
        leaveNow(activity)                                                   // the load has not answered yet
        settle()
        // Passing here means the late load answer reached a destroyed screen without stopping the
        // app.
        assertEquals(R.id.navigation_dashboard, nav.currentDestination?.id)

        openProfile(activity, "users/$me")
        // The toggle write is left unanswered before leaving.
        activity.findViewById<TextView>(R.id.profile_online_toggle).performClick()
        leaveNow(activity)                                                   // the write has not answered yet
        settle()
        // The write still lands in the backend after the profile screen is gone.
        assertEquals(true, TestBackend.doc("users/$me")!!["isOffline"])
        assertEquals(R.id.navigation_dashboard, nav.currentDestination?.id)
    }

    @Test
    fun chatButtonWithNoOneSignedInShowsAnError() {
        TestBackend.addCompany()
        val ann = TestBackend.addUser("Ann", "Zed")
        val activity = signInAndStart("Me", "Myself")
        openProfile(activity, "users/$ann")
        // Signing out after the profile has loaded makes the chat click find no current user.
        FirebaseAuth.getInstance().signOut()
        activity.findViewById<View>(R.id.profile_button_chat).performClick()
        settle()
        assertEquals("Failed to open chat, please login and try again.", dialogMessage())
        // After the error the loading splash is hidden again rather than left over the screen.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.loading_splash).visibility)
    }

    @Test
    fun covidSectionShowsOnlyWhereTheCompanyTracksVaccinesAndToAnAdminOrTheUser() {
        TestBackend.addCompany(vaccineTracking = true)
        val annCovid = covid(secondary = false)
        val ann = TestBackend.addUser("Ann", "Zed", extra = mapOf("covid19" to annCovid))
        // An admin viewer sees Ann's covid section.
        var activity = signInAndStart("Boss", "Admin", role = "admin")
        openProfile(activity, "users/$ann")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.profile_layout_covid).visibility)
        // Ann's data has initial true and secondary false, so only the first checkbox is ticked,
        // while the follow-up row still shows secondaryDate formatted with toSimpleDateString.
        assertTrue(activity.findViewById<CheckBox>(R.id.profile_covid_initial_checkbox).isChecked)
        assertFalse(activity.findViewById<CheckBox>(R.id.profile_covid_followup_checkbox).isChecked)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.profile_layout_covid_followup).visibility)
        assertEquals((annCovid["secondaryDate"] as Timestamp).toDate().toSimpleDateString(), text(activity, R.id.profile_covid_followup_date_text))

        // Tracking is switched off in the company document, then the activity is restarted so it
        // starts with the changed company data.
        TestBackend.db.document("companies/${TestBackend.COMPANY}").update("vaccineTracking", false)
        started.stopAll()
        activity = started.main()
        TestBackend.idle()
        openProfile(activity, "users/$me")                                   // my own, but not tracked
        assertEquals(View.GONE, activity.findViewById<View>(R.id.profile_layout_covid).visibility)
    }

    @Test
    fun editingMyProfileUpdatesMyUserAndLogsEachChangedField() {
        TestBackend.addCompany()
        val activity = signInAndStart("Me", "Myself")
        openProfile(activity, "users/$me")
        clickMenuItem(activity, R.id.profile_menu_edit)
        assertEquals(R.id.navigation_edit_profile, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        // The seeded phone number is not set by this test, so it is read back to compare with the
        // log's oldValue.
        val oldPhone = TestBackend.doc("users/$me")!!["phoneNumber"]

        // Three fields change, so three userLog entries are expected, one per changed field.
        edit(activity, R.id.profile_edit_email, "me.new@example.com")
        edit(activity, R.id.profile_edit_phone, "(555) 010-7777")
        edit(activity, R.id.profile_edit_emergency_name, "Mum Myself")
        activity.findViewById<Button>(R.id.profile_edit_btn_save).performClick()
        settle()

        val user = TestBackend.doc("users/$me")!!
        assertEquals("me.new@example.com", user["email"])
        assertEquals("(555) 010-7777", user["phoneNumber"])
        assertEquals("Mum Myself", user["emergencyName"])
        // The logs are keyed by newValue; the three new values differ, so size 3 means one entry
        // per field with no duplicates.
        val logs = TestBackend.collection("userLog").associateBy { it["newValue"] }
        assertEquals(3, logs.size)
        assertTrue(logs.values.all { it["logType"] == "edited" && (it["document"] as DocumentReference).path == "users/$me" })
        assertEquals("me@example.com", logs["me.new@example.com"]!!["oldValue"])
        assertEquals(oldPhone, logs["(555) 010-7777"]!!["oldValue"])
        // The emergency-name entry has no oldValue key at all, unlike the email and phone entries.
        assertFalse(logs["Mum Myself"]!!.containsKey("oldValue"))

        assertEquals("Your profile has been updated.", dialogMessage())
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        settle()
        assertEquals(R.id.navigation_profile, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        assertEquals("me.new@example.com", text(activity, R.id.profile_text_email))
    }

    @Test
    fun anInvalidEmailOrPhoneShowsItsErrorAndSavesNothing() {
        TestBackend.addCompany()
        val activity = signInAndStart("Me", "Myself")
        openProfile(activity, "users/$me")
        clickMenuItem(activity, R.id.profile_menu_edit)
        // The snapshot before any save is compared at the end to prove nothing was written.
        val before = TestBackend.doc("users/$me")
        val save = activity.findViewById<Button>(R.id.profile_edit_btn_save)

        // An address without "@" is rejected with "Invalid Email".
        edit(activity, R.id.profile_edit_email, "me-at-example")
        save.performClick()
        settle()
        assertEquals("Invalid Email", activity.findViewById<TextInputEditText>(R.id.profile_edit_email).error)

        // Each round fixes the previous field's error, so the error checked next belongs to the
        // next field.
        edit(activity, R.id.profile_edit_email, "me2@example.com")
        // Unlike the valid "(555) 010-7777", this number lacks the parenthesised area-code layout.
        edit(activity, R.id.profile_edit_phone, "555-0101")
        save.performClick()
        settle()
        assertEquals("Invalid Number", activity.findViewById<TextInputEditText>(R.id.profile_edit_phone).error)

        edit(activity, R.id.profile_edit_phone, "(555) 010-7777")
        // A two-digit emergency number is rejected the same way.
        edit(activity, R.id.profile_edit_emergency_phone, "12")
        save.performClick()
        settle()
        assertEquals("Invalid Number", activity.findViewById<TextInputEditText>(R.id.profile_edit_emergency_phone).error)

        // After three refused saves the user document is unchanged, no userLog exists and the edit
        // screen is still shown.
        assertEquals(before, TestBackend.doc("users/$me"))
        assertEquals(emptyList<Any>(), TestBackend.collection("userLog"))
        assertEquals(R.id.navigation_edit_profile, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
    }

    @Test
    fun aPickedPictureIsUploadedAndBecomesMyProfilePicture() {
        TestBackend.addCompany()
        val activity = signInAndStart("Me", "Myself")
        openProfile(activity, "users/$me")
        clickMenuItem(activity, R.id.profile_menu_edit)

        // Tapping the avatar opens a system content picker limited to images.
        activity.findViewById<View>(R.id.profile_edit_avatar_gthumb).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        // A real 8x8 red PNG is written to the cache dir, so the app has a decodable file behind
        // the returned Uri.
        val picture = File(activity.cacheDir, "picked.png")
        picture.outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The picker result is delivered as RESULT_OK with a file Uri, as if the user had picked
        // the image.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        settle()

        activity.findViewById<Button>(R.id.profile_edit_btn_save).performClick()
        settle()

        var url: String? = null
        // A download URL resolves only if the upload reached users/<uid>/<uid>.jpeg; that URL must
        // equal the stored profilePicture.
        FirebaseStorage.getInstance().reference.child("users/$me/$me.jpeg").downloadUrl.addOnSuccessListener { url = it.toString() }
        settle()
        assertTrue(url != null)
        assertEquals(url, TestBackend.doc("users/$me")!!["profilePicture"])
        // The picture change produces exactly one userLog message, built from my first and last
        // name.
        assertEquals(listOf("Me Myself changed their profile image"), TestBackend.collection("userLog").map { it["message"] })
        assertEquals("Your profile has been updated.", dialogMessage())
    }

    // ---- helpers ----

    private fun covid(secondary: Boolean?): HashMap<String, Any?> {
        // The first dose is 7 days ago (7*24*3600*1000 = 604,800,000 ms) and secondaryDate 28 days
        // after it, so 21 days ahead; the Long literals keep 28 days (2,419,200,000 ms) from
        // overflowing Int.
        val first = Date(System.currentTimeMillis() - 7L * 24 * 3600 * 1000)
        val map = hashMapOf<String, Any?>("initial" to true, "initialDate" to Timestamp(first),
            "secondaryDate" to Timestamp(Date(first.time + 28L * 24 * 3600 * 1000)))
        // Passing null leaves the "secondary" key absent instead of storing null.
        if (secondary != null) map["secondary"] = secondary
        return map
    }

    private fun addTeam(name: String, vararg uids: String) {
        // The team is tied to the test company and holds user document references; idling stores
        // it before the profile loads.
        TestBackend.db.collection("userGroups").add(hashMapOf("name" to name, "companyID" to TestBackend.COMPANY,
            "users" to uids.map { TestBackend.db.document("users/$it") }))
        TestBackend.idle()
    }

    private fun signInAndStart(first: String, last: String, role: String = "user"): MainActivity {
        me = TestBackend.addUser(first, last, role = role)
        TestBackend.signIn("${first.lowercase()}@example.com")
        val activity = started.main()
        settle()
        return activity
    }

    private fun openProfile(activity: MainActivity, path: String) {
        // The profile destination takes the user document path as its argument; settle lets the
        // load answer before assertions.
        activity.findNavController(R.id.nav_host_fragment).navigate(MobileNavigationDirections.actionMainOpenProfile(path))
        settle()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Presses back and lets the navigation finish before anything else on the main looper runs. */
    private fun leaveNow(activity: MainActivity) {
        // Committing pending transactions first means back pops the profile fragment that navigate
        // just added; the second call completes the pop immediately.
        activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.executePendingTransactions()
        activity.onBackPressed()
        activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.executePendingTransactions()
    }

    private fun edit(activity: Activity, id: Int, value: String) =
        activity.findViewById<TextInputEditText>(id).setText(value)

    /**
     * Robolectric records the resource id the view's background was created from, which is
     * compared against R.drawable values such as round_green.
     */
    private fun drawableId(view: View) = shadowOf(view.background).createdFromResId

}
