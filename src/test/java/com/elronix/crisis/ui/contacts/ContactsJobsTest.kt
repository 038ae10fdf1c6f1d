/*
 * Robolectric tests that drive the Contacts and Teams tabs of MainActivity against TestBackend.
 * Each test seeds companies, users and teams, signs one user in, opens the tab, then performs a UI
 * action and checks the visible rows, the navigation destination, toasts, dialogs or the stored
 * collections. After every action the tests call TestBackend.idle() or settle(), and only then
 * assert, so the checks see what the action produced. The helpers at the bottom locate the
 * ViewPager2 page fragments through the nav host and read RecyclerView rows by their text.
 */
package com.elronix.crisis.ui.contacts

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.StartedActivities
import com.elronix.crisis.TestBackend
import com.elronix.crisis.clickMenuItem
import com.elronix.crisis.dialogMessage
import com.elronix.crisis.nav
import com.elronix.crisis.optionsMenu
import com.elronix.crisis.settle
import com.elronix.crisis.ui.agora.AgoraActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.DocumentReference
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
import org.robolectric.shadows.ShadowToast

/** Contacts tab (J15) and Teams tab (J16, J17): lists, search, opening a profile or a team, admin team create/delete. */
@RunWith(RobolectricTestRunner::class)
class ContactsJobsTest {

    /**
     * The rule supplies started.main(), which openContactsTab uses to launch MainActivity.
     */
    @get:Rule
    val started = StartedActivities()

    /**
     * TestBackend is reset before every test, so users, teams and messageLog entries seeded or
     * written by one test never reach another.
     */
    @Before
    fun setUp() = TestBackend.reset()

    /**
     * Checks that the list leaves out deleted, deactivated, other-company and signed-in users,
     * sorts by last name, filters by search, and opens a profile.
     */
    @Test
    fun contactsTabListsColleaguesByLastNameSearchesAndOpensProfile() {
        TestBackend.addCompany()
        TestBackend.addUser("Ann", "Zed")
        TestBackend.addUser("Bob", "Young")
        TestBackend.addUser("Cy", "Adams")
        // A deleted user. The expected list at the assertion below has no "Gone" row.
        TestBackend.addUser("Del", "Gone", extra = mapOf("deleted" to true))
        // A deactivated user, also missing from the expected list.
        TestBackend.addUser("Eve", "Off", extra = mapOf("deactivated" to true))
        // A user in another company, so companyID alone keeps Fay out of the list.
        TestBackend.addUser("Fay", "Other", extra = mapOf("companyID" to "company2"))
        TestBackend.addUser("Me", "Myself")
        // The signed-in user, Me Myself, is also absent from the list.
        TestBackend.signIn("me@example.com")
        val activity = openContactsTab()
        val users = pageFragment<UserContactsFragment>(activity)

        // Rows read "Last, First" and are sorted by last name: Adams < Young < Zed, so the order
        // is Cy, Bob, Ann.
        assertEquals(listOf("Adams, Cy", "Young, Bob", "Zed, Ann"), names(users))

        // The query uses the row's "Last, First" form with lowercase letters, and the assertion
        // expects only "Zed, Ann" to match.
        users.requireView().findViewById<SearchView>(R.id.generic_search_view).setQuery("zed, a", false)
        TestBackend.idle()
        assertEquals(listOf("Zed, Ann"), names(users))

        row(users, "Zed, Ann").performClick()
        TestBackend.idle()
        assertEquals(R.id.navigation_profile, activity.nav().currentDestination?.id)
        // The profile shows the name as "First Last", unlike the list row.
        assertEquals("Ann Zed", activity.findViewById<TextView>(R.id.profile_text_name).text.toString())
    }

    @Test
    fun contactsSearchWithNoMatchShowsNoResultsAndClearingRestoresTheList() {
        TestBackend.addCompany()
        TestBackend.addUser("Ann", "Zed")
        TestBackend.addUser("Rob", "Root", role = "Root")
        TestBackend.addUser("Me", "Myself")
        TestBackend.signIn("me@example.com")
        val activity = openContactsTab()
        val users = pageFragment<UserContactsFragment>(activity)
        assertEquals(listOf("Zed, Ann"), names(users))     // Root users and I are left out

        val search = users.requireView().findViewById<SearchView>(R.id.generic_search_view)
        search.setQuery("nobody", false)
        TestBackend.idle()
        assertEquals(emptyList<String>(), names(users))
        // An empty result shows the no-results layout rather than just an empty list.
        assertEquals(View.VISIBLE, users.requireView().findViewById<View>(R.id.no_results_layout).visibility)
        assertEquals("Search: No Results", users.requireView().findViewById<TextView>(R.id.no_results_title).text.toString())

        // Clearing the query must bring back the full list, not leave it filtered.
        search.setQuery("", false)
        TestBackend.idle()
        assertEquals(listOf("Zed, Ann"), names(users))
    }

