/*
 * Runs the call feature end to end on Robolectric against TestBackend and the RtcEngine class the
 * tests drive. setUp seeds three users, signs Ann in and grants the call permissions. Calls are
 * placed through the real screens, and the resulting AgoraActivity intent is delivered through a
 * Parcel. openCallScreen then waits until the call document holds Ann's entry. Guests are
 * simulated by writing their entry into call/<channel> and invoking the engine handler's join,
 * video and offline callbacks. Every activity and service built is recorded, so tearDown can close
 * them and then clear the snapshot listener and the engine.
 */
package com.elronix.crisis.ui.agora

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.telecom.Connection
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavDirections
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.elronix.crisis.MainActivity
import com.elronix.crisis.MobileNavigationDirections
import com.elronix.crisis.R
import com.elronix.crisis.TestBackend
import com.elronix.crisis.adapters.UserAdapter
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.models.User
import com.elronix.crisis.services.CallService
import com.elronix.crisis.services.MyFirebaseMessagingService
import com.elronix.crisis.services.call.MyConnectionService
import com.elronix.crisis.ui.contacts.ContactsPagerFragment
import com.elronix.crisis.ui.contacts.UserContactsFragment
import com.elronix.crisis.ui.views.AgoraRemoteViewHolder
import com.elronix.crisis.ui.views.UserPickerSheetDialog
import com.elronix.crisis.utils.PreferencesHelper
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.functions.FirebaseFunctions
import com.hbb20.GThumb
import io.agora.rtc.RtcEngine
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Base64

/** Telecom refusing the app's incoming call, as it does where the account may not take calls. */
@Implements(TelecomManager::class)
class RefusingTelecomManager : ShadowTelecomManager() {
    @Implementation
    override fun addNewIncomingCall(phoneAccount: PhoneAccountHandle?, extras: Bundle?) {
        throw SecurityException("This PhoneAccountHandle is not enabled for this user!")
    }
}

