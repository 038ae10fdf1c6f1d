/*
 * Exercises MainActivity's messaging features against TestBackend: the conversation list, the
 * new-conversation picker, the chat buttons on profile and team screens, the chat screen itself,
 * and the group membership menus. setUp seeds a company, two users with Android push tokens, and a
 * signed-in user held in me. Each test then writes messageLog, messages and userGroups documents
 * directly before calling start. Helpers navigate through the NavController and treat the nav
 * host's primary child fragment as the current screen. They call idle after each step so listeners
 * and writes settle before assertions. Results are read back from the messageLog, messages and
 * notificationHistory collections, from Storage, and from the recorded FirebaseFunctions.calls.
 */
package com.elronix.crisis.ui.messages

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.elronix.crisis.MainActivity
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.TestBackend
import com.elronix.crisis.TestBackend.idle
import com.elronix.crisis.adapters.UserAdapter
import com.elronix.crisis.models.getFullName
import com.elronix.crisis.ui.contacts.UserContactsFragment
import com.elronix.crisis.ui.views.UserPickerSheetDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.hbb20.GThumb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MessagesJobsTest {
    /**
     * Only start sets this field, so nav, screen, menu, rows and send all require start to have
     * run first.
     */
    private lateinit var activity: MainActivity
    /**
     * These hold the uids returned by TestBackend.addUser. me is added last with signedIn true, so
     * the app runs as that user.
     */
    private lateinit var me: String
    private lateinit var bob: String
    private lateinit var carol: String

    @Before
    fun setUp() {
        TestBackend.reset()
        TestBackend.addCompany()
        // Bob and Carol each carry one Android token, so push payloads can be checked by token.
        bob = TestBackend.addUser("Bob", "Ray", extra = mapOf("fcmToken" to mapOf("android" to listOf("bob-token"))))
        carol = TestBackend.addUser("Carol", "Fox", extra = mapOf("fcmToken" to mapOf("android" to listOf("carol-token"))))
        me = TestBackend.addUser("Ann", "Lee", signedIn = true)
    }

    // ---- helpers

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /**
     * Logs and messages store users as DocumentReferences, so assertions compare against
     * references built the same way.
     */
    private fun ref(uid: String): DocumentReference = TestBackend.db.collection("users").document(uid)

    /**
     * The getter is evaluated on each access, so it always follows the activity created by the
     * latest start.
     */
    private val nav get() = activity.findNavController(R.id.nav_host_fragment)

    private val screen: Fragment
        get() = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!

    private fun openMessagesTab() {
        // Setting selectedItemId goes through the same listener as a tap on the bottom bar.
        activity.findViewById<BottomNavigationView>(R.id.nav_bottom_view).selectedItemId = R.id.navigation_messages
        idle()
    }

    private fun openChat(logId: String, title: String? = null) {
        // The chat is opened with the log id and an optional action bar title; the third argument
        // is always null here.
        nav.navigate(MobileNavigationDirections.actionMainOpenChat(logId, title, null))
        idle()
    }

    /**
     * The menu is read from the AppCompat action bar toolbar, so it holds the items the current
     * screen added.
     */
    private fun menu() = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu

    private fun clickMenu(id: Int) {
        // The item is asserted to exist first. Otherwise performIdentifierAction on a hidden item
        // would simply do nothing and the test would go on.
        assertNotNull(menu().findItem(id))
        menu().performIdentifierAction(id, 0)
        idle()
    }

    private fun addLog(id: String, users: List<String>, owner: String = users.first(), title: String? = null,
                       last: String? = null, secondsAgo: Long = 60, read: List<String> = emptyList()) {
        // The document is shaped the way the app reads it. The owner defaults to the first user.
        // latestTimestamp is now minus secondsAgo with nanoseconds zero. usersRead lists who has
        // seen the last message. For example, secondsAgo 3600 places a log an hour behind one with
        // the default 60, so it sorts below it.
        TestBackend.db.collection("messageLog").document(id).set(hashMapOf(
            "messageOwner" to ref(owner), "messageUsers" to users.map(::ref), "title" to title,
            "lastMessage" to last, "latestTimestamp" to Timestamp(Timestamp.now().seconds - secondsAgo, 0),
            "usersRead" to read.map(::ref)))
        idle()
    }

    private fun addMessage(logId: String, from: String, text: String, at: Calendar) {
        // add gives each message a generated id. There is no idle here, so callers that add many
        // messages idle once after the loop.
        TestBackend.db.collection("messages").add(hashMapOf(
            "fromID" to ref(from), "message" to text, "isImage" to false,
            "timeStamp" to Timestamp(at.time), "logReference" to TestBackend.db.collection("messageLog").document(logId)))
    }

    private fun log(id: String) = TestBackend.doc("messageLog/$id")

    private fun logs() = TestBackend.collection("messageLog")

    private fun rows(id: Int): List<View> {
        val rv = screen.requireView().findViewById<RecyclerView>(id)
        // Every position must already be laid out. findViewHolderForAdapterPosition returns null
        // for rows off screen, and the !! would then fail.
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** Picks users by full name in the picker sheet [host] shows, then taps Finish. */
    private fun pick(host: Fragment, vararg names: String, then: () -> Unit = {}) {
        // The idle lets the sheet, shown after a menu click, attach before its fragment manager is
        // searched.
        idle()
        val sheet = host.childFragmentManager.findFragmentByTag("UserPicker") as UserPickerSheetDialog
        // The contacts list sits several levels down in child fragment managers. generateSequence
        // walks them one level at a time and stops at a level with no children, and the first
        // UserContactsFragment found is used.
        val list = generateSequence(listOf<Fragment>(sheet)) { level -> level.flatMap { it.childFragmentManager.fragments }.ifEmpty { null } }
            .flatten().filterIsInstance<UserContactsFragment>().first()
        val adapter = list.requireView().findViewById<RecyclerView>(R.id.generic_recycler).adapter as UserAdapter
        // Each name selects the first row whose full name matches exactly, using its position as
        // the tracker key. A name with no row throws NoSuchElementException.
        names.forEach { name ->
            adapter.tracker!!.select((0 until adapter.itemCount).first { adapter.getUser(it).getFullName() == name }.toLong())
        }
        sheet.requireView().findViewById<Button>(R.id.sheet_holder_btn_finish).performClick()
        // then runs after Finish but before the final idle, so a test can act while the result of
        // Finish is still pending.
        then()
        idle()
    }

    /**
     * clear() resets every field first, so seconds and milliseconds are zero and times compare
     * exactly. d, h and m then choose the day, hour and minute within one fixed month.
     */
    private fun day(d: Int, h: Int, m: Int = 0): Calendar = Calendar.getInstance().apply { clear(); set(2024, 2, d, h, m) }

    private fun send(text: String) {
        // Nothing here asserts that a message went out, so the refusal test can reuse this helper.
        screen.requireView().findViewById<EditText>(R.id.chat_edit_compose).setText(text)
        screen.requireView().findViewById<ImageButton>(R.id.chat_btn_send).performClick()
        idle()
    }

    // ---- jobs

    @Test
    fun conversationListShowsMyLogsLiveNewestFirstFadedWhenReadAndOpensOne() {
        // Two logs include me. notMine does not and must never be listed. The read lists leave the
        // group log unread for me, since only Bob read it, and the old log read.
        addLog("old", listOf(bob, me), last = "See you", secondsAgo = 3600, read = listOf(bob, me))
        addLog("group", listOf(bob, carol, me), last = "Lunch?", secondsAgo = 60, read = listOf(bob))
        addLog("notMine", listOf(bob, carol), last = "Secret")
        start()
        openMessagesTab()

        var r = rows(R.id.generic_recycler)
        // The list is newest first by latestTimestamp: the group log at 60 s ago comes above old
        // at 3600 s. Untitled logs are titled by full names: a group lists all members including
        // me, while a one-to-one shows only the other person.
        assertEquals(listOf("Bob Ray, Carol Fox, Ann Lee", "Bob Ray"), r.map { text(it, R.id.message_log_title) })
        assertEquals(listOf("Lunch?", "See you"), r.map { text(it, R.id.message_log_last_message) })
        // The avatar shows the member count for a group and the other person's initials for a
        // one-to-one.
        assertEquals(listOf("3", "BR"), r.map { it.findViewById<GThumb>(R.id.message_log_avatar).initials })
        assertEquals(ContextCompat.getColor(activity, R.color.textDark), r[0].findViewById<TextView>(R.id.message_log_title).currentTextColor)
        assertEquals(ContextCompat.getColor(activity, R.color.textDarkFaded), r[1].findViewById<TextView>(R.id.message_log_title).currentTextColor)

        // A log written while the list is showing appears at the top without reopening the tab.
        addLog("new", listOf(carol, me), last = "Hello", secondsAgo = 0)
        r = rows(R.id.generic_recycler)
        assertEquals(listOf("Carol Fox", "Bob Ray, Carol Fox, Ann Lee", "Bob Ray"), r.map { text(it, R.id.message_log_title) })

        // Tapping a row opens the chat with that row's log id, and the row's title becomes the
        // action bar title.
        r[2].performClick()
        idle()
        assertEquals(R.id.navigation_chat, nav.currentDestination!!.id)
        assertEquals("old", nav.currentBackStackEntry!!.arguments!!.getString("messageLogId"))
        assertEquals("Bob Ray", activity.supportActionBar!!.title)
    }

    @Test
    fun newConversationPickerCreatesTheLogWithMeAndOpensItsChat() {
        start()
        openMessagesTab()
        clickMenu(R.id.messages_menu_new_conversation)
        // Users are picked in the order Carol, then Bob.
        pick(screen, "Carol Fox", "Bob Ray")

        // Exactly one log is created. It is owned by me, holds the picked users plus me once (size
        // 3), and has no title. The action bar title lists the picked names in pick order, without
        // mine.
        val created = logs().single()
        assertEquals(ref(me), created["messageOwner"])
        assertEquals(setOf(ref(carol), ref(bob), ref(me)), (created["messageUsers"] as List<*>).toSet())
        assertEquals(3, (created["messageUsers"] as List<*>).size)
        assertNull(created["title"])
        assertEquals(R.id.navigation_chat, nav.currentDestination!!.id)
        assertEquals("Carol Fox, Bob Ray", activity.supportActionBar!!.title)
    }

    @Test
    fun leavingMessagesWhileANewConversationIsMadeKeepsItAndOpensNoChat() {
        start()
        openMessagesTab()
        clickMenu(R.id.messages_menu_new_conversation)
        // Back is pressed after Finish but before any idle. Pending nav-host transactions are run
        // so the screen leaves Messages while the log is still being created.
        pick(screen, "Bob Ray") {
            activity.onBackPressed()
            activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.executePendingTransactions()
        }
        // The log is still written, but navigation stays on the dashboard instead of moving to the
        // chat.
        assertEquals(setOf(ref(bob), ref(me)), (logs().single()["messageUsers"] as List<*>).toSet())
        assertEquals(R.id.navigation_dashboard, nav.currentDestination!!.id)
    }

    @Test
    fun pickingATeamWithNoMembersAlongsideAUserStillStartsTheChat() {
        // A team with an empty users list is stored so it shows on the picker's teams page.
        TestBackend.db.collection("userGroups").document("empty").set(hashMapOf("name" to "New Team",
            "companyID" to TestBackend.COMPANY, "users" to emptyList<DocumentReference>()))
        start()
        openMessagesTab()
        clickMenu(R.id.messages_menu_new_conversation)
        val sheet = screen.childFragmentManager.findFragmentByTag("UserPicker") as UserPickerSheetDialog
        val pager = sheet.requireView().findViewById<ViewPager2>(R.id.contacts_pager)
        // Page 1 is the teams page. ViewPager2's child 0 is its inner RecyclerView, and the holder
        // at position 1 contains that page's list.
        pager.currentItem = 1
        idle()
        val teams = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<RecyclerView>(R.id.generic_recycler)
        val row = teams.findViewHolderForAdapterPosition(0)!!.itemView
        // The first team row is selected with a raw DOWN/UP pair, 50 ms apart and 10 px inside its
        // corner, so the selection goes through the list's touch handling.
        val now = SystemClock.uptimeMillis()
        teams.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.left + 10f, row.top + 10f, 0))
        teams.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.left + 10f, row.top + 10f, 0))
        // The pager returns to page 0 so pick finds the users list.
        pager.currentItem = 0
        pick(screen, "Bob Ray")

        // The empty team adds no one. The log holds only Bob and me, and the chat still opens.
        assertEquals(setOf(ref(bob), ref(me)), (logs().single()["messageUsers"] as List<*>).toSet())
        assertEquals(R.id.navigation_chat, nav.currentDestination!!.id)
    }

    @Test
    fun profileChatOpensTheOneToOneWithExactlyUsTwoCreatingItOnlyOnce() {
        // An existing group containing both users must not be taken as the one-to-one.
        addLog("group", listOf(bob, carol, me), secondsAgo = 10)
        start()
        fun chatFromProfile(): String {
            // Bob's profile is opened by his user document path. The chat button on it opens the
            // chat screen, whose log id is returned.
            nav.navigate(MobileNavigationDirections.actionMainOpenProfile(ref(bob).path))
            idle()
            screen.requireView().findViewById<ImageButton>(R.id.profile_button_chat).performClick()
            idle()
            assertEquals(R.id.navigation_chat, nav.currentDestination!!.id)
            return nav.currentBackStackEntry!!.arguments!!.getString("messageLogId")!!
        }
        val first = chatFromProfile()
        assertTrue(first != "group")
        // A newly created one-to-one lists Bob first, then me.
        assertEquals(listOf(ref(bob), ref(me)), log(first)!!["messageUsers"])
        // Popping to the dashboard, which stays on the stack, clears the profile and chat, so the
        // second run starts from the same place.
        nav.popBackStack(R.id.navigation_dashboard, false)
        idle()
        // The second visit reuses the first log, so only group and that log exist.
        assertEquals(first, chatFromProfile())
        assertEquals(2, logs().size)
    }

    @Test
    fun teamChatAndTeamRowChatOpenTheirConversations() {
        val team = TestBackend.db.collection("userGroups").document("team1")
        // team1 includes me. Its chat log must take the team name as title and list members in
        // team order.
        team.set(hashMapOf("name" to "Night Shift", "companyID" to TestBackend.COMPANY, "users" to listOf(ref(bob), ref(carol), ref(me))))
        idle()
        start()
        // The team users screen receives the team path, its name and the member paths.
        nav.navigate(MobileNavigationDirections.actionMainOpenTeamUsers(team.path, "Night Shift",
            arrayOf(ref(bob).path, ref(carol).path, ref(me).path)))
        idle()
        screen.requireView().findViewById<ImageButton>(R.id.team_button_chat).performClick()
        idle()
        val teamLog = nav.currentBackStackEntry!!.arguments!!.getString("messageLogId")!!
        assertEquals("Night Shift", log(teamLog)!!["title"])
        assertEquals(listOf(ref(bob), ref(carol), ref(me)), log(teamLog)!!["messageUsers"])

        // Popping returns to the team users screen. Bob's own row chat button opens a one-to-one
        // holding exactly Bob and me.
        nav.popBackStack()
        idle()
        val bobRow = rows(R.id.team_users_recycler).first { text(it, R.id.list_contact_text_name).contains("Bob") }
        bobRow.findViewById<ImageButton>(R.id.team_button_chat).performClick()
        idle()
        val oneToOne = nav.currentBackStackEntry!!.arguments!!.getString("messageLogId")!!
        assertEquals(listOf(ref(bob), ref(me)), log(oneToOne)!!["messageUsers"])
    }

    @Test
    fun chatOfATeamImNotInIsOursWithMeNotTheMembersOwnAndMadeOnce() {
        val team = TestBackend.db.collection("userGroups").document("team2")
        // team2 excludes me. A log titled Day Shift with only Bob and Carol already exists and
        // must not be reused.
        team.set(hashMapOf("name" to "Day Shift", "companyID" to TestBackend.COMPANY, "users" to listOf(ref(bob), ref(carol))))
        addLog("theirs", listOf(bob, carol), title = "Day Shift")
        start()
        fun teamChat(): String {
            nav.navigate(MobileNavigationDirections.actionMainOpenTeamUsers(team.path, "Day Shift", arrayOf(ref(bob).path, ref(carol).path)))
            idle()
            screen.requireView().findViewById<ImageButton>(R.id.team_button_chat).performClick()
            idle()
            return nav.currentBackStackEntry!!.arguments!!.getString("messageLogId")!!
        }
        val first = teamChat()
        // The team chat log lists the team members followed by me.
        assertEquals(listOf(ref(bob), ref(carol), ref(me)), log(first)!!["messageUsers"])
        nav.popBackStack(R.id.navigation_dashboard, false)
        idle()
        // A second visit finds the same log, so only theirs and ours exist.
        assertEquals(first, teamChat())
        assertEquals(2, logs().size)
    }

    @Test
    fun chatShowsTheNewest50LiveOldestFirstWithDaySpacersAndLeavingMarksItRead() {
        // Bob has read the last message, so leaving the chat must add me to usersRead.
        addLog("l1", listOf(bob, me), last = "m48", read = listOf(bob))
        // The log gets 51 messages: one on day 8, one on day 9, and 49 on day 10, one minute apart
        // from 8:00. With only the newest 50 loaded, too old is dropped and the list starts at
        // yesterday.
        addMessage("l1", bob, "too old", day(8, 9))
        addMessage("l1", bob, "yesterday", day(9, 9))
        for (i in 0 until 49) addMessage("l1", if (i % 2 == 0) bob else me, "m$i", day(10, 8, i))
        idle()
        start()
        openMessagesTab()
        rows(R.id.generic_recycler)[0].performClick()
        idle()

        val rv = screen.requireView().findViewById<RecyclerView>(R.id.chat_recycler_view)
        val adapter = rv.adapter!!
        // Each call binds a new holder of view type 0 at pos, so any position can be inspected
        // without scrolling.
        fun row(pos: Int) = adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, pos) }.itemView
        assertEquals(50, adapter.itemCount)
        assertEquals(listOf("yesterday", "m0", "m1"), (0..2).map { text(row(it), R.id.chat_text_message) })
        // The time label shows on the first message and on the first message of a new day (m0),
        // and is hidden for m1, which shares m0's day.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), (0..2).map { row(it).findViewById<View>(R.id.chat_text_time).visibility })
        // At 9:00 on day 10 this message is newer than m48 at 8:48, so it lands at the end. The
        // window stays at 50: yesterday drops out and m0 becomes first.
        addMessage("l1", bob, "Are you safe?", day(10, 9))
        idle()
        assertEquals(listOf("m0", "Are you safe?"), listOf(0, 49).map { text(row(it), R.id.chat_text_message) })

        // Leaving the chat appends me to usersRead after Bob, and the list then shows that log
        // faded.
        nav.popBackStack()
        idle()
        assertEquals(listOf(ref(bob), ref(me)), log("l1")!!["usersRead"])
        val title = rows(R.id.generic_recycler)[0].findViewById<TextView>(R.id.message_log_title)
        assertEquals(ContextCompat.getColor(activity, R.color.textDarkFaded), title.currentTextColor)
    }

    @Test
    fun sendingByButtonOrKeyboardStoresTheMessageUpdatesTheLogAndNotifiesTheOthers() {
        addLog("l1", listOf(bob, me))
        start()
        openChat("l1", "Bob Ray")
        send("Hello Bob")
        val rv = screen.requireView().findViewById<RecyclerView>(R.id.chat_recycler_view)
        // The log had no messages, so position 0 is the one just sent.
        assertEquals("Hello Bob", text(rv.findViewHolderForAdapterPosition(0)!!.itemView, R.id.chat_text_message))
        assertEquals("", screen.requireView().findViewById<EditText>(R.id.chat_edit_compose).text.toString())
        // The single stored message names me as sender, is not an image, and points at the log.
        val sent = TestBackend.collection("messages").single()
        assertEquals(listOf(ref(me), "Hello Bob", false, TestBackend.db.document("messageLog/l1")),
            listOf(sent["fromID"], sent["message"], sent["isImage"], sent["logReference"]))
        assertTrue(sent["timeStamp"] is Timestamp)
        assertEquals("Hello Bob", log("l1")!!["lastMessage"])
        // usersRead is reset to me alone, and latestTimestamp is at least the message's timeStamp.
        assertEquals(listOf(ref(me)), log("l1")!!["usersRead"])
        assertTrue((log("l1")!!["latestTimestamp"] as Timestamp) >= sent["timeStamp"] as Timestamp)
        // One history entry is written. It is addressed to the other members only and references
        // the log.
        val history = TestBackend.collection("notificationHistory").single()
        assertEquals(listOf("Ann Lee has sent a message.", listOf(ref(bob)), TestBackend.db.document("messageLog/l1")),
            listOf(history["message"], history["users"], history["reference"]))
        // One callable function call carries the title, the text, the log id and the other
        // members' Android tokens. Carol is not in l1, so her token is absent.
        val push = FirebaseFunctions.calls.single()
        assertEquals("sendMessageNotification", push.name)
        assertEquals(mapOf("title" to "Ann Lee has sent a message.", "message" to "Hello Bob", "messageReference" to "l1",
            "androidTokens" to listOf("bob-token")), push.data)

        val compose = screen.requireView().findViewById<EditText>(R.id.chat_edit_compose)
        // IME_ACTION_SEND on the compose field sends just as the button does.
        compose.setText("By keyboard")
        compose.onEditorAction(EditorInfo.IME_ACTION_SEND)
        idle()
        assertEquals("By keyboard", log("l1")!!["lastMessage"])
        assertEquals(2, TestBackend.collection("messages").size)
    }

    @Test
    fun leavingAfterReplyingKeepsTheReplyUnreadForTheOthers() {
        // Bob had read the log before my reply. After leaving, usersRead is only me: leaving adds
        // me but does not bring Bob back.
        addLog("l1", listOf(bob, me), read = listOf(bob))
        start()
        openChat("l1", "Bob Ray")
        send("On my way")
        nav.popBackStack()
        idle()
        assertEquals(listOf(ref(me)), log("l1")!!["usersRead"])
    }

    @Test
    fun nothingIsSentWithoutTextOrBeforeTheLogHasLoadedOrWhenItIsGone() {
        addLog("l1", listOf(bob, me))
        start()
        nav.navigate(MobileNavigationDirections.actionMainOpenChat("l1", "Bob Ray", null))
        // Only pending fragment transactions are run, with no idle, so the chat shows before its
        // log has loaded and this send must do nothing.
        activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.executePendingTransactions()
        send("Too early")
        // Empty and whitespace-only texts are ignored.
        send("")
        send("   ")
        // A chat for a log id with no document cannot send either. Through all of this the send
        // button is left enabled.
        openChat("gone")
        send("Hello?")
        assertTrue(TestBackend.collection("messages").isEmpty())
        assertTrue(FirebaseFunctions.calls.isEmpty())
        assertTrue(screen.requireView().findViewById<ImageButton>(R.id.chat_btn_send).isEnabled)
    }

    @Test
    fun groupMessageIsTitledAsGroupAndNotifiesOnlyOnlineMembersWithTokens() {
        val dan = TestBackend.addUser("Dan", "Cole")
        // Dan has no token and Eve is offline, so neither should be notified.
        val eve = TestBackend.addUser("Eve", "Hart", extra = mapOf("isOffline" to true, "fcmToken" to mapOf("android" to listOf("eve-token"))))
        // me is signed in again by email before the activity starts.
        TestBackend.signIn("ann@example.com")
        addLog("g", listOf(bob, dan, eve, me), title = "Crew")
        start()
        openChat("g", "Crew")
        send("Status?")
        val history = TestBackend.collection("notificationHistory").single()
        // A titled log prefixes the title with Group. Only Bob appears in the history users and
        // push tokens; me is never a recipient.
        assertEquals("Group: Ann Lee has sent a message.", history["message"])
        assertEquals(listOf(ref(bob)), history["users"])
        assertEquals(listOf("bob-token"), (FirebaseFunctions.calls.single().data as Map<*, *>)["androidTokens"])
    }

    @Test
    fun mediaButtonPicksAnImageThatCanBeRemovedAndSendsItToStorage() {
        addLog("l1", listOf(bob, me))
        start()
        openChat("l1")
        val view = screen.requireView()
        // An 8x8 bitmap compressed to JPEG gives real image bytes for the content resolver to
        // serve.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val uri = Uri.parse("content://media/external/images/1")
        fun pickImage() {
            // The stream is registered again on each pick because a ByteArrayInputStream is used
            // up once read.
            shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg))
            view.findViewById<ImageButton>(R.id.chat_btn_media).performClick()
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            assertEquals("image/*", picker.intent.type)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            idle()
        }
        pickImage()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.chat_attachment_layout).visibility)
        assertNotNull(view.findViewById<ImageView>(R.id.chat_attachment_single_image).drawable)
        // Deleting the attachment hides the attachment area.
        view.findViewById<ImageButton>(R.id.chat_attachment_btn_single_image_delete).performClick()
        assertEquals(View.GONE, view.findViewById<View>(R.id.chat_attachment_layout).visibility)

        pickImage()
        view.findViewById<ImageButton>(R.id.chat_btn_send).performClick()
        // past the chat's 250 ms scroll delay and the spinner's minimum show time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The message id is needed for the Storage path messages/<log id>/<message id>.jpeg.
        var msgId = ""
        TestBackend.db.collection("messages").get().addOnSuccessListener { msgId = it.documents.single().id }
        idle()
        // An image message is stored with isImage true, and the log's lastMessage becomes Image
        // sent.
        assertEquals(true, TestBackend.collection("messages").single()["isImage"])
        assertEquals("Image sent", log("l1")!!["lastMessage"])
        assertEquals(View.GONE, view.findViewById<View>(R.id.chat_attachment_layout).visibility)
        var stored: Uri? = null
        FirebaseStorage.getInstance().reference.child("messages/l1/$msgId.jpeg").downloadUrl.addOnSuccessListener { stored = it }
        idle()
        // The download URL points at a file path here, and a non-zero length shows the bytes were
        // uploaded.
        assertTrue(File(stored!!.path!!).length() > 0)
        val rv = view.findViewById<RecyclerView>(R.id.chat_recycler_view)
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        // The sent row's loading bar is hidden once its image has loaded.
        assertEquals(View.GONE, row.findViewById<View>(R.id.chat_image_loading_bar).visibility)
    }

    @Test
    fun aRowReusedBeforeItsImageArrivesKeepsShowingNoImage() {
        addLog("l1", listOf(bob, me))
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        FirebaseStorage.getInstance().reference.child("messages/l1/img.jpeg").putBytes(jpeg)
        // The image message is the oldest, so with 20 text messages after it, position 0 is the
        // image and position 20 is m19.
        TestBackend.db.collection("messages").document("img").set(hashMapOf("fromID" to ref(bob), "message" to "", "isImage" to true,
            "timeStamp" to Timestamp(day(9, 9).time), "logReference" to TestBackend.db.collection("messageLog").document("l1")))
        for (i in 0 until 20) addMessage("l1", bob, "m$i", day(10, 8, i))
        idle()
        start()
        openChat("l1")
        val rv = screen.requireView().findViewById<RecyclerView>(R.id.chat_recycler_view)
        val adapter = rv.adapter!!
        val row = rv.findViewHolderForAdapterPosition(20)!!
        val other = rv.findViewHolderForAdapterPosition(19)!!
        fun image(h: RecyclerView.ViewHolder) = h.itemView.findViewById<ImageView>(R.id.chat_image)
        // Scrolling binds an on-screen row to the image message, then to a text message before the image comes
        adapter.bindViewHolder(row, 0)
        // row is rebound to m19 before its image load finishes, and other is then bound to the
        // image message.
        adapter.bindViewHolder(row, 20)
        adapter.bindViewHolder(other, 0)
        // The image arrives outside the main looper, so the test polls for up to 10 s, idling and
        // sleeping 5 ms, until other gets its drawable.
        val end = System.currentTimeMillis() + 10_000
        while (image(other).drawable == null && System.currentTimeMillis() < end) { idle(); Thread.sleep(5) }
        assertNotNull(image(other).drawable)
        // Once other has its image, row must still show m19 and no drawable, so a late image never
        // lands on a rebound row.
        assertEquals("m19", text(row.itemView, R.id.chat_text_message))
        assertNull(image(row).drawable)
    }

    @Test
    fun ownerAddsAndRemovesMembersThenDeletesTheConversation() {
        // me owns g, so the owner's menu has no leave group item.
        addLog("g", listOf(me, bob), owner = me, title = "Planning")
        start()
        openMessagesTab()
        rows(R.id.generic_recycler)[0].performClick()
        idle()
        assertNull(menu().findItem(R.id.chat_menu_leave_group))

        clickMenu(R.id.chat_menu_add_users)
        pick(screen, "Carol Fox")
        // Added users are appended after the existing members.
        assertEquals(listOf(ref(me), ref(bob), ref(carol)), log("g")!!["messageUsers"])

        clickMenu(R.id.chat_menu_remove_users)
        pick(screen, "Bob Ray")
        // Removing a member keeps the rest in their order.
        assertEquals(listOf(ref(me), ref(carol)), log("g")!!["messageUsers"])

        // Deleting removes the log document and returns to the messages list.
        clickMenu(R.id.chat_menu_delete_conversation_group)
        assertNull(log("g"))
        assertEquals(R.id.navigation_messages, nav.currentDestination!!.id)
    }

    @Test
    fun memberLeavesTheGroup() {
        // Bob owns this group and me is a member. The menu has no delete item, and leaving removes
        // only me, keeps the rest in order, and returns to the dashboard.
        addLog("g", listOf(bob, me, carol), owner = bob, title = "Planning")
        start()
        openChat("g", "Planning")
        assertNull(menu().findItem(R.id.chat_menu_delete_conversation_group))
        clickMenu(R.id.chat_menu_leave_group)
        assertEquals(listOf(ref(bob), ref(carol)), log("g")!!["messageUsers"])
        assertEquals(R.id.navigation_dashboard, nav.currentDestination!!.id)
    }
}
