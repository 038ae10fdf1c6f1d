/*
 * Robolectric tests of the checklist screens cover the list of active plans and templates with
 * search, plan details, starting a plan from a template for a team, completing tasks, deactivating
 * and archiving plans, and what non-admins cannot do. setUp seeds one company, admin Ada and user
 * Bob, then seed() writes templates, tasks, a team and plans, including ones the lists must leave
 * out (archived, deactivated, other company). Tests enter from the dashboard checklist card and
 * reach each tab's list through page() inside the ViewPager2. They assert on backend documents,
 * the log collections and the recorded FirebaseFunctions.calls.
 */
package com.elronix.crisis.ui.erp

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.elronix.crisis.MainActivity
import com.elronix.crisis.R
import com.elronix.crisis.TestBackend
import com.elronix.crisis.TestBackend.ref
import com.elronix.crisis.idleUi
import com.elronix.crisis.menu
import com.elronix.crisis.nav
import com.elronix.crisis.rowTexts
import com.elronix.crisis.rows
import com.elronix.crisis.startSignedIn
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.functions.FirebaseFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChecklistJobsTest {

    /**
     * Uids are set in setUp and used to build user references in seeded data and assertions.
     */
    private lateinit var ada: String
    private lateinit var bob: String

    @Before
    fun setUp() {
        TestBackend.reset()
        TestBackend.addCompany()
        ada = TestBackend.addUser("Ada", "Admin", role = "admin")
        bob = TestBackend.addUser("Bob", "Baker")
        // seed() runs after both users exist because its tasks, team and plans refer to their
        // uids.
        seed()
    }

    @Test
    fun checklistCardListsActivePlansAndTemplatesWithSearch() {
        val activity = startSignedIn("bob")
        activity.findViewById<View>(R.id.dash_checklist_card).performClick()
        idleUi()

        val pager = activity.findViewById<ViewPager2>(R.id.erp_list_pager)
        // Only p1 and p2 appear: p3 is archived, p4 deactivated and p5 belongs to company2. The
        // names are sorted because row order is not fixed.
        assertEquals(listOf("Flood Plan", "Storm Plan"), names(page(pager)).sorted())
        // Upper-case "STORM" still matches "Storm Plan", so the search ignores case.
        search(pager, "STORM")
        assertEquals(listOf("Storm Plan"), names(page(pager)))
        // An empty query restores both active plans.
        search(pager, "")
        assertEquals(2, names(page(pager)).size)

        // Tab 1 lists templates; "Retired Drill" (deactivated) and "Other Drill" (company2) are
        // left out, and the remaining two are compared in this exact order.
        pager.currentItem = 1
        idleUi()
        assertEquals(listOf("Evacuation", "Fire Drill"), names(page(pager)))
        search(pager, "fire")
        assertEquals(listOf("Fire Drill"), names(page(pager)))
    }

    @Test
    fun planRowOpensDetailsWithTasksAndLeader() {
        // Bob, a plain user, opens the plan's details from the active list.
        val activity = openPlan("bob", "Flood Plan")

        assertEquals("Flood Plan", activity.supportActionBar?.title)
        val tasks = activity.findViewById<RecyclerView>(R.id.plan_details_recycler)
        assertEquals(listOf("Close doors", "Count heads"), rowTexts(tasks, R.id.item_task_text_name))
        // The first task's status names its assigned user, taken from the task's taskUser field.
        assertEquals("Assigned: Ada Admin", rowTexts(tasks, R.id.item_task_text_status)[0])
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.plan_details_layout_leader).visibility)
        assertEquals("Ada Admin", activity.findViewById<TextView>(R.id.plan_details_text_leader_name).text)
    }

    @Test
    fun adminStartsPlanFromTemplateForATeam() {
        // Ada starts a plan named "Fire at HQ" from the Fire Drill template for the "Floor 2"
        // team.
        val activity = startPlanFromFireDrill("Fire at HQ")

        assertEquals("\"Fire at HQ\" created.", ShadowToast.getTextOfLatestToast())
        assertEquals("Checklists", activity.nav().currentDestination?.label)
        val plan = TestBackend.collection("emergencyPlans").single { it["name"] == "Fire at HQ" }
        // The plan stores its own document id in an "id" field, which is used to rebuild its
        // reference.
        val planRef = ref("emergencyPlans/${plan["id"]}")
        assertEquals(true, plan["isActive"])
        assertEquals(TestBackend.COMPANY, plan["companyID"])
        assertEquals(ref("users/$ada"), plan["leader"])
        assertEquals(listOf(ref("users/$bob")), plan["assignedTeam"])     // the team minus me
        // The users list holds the team members other than the leader, then the leader: Bob, then
        // Ada.
        assertEquals(listOf(ref("users/$bob"), ref("users/$ada")), plan["users"])
        // The plan's tasks are new documents copied from the template's, read back by path.
        val copies = (plan["tasks"] as List<*>).map { TestBackend.doc((it as DocumentReference).path)!! }
        assertEquals(listOf("Call 911", "Evacuate"), copies.map { it["name"] })
        // Every copy points at the new plan and starts incomplete.
        assertTrue(copies.all { it["emergencyPlan"] == planRef && it["isComplete"] == false })
        // The first copy keeps the assignee of template task tt1.
        assertEquals(ref("users/$bob"), copies[0]["assignedUser"])
        assertEquals("Bob Baker", copies[0]["taskUser"])
        assertEquals(ref("tasks/tt1"), (TestBackend.doc("templates/t1")!!["tasks"] as List<*>)[0])   // template untouched

        // Starting the plan writes one "created" checklistLog entry and one notification sent only
        // to Bob, and calls the alertUsers function once with the plan's id.
        val log = TestBackend.collection("checklistLog").single()
        assertEquals("created", log["logType"])
        assertEquals(planRef, log["document"])
        val history = TestBackend.collection("notificationHistory").single()
        assertEquals("Checklist: 'Fire at HQ' has been activated.", history["message"])
        assertEquals(listOf(ref("users/$bob")), history["users"])
        val call = FirebaseFunctions.calls.single()
        assertEquals("alertUsers", call.name)
        assertEquals("checkList", (call.data as Map<*, *>)["collection"])
        assertEquals(planRef.id, (call.data as Map<*, *>)["id"])

        // Back on the list, the new plan is among the active ones.
        val listPager = activity.findViewById<ViewPager2>(R.id.erp_list_pager)
        // Tab 0 of the list is shown again to find the new plan among the active ones.
        listPager.currentItem = 0
        idleUi()
        assertTrue("Fire at HQ" in names(page(listPager)))
    }

    @Test
    fun tappingMyTaskMarksItComplete() {
        // Ada opens the plan as an admin; the first task is assigned to her.
        val activity = openPlan("ada", "Flood Plan", admin = true)
        val tasks = activity.findViewById<RecyclerView>(R.id.plan_details_recycler)

        tasks.findViewHolderForAdapterPosition(0)!!.itemView.performClick()   // "Close doors", assigned to me
        idleUi()

        // Completing writes isComplete, the completing user and a Timestamp to task pt1.
        val task = TestBackend.doc("tasks/pt1")!!
        assertEquals(true, task["isComplete"])
        assertEquals(ref("users/$ada"), task["userCompleted"])
        assertTrue(task["dateCompleted"] is Timestamp)
        // One taskLog entry refers to the task and relates it to the plan and the completing user,
        // in that order.
        val log = TestBackend.collection("taskLog").single()
        assertEquals("taskCompletionChange", log["logType"])
        assertEquals(ref("tasks/pt1"), log["id"])
        assertEquals(listOf(ref("emergencyPlans/p1"), ref("users/$ada")), log["relatedItems"])
        // The push message joins the user's name, the plan name and the task name.
        val push = FirebaseFunctions.calls.single().data as Map<*, *>
        assertEquals("emergencyPlan", push["collection"])
        assertEquals("Ada Admin has marked Flood Plan: Close doors as complete.", push["message"])
        // The list reloads and shows who completed it.
        assertTrue(rowTexts(tasks, R.id.item_task_text_status)[0].startsWith("Completed: Ada Admin ("))
        // The reloaded row also shows its checkbox ticked.
        assertTrue(rows(tasks)[0].findViewById<android.widget.CheckBox>(R.id.item_task_check_box).isChecked)
    }

    @Test
    fun adminDeactivatesPlan() {
        val activity = openPlan("ada", "Flood Plan", admin = true)

        // The deactivate item is run straight through the options menu, then its confirmation
        // dialog is accepted.
        menu(activity).performIdentifierAction(R.id.plan_details_menu_deactivate, 0)
        idleUi()
        val confirm = ShadowDialog.getLatestDialog() as MaterialDialog
        confirm.getActionButton(WhichButton.POSITIVE).performClick()
        idleUi()

        val plan = TestBackend.doc("emergencyPlans/p1")!!
        // Deactivating sets deactivated with a date, logs it, records a notification and calls the
        // function with isActive false.
        assertEquals(true, plan["deactivated"])
        assertTrue(plan["dateDeactivated"] is Timestamp)
        assertEquals("deactivated", TestBackend.collection("checklistLog").single()["logType"])
        assertEquals("Checklist: 'Flood Plan' has been deactivated.", TestBackend.collection("notificationHistory").single()["message"])
        assertEquals(false, (FirebaseFunctions.calls.single().data as Map<*, *>)["isActive"])
        // The app returns to the list, where only Storm Plan is still active.
        assertEquals("Checklists", activity.nav().currentDestination?.label)
        assertEquals(listOf("Storm Plan"), names(page(activity.findViewById(R.id.erp_list_pager))))
    }

    @Test
    fun adminArchivesPlanWithNoteByLongPress() {
        // Archiving is reached by a long press on a list row as an admin.
        val activity = startSignedIn("ada", admin = true)
        activity.findViewById<View>(R.id.dash_checklist_card).performClick()
        idleUi()
        val list = page(activity.findViewById(R.id.erp_list_pager))
        val row = rows(list).first { it.findViewById<TextView>(R.id.item_erp_text_name).text == "Flood Plan" }

        row.performLongClick()
        idleUi()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        idleUi()
        val editor = ShadowDialog.getLatestDialog() as MaterialDialog
        editor.getInputField().setText("Team did well")
        editor.getActionButton(WhichButton.POSITIVE).performClick()
        idleUi()

        val plan = TestBackend.doc("emergencyPlans/p1")!!
        assertEquals(true, plan["isArchived"])
        assertEquals("Team did well", plan["notes"])
        // The archived plan drops off the active list.
        assertEquals(listOf("Storm Plan"), names(page(activity.findViewById(R.id.erp_list_pager))))
    }

    @Test
    fun taskTapRules() {
        val activity = openPlan("ada", "Flood Plan", admin = true)
        val tasks = activity.findViewById<RecyclerView>(R.id.plan_details_recycler)

        // Someone else's task asks first; "No" leaves it open.
        tasks.findViewHolderForAdapterPosition(1)!!.itemView.performClick()   // "Count heads", Bob's
        idleUi()
        // Tapping Bob's task as Ada asks for confirmation first.
        var dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Complete unassigned task?", dialog.findViewById<TextView>(R.id.md_text_title).text)
        dialog.getActionButton(WhichButton.NEGATIVE).performClick()
        idleUi()
        assertEquals(false, TestBackend.doc("tasks/pt2")!!["isComplete"])
        // "Yes" completes it.
        tasks.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idleUi()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        idleUi()
        assertEquals(true, TestBackend.doc("tasks/pt2")!!["isComplete"])
        assertEquals(ref("users/$ada"), TestBackend.doc("tasks/pt2")!!["userCompleted"])
        // A completed task is not completed again.
        tasks.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idleUi()
        dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Task is Complete", dialog.findViewById<TextView>(R.id.md_text_title).text)
        // Three taps produced one taskLog entry: "No" writes nothing and an already completed task
        // is not logged again.
        assertEquals(1, TestBackend.collection("taskLog").size)
    }

    @Test
    fun templateTasksCannotBeCompletedAndNonAdminsGetNoAdminActions() {
        val activity = startSignedIn("bob")
        activity.findViewById<View>(R.id.dash_checklist_card).performClick()
        idleUi()
        val pager = activity.findViewById<ViewPager2>(R.id.erp_list_pager)
        // No archive dialog on a long press for a user.
        val dialogsBefore = ShadowDialog.getShownDialogs().size
        rows(page(pager))[0].performLongClick()
        idleUi()
        assertEquals(dialogsBefore, ShadowDialog.getShownDialogs().size)

        pager.currentItem = 1
        idleUi()
        page(pager).findViewHolderForAdapterPosition(1)!!.itemView.performClick()   // "Fire Drill"
        idleUi()
        assertEquals(0, menu(activity).size())   // no Activate
        // Tapping a task of a template opens an "Inactive ERP" dialog, and template task tt1 stays
        // incomplete.
        activity.findViewById<RecyclerView>(R.id.plan_details_recycler).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleUi()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Inactive ERP", dialog.findViewById<TextView>(R.id.md_text_title).text)
        assertEquals(false, TestBackend.doc("tasks/tt1")!!["isComplete"])
    }

    @Test
    fun startingAPlanWithABlankNameIsRefused() {
        // A name of only spaces counts as blank.
        val activity = startPlanFromFireDrill("   ")

        val error = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(error.findViewById<TextView>(R.id.md_text_message).text.startsWith("You must enter a title"))
        // Only the five seeded plans exist, so no plan was created.
        assertEquals(listOf("Flood Plan", "Storm Plan", "Old Plan", "Done Plan", "Other Plan").sorted(),
            TestBackend.collection("emergencyPlans").map { it["name"] as String }.sorted())
        // No alert function was called.
        assertTrue(FirebaseFunctions.calls.isEmpty())
        // The app stays on the template details screen, labelled "Plan".
        assertEquals("Plan", activity.nav().currentDestination?.label)
    }

    // --- data and helpers ---

    /** Admin: the "Fire Drill" template's Activate menu, the Teams tab of the picker, "Floor 2", Finish, then [name]. */
    private fun startPlanFromFireDrill(name: String): MainActivity {
        val activity = startSignedIn("ada", admin = true)
        activity.findViewById<View>(R.id.dash_checklist_card).performClick()
        idleUi()
        val pager = activity.findViewById<ViewPager2>(R.id.erp_list_pager)
        pager.currentItem = 1
        idleUi()
        page(pager).findViewHolderForAdapterPosition(1)!!.itemView.performClick()   // "Fire Drill"
        idleUi()
        menu(activity).performIdentifierAction(R.id.template_details_menu_activate, 0)
        idleUi()

        val sheet = ShadowDialog.getLatestDialog()
        // Tab 1 of the picker sheet lists teams; row 0 is "Floor 2", the only team seeded.
        val sheetPager = sheet.findViewById<ViewPager2>(R.id.contacts_pager)
        sheetPager.currentItem = 1
        idleUi()
        // The selection tracker acts on touch events, so a real down/up tap is sent instead of
        // performClick.
        tapRow(page(sheetPager), 0)
        sheet.findViewById<View>(R.id.sheet_holder_btn_finish).performClick()
        idleUi()
        // Finishing the picker opens the name dialog; its input becomes the plan name.
        val editor = ShadowDialog.getLatestDialog() as MaterialDialog
        editor.getInputField().setText(name)
        editor.getActionButton(WhichButton.POSITIVE).performClick()
        idleUi()
        return activity
    }

    private fun seed() {
        val db = TestBackend.db
        // tt1 and tt2 are template tasks; only tt1 has an assignee, which the plan copies keep.
        db.document("tasks/tt1").set(hashMapOf("name" to "Call 911", "description" to "Report the fire",
            "assignedUser" to ref("users/$bob"), "taskUser" to "Bob Baker", "isComplete" to false))
        db.document("tasks/tt2").set(hashMapOf("name" to "Evacuate", "isComplete" to false))
        // Local helper: all four templates share tt1 and tt2, differing only in company and
        // deactivated.
        fun template(id: String, name: String, company: String = TestBackend.COMPANY, deactivated: Boolean = false) =
            db.document("templates/$id").set(hashMapOf("companyID" to company, "name" to name, "deactivated" to deactivated,
                "tasks" to listOf(ref("tasks/tt1"), ref("tasks/tt2"))))
        template("t1", "Fire Drill")
        template("t2", "Evacuation")
        template("t3", "Retired Drill", deactivated = true)
        template("t4", "Other Drill", company = "company2")
        // "Floor 2" holds both users, so the started plan's team is Bob once Ada is taken out as
        // leader.
        db.document("userGroups/g1").set(hashMapOf("companyID" to TestBackend.COMPANY, "name" to "Floor 2",
            "users" to listOf(ref("users/$ada"), ref("users/$bob"))))

        // pt1 and pt2 are the tasks of every seeded plan: pt1 is Ada's, pt2 is Bob's.
        db.document("tasks/pt1").set(hashMapOf("name" to "Close doors", "assignedUser" to ref("users/$ada"),
            "taskUser" to "Ada Admin", "isComplete" to false))
        db.document("tasks/pt2").set(hashMapOf("name" to "Count heads", "assignedUser" to ref("users/$bob"),
            "taskUser" to "Bob Baker", "isComplete" to false))
        // isActive is always the opposite of deactivated, and Ada is the leader of every plan.
        fun plan(id: String, name: String, company: String = TestBackend.COMPANY, deactivated: Boolean = false,
                 archived: Boolean = false) =
            db.document("emergencyPlans/$id").set(hashMapOf("companyID" to company, "name" to name,
                "deactivated" to deactivated, "isArchived" to archived, "isActive" to !deactivated, "isPractice" to false,
                "tasks" to listOf(ref("tasks/pt1"), ref("tasks/pt2")), "leader" to ref("users/$ada"),
                "users" to listOf(ref("users/$ada"), ref("users/$bob"))))
        plan("p1", "Flood Plan")
        plan("p2", "Storm Plan")
        plan("p3", "Old Plan", archived = true)
        plan("p4", "Done Plan", deactivated = true)
        plan("p5", "Other Plan", company = "company2")
        // Idling stores every write before a test starts the activity.
        TestBackend.idle()
    }

    private fun openPlan(first: String, name: String, admin: Boolean = false): MainActivity {
        // The first name selects which seeded user signs in; admin is passed through to
        // startSignedIn.
        val activity = startSignedIn(first, admin)
        activity.findViewById<View>(R.id.dash_checklist_card).performClick()
        idleUi()
        // The row whose name matches is tapped; first() throws if the plan is not in the active
        // list.
        rows(page(activity.findViewById(R.id.erp_list_pager)))
            .first { it.findViewById<TextView>(R.id.item_erp_text_name).text == name }.performClick()
        idleUi()
        return activity
    }

    /** The list of the pager's current tab. */
    private fun page(pager: ViewPager2): RecyclerView {
        // ViewPager2's child 0 is its internal RecyclerView; the holder at currentItem is the
        // shown tab, whose list is generic_recycler. The holder is null until the page is laid
        // out, so callers idle after changing currentItem.
        val inner = pager.getChildAt(0) as RecyclerView
        return inner.findViewHolderForAdapterPosition(pager.currentItem)!!.itemView.findViewById(R.id.generic_recycler)
    }

    private fun search(pager: ViewPager2, text: String) {
        val inner = pager.getChildAt(0) as RecyclerView
        inner.findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
            .findViewById<SearchView>(R.id.generic_search_view).setQuery(text, false)
        idleUi()
    }

    private fun names(rv: RecyclerView) = rowTexts(rv, R.id.item_erp_text_name)

    /** A tap on a row, as the selection tracker sees it. */
    private fun tapRow(rv: RecyclerView, position: Int) {
        val row = rv.findViewHolderForAdapterPosition(position)!!.itemView
        // The row's centre, in the RecyclerView's coordinates, is the tap point.
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val now = SystemClock.uptimeMillis()
        // A down and an up at the same point 50 ms apart form one short tap; metaState 0 means no
        // modifier keys.
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        idleUi()
    }
}
