/*
 * Exercises the flash screens of MainActivity under Robolectric: an admin's flash list, the create
 * flow (drill choice, type, user picker, finish page) and the headcount screen, plus a plain
 * user's view of a headcount. Each test seeds users, rollCalls and messageLog documents through
 * TestBackend, drives the UI with clicks and menu actions, and calls TestBackend.idle() after each
 * step so pending writes and listeners settle before anything is read. Assertions then check
 * views, the stored documents and the FirebaseFunctions calls that were recorded. The admin's uid
 * is held in the admin field: startAsAdmin sets it and seedChat reads it.
 */
package com.elronix.crisis.ui.flash

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.TestBackend
import com.elronix.crisis.adapters.UserAdapter
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.menu
import com.elronix.crisis.nav
import com.elronix.crisis.startSignedIn
import com.elronix.crisis.texts
import com.elronix.crisis.utils.PreferencesHelper
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.functions.FirebaseFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowDialog

/** Flashes (J21-J23): the admin's list, creating a flash, and the headcount screen. */
@RunWith(RobolectricTestRunner::class)
class FlashJobsTest {
    /**
     * Set only by startAsAdmin, so seedChat must run after openFlashList or startAsAdmin, or this
     * lateinit read throws.
     */
    private lateinit var admin: String

    /**
     * Runs before each test so every test starts from only the users and documents it seeds
     * itself.
     */
    @Before
    fun setUp() = TestBackend.reset()