    @Test
    fun teamsTabListsTeamsSearchesAndOpensMembersWithChatAndCalls() {
        TestBackend.addCompany()
        val ann = TestBackend.addUser("Ann", "Zed")
        val bob = TestBackend.addUser("Bob", "Young")
        TestBackend.addUser("Me", "Myself")
        addTeam("Medical", ann)
        addTeam("DevOps", ann, bob)
        // This team belongs to company2, so the Teams list below shows only Medical and DevOps.
        addTeam("Elsewhere", ann, company = "company2")
        TestBackend.signIn("me@example.com")
        val activity = openContactsTab()
        val teams = openTeamsTab(activity)

        // The result is compared as a set because the test does not fix the order of teams.
        assertEquals(setOf("Medical", "DevOps"), names(teams, R.id.team_item_text_name).toSet())
        teams.requireView().findViewById<SearchView>(R.id.generic_search_view).setQuery("ops", false)
        TestBackend.idle()
        assertEquals(listOf("DevOps"), names(teams, R.id.team_item_text_name))

        row(teams, "DevOps", R.id.team_item_text_name).performClick()
        TestBackend.idle()
        assertEquals(R.id.navigation_team_users, activity.nav().currentDestination?.id)
        assertEquals("DevOps", activity.supportActionBar?.title)
        val members = activity.findViewById<RecyclerView>(R.id.team_users_recycler)
        // The members screen lists both DevOps users in the contact "Last, First" form, again
        // without a fixed order.
        assertEquals(setOf("Zed, Ann", "Young, Bob"), recyclerNames(members).toSet())

        activity.findViewById<View>(R.id.team_button_call).performClick()
        TestBackend.idle()
        // nextStartedActivity takes the oldest started intent off Robolectric's queue, so the
        // video check below reads the intent from the second click.
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(AgoraActivity::class.java.name, call.component?.className)
        // The default passed is true, so a missing IS_VIDEO extra would fail this assertFalse. A
        // voice call must set it to false.
        assertFalse(call.getBooleanExtra("IS_VIDEO", true))
        activity.findViewById<View>(R.id.team_button_video).performClick()
        TestBackend.idle()
        // The default here is false, so the assertion passes only when the video button sets
        // IS_VIDEO to true.
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("IS_VIDEO", false))