/**
 * Calls (issue 12): making a call from a profile, a team or the dashboard's meeting sheet, the
 * in-call and host controls, and receiving a call, through the Agora stand-in.
 * Ann is signed in; Bob and Cat are colleagues with push tokens.
 */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    /**
     * Holds the company logo file and is emptied after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Every activity controller built, closed in reverse order in tearDown.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * Service controllers, destroyed in tearDown. A test that destroys one itself removes it from
     * this list first.
     */
    private val services = mutableListOf<ServiceController<*>>()
    /**
     * The MainActivity controller that startMain built last. Some tests pause and resume it.
     */
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var ann: String
    private lateinit var bob: String
    private lateinit var cat: String
    /**
     * Agora ids read from each user's agoraID field. The call document keys each participant's
     * entry by the string form of that id.
     */
    private var annId = 0
    private var bobId = 0
    private var catId = 0

    @Before
    fun setUp() {
        TestBackend.reset()
        // Drops any engine an earlier test left, so getCurrent() starts as null.
        RtcEngine.destroy()
        // Reset because AppManager keeps this flag across tests.
        AppManager.hasUserExplicitlyEnteredBackgroundMode = false
        TestBackend.addCompany()
        ann = TestBackend.addUser("Ann", "Lee")
        // Bob's voIPToken is one string and Cat's is a list of two. The invites below show both
        // forms ending up in one tokens list.
        bob = TestBackend.addUser("Bob", "Young", extra = mapOf("fcmToken" to mapOf("android" to listOf("bob-phone")), "voIPToken" to "bob-voip"))
        cat = TestBackend.addUser("Cat", "Adams", extra = mapOf("fcmToken" to mapOf("android" to listOf("cat-phone")),
            "voIPToken" to listOf("cat-ios-1", "cat-ios-2")))
        annId = agoraId(ann); bobId = agoraId(bob); catId = agoraId(cat)
        TestBackend.signIn("ann@example.com")
        // Granted up front so call screens join without a permission prompt. Two tests deny them
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS)
    }

    @After
    fun tearDown() {
        // Reverse order closes later screens, such as the call screen, before the MainActivity
        // under them. runCatching lets the rest close when one is already destroyed.
        controllers.asReversed().forEach { runCatching { it.close() } }
        services.forEach { runCatching { it.destroy() } }
        // Without this, the listener on the call document would keep receiving the next test's
        // writes.
        AppManager.agoraManager?.callSnapshotListener?.remove()
        RtcEngine.destroy()
        // Lets work queued by the closes finish before the next test resets the backend.
        TestBackend.idle()
    }

    // ---- Make a call -------------------------------------------------------------------------

    @Test
    fun voiceCallFromAProfile() {
        // Writes the logo bytes to a real file so that the URI stored below points at a readable
        // image.
        val logo = tmp.newFile("logo.png").apply { writeBytes(Base64.getDecoder().decode(PNG)) }
        PreferencesHelper(app).companyPhotoUrl = Uri.fromFile(logo).toString() // as sign-in stores it
        val intent = callFromProfile(video = false)
        // The app chooses the channel id, and every later lookup in this test uses it.
        val channel = intent.getStringExtra("cs-key-channel")!!
        val call = TestBackend.doc("call/$channel")!!
        assertEquals(annId.toLong(), call["hostID"])
        assertEquals(channel, call["channelId"])
        assertEquals(false, call["isVideo"])
        // Only the started log exists before anyone joins.
        assertEquals(listOf("started"), TestBackend.collection("callLog").map { it["logType"] })
        // The invite is a recorded invocation of the "call" function, and single() also proves it
        // ran only once.
        val invite = FirebaseFunctions.calls.single { it.name == "call" }.data as Map<*, *>
        assertEquals(listOf("bob-phone"), invite["androidTokens"])
        assertEquals(listOf("bob-voip"), invite["tokens"])
        assertEquals(listOf(channel, "Ann Lee", false), listOf(invite["channel"], invite["caller"], invite["isVideo"]))

        val screen = openCallScreen(intent)
        val engine = RtcEngine.getCurrent()
        assertEquals(channel, engine.channel)
        // Ann joins under her own agoraID.
        assertEquals(annId, engine.uid)
        assertFalse(engine.isVideoEnabled)
        assertEquals("Hosting Call", screen.text(R.id.agora_text_title))
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.loading_splash).visibility)
        // Initials of the caller, first name then last.
        assertEquals("AL", screen.findViewById<GThumb>(R.id.local_video_view_avatar).initials)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.agora_recycler_audio).visibility)
        // On joining, the host writes her own entry, unmuted.
        assertEquals(mapOf("isMute" to false), entry(channel, annId))
        // The logo loads off the main thread, so the test polls for it.
        waitFor("the company logo") { screen.findViewById<ImageView>(R.id.agora_image_company_logo).drawable != null }

        // Bob's entry plus the engine's join callback make him a participant.
        joins(bobId, channel)
        // The audio list shows the host first, then the guest.
        assertEquals(listOf("Ann", "Bob"), audioList(screen).map { it.firstName })
        assertEquals("Bob Young has joined the call.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoCallFromATeamShowsTheGuestsTile() {
        // A team call invites both members.
        val intent = callTeam(video = true)
        val channel = intent.getStringExtra("cs-key-channel")!!
        val invite = FirebaseFunctions.calls.single { it.name == "call" }.data as Map<*, *>
        assertEquals(listOf("bob-phone", "cat-phone"), invite["androidTokens"])
        // Bob's single token comes before Cat's two, in member order.
        assertEquals(listOf("bob-voip", "cat-ios-1", "cat-ios-2"), invite["tokens"])
        assertEquals(true, invite["isVideo"])
        assertEquals(true, TestBackend.doc("call/$channel")!!["isVideo"])

        val screen = openCallScreen(intent)
        val engine = RtcEngine.getCurrent()
        assertTrue(engine.isVideoEnabled)
        // The local preview canvas uses uid 0, and its view is the first child of the local
        // container.
        assertEquals(0, engine.localCanvas.uid)
        assertSame(engine.localCanvas.view, screen.findViewById<ViewGroup>(R.id.local_video_view_container).getChildAt(0))
        // video = true also reports Bob's first decoded frame, which puts him on a tile.
        joins(bobId, channel, video = true)
        // The first remote tile, whose tag holds the Agora id it shows.
        val tile = screen.findViewById<AgoraRemoteViewHolder>(R.id.agora_remote_holder_1)
        // The name fills in after Bob's profile loads, so the test polls for it.
        waitFor("Bob's name on his tile") { tile.findViewById<TextView>(R.id.view_remote_video_text_name).text.toString() == "Bob Young" }
        assertEquals(bobId.toString(), tile.tag)
        assertEquals(View.VISIBLE, tile.visibility)
        assertTrue(engine.remoteCanvases.containsKey(bobId))
    }

    @Test
    fun meetingSheetCallsThePickedUsers() {
        val dashboard = startMain()
        val card = dashboard.findViewById<View>(R.id.dash_meeting_card)
        // The card gets its click listener only once the dashboard has loaded.
        waitFor("the dashboard") { card.hasOnClickListeners() }
        card.performClick()
        // The meeting sheet is the latest dialog, and its start button opens the user picker.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bottom_meeting_layout_start_voip).performClick()
        TestBackend.idle()
        // The nav host's current fragment hosts the picker in its child fragment manager.
        val fragment = dashboard.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.first()
        pick(fragment.childFragmentManager, "Cat")
        val intent = nextStarted(AgoraActivity::class.java)
        val invite = FirebaseFunctions.calls.single { it.name == "call" }.data as Map<*, *>
        assertEquals(listOf("cat-phone"), invite["androidTokens"])
        assertEquals(listOf("cat-ios-1", "cat-ios-2"), invite["tokens"])
        // The voice button gives a voice invite.
        assertEquals(false, invite["isVideo"])
        // The picked users reach the call screen as a parcelable list, read back after the Parcel
        // round trip.
        val invited = delivered(intent).extras!!.getParcelableArrayList<User>("INVITED_USERS")!!
        assertEquals(listOf("Cat Adams"), invited.map { "${it.firstName} ${it.lastName}" })
    }

    @Test
    fun aFirstCallAsksForThePermissionsThenJoins() {
        // All three are denied, so the call screen must ask before joining.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS)
        val intent = callFromProfile(video = false)
        // Built directly rather than with openCallScreen, which would wait for a connection that
        // cannot come yet.
        val screen = Robolectric.buildActivity(AgoraActivity::class.java, delivered(intent)).setup().also { controllers += it }.get()
        TestBackend.idle()
        // Only RECORD_AUDIO is requested for a voice call.
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(screen).lastRequestedPermission.requestedPermissions)
        assertNull(RtcEngine.getCurrent())
        // Engine creations so far, so that only those the grant causes are counted.
        val created = RtcEngine.getCreateCount()

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS)
        // Answers the prompt as the system would, with the grant already applied to the app.
        screen.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        TestBackend.idle()
        // After the grant the screen rejoins after a delay, and 1.5 s of looper time lets that
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)) // the rejoin "workaround"
        waitFor("the call to connect") { screen.chronometerView != null }
        // The grant leads to exactly two engine creations.
        assertEquals(created + 2, RtcEngine.getCreateCount())
        assertEquals(intent.getStringExtra("cs-key-channel"), RtcEngine.getCurrent().channel)
    }

    @Test
    fun aRefusedPermissionClosesTheCallScreenWithoutAskingAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS)
        val screen = Robolectric.buildActivity(AgoraActivity::class.java, delivered(callFromProfile(video = false))).setup().also { controllers += it }.get()
        TestBackend.idle()
        // The request from the first prompt, kept to check that no second prompt replaces it.
        val asked = shadowOf(screen).lastRequestedPermission

        screen.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        TestBackend.idle()
        // The same object means the denial was not followed by another request.
        assertSame(asked, shadowOf(screen).lastRequestedPermission)
        assertTrue(screen.isFinishing)
        assertNull(RtcEngine.getCurrent())
    }

    // ---- In-call controls --------------------------------------------------------------------

    @Test
    fun inCallControlsChangeTheEngineAndMyEntry() {
        val intent = callFromProfile(video = true)
        val channel = intent.getStringExtra("cs-key-channel")!!
        val screen = openCallScreen(intent)
        val engine = RtcEngine.getCurrent()

        val mic = screen.findViewById<ImageButton>(R.id.btn_mic_toggle)
        mic.performClick()
        // The mute shows on the engine, on the button's tag and in Ann's entry, which is written
        // asynchronously.
        waitFor("my mute") { engine.isLocalAudioMuted && mic.tag == "mic-off" && entry(channel, annId)?.get("isMute") == true }
        mic.performClick()
        waitFor("my unmute") { !engine.isLocalAudioMuted && mic.tag == "mic-on" && entry(channel, annId)?.get("isMute") == false }

        val speaker = screen.findViewById<ImageButton>(R.id.btn_speakerphone_toggle)
        // The speakerphone starts on.
        assertTrue(engine.isSpeakerphoneEnabled)
        speaker.performClick()
        assertFalse(engine.isSpeakerphoneEnabled)
        assertEquals("speakerphone-off", speaker.tag)

        // The camera toggle shows only in video calls, as the voice/video switch test also checks.
        val camera = screen.findViewById<ImageButton>(R.id.btn_local_video_toggle)
        assertEquals(View.VISIBLE, camera.visibility)
        camera.performClick()
        assertFalse(engine.isLocalVideoEnabled)
        assertEquals("video-off", camera.tag)
        // Turning the camera off shows the no-video overlay over the local preview.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.local_video_view_container_no_video_overlay).visibility)
    }

    @Test
    fun backgroundModeKeepsTheCallInCallServiceUntilReturnToCall() {
        val intent = callFromProfile(video = false)
        // MainActivity goes to the background before the call screen opens over it.
        main.pause()
        val first = openCallScreen(intent)
        val engine = RtcEngine.getCurrent()
        first.findViewById<View>(R.id.agora_btn_background_mode).performClick()
        assertTrue(first.isFinishing)
        // The call stays up: the engine is still in the channel, with remote video muted while no
        // screen shows it.
        assertTrue(engine.isInChannel && engine.isAllRemoteVideoMuted)
        // The background button asked for CallService to start, and the service is started here
        // from that intent.
        val service = startCallService()
        val notification = shadowOf(service).lastForegroundNotification
        // CallService holds the call in the foreground with this notification.
        assertEquals("Ongoing Call", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Ann Lee", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The finishing call screen is closed before MainActivity returns.
        controllers.last().close()

        main.resume()
        TestBackend.idle()
        // When MainActivity resumes while a call runs in the background, it shows a return button.
        val back = main.get().findViewById<View>(R.id.main_btn_return_to_call)
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        val screen = openCallScreen(nextStarted(AgoraActivity::class.java))
        // Reopening the call screen stops the service and removes its foreground notification.
        waitFor("CallService to stop") { shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf }
        // The same engine carries on, without a new join.
        assertSame(engine, RtcEngine.getCurrent())
        assertFalse(engine.isAllRemoteVideoMuted)
        assertEquals("Hosting Call", screen.text(R.id.agora_text_title))
    }

    @Test
    fun hangingUpEndsTheCallAndTellsWhoNeverJoined() {
        val intent = callTeam(video = false)
        val channel = intent.getStringExtra("cs-key-channel")!!
        val screen = openCallScreen(intent)
        val engine = RtcEngine.getCurrent()
        // Only Bob joins, and Cat never answers.
        joins(bobId, channel)
        screen.tapHangUp()
        // Three logs are expected: started, Cat's missed, and ended.
        waitFor("the call to end") { screen.isFinishing && TestBackend.collection("callLog").size == 3 }
        assertFalse(engine.isInChannel)
        assertTrue(engine.isDestroyed)
        // The manager is cleared when the call ends.
        assertNull(AppManager.agoraManager)
        val call = TestBackend.doc("call/$channel")!!
        // The host marks the document as ended and keeps it.
        assertEquals(true, call["shouldEnd"])
        assertNotNull(call["endDate"])
        val logs = TestBackend.collection("callLog").associate { it["logType"] to it["message"] }
        assertEquals(setOf("started", "missed", "ended"), logs.keys)
        assertEquals("Cat Adams did not answer the call.", logs["missed"])
        // One missed-call notice, addressed to Cat only.
        val notice = TestBackend.collection("notificationHistory").single()
        assertEquals("You've missed a call from Ann Lee", notice["message"])
        assertEquals(listOf(TestBackend.db.document("users/$cat")), notice["users"])
        // Cat's phone is alerted through the alertUsers function.
        val alert = FirebaseFunctions.calls.single { it.name == "alertUsers" }.data as Map<*, *>
        assertEquals(listOf("Missed Call", listOf("cat-phone")), listOf(alert["name"], alert["users"]))
    }

    @Test
    fun guestsWhoLeaveAVoiceCallLeaveTheAudioList() {
        val intent = callTeam(video = false)
        val channel = intent.getStringExtra("cs-key-channel")!!
        val screen = openCallScreen(intent)
        joins(bobId, channel)
        joins(catId, channel)
        assertEquals(listOf("Ann", "Bob", "Cat"), audioList(screen).map { it.firstName })
        // The leave is reported from another thread, so the list changes only once the handler's
        // update reaches the main thread.
        leaves(catId)
        waitFor("Cat to leave the list") { audioList(screen).map { it.firstName } == listOf("Ann", "Bob") }
        leaves(bobId)   // the last guest
        // Removing the last guest leaves only the host in the list.
        waitFor("Bob to leave the list") { audioList(screen).map { it.firstName } == listOf("Ann") }
    }

    // ---- Host controls -----------------------------------------------------------------------

    @Test
    fun hostSwitchesBetweenVoiceAndVideo() {
        val intent = callFromProfile(video = false)
        val channel = intent.getStringExtra("cs-key-channel")!!
        val screen = openCallScreen(intent)
        val engine = RtcEngine.getCurrent()
        val switch = screen.findViewById<View>(R.id.btn_host_switch_call_type)
        // The switch writes isVideo to the document, and the manager follows it from the snapshot,
        // hence the wait.
        switch.performClick()
        waitFor("the switch to video") { TestBackend.doc("call/$channel")!!["isVideo"] == true && AppManager.agoraManager!!.isVideoCall }
        assertTrue(engine.isVideoEnabled)
        assertNotNull(engine.localCanvas)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.local_video_view_container).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btn_local_video_toggle).visibility)
        // In a video call the audio list is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.agora_recycler_audio).visibility)

        // A second click switches back to voice.
        switch.performClick()
        waitFor("the switch to voice") { TestBackend.doc("call/$channel")!!["isVideo"] == false && !AppManager.agoraManager!!.isVideoCall }
        assertFalse(engine.isVideoEnabled)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.local_video_view_container).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.agora_recycler_audio).visibility)
    }

    @Test
    fun hostMutesEveryoneThenTapsAGuestsTileToUnmuteAndMuteThem() {
        val intent = callFromProfile(video = true)
        val channel = intent.getStringExtra("cs-key-channel")!!
        val screen = openCallScreen(intent)
        joins(bobId, channel, video = true)
        val tile = screen.findViewById<AgoraRemoteViewHolder>(R.id.agora_remote_holder_1)
        assertEquals(bobId.toString(), tile.tag)

        // Mute-all mutes every guest's entry but not the host's.
        screen.findViewById<View>(R.id.btn_host_mute_all).performClick()
        waitFor("Bob muted") { entry(channel, bobId)?.get("isMute") == true && tile.isMuted() }
        assertEquals(false, entry(channel, annId)?.get("isMute"))
        // Each tap on a guest's tile toggles that guest's mute.
        tile.performClick()
        waitFor("Bob unmuted") { entry(channel, bobId)?.get("isMute") == false && !tile.isMuted() }
        tile.performClick()
        waitFor("Bob muted again") { entry(channel, bobId)?.get("isMute") == true && tile.isMuted() }
    }

    @Test
    fun onALaterCallTappingAGuestsRowMutesThem() {
        // A first call is placed and ended, so the second call runs on whatever state the first
        // one left behind.
        val first = openCallScreen(callFromProfile(video = false))
        first.tapHangUp()
        waitFor("the first call to end") { first.isFinishing }
        controllers.last().close()

        // MainActivity still shows Bob's profile, already loaded, so the button is clicked without
        // waiting.
        main.get().findViewById<View>(R.id.profile_button_call).performClick()
        val intent = nextStarted(AgoraActivity::class.java)
        val channel = intent.getStringExtra("cs-key-channel")!!
        val screen = openCallScreen(intent)
        joins(bobId, channel)
        // Rows show names last name first.
        audioRows(screen).single { it.name() == "Young, Bob" }.performClick()
        // The row's mute icon appears once Bob's entry is muted.
        waitFor("Bob muted") {
            entry(channel, bobId)?.get("isMute") == true &&
                audioRows(screen).single { it.name() == "Young, Bob" }.findViewById<View>(R.id.list_contact_avatar_audio_mute_view).visibility == View.VISIBLE
        }
    }

    @Test
    fun tappingAGuestWhoIsNotInTheCallDocumentYetShowsAnError() {
        val intent = callFromProfile(video = true)
        val channel = intent.getStringExtra("cs-key-channel")!!
        val screen = openCallScreen(intent)
        // Bob joins on the engine only, with no entry in the call document.
        joins(bobId, channel, video = true, writeEntry = false)
        screen.findViewById<View>(R.id.agora_remote_holder_1).performClick()
        TestBackend.idle()
        // Tapping his tile finds no entry, so the screen shows an error toast and writes nothing.
        assertEquals("Something went wrong, please try again later.", ShadowToast.getTextOfLatestToast())
        assertNull(entry(channel, bobId))
    }

    @Test
    fun hostRunsAVoteAndTheCountsShow() {
        val intent = callFromProfile(video = false)
        val channel = intent.getStringExtra("cs-key-channel")!!
        val screen = openCallScreen(intent)
        joins(bobId, channel)
        val vote = screen.findViewById<View>(R.id.btn_host_start_vote)
        // Starting a vote sets isVoteInitiated and shows the poll with zero counts.
        vote.performClick()
        // Let the screen show the open vote before Bob votes.
        waitFor("the vote to open") { TestBackend.doc("call/$channel")!!["isVoteInitiated"] == true &&
            screen.findViewById<View>(R.id.agora_layout_poll).visibility == View.VISIBLE && screen.text(R.id.poll_text_yes_votes) == "Yes Votes - 0" }
        TestBackend.db.document("call/$channel").update(bobId.toString(), mapOf("isMute" to false, "votedYes" to true)) // Bob's app
        // The yes count rises from Bob's entry alone.
        waitFor("Bob's vote") { screen.text(R.id.poll_text_yes_votes) == "Yes Votes - 1" }
        // The host's no vote is written to her own entry as votedYes false.
        screen.findViewById<View>(R.id.poll_btn_no).performClick()
        waitFor("the counts") { screen.text(R.id.poll_text_yes_votes) == "Yes Votes - 1" && screen.text(R.id.poll_text_no_votes) == "No Votes - 1" }
        assertEquals(false, entry(channel, annId)?.get("votedYes"))
        val poll = screen.findViewById<View>(R.id.agora_layout_poll)
        assertEquals(View.VISIBLE, poll.visibility)
        // Laid out on the screen, the panel is beside the audio list, not over it, and each count is one line.
        screen.window.decorView.run { measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)); layout(left, top, right, bottom) }
        // The window was just measured and laid out at its own size. The list must have height, or
        // the overlap check would pass trivially.
        val list = screen.findViewById<View>(R.id.agora_recycler_audio)
        assertTrue(list.height > 0)
        assertFalse(Rect.intersects(onScreen(list), onScreen(poll)))
        // lineCount comes from the layout just done.
        assertEquals(listOf(1, 1), listOf(R.id.poll_text_yes_votes, R.id.poll_text_no_votes).map { screen.findViewById<TextView>(it).lineCount })

        // A second tap closes the vote and removes the host's votedYes key.
        vote.performClick()
        waitFor("the vote to close and my vote to go") {
            TestBackend.doc("call/$channel")!!["isVoteInitiated"] == false && entry(channel, annId)?.containsKey("votedYes") == false
        }
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.agora_layout_poll).visibility)
    }

    @Test
    fun hostAddsUsersFromThePicker() {
        val intent = callFromProfile(video = false)
        val channel = intent.getStringExtra("cs-key-channel")!!
        val screen = openCallScreen(intent)
        // Opens the user picker sheet on the call screen.
        screen.findViewById<View>(R.id.btn_host_add_users).performClick()
        pick(screen.supportFragmentManager, "Cat")
        // Added users go into the addingCallers map, keyed by Agora id.
        waitFor("Cat in the call") { (TestBackend.doc("call/$channel")!!["addingCallers"] as Map<*, *>?)?.containsKey(catId.toString()) == true }
        // last() is used because the first "call" invocation was the original invite.
        val invite = FirebaseFunctions.calls.last { it.name == "call" }.data as Map<*, *>
        assertEquals(listOf(listOf("cat-phone"), channel, "Ann Lee"), listOf(invite["androidTokens"], invite["channel"], invite["caller"]))
        waitFor("the userAdded log") { TestBackend.collection("callLog").any { it["logType"] == "userAdded" } }
        assertEquals("Ann Lee added Cat Adams to this call.", TestBackend.collection("callLog").single { it["logType"] == "userAdded" }["message"])
        // The toast follows the log.
        waitFor("the invite toast") { ShadowToast.getTextOfLatestToast() == "Host invited Cat Adams." }
    }

    // ---- Receive a call ----------------------------------------------------------------------

    @Test
    fun anIncomingCallRingsThroughTelecomAndAnsweringJoinsAsAGuest() {
        // The call document exists before the push, as the host's app writes it, with Bob as host.
        val connection = incomingCall("CH1", video = false)
        val telecom = app.getSystemService(TelecomManager::class.java)
        // onlyIncomingCall fails unless exactly one incoming call was added.
        val handle = shadowOf(telecom).onlyIncomingCall.phoneAccount
        assertEquals(MyConnectionService::class.java.name, handle.componentName.className)
        // The phone account is self-managed, so the app shows its own ring screen.
        assertTrue(telecom.getPhoneAccount(handle).hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
        assertEquals(Connection.STATE_RINGING, connection.state)
        assertEquals("Bob Young", connection.callerDisplayName)

        connection.onShowIncomingCallUi()   // what Telecom asks of a self-managed call next
        // The connection disconnects and leaves the ringing to the app's screen.
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
        val ring = nextStarted(FallbackIncomingCallActivity::class.java)
        // NEW_TASK is needed to start an activity from outside one.
        assertTrue(ring.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val incoming = ringScreen(ring)
        assertEquals("Incoming Call", incoming.text(R.id.fallback_call_text_type))
        assertEquals("Bob Young", incoming.text(R.id.fallback_call_text_name))
        // The ring tone plays while the screen is up.
        assertTrue(ringer(incoming)!!.isPlaying)
        incoming.findViewById<View>(R.id.fallback_call_btn_answer).performClick()
        val screen = openCallScreen(nextStarted(AgoraActivity::class.java))
        val engine = RtcEngine.getCurrent()
        // Ann joins Bob's channel under her own id.
        assertEquals(listOf("CH1", annId), listOf(engine.channel, engine.uid))
        // As a guest, the title shows the caller's name and the host controls are hidden.
        assertEquals("Bob Young", screen.text(R.id.agora_text_title))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btn_host_mute_all).visibility)
        waitFor("the userConnected log") { TestBackend.collection("callLog").isNotEmpty() }
        assertEquals("Ann Lee connected to the call", TestBackend.collection("callLog").single()["message"])

        // The host's end reaches the guest through the document's shouldEnd field.
        hostEnds("CH1")
        waitFor("the call to end") { screen.isFinishing }
        assertTrue(engine.isDestroyed)
        assertNull(AppManager.agoraManager)
        // When the host ends the call, the guest writes no userLeft log.
        assertEquals(listOf("userConnected"), TestBackend.collection("callLog").map { it["logType"] })
    }

    @Test
    @Config(shadows = [RefusingTelecomManager::class])
    fun whenTelecomRefusesTheFallbackScreenRingsAndAnswerOpensTheCall() {
        // With Telecom refusing, the push goes straight to the fallback screen.
        push("CH1", video = true)
        val ring = nextStarted(FallbackIncomingCallActivity::class.java)
        assertTrue(ring.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val fallback = ringScreen(ring)
        assertEquals("Incoming Video Call", fallback.text(R.id.fallback_call_text_type))
        assertEquals("Bob Young", fallback.text(R.id.fallback_call_text_name))
        fallback.findViewById<View>(R.id.fallback_call_btn_answer).performClick()
        assertTrue(fallback.isFinishing)
        val call = nextStarted(AgoraActivity::class.java)
        // IS_HOST is read with a default of true, so false proves the screen set it.
        assertEquals(listOf("CH1", annId.toString(), true, false),
            listOf(call.getStringExtra("cs-key-channel"), call.getStringExtra("cs-key-uid"), call.getBooleanExtra("IS_VIDEO", false), call.getBooleanExtra("IS_HOST", true)))

        // A second screen from the same ring intent, used to check declining.
        val declined = ringScreen(ring)
        assertTrue(ringer(declined)!!.isPlaying)
        declined.findViewById<View>(R.id.fallback_call_btn_decline).performClick()
        assertTrue(declined.isFinishing)
        // Destroyed here and taken off the list, so tearDown does not close it again.
        controllers.removeAt(controllers.lastIndex).pause().stop().destroy()
        // Destroying the screen releases its media player.
        assertNull(ringer(declined))
        // Declining starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aGuestFollowsTheHostsSwitchToVideoAndTheHostsMute() {
        val screen = answer("CH1", video = false)
        val engine = RtcEngine.getCurrent()
        assertFalse(engine.isVideoEnabled)
        // One update switches the call to video and mutes Ann, as the host's app would.
        TestBackend.db.document("call/CH1").update(mapOf<String, Any>("isVideo" to true, annId.toString() to mapOf("isMute" to true)))
        waitFor("the guest to follow") {
            engine.isVideoEnabled && engine.isLocalAudioMuted && screen.findViewById<View>(R.id.btn_mic_toggle).tag == "mic-off" &&
                screen.findViewById<View>(R.id.btn_local_video_toggle).visibility == View.VISIBLE
        }
        assertNotNull(engine.localCanvas)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.agora_recycler_audio).visibility)
    }

    @Test
    fun aGuestsCallEndsWhenTheCallDocumentGoes() {
        val screen = answer("CH1", video = false)
        val engine = RtcEngine.getCurrent()
        // Deleting the document ends the call for the guest, who logs leaving it.
        TestBackend.db.document("call/CH1").delete()
        waitFor("the call to end") { screen.isFinishing && TestBackend.collection("callLog").any { it["logType"] == "userLeft" } }
        assertTrue(engine.isDestroyed)
        assertEquals("Ann Lee left the call", TestBackend.collection("callLog").single { it["logType"] == "userLeft" }["message"])
    }

    @Test
    fun aGuestsBackgroundCallEndsWhenTheHostEndsIt() {
        val screen = answer("CH1", video = false)
        val engine = RtcEngine.getCurrent()
        screen.findViewById<View>(R.id.agora_btn_background_mode).performClick()
        val service = startCallService()
        // The call screen is gone, and only CallService holds the call.
        controllers.last().close()
        hostEnds("CH1")
        // The engine is torn down even though no screen is open.
        waitFor("the call to end") { AppManager.agoraManager == null && RtcEngine.getCurrent() == null }
        assertFalse(engine.isInChannel)
        waitFor("CallService to stop") { shadowOf(service).isForegroundStopped }
        services.removeAt(services.lastIndex).destroy()                   // the system ends the stopped service
        // LocalBroadcastManager.sendBroadcast returns false when no registered receiver matches
        // the intent.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("CALL_SERVICE_STOP")))   // nothing of it listens on
    }

    // ---- helpers -----------------------------------------------------------------------------

    private fun agoraId(uid: String) = (TestBackend.doc("users/$uid")!!["agoraID"] as Long).toInt()

    /**
     * Null when the call document has no entry for that id.
     */
    private fun entry(channel: String, agoraId: Int) = TestBackend.doc("call/$channel")!![agoraId.toString()] as Map<*, *>?

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.name() = findViewById<TextView>(R.id.list_contact_text_name).text.toString()

    /** Idles the main looper until [done] holds (call-document snapshots are handled in coroutines posted to it). */
    private fun waitFor(what: String, done: () -> Boolean) {
        // Uses a 10 s real-time limit. Each round runs the backend's queued work and sleeps 5 ms
        // so that other threads can progress.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            TestBackend.idle()
            Thread.sleep(5)
        }
        // One more idle after the condition holds, so work it triggered also runs.
        TestBackend.idle()
    }

    /** Lets snapshot handling still queued on the main thread finish. */
    private fun settle() = repeat(10) { TestBackend.idle(); Thread.sleep(5) }

    private fun startMain(): MainActivity {
        // The controller is recorded both as main and for tearDown.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers += main
        TestBackend.idle()
        return main.get()
    }

    private fun MainActivity.open(directions: NavDirections) {
        findNavController(R.id.nav_host_fragment).navigate(directions)
        TestBackend.idle()
    }

    /** The next activity the app started, checked to be [cls]. */
    private fun nextStarted(cls: Class<*>): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue, so each started activity
        // is returned only once.
        waitFor("${cls.simpleName} to start") { intent = shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(cls.name, intent!!.component!!.className)
        return intent!!
    }

    /** The intent as the started activity gets it: written to a Parcel and read back, as Binder does. */
    private fun delivered(intent: Intent): Intent {
        // The Parcel is recycled in finally, even when reading it back fails.
        val parcel = Parcel.obtain()
        try {
            intent.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            // Delivery rebuilds the Intent from bytes, and the class loader lets User extras be
            // read back.
            return Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(User::class.java.classLoader) }
        } finally {
            parcel.recycle()
        }
    }

    /** Opens Bob's profile and taps its call or video button; returns the call screen's intent. */
    private fun callFromProfile(video: Boolean): Intent {
        val activity = startMain()
        // Opens Bob's profile by its document path.
        activity.open(MobileNavigationDirections.actionMainOpenProfile("users/$bob"))
        val button = activity.findViewById<View>(if (video) R.id.profile_button_video else R.id.profile_button_call)
        // The buttons get listeners only once the profile has loaded.
        waitFor("Bob's profile") { button.hasOnClickListeners() }
        button.performClick()
        return nextStarted(AgoraActivity::class.java)
    }

    /** Opens the team of Bob and Cat and taps its call or video button; returns the call screen's intent. */
    private fun callTeam(video: Boolean): Intent {
        val members = listOf("users/$bob", "users/$cat")
        // The team document as the app reads it: name, company and user references.
        TestBackend.db.document("userGroups/team1").set(hashMapOf("name" to "Response Team", "companyID" to TestBackend.COMPANY,
            "users" to members.map { TestBackend.db.document(it) }))
        val activity = startMain()
        activity.open(MobileNavigationDirections.actionMainOpenTeamUsers("userGroups/team1", "Response Team", members.toTypedArray()))
        // Waits until both members are listed before calling.
        waitFor("the team's users") { activity.findViewById<RecyclerView>(R.id.team_users_recycler).adapter!!.itemCount == 2 }
        activity.findViewById<View>(if (video) R.id.team_button_video else R.id.team_button_call).performClick()
        return nextStarted(AgoraActivity::class.java)
    }

    /** In the user picker sheet (tag "UserPicker"): selects the named users on its Users tab and taps Finish. */
    private fun pick(fragments: FragmentManager, vararg firstNames: String) {
        TestBackend.idle()
        // The sheet is found by its tag in the given fragment manager.
        val sheet = fragments.findFragmentByTag("UserPicker") as UserPickerSheetDialog
        val pager = sheet.childFragmentManager.fragments.filterIsInstance<ContactsPagerFragment>().single()
        var list: RecyclerView? = null
        waitFor("the picker's users") {
            // The list fills only after virtual time passes, so each poll also moves the looper
            // clock 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            list = pager.childFragmentManager.fragments.filterIsInstance<UserContactsFragment>().firstOrNull()
                ?.view?.findViewById(R.id.generic_recycler)
            (list?.adapter?.itemCount ?: 0) > 0
        }
        val adapter = list!!.adapter as UserAdapter
        for (name in firstNames) {
            // Selection keys are adapter positions as Long, and single() fails on a missing or
            // repeated name.
            adapter.tracker!!.select((0 until adapter.itemCount).single { adapter.getUser(it).firstName == name }.toLong())
        }
        sheet.requireView().findViewById<View>(R.id.sheet_holder_btn_finish).performClick()
        TestBackend.idle()
    }

    /** Opens the call screen with [intent] as the system delivers it, and waits until it is connected. */
    private fun openCallScreen(intent: Intent): AgoraActivity {
        val controller = Robolectric.buildActivity(AgoraActivity::class.java, delivered(intent)).setup()
        controllers += controller
        val screen = controller.get()
        // Connected means the chronometer exists and Ann's entry is in the manager's call data.
        waitFor("the call to connect") { screen.chronometerView != null && AppManager.agoraManager?.callData?.containsKey(annId.toString()) == true }
        // Snapshot handling still queued after connecting runs before the test continues.
        settle()
        return screen
    }

    /** A colleague's app joining: their entry in the call document, then the engine reporting them (and their video). */
    private fun joins(agoraId: Int, channel: String, video: Boolean = false, writeEntry: Boolean = true) {
        // The entry is written first, as the guest's app would before the engine reports the join.
        if (writeEntry) TestBackend.db.document("call/$channel").update(agoraId.toString(), mapOf("isMute" to false))
        val handler = RtcEngine.getCurrent().handler
        handler.onUserJoined(agoraId, 0)
        // The first decoded frame is reported at 640x480.
        if (video) handler.onFirstRemoteVideoDecoded(agoraId, 640, 480, 0)
        waitFor("$agoraId to join") {
            AppManager.agoraManager!!.activeParticipants.any { it.agoraID == agoraId } &&
                (!writeEntry || AppManager.agoraManager!!.callData?.containsKey(agoraId.toString()) == true)
        }
        settle()
    }

    /**
     * Users as the adapter holds them, whether or not their rows are laid out.
     */
    private fun audioList(screen: AgoraActivity): List<User> {
        val adapter = screen.findViewById<RecyclerView>(R.id.agora_recycler_audio).adapter as UserAdapter
        return (0 until adapter.itemCount).map { adapter.getUser(it) }
    }

    /** The rows the audio list shows, laid out. */
    private fun audioRows(screen: AgoraActivity): List<View> {
        val list = screen.findViewById<RecyclerView>(R.id.agora_recycler_audio)
        // The list is laid out at 720x1280 so that its rows exist as child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * The view's window location plus its size give its on-screen rectangle.
     */
    private fun onScreen(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }
        .let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) }

    /** A colleague leaving: the engine reports it from its own thread, as the real engine does; what the handler throws there fails the test. */
    private fun leaves(agoraId: Int) {
        val handler = RtcEngine.getCurrent().handler
        var error: Throwable? = null
        // join() waits for the callback, so any throw is captured before leaves returns and is
        // rethrown on the test thread.
        Thread { try { handler.onUserOffline(agoraId, 0) } catch (e: Throwable) { error = e } }.apply { start(); join() }
        error?.let { throw it }
    }

    private fun Activity.tapHangUp() {
        val found = ArrayList<View>()
        // The button is found by its content description, and single() fails if none or several
        // match.
        window.decorView.findViewsWithText(found, "Hang up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
    }

    /** Starts CallService with the intent the app gave startService, and lets its thread register. */
    private fun startCallService(): CallService {
        // The intent the app passed to startService, taken off the shadow's queue.
        val intent = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, intent.component!!.className)
        // startCommand(0, 1) passes no flags and start id 1.
        val controller = Robolectric.buildService(CallService::class.java, intent).create().startCommand(0, 1)
        services += controller
        // Idles the looper of the live thread named CallServiceStartArguments, so the service's
        // start work on that thread runs.
        ShadowLooper.getAllLoopers().filter { it.thread.name == "CallServiceStartArguments" && it.thread.isAlive }
            .forEach { runCatching { shadowOf(it).idle() } }
        TestBackend.idle()
        return controller.get()
    }

    /** Bob's call invite reaching Ann's phone as a push. */
    private fun push(channel: String, video: Boolean) {
        // The invite as a raw push Intent, with isVideo sent as the string true or false.
        val message = Intent().putExtra("from", "fcm").putExtra("channel", channel).putExtra("caller", "Bob Young")
            .putExtra("isVideo", video.toString())
        // The service is started with the intent, as a push would be delivered to it.
        services += Robolectric.buildService(MyFirebaseMessagingService::class.java, message).create().startCommand(0, 1)
        TestBackend.idle()
    }

    /** Bob's call (its document as his app writes it) rung on Ann's phone; returns the connection Telecom got from MyConnectionService. */
    private fun incomingCall(channel: String, video: Boolean): Connection {
        TestBackend.db.collection("call").document(channel).set(hashMapOf("hostID" to bobId.toLong(), "isVideo" to video, "shouldEnd" to false,
            "startDate" to Timestamp.now(), "isVoteInitiated" to false, bobId.toString() to mapOf("isMute" to false)))
        push(channel, video)
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // Telecom accepts the one incoming call and returns the connection MyConnectionService
        // created.
        return telecom.allowIncomingCall(telecom.onlyIncomingCall)!!
    }

    /** The incoming-call screen opened with [ring]; its ring tone plays (the media stand-in knows the tone). */
    private fun ringScreen(ring: Intent): FallbackIncomingCallActivity {
        // Every media source reports a 1000 ms length and prepares at once, so the player can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        return Robolectric.buildActivity(FallbackIncomingCallActivity::class.java, ring).setup().also { controllers += it }.get()
    }

    /**
     * Reads the screen's private mediaPlayer field, which is null once the screen has released it.
     */
    private fun ringer(screen: FallbackIncomingCallActivity) =
        FallbackIncomingCallActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(screen) as MediaPlayer?

    private fun answer(channel: String, video: Boolean): AgoraActivity {
        // Answering on the connection starts the call screen.
        incomingCall(channel, video).onAnswer()
        return openCallScreen(nextStarted(AgoraActivity::class.java))
    }

    /** The host's app ending the call. */
    private fun hostEnds(channel: String) {
        // Ends the call as the host does, with shouldEnd plus a server-stamped endDate.
        TestBackend.db.document("call/$channel").update(mapOf<String, Any>("shouldEnd" to true, "endDate" to FieldValue.serverTimestamp()))
    }

    companion object {
        /** A 1x1 PNG, the company logo. */
        private const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="
    }
}