    @Test
    fun listShowsActiveFlashesNewestFirstAndLongPressDeletes() {
        val (bob, cy, di) = listOf("Bob", "Cy", "Di").map { TestBackend.addUser(it, "Smith") }
        // Three answers give the counts checked below: green is checked in, red is danger, blank
        // is missed, and none is unsure, so the values are 1, 0, 1, 1 for 3 contacts.
        seedFlash("Roll Call", "Old drill", mapOf(bob to "green", cy to "red", di to ""), at = 100)
        val gas = seedFlash("Critical Event Alert", "Gas leak", mapOf(bob to ""), at = 200)
        // Excluded from the list because it is inactive, even though its timestamp is the newest.
        seedFlash("Mass Notification", "Closed", mapOf(bob to ""), at = 300, active = false)
        // Excluded from the list because its companyID differs from the admin's company.
        seedFlash("Roll Call", "Elsewhere", mapOf(bob to ""), at = 400, company = "company2")
        val activity = openFlashList()

        val rows = rows(activity.findViewById(R.id.generic_recycler))
        assertEquals(listOf("Gas leak", "Old drill"), rows.map { it.text(R.id.item_rollcall_text_name) })
        assertEquals(color(R.color.colorRed), indicator(rows[0]))
        // The contacts and counts row is hidden for the Critical Event Alert row and shown for the
        // Roll Call row.
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.item_rollcall_linear_contacts).visibility)
        assertEquals(color(R.color.colorYellow), indicator(rows[1]))
        assertEquals(listOf("Sent to 3 Contacts", "1", "0", "1", "1"), listOf(R.id.item_rollcall_text_contacts,
            R.id.item_rollcall_text_checked_in, R.id.item_rollcall_text_unsure, R.id.item_rollcall_text_danger,
            R.id.item_rollcall_text_missed).map { rows[1].text(it) })

        // A long press opens a confirm dialog naming the flash. Its positive button deletes the
        // document, and the list must redraw without that row.
        rows[0].performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(texts(dialog).contains("Delete: Gas leak"))
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // Lets the delete and the list's listener run before the stored document and the rows are
        // read.
        TestBackend.idle()

        assertNull(TestBackend.doc("rollCalls/$gas"))
        assertEquals(listOf("Old drill"), rows(activity.findViewById(R.id.generic_recycler)).map { it.text(R.id.item_rollcall_text_name) })
    }

    @Test
    fun createRollCallSavesItAlertsUsersAndOpensItsChat() {
        // token() gives Bob a push token, so the alertUsers payload must carry exactly
        // ["tok-bob"].
        val bob = TestBackend.addUser("Bob", "Baker", extra = token("tok-bob"))
        val activity = openFlashList()

        // Ends on the finish page with only Bob picked, which is why the summary reads "1 users".
        fillFinishPage(activity, drill = false, R.id.create_flash_type_btn_rollcall, "Bob")
        assertEquals("Roll Call", activity.findViewById<TextView>(R.id.create_flash_finish_text_type).text)
        assertEquals("1 users", activity.findViewById<TextView>(R.id.create_flash_finish_text_users).text)
        create(activity, "Fire drill", "Leave by the east stairs")

        // A Roll Call opens its chat after creation, titled "<type>: <name>".
        assertEquals(R.id.navigation_chat, activity.nav().currentDestination?.id)
        assertEquals("Roll Call: Fire drill", activity.supportActionBar?.title)
        val rollCall = TestBackend.collection("rollCalls").single()
        assertEquals(listOf("Roll Call", "Fire drill", "Leave by the east stairs", false, true, TestBackend.COMPANY),
            listOf("type", "name", "rcDescription", "isDrill", "isRCActive", "companyID").map { rollCall[it] })
        // The users map is keyed by uid. Each entry stores the display name as "Last, First", a
        // blank status and isCheckedIn false until the user answers.
        assertEquals(mapOf(bob to mapOf("name" to "Baker, Bob", "status" to "", "isCheckedIn" to false)), rollCall["users"])
        val chat = TestBackend.collection("messageLog").single()
        assertEquals("Roll Call: Fire drill", chat["title"])
        assertEquals(listOf("Leave by the east stairs"), TestBackend.collection("messages").map { it["message"] })
        assertEquals("created", TestBackend.collection("rollCallLog").single()["logType"])
        // Picks the history entry whose reference points into rollCalls, because other
        // notificationHistory documents may exist.
        val history = TestBackend.collection("notificationHistory").single { (it["reference"] as DocumentReference).path.startsWith("rollCalls/") }
        assertEquals("Fire drill Roll Call was activated.", history["message"])
        val push = alertUsers().single()
        // The push payload carries the token list, the target collection, the sound file and the
        // drill and active flags.
        assertEquals(listOf(listOf("tok-bob"), "rollCall", "roll_call.caf", false, true),
            listOf("users", "collection", "sound", "isDrill", "isActive").map { push[it] })
    }

    @Test
    fun missingNameOrMessageIsRefused() {
        TestBackend.addUser("Bob", "Baker")
        val activity = openFlashList()
        fillFinishPage(activity, drill = false, R.id.create_flash_type_btn_rollcall, "Bob")

        create(activity, " ", "Leave now")
        assertEquals("Required", activity.findViewById<EditText>(R.id.create_flash_finish_edit_name).error)
        create(activity, "Fire drill", "")
        assertEquals("Required", activity.findViewById<EditText>(R.id.create_flash_finish_edit_message).error)

        // After both refusals the navigation must still be on the finish page.
        assertEquals(R.id.navigation_finish_create_flash, activity.nav().currentDestination?.id)
        assertTrue(TestBackend.collection("rollCalls").isEmpty())
        assertTrue(FirebaseFunctions.calls.isEmpty())
    }

    @Test
    fun massNotificationDrillNeedsNoCheckInHasNoChatAndReturnsToTheList() {
        val bob = TestBackend.addUser("Bob", "Baker", extra = token("tok-bob"))
        val activity = openFlashList()
        fillFinishPage(activity, drill = true, R.id.create_flash_type_btn_mass_notification, "Bob")
        assertEquals("Mass Notification (Drill)", activity.findViewById<TextView>(R.id.create_flash_finish_text_type).text)
        create(activity, "Closure", "Office closed today")

        assertEquals(R.id.flash_fragment, activity.nav().currentDestination?.id)
        val row = rows(activity.findViewById(R.id.generic_recycler)).single()
        assertEquals("Closure (Drill)", row.text(R.id.item_rollcall_text_name))
        assertEquals(color(R.color.colorDisabled), indicator(row))
        val rollCall = TestBackend.collection("rollCalls").single()
        assertEquals(true, rollCall["isDrill"])
        assertEquals(true, (rollCall["users"] as Map<*, *>)[bob].let { (it as Map<*, *>)["isCheckedIn"] })
        assertTrue(TestBackend.collection("messageLog").isEmpty())
        val history = TestBackend.collection("notificationHistory").single()
        // For this type the history message has the description appended and holds no reference to
        // the rollCalls document.
        assertEquals("Closure Mass Notification was activated. Office closed today", history["message"])
        assertNull(history["reference"])
        assertEquals(true, alertUsers().single()["isDrill"])
    }

    @Test
    fun headcountShowsStatusesLiveAndAdminDeactivates() {
        val bob = TestBackend.addUser("Bob", "Baker", extra = token("tok-bob"))
        val cy = TestBackend.addUser("Cy", "Cole")
        val di = TestBackend.addUser("Di", "Dunn")
        val id = seedFlash("Roll Call", "Quake", mapOf(bob to "", cy to "red", di to "yellow"))
        val activity = openFlashList()
        // Seeded after openFlashList because seedChat needs the admin uid. The title follows the
        // "<type>: <name>" form that creation uses.
        seedChat("Roll Call: Quake", bob, cy, di)
        rows(activity.findViewById(R.id.generic_recycler)).single().performClick()
        TestBackend.idle()

        assertEquals("Quake", activity.supportActionBar?.title)
        assertEquals(mapOf("Baker, Bob" to R.drawable.round_black, "Cole, Cy" to R.drawable.round_red,
            "Dunn, Di" to R.drawable.round_yellow), dots(activity))
        checkIn(id, bob, "green")
        assertEquals(R.drawable.round_green, dots(activity)["Baker, Bob"])

        // menuVisibility returns [activate, deactivate]. An active flash shows only deactivate,
        // and a deactivated one shows only activate.
        assertEquals(listOf(false, true), menuVisibility(activity))
        menu(activity).performIdentifierAction(R.id.flash_item_menu_deactivate, 0)
        TestBackend.idle()

        assertEquals(listOf(true, false), menuVisibility(activity))
        val doc = TestBackend.doc("rollCalls/$id")!!
        assertEquals(false, doc["isRCActive"])
        assertNotNull(doc["dateDeactivated"])
        assertEquals(listOf("This roll call has been deactivated."), TestBackend.collection("messages").map { it["message"] })
        // Deactivation sends a push with isActive false and a message of the form "<name> <type>
        // was deactivated."
        assertEquals(listOf(false, "Quake Roll Call was deactivated."), alertUsers().single().let { listOf(it["isActive"], it["message"]) })
        assertEquals("deactivated", TestBackend.collection("rollCallLog").single()["logType"])
    }

    @Test
    fun activatingAgainClearsDateDeactivatedAndTellsTheChat() {
        val bob = TestBackend.addUser("Bob", "Baker")
        val cy = TestBackend.addUser("Cy", "Cole")
        val id = seedFlash("Critical Event Alert", "Gas leak", mapOf(bob to "", cy to ""))
        val activity = openFlashList()
        seedChat("Critical Event Alert: Gas leak", bob, cy)
        rows(activity.findViewById(R.id.generic_recycler)).single().performClick()
        TestBackend.idle()

        menu(activity).performIdentifierAction(R.id.flash_item_menu_deactivate, 0)
        TestBackend.idle()
        menu(activity).performIdentifierAction(R.id.flash_item_menu_activate, 0)
        TestBackend.idle()

        assertEquals(listOf(false, true), menuVisibility(activity))
        val doc = TestBackend.doc("rollCalls/$id")!!
        assertEquals(true, doc["isRCActive"])
        assertNull(doc["dateDeactivated"])
        // Messages are sorted by timeStamp, so the assertion checks that deactivation came before
        // activation whatever order the collection returns them in.
        assertEquals(listOf("This critical event alert has been deactivated.", "This critical event alert has been activated."),
            TestBackend.collection("messages").sortedBy { it["timeStamp"] as Timestamp }.map { it["message"] })
        // Compared as a set, because only the presence of both log entries matters here, not their
        // order.
        assertEquals(setOf("deactivated", "activated"), TestBackend.collection("rollCallLog").map { it["logType"] }.toSet())
    }

    @Test
    fun colourFiltersKeepMatchingStatusesAndBlackKeepsBlankAndBlack() {
        val users = listOf("Ann", "Bob", "Cy", "Di").map { TestBackend.addUser(it, "Smith") }
        val id = seedFlash("Roll Call", "Quake", users.zip(listOf("green", "red", "black", "")).toMap())
        val activity = openFlashList()
        rows(activity.findViewById(R.id.generic_recycler)).single().performClick()
        TestBackend.idle()

        // Clicks a filter button, lets the list refresh, then returns the names shown.
        fun tap(id: Int): Set<String> {
            activity.findViewById<View>(id).performClick()
            TestBackend.idle()
            return dots(activity).keys
        }
        assertEquals(setOf("Smith, Ann"), tap(R.id.headcount_btn_green))
        // Red is added to green, so Ann and Bob both show. Tapping green again turns it off and
        // leaves only Bob.
        assertEquals(setOf("Smith, Ann", "Smith, Bob"), tap(R.id.headcount_btn_red))
        assertEquals(setOf("Smith, Bob"), tap(R.id.headcount_btn_green))
        // Turns red off, so no filter is active before black is tried.
        tap(R.id.headcount_btn_red)
        // The black filter matches both the explicit "black" status (Cy) and a blank status (Di).
        // Tapping black again turns it off, so all 4 show.
        assertEquals(setOf("Smith, Cy", "Smith, Di"), tap(R.id.headcount_btn_black))
        assertEquals(4, tap(R.id.headcount_btn_black).size)

        // A check-in arriving while a filter is on keeps the list filtered.
        tap(R.id.headcount_btn_green)
        // Di's check-in arrives while green is on. The refreshed list must keep the filter, so Di
        // joins Ann.
        checkIn(id, users[3], "green")
        assertEquals(setOf("Smith, Ann", "Smith, Di"), dots(activity).keys)
    }

    @Test
    fun criticalEventHeadcountHasNoFiltersAndItsDescriptionCanBeEdited() {
        val bob = TestBackend.addUser("Bob", "Baker", extra = token("tok-bob"))
        val id = seedFlash("Critical Event Alert", "Gas leak", mapOf(bob to ""))
        val activity = openFlashList()
        seedChat("Critical Event Alert: Gas leak", bob)
        rows(activity.findViewById(R.id.generic_recycler)).single().performClick()
        TestBackend.idle()

        assertEquals(View.GONE, activity.findViewById<View>(R.id.headcount_layout_filter_options).visibility)
        assertEquals(View.GONE, rows(activity.findViewById(R.id.headcount_recycler)).single()
            .findViewById<View>(R.id.list_contacts_view_status_indicator).visibility)
        activity.findViewById<Button>(R.id.headcount_btn_update_cea).performClick()
        val editor = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Stay put", editor.getInputField().text.toString())
        editor.getInputField().setText("Move to lot B")
        editor.getActionButton(WhichButton.POSITIVE).performClick()
        TestBackend.idle()

        assertEquals("Move to lot B", TestBackend.doc("rollCalls/$id")!!["rcDescription"])
        assertEquals(listOf("Move to lot B"), TestBackend.collection("messages").map { it["message"] })
        // Confirming the edit stores the new description, posts it to the chat, and pushes it as
        // the message to the users' tokens before a Success dialog appears.
        assertEquals(listOf(listOf("tok-bob"), "Move to lot B"), alertUsers().single().let { listOf(it["users"], it["message"]) })
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Success"))
    }

    @Test
    fun editingAnAlertWithNoPushTokensEndsTheLoading() {
        val bob = TestBackend.addUser("Bob", "Baker")
        val id = seedFlash("Critical Event Alert", "Gas leak", mapOf(bob to ""))
        val activity = openFlashList()
        rows(activity.findViewById(R.id.generic_recycler)).single().performClick()
        TestBackend.idle()
        editDescription(activity, "Move to lot B")
        TestBackend.idle()

        assertEquals("Move to lot B", TestBackend.doc("rollCalls/$id")!!["rcDescription"])
        assertTrue(alertUsers().isEmpty())
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.loading_splash).visibility)
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Success"))
    }

    @Test
    fun leavingTheHeadcountBeforeTheAlertPushAnswersDoesNotCrash() {
        val bob = TestBackend.addUser("Bob", "Baker", extra = token("tok-bob"))
        seedFlash("Critical Event Alert", "Gas leak", mapOf(bob to ""))
        val activity = openFlashList()
        rows(activity.findViewById(R.id.generic_recycler)).single().performClick()
        TestBackend.idle()
        editDescription(activity, "Move to lot B")
        // Steps the main looper one task at a time until the alertUsers call is recorded, so the
        // push is in flight when the user backs out.
        while (FirebaseFunctions.calls.isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask()

        activity.onBackPressed()
        // Applies the back navigation now, so the headcount is gone before idle() lets the call's
        // result come back.
        activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.executePendingTransactions()
        TestBackend.idle()

        assertEquals(R.id.flash_fragment, activity.nav().currentDestination?.id)
        // The call still went out with the edited message, and the app is left on the flash list.
        assertEquals("Move to lot B", alertUsers().single()["message"])
    }

    @Test
    fun aPlainUserSeesTheHeadcountWithoutTheAdminMenu() {
        val bob = TestBackend.addUser("Bob", "Baker")
        val id = seedFlash("Roll Call", "Quake", mapOf(bob to "green"))
        TestBackend.addCompany()
        val activity = startSignedIn("bob")
        activity.nav().navigate(R.id.navigation_headcount,
            HeadcountFragmentArgs("rollCalls/$id", "Quake", "Roll Call", "Stay put", "{}", true).toBundle())
        TestBackend.idle()

        assertEquals(mapOf("Baker, Bob" to R.drawable.round_green), dots(activity))
        assertNull(menu(activity).findItem(R.id.flash_item_menu_activate))
    }

    @Test
    fun userPickerClosesWhenTheScreenIsRecreated() {
        TestBackend.addUser("Bob", "Baker")
        val controller = startAsAdmin()
        controller.get().findViewById<View>(R.id.dash_flash_card).performClick()
        TestBackend.idle()
        menu(controller.get()).performIdentifierAction(R.id.flash_menu_create_new, 0)
        TestBackend.idle()
        controller.get().findViewById<Button>(R.id.create_flash_drill_btn_no).performClick()
        TestBackend.idle()
        controller.get().findViewById<Button>(R.id.create_flash_type_btn_rollcall).performClick()
        TestBackend.idle()

        controller.recreate()
        TestBackend.idle()

        // The picker is looked up by its "UserPicker" tag in the current destination's child
        // fragment manager.
        assertNull(currentFragment(controller.get()).childFragmentManager.findFragmentByTag("UserPicker"))
        controller.get().findViewById<Button>(R.id.create_flash_type_btn_rollcall).performClick()
        TestBackend.idle()
        assertNotNull(currentFragment(controller.get()).childFragmentManager.findFragmentByTag("UserPicker"))
    }

    @Test
    fun headcountSurvivesRecreation() {
        val bob = TestBackend.addUser("Bob", "Baker")
        seedFlash("Roll Call", "Quake", mapOf(bob to "green"))
        val controller = startAsAdmin()
        controller.get().findViewById<View>(R.id.dash_flash_card).performClick()
        TestBackend.idle()
        rows(controller.get().findViewById(R.id.generic_recycler)).single().performClick()
        TestBackend.idle()

        controller.recreate()
        TestBackend.idle()

        assertEquals(R.id.navigation_headcount, controller.get().nav().currentDestination?.id)
        assertEquals(listOf(false, true), menuVisibility(controller.get()))
        assertEquals(mapOf("Baker, Bob" to R.drawable.round_green), dots(controller.get()))
    }

    // --- helpers ---

    /** Signs in an admin as LoginActivity does (Auth + saveLoginDataToPrefs) and starts MainActivity. */
    private fun startAsAdmin(): ActivityController<MainActivity> {
        TestBackend.addCompany()
        admin = TestBackend.addUser("Ada", "Admin", role = "admin", signedIn = true)
        AppManager.setLoggingIn(true)
        PreferencesHelper(RuntimeEnvironment.getApplication()).apply {
            companyId = TestBackend.COMPANY
            userFullName = "Ada Admin"
            isUserAdmin = true
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestBackend.idle()
        return controller
    }

    /**
     * Opens the flash list from the dashboard card and fails at once if navigation did not reach
     * it.
     */
    private fun openFlashList(): MainActivity {
        val activity = startAsAdmin().get()
        activity.findViewById<View>(R.id.dash_flash_card).performClick()
        TestBackend.idle()
        assertEquals(R.id.flash_fragment, activity.nav().currentDestination?.id)
        return activity
    }

    /** From the flash list: + menu, drill or not, the type button, then picks [name] in the user picker. */
    private fun fillFinishPage(activity: MainActivity, drill: Boolean, typeButton: Int, name: String) {
        menu(activity).performIdentifierAction(R.id.flash_menu_create_new, 0)
        TestBackend.idle()
        activity.findViewById<Button>(if (drill) R.id.create_flash_drill_btn_yes else R.id.create_flash_drill_btn_no).performClick()
        TestBackend.idle()
        activity.findViewById<Button>(typeButton).performClick()
        TestBackend.idle()
        val sheet = currentFragment(activity).childFragmentManager.findFragmentByTag("UserPicker")!!.requireView()
        val adapter = sheet.findViewById<RecyclerView>(R.id.generic_recycler).adapter as UserAdapter
        // Selects the user's position as the tracker key. single() fails when no user, or more
        // than one, has that first name. The tracker must already exist.
        adapter.tracker!!.select((0 until adapter.itemCount).single { adapter.getUser(it).firstName == name }.toLong())
        sheet.findViewById<Button>(R.id.sheet_holder_btn_finish).performClick()
        TestBackend.idle()
    }

    /** Taps the headcount's update button, types [text] into the editor and confirms it. */
    private fun editDescription(activity: MainActivity, text: String) {
        // Does not call idle(), so callers choose whether to settle everything or to step the
        // looper by hand.
        activity.findViewById<Button>(R.id.headcount_btn_update_cea).performClick()
        val editor = ShadowDialog.getLatestDialog() as MaterialDialog
        editor.getInputField().setText(text)
        editor.getActionButton(WhichButton.POSITIVE).performClick()
    }

    /**
     * Fills both fields before tapping create, then settles, so refusals and navigation can be
     * asserted right away.
     */
    private fun create(activity: MainActivity, name: String, message: String) {
        activity.findViewById<EditText>(R.id.create_flash_finish_edit_name).setText(name)
        activity.findViewById<EditText>(R.id.create_flash_finish_edit_message).setText(message)
        activity.findViewById<Button>(R.id.create_flash_finish_btn_create).performClick()
        TestBackend.idle()
    }

    /**
     * Writes one rollCalls document with an auto id and returns that id. Fields left out here get
     * fixed values: description "Stay put", not a drill.
     */
    private fun seedFlash(type: String, name: String, statuses: Map<String, String>, at: Long = 100,
                          active: Boolean = true, company: String = TestBackend.COMPANY): String {
        val ref = TestBackend.db.collection("rollCalls").document()
        ref.set(hashMapOf("name" to name, "rcDescription" to "Stay put", "type" to type, "isDrill" to false,
            "companyID" to company, "isRCActive" to active, "dateActivated" to Timestamp(at, 0),
            "users" to statuses.mapValues { hashMapOf("name" to it.key, "status" to it.value, "isCheckedIn" to it.value.isNotEmpty()) }))
        TestBackend.idle()
        return ref.id
    }

    /** The flash's chat as creating it leaves it: its users plus the admin who made it. */
    private fun seedChat(title: String, vararg users: String) {
        // The admin is appended last, so messageOwner, which is refs.last(), is always the admin.
        val refs = (users.toList() + admin).map { TestBackend.db.document("users/$it") }
        TestBackend.db.collection("messageLog").add(hashMapOf("title" to title, "messageUsers" to refs,
            "messageOwner" to refs.last()))
        TestBackend.idle()
    }

    /** What CheckInDialog writes when [uid] checks in elsewhere. */
    private fun checkIn(id: String, uid: String, status: String) {
        // Copies the stored users map, replaces one entry, then writes the whole map back, so the
        // other users' entries keep their values.
        val users = HashMap(TestBackend.doc("rollCalls/$id")!!["users"] as Map<*, *>)
        users[uid] = hashMapOf("name" to uid, "status" to status, "isCheckedIn" to true)
        TestBackend.db.document("rollCalls/$id").update("users", users)
        TestBackend.idle()
    }

    /**
     * Builds the nested fcmToken → android → token list shape that addUser merges into the user
     * document.
     */
    private fun token(token: String) = mapOf("fcmToken" to mapOf("android" to listOf(token)))

    /**
     * Keeps only recorded calls named alertUsers, with each payload cast to a map.
     */
    private fun alertUsers() = FirebaseFunctions.calls.filter { it.name == "alertUsers" }.map { it.data as Map<*, *> }

    /**
     * Order is [activate, deactivate]. findItem must return an item, so this only works where the
     * admin menu is inflated.
     */
    private fun menuVisibility(activity: MainActivity) =
        listOf(R.id.flash_item_menu_activate, R.id.flash_item_menu_deactivate).map { menu(activity).findItem(it).isVisible }

    /**
     * The shown destination is taken as the last fragment in the nav host's child manager.
     */
    private fun currentFragment(activity: MainActivity): Fragment =
        activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.last()

    /**
     * Reads only the child views the RecyclerView has laid out, not the adapter's items.
     */
    private fun rows(recycler: RecyclerView): List<View> = (0 until recycler.childCount).map { recycler.getChildAt(it) }

    /** Headcount rows: contact name to the drawable of its status dot. */
    private fun dots(activity: MainActivity): Map<String, Int> = rows(activity.findViewById(R.id.headcount_recycler)).associate {
        // createdFromResId gives the drawable resource the dot's background was inflated from.
        // Rows are keyed by name, so two rows with the same name would merge into one entry.
        it.text(R.id.list_contact_text_name) to shadowOf(it.findViewById<View>(R.id.list_contacts_view_status_indicator).background).createdFromResId
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The flash row's indicator background must be a ColorDrawable, and its colour is compared
     * with the resolved colour resource.
     */
    private fun indicator(row: View) = (row.findViewById<View>(R.id.item_rollcall_view_indicator).background as ColorDrawable).color

    /**
     * Resolves a colour resource against the application context, so it can be compared with the
     * drawable's integer colour.
     */
    private fun color(id: Int) = ContextCompat.getColor(RuntimeEnvironment.getApplication(), id)
}