        activity.findViewById<View>(R.id.team_button_chat).performClick()
        TestBackend.idle()
        assertEquals(R.id.navigation_chat, activity.nav().currentDestination?.id)
        // single() requires exactly one messageLog document. Opening the chat creates it with the
        // team name as its title.
        assertEquals("DevOps", TestBackend.collection("messageLog").single()["title"])
    }

    @Test
    fun teamsTabOfAUserWithNoCompanyStopsLoadingAndSaysSo() {
        // companyID is stored as null, and no company is added, so the Teams list has no company
        // to query.
        TestBackend.addUser("Me", "Myself", extra = mapOf("companyID" to null))
        TestBackend.signIn("me@example.com")
        val activity = openContactsTab()
        openTeamsTab(activity)
        assertEquals("Failed to load Team list", ShadowToast.getTextOfLatestToast())
        // The loading splash must end up INVISIBLE, not GONE, after the failure.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.loading_splash).visibility)
    }

    @Test
    fun adminCreatesATeamFromPickedUsersAndItIsListed() {
        TestBackend.addCompany()
        val ann = TestBackend.addUser("Ann", "Zed")
        val bob = TestBackend.addUser("Bob", "Young")
        TestBackend.addUser("Boss", "Admin", role = "admin")
        TestBackend.signIn("boss@example.com")
        val activity = openContactsTab()
        openTeamsTab(activity)

        // The create menu item opens a bottom sheet that lists the company's users for picking.
        clickMenuItem(activity, R.id.teams_admin_menu_create_new)
        val sheet = ShadowDialog.getLatestDialog()
        val picker = sheet.findViewById<RecyclerView>(R.id.generic_recycler)
        // The picks go through tap() because the rows are selected by touch, not by
        // performClick().
        tap(picker, "Zed, Ann")
        tap(picker, "Young, Bob")
        sheet.findViewById<Button>(R.id.sheet_holder_btn_finish).performClick()
        TestBackend.idle()

        // After the sheet is finished, the newest dialog is the MaterialDialog that asks for the
        // team name.
        val nameDialog = ShadowDialog.getLatestDialog() as MaterialDialog
        nameDialog.getInputField().setText("Night Shift")
        nameDialog.getActionButton(WhichButton.POSITIVE).performClick()
        TestBackend.idle()

        val team = TestBackend.collection("userGroups").single()
        assertEquals("Night Shift", team["name"])
        assertEquals(TestBackend.COMPANY, team["companyID"])
        // The leader field holds the admin's full name as "First Last".
        assertEquals("Boss Admin", team["leader"])
        // Members are stored as DocumentReferences and compared by path, for example "users/<id>".
        // A set is used so order does not matter.
        assertEquals(setOf("users/$ann", "users/$bob"), (team["users"] as List<*>).map { (it as DocumentReference).path }.toSet())
        // The Teams page shows the new team without being reopened.
        assertEquals(listOf("Night Shift"), names(pageFragment<TeamsContactsFragment>(activity), R.id.team_item_text_name))
    }

    @Test
    fun newTeamNeedsPickedUsersAndANonBlankName() {
        TestBackend.addCompany()
        TestBackend.addUser("Ann", "Zed")
        TestBackend.addUser("Boss", "Admin", role = "admin")
        TestBackend.signIn("boss@example.com")
        val activity = openContactsTab()
        openTeamsTab(activity)
        clickMenuItem(activity, R.id.teams_admin_menu_create_new)
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<Button>(R.id.sheet_holder_btn_finish).performClick()     // nobody picked
        TestBackend.idle()
        assertEquals("Must have at least 1 user selected to continue.", dialogMessage())
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // The sheet stays open after the warning is dismissed, so a user can still be picked and
        // the sheet finished again.
        tap(sheet.findViewById(R.id.generic_recycler), "Zed, Ann")
        sheet.findViewById<Button>(R.id.sheet_holder_btn_finish).performClick()
        TestBackend.idle()
        val nameDialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // A name of spaces only counts as blank and is refused.
        nameDialog.getInputField().setText("   ")
        nameDialog.getActionButton(WhichButton.POSITIVE).performClick()
        TestBackend.idle()
        assertTrue(dialogMessage()!!.startsWith("You must enter a title to create a new team."))
        // Neither refused attempt writes a team.
        assertEquals(emptyList<Any>(), TestBackend.collection("userGroups"))
    }

    @Test
    fun nonAdminsGetNoTeamMenus() {
        TestBackend.addCompany()
        val ann = TestBackend.addUser("Ann", "Zed")
        addTeam("Medical", ann)
        TestBackend.addUser("Me", "Myself")
        TestBackend.signIn("me@example.com")
        val activity = openContactsTab()
        val teams = openTeamsTab(activity)
        // A non-admin's options menu has no create item on the Teams tab, and no delete item on
        // the team screen below.
        assertNull(optionsMenu(activity).findItem(R.id.teams_admin_menu_create_new))
        row(teams, "Medical", R.id.team_item_text_name).performClick()
        TestBackend.idle()
        assertNull(optionsMenu(activity).findItem(R.id.teams_contacts_admin_menu_delete_team))
    }

    @Test
    fun adminDeletesATeam() {
        TestBackend.addCompany()
        val ann = TestBackend.addUser("Ann", "Zed")
        val teamId = addTeam("Medical", ann)
        addTeam("DevOps", ann)
        TestBackend.addUser("Boss", "Admin", role = "admin")
        TestBackend.signIn("boss@example.com")
        val activity = openContactsTab()
        // Only Medical is deleted. DevOps stays, to show that the delete is limited to the open
        // team.
        row(openTeamsTab(activity), "Medical", R.id.team_item_text_name).performClick()
        TestBackend.idle()

        clickMenuItem(activity, R.id.teams_contacts_admin_menu_delete_team)
        val confirm = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialogMessage()!!.startsWith("Are you sure you want to delete the Medical team?"))
        confirm.getActionButton(WhichButton.POSITIVE).performClick()
        TestBackend.idle()

        // TestBackend.doc returns null for the deleted team's path.
        assertNull(TestBackend.doc("userGroups/$teamId"))
        assertEquals(listOf("DevOps"), TestBackend.collection("userGroups").map { it["name"] })
        assertEquals("The team has been deleted.", dialogMessage())
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        TestBackend.idle()
        // Confirming the "deleted" dialog returns to the contacts pager.
        assertEquals(R.id.navigation_contacts_pager, activity.nav().currentDestination?.id)
    }

    // ---- helpers ----

    private fun addTeam(name: String, vararg uids: String, company: String = TestBackend.COMPANY): String {
        // document() with no argument makes a new auto-id reference. Its id is returned so tests
        // can build the "userGroups/<id>" path.
        val ref = TestBackend.db.collection("userGroups").document()
        ref.set(hashMapOf("name" to name, "companyID" to company, "leader" to "Someone",
            "users" to uids.map { TestBackend.db.document("users/$it") }))
        // The team is written before the activity starts, so it is already there when the list
        // loads.
        TestBackend.idle()
        return ref.id
    }

    private fun openContactsTab(): MainActivity {
        // The activity is launched and idled first, so its first load is done before the tab
        // switch.
        val activity = started.main()
        TestBackend.idle()
        // Setting selectedItemId on the bottom navigation moves to the contacts pager destination.
        // settle() then lets the pager lay out its pages.
        activity.findViewById<BottomNavigationView>(R.id.nav_bottom_view).selectedItemId = R.id.navigation_contacts_pager
        settle()
        return activity
    }

    private fun openTeamsTab(activity: MainActivity): TeamsContactsFragment {
        // Tab index 1 is the Teams tab. The non-null assertion fails at once if the tab layout has
        // fewer tabs.
        activity.findViewById<TabLayout>(R.id.contacts_tab_layout).getTabAt(1)!!.select()
        settle()
        // This checks that the pager really moved to page 1 before the Teams fragment is looked
        // up.
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.contacts_pager).currentItem)
        return pageFragment(activity)
    }

    private inline fun <reified T : Fragment> pageFragment(activity: MainActivity): T {
        // The lookup goes down two fragment managers: nav host, then the primary navigation
        // fragment (the pager screen), then that fragment's children, which hold the ViewPager2
        // pages.
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        val pager = host.childFragmentManager.primaryNavigationFragment!!
        // reified lets filterIsInstance test against T. single() fails if that page type is
        // missing or appears twice.
        return pager.childFragmentManager.fragments.filterIsInstance<T>().single()
    }

    private fun recyclerNames(recycler: RecyclerView, textId: Int = R.id.list_contact_text_name): List<String> {
        // settle() runs first so the RecyclerView has laid out its latest data. Only attached
        // child views are read, not every adapter item.
        settle()
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(textId).text.toString() }
    }

    private fun names(fragment: Fragment, textId: Int = R.id.list_contact_text_name) =
        recyclerNames(fragment.requireView().findViewById(R.id.generic_recycler), textId)

    private fun rowIn(recycler: RecyclerView, text: String, textId: Int = R.id.list_contact_text_name): View {
        settle()
        // first() throws NoSuchElementException when no row's text matches, which fails the
        // calling test.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView>(textId).text.toString() == text }
    }

    private fun row(fragment: Fragment, text: String, textId: Int = R.id.list_contact_text_name) =
        rowIn(fragment.requireView().findViewById(R.id.generic_recycler), text, textId)

    /** A finger tap on a row, as the selection tracker sees it. */
    private fun tap(recycler: RecyclerView, text: String) {
        // The row's left and top are relative to the RecyclerView, so the centre found here is
        // already in the coordinates that dispatchTouchEvent expects.
        val row = rowIn(recycler, text)
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        // DOWN and UP land on the same point with metaState 0, as one finger touch with no drag.
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // The UP comes 50 ms after the DOWN, well under Android's long-press timeout, so the touch
        // reads as a tap.
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // settle() lets the selection change and any row rebind finish before the next tap or
        // assertion.
        settle()
    }
}
