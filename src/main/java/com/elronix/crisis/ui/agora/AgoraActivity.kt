/*
 * Runs the on-screen side of a group voice or video call whose engine and shared state live in an
 * AgoraManager stored in AppManager. On a fresh start it checks permissions, builds that manager
 * from the launching intent, registers it, then builds the views and joins the channel. If a call
 * is already active, it rebuilds the views from the manager's state instead. The manager reports
 * events through the listener methods, each of which hops to the UI thread to place users in six
 * fixed video tiles, update mute, vote and timer views, or close the screen. Leaving the screen
 * hands the call to CallService and finishes the activity while the manager keeps the call
 * running.
 */
package com.elronix.crisis.ui.agora

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.hbb20.GThumb
import com.elronix.crisis.BaseActivity
import com.elronix.crisis.R
import com.elronix.crisis.adapters.UserAdapter
import com.elronix.crisis.extensions.isNumber
import com.elronix.crisis.managers.AgoraManager
import com.elronix.crisis.managers.AgoraManagerListener
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.models.User
import com.elronix.crisis.models.fullName
import com.elronix.crisis.services.CallService
import com.elronix.crisis.ui.views.AgoraRemoteViewHolder
import com.elronix.crisis.ui.views.UserPickerListener
import com.elronix.crisis.ui.views.UserPickerSheetDialog
import com.elronix.crisis.utils.DialogHelper
import com.elronix.crisis.utils.PreferencesHelper
import io.agora.rtc.RtcEngineEx
import io.agora.rtc.video.VideoCanvas
import java.util.Date

class AgoraActivity : BaseActivity(), AgoraManagerListener {

    // Constants
    val TAG = "VideoChatActivity"
    /**
     * Counts delayed retries in workaroundAttemptToSetUsernameToVideoView, which stops scheduling
     * new ones once this reaches 15. The count is kept per activity, not per user.
     */
    var workaroundAttempt = 0

    // Utils
    var mIsFirstRunWithPermissionsAccepted = false
    /**
     * True from the start of checkRequiredPermissions until all three permissions are granted, and
     * enterBackgroundMode does nothing while it is true. The unnumbered flag above it is set only
     * when the permissions arrived through a request, and it is passed to
     * initAgoraEngineAndJoinChannel.
     */
    private var mIsHandlingPermissions = false
    /**
     * Set once by enterBackgroundMode and never cleared, because that path always finishes the
     * activity. A second trigger, such as the background button followed by onUserLeaveHint, is
     * therefore ignored.
     */
    private var isEnteringBackgroundMode = false

    // Timer View
    var chronometerView: Chronometer? = null

    // Video Element Views
    private lateinit var mLocalVideoContainer: FrameLayout
    /**
     * This class reads each holder's tag as the uid string of the remote user it shows, and treats
     * a null tag as a free slot. Slots are filled in order from 1 to 6.
     */
    private lateinit var mAgoraRemoteVideoHolder1: AgoraRemoteViewHolder
    private lateinit var mAgoraRemoteVideoHolder2: AgoraRemoteViewHolder
    private lateinit var mAgoraRemoteVideoHolder3: AgoraRemoteViewHolder
    private lateinit var mAgoraRemoteVideoHolder4: AgoraRemoteViewHolder
    private lateinit var mAgoraRemoteVideoHolder5: AgoraRemoteViewHolder
    private lateinit var mAgoraRemoteVideoHolder6: AgoraRemoteViewHolder

    // Control Buttons
    private lateinit var btnMicToggle: ImageButton
    /**
     * The toggle buttons keep their on or off state as string tags ("speakerphone-on",
     * "video-off", "mic-on", and so on), and each click handler branches on that tag.
     */
    private lateinit var btnSpeakerphoneToggle: ImageButton
    private lateinit var btnLocalVideoToggle: ImageButton

    // Vote Elements
    private lateinit var layoutPoll: View
    /**
     * These are filled by onRefreshVotingUI. The poll's visibility is also the state that
     * onHostInitiateVoteToggleClicked switches on.
     */
    private lateinit var textPollYesVotes: TextView
    private lateinit var textPollNoVotes: TextView


    ///////////////
    // Lifecycle //
    ///////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agora)

        // Show the call over the lock screen and turn the screen on
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        // The loading overlay stays up until the join callback, onAgoraSuccessfullyConnected or
        // the restore branch below hides it.
        showLoading("Connecting...")

        // If we do not have a running AgoraManager, we are trying to start an Agora Call from this activity.
        if (AppManager.getAgoraManager() == null) {
            // The callback runs only once every permission is granted. Otherwise a request is
            // made, and onRequestPermissionsResult runs the check again after a grant.
            checkRequiredPermissions { startAgoraManager() }
        } else if (AppManager.getAgoraManager()?.isCallActive() == true) {
            // A manager with an active call means the user is returning from background mode, so
            // the views are rebuilt from the running call rather than starting a new one.
            restoreFromBackgroundMode()
            hideLoading()
        }
    }

    /**
     * Builds a new manager from the launching intent's extras, registers it in AppManager, then
     * builds the views and joins. The order matters because createUI and connectToAgoraCall both
     * fetch the manager from AppManager with !!.
     */
    fun startAgoraManager() {
        val manager = AgoraManager(this).apply {

            // The app ID comes from string resources, not from the intent.
            appID = getString(R.string.agora_app_id)

            // Agora ID associated with user
            intent.extras?.getString("cs-key-uid")?.let {
                // The uid arrives as text, and toInt throws NumberFormatException if it is not a
                // plain integer.
                agoraID = it.toInt()
            }
            // Call Channel currently active
            intent.extras?.getString("cs-key-channel")?.let {
                Log.e("TEST", "Channel ID = $it")
                channelId = it
            }
            // User who initiated the call
            intent.extras?.getString("cs-key-subscriber")?.let {
                Log.e("TEST", "Caller Name = $it")
                callerName = it
            }
            // Video or Audio call currently active
            intent.extras?.getBoolean("IS_VIDEO")?.let {
                Log.e("TEST", "IS_VIDEO = ${it}")
                // Bundle.getBoolean returns false for a missing key, so whenever extras exist this
                // branch always runs. A missing IS_VIDEO therefore starts an audio call.
                setVideoCall(it)
            }
            // Whether this user hosts the call
            intent.extras?.getBoolean("IS_HOST")?.let {
                Log.e("TEST", "IS_HOST = $it")
                // For the same reason, a missing IS_HOST makes this user a guest.
                isHost = it
            }
            // Users invited to the call
            intent.extras?.getParcelableArrayList<User>("INVITED_USERS")?.let { usersArrayList ->
                waitingForUsers = usersArrayList
                // The invited list is only logged here; the manager keeps it in waitingForUsers.
                waitingForUsers?.forEach { user ->
                    Log.e("TEST", "INVITED USER = ${user.fullName}")
                }
            }

            // Points the manager's callbacks at this activity. enterBackgroundMode clears this
            // field and restoreFromBackgroundMode sets it again.
            activityListener = this@AgoraActivity
        }
        // The manager must be registered before the next two calls, which read it back through
        // AppManager.
        AppManager.setAgoraManager(manager)

        // Once the manager is registered, create the UI and join the channel.
        createUI()
        connectToAgoraCall()
    }

    /**
     * The join callback hides the loading overlay and, for a video call only, keeps the screen on
     * and attaches the local preview. The call timer is started separately in
     * onAgoraSuccessfullyConnected.
     */
    private fun connectToAgoraCall() {
        Log.e("TEST", "connectToAgoraCall()")
        AppManager.getAgoraManager()!!.initAgoraEngineAndJoinChannel(mIsFirstRunWithPermissionsAccepted) {
            hideLoading()
            if (AppManager.getAgoraManager()?.isVideoCall() == true) {
                videoCallScreenOnSettings()
                setupLocalVideo()
            }
        }
    }

    /**
     * The manager may call this from a non-UI thread, so the view work is posted with
     * runOnUiThread.
     */
    override fun onAgoraSuccessfullyConnected() {
        runOnUiThread {
            hideLoading()
            initCallTimerUI()
        }
    }

    /**
     * On API 24 and above, the chronometer base is set back by the call's age, so it shows the
     * whole call length. For example, a call started 90,000 ms ago gives base = elapsedRealtime()
     * - 90000, which displays 01:30. Only the difference between two wall-clock readings is used,
     * so the two clocks never need to agree. Below API 24, the manager's timer feeds
     * onCallTimerTick instead.
     */
    private fun initCallTimerUI() {
        val chronometer = findViewById<Chronometer>(R.id.agora_chronometer_view)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            chronometer.isCountDown = false

            val timerCurTime = Date().time
            // Needs callStartTimeDate to be set on the manager. The !! throws if it is null.
            val elapsedCallTime = timerCurTime - AppManager.getAgoraManager()!!.callStartTimeDate!!.time
            chronometer.base = SystemClock.elapsedRealtime() - elapsedCallTime
            chronometer.start()
        } else {
            AppManager.getAgoraManager()!!.startElapsedCallTimer()
        }
        // Kept so onCallTimerTick can write to it. Until this runs, ticks are dropped by the
        // null-safe call there.
        this.chronometerView = chronometer
    }


    //////////////////////////
    // Background Mode Help //
    //////////////////////////

    private fun enterBackgroundMode() {
        // Hands the call off to CallService and closes the screen, but only when no permission
        // request is pending, no hand-off is already under way, and the manager reports an active
        // call. Otherwise the screen simply stays.
        Log.e("TEST", "enterBackgroundMode()")

        if (!mIsHandlingPermissions && !isEnteringBackgroundMode && AppManager.getAgoraManager()?.isCallActive() == true) {
            // The flag is set before any work, so a second trigger arriving during the hand-off
            // returns at the check above.
            isEnteringBackgroundMode = true

            // Mute Network Bandwidth Consumption
            AppManager.getAgoraManager()?.mRtcEngine?.muteAllRemoteVideoStreams(true)

            // CallService is started so the call continues with no screen shown.
            // restoreFromBackgroundMode stops it with a local CALL_SERVICE_STOP broadcast.
            startService(Intent(this@AgoraActivity, CallService::class.java))

            // We have successfully entered background mode, finish this activity.
            AppManager.getAgoraManager()?.activityListener = null;
            // The listener is cleared before finish so that manager callbacks stop reaching this
            // finished instance.
            finish()
        }
    }

    private fun restoreFromBackgroundMode() {
        // Brings a finished call screen back for a running call. createUI must run first because
        // it assigns the lateinit holder fields that setupRemoteVideo reads. Remote video, paused
        // on the way out, is resumed here.
        Log.e("TEST", "Returning from Background Mode...")
        createUI()

        // Unmute Network Bandwidth Consumption
        AppManager.getAgoraManager()?.mRtcEngine?.muteAllRemoteVideoStreams(false)

        // Set up Video
        if (AppManager.getAgoraManager()!!.isVideoCall()) {
            videoCallScreenOnSettings()
            setupLocalVideo()
            // Every active uid except this user's own gets a tile. For example, with own ID 42 and
            // activeIDs ["42", "7"], only 7 is attached. The remaining lines run for both call
            // types.
            AppManager.getAgoraManager()?.agoraID?.toInt()?.let { currentUID ->
                AppManager.getAgoraManager()?.activeIDs?.forEach {
                    if (it != currentUID.toString()) {
                        Log.e("TEST", "SETUP REMOTE VIDEO ID: $it")
                        setupRemoteVideo(it.toInt())
                    }
                }
            }
        }

        // Sent through LocalBroadcastManager, so only receivers registered in this process see it.
        LocalBroadcastManager.getInstance(this). sendBroadcast(Intent("CALL_SERVICE_STOP"))
        // Manager callbacks reach this instance again from here on.
        AppManager.getAgoraManager()?.activityListener = this;
        AppManager.setHasUserExplicitlyEnteredBackgroundMode(false)

        // The timer is rebuilt from callStartTimeDate, so it resumes at the call's true length.
        initCallTimerUI()
    }


    ////////////////////////////
    // Lifecycle Callbacks #2 //
    ////////////////////////////

    override fun onResume() {
        Log.e("TEST", "Activity - onResume!!!!!!!")
        super.onResume()
        // Only the host listens for taps on the audio list. onPause unregisters without the host
        // check, since hanging up clears the manager before this screen pauses.
        if (AppManager.getAgoraManager()?.isHost() == true) {
            // Taps on the audio list reach this screen as the local broadcast handled by
            // audioUserTappedBroadcastReceiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(audioUserTappedBroadcastReceiver, IntentFilter("AUDIO_CALL_USER_TAPPED"))
        }
    }

    override fun onPause() {
        Log.e("TEST", "Activity - onPause!!!!!!!")
        super.onPause()
        // LocalBroadcastManager ignores unregistering a receiver it does not hold, which covers
        // guests, who never register.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioUserTappedBroadcastReceiver)
    }

    override fun onUserLeaveHint() {
        Log.e("TEST", "Activity - onUserLeaveHint!!!!!!!")
        super.onUserLeaveHint()
        // This path does not mark the move as the user's explicit choice, unlike the back button
        // and the background button.
        enterBackgroundMode()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The explicit-choice flag is set before enterBackgroundMode, the same order used by the
        // background button in createUI.
        AppManager.setHasUserExplicitlyEnteredBackgroundMode(true)
        enterBackgroundMode()
    }

    override fun onDestroy() {
        // Nothing is released here. The manager and the call are held by AppManager and outlive
        // this activity.
        super.onDestroy()
    }


    ////////////
    // Design //
    ////////////

    private fun createUI() {
        // Looks up every view and configures it from the manager's current state, so it serves
        // both a new call and a restore. Every branch reads the manager with !!, so a manager must
        // be registered before this runs.
        Log.e("TEST", "Activity - createUI!!!!!!!")

        mLocalVideoContainer = findViewById(R.id.local_video_view_container)
        btnMicToggle = findViewById(R.id.btn_mic_toggle)
        btnSpeakerphoneToggle = findViewById(R.id.btn_speakerphone_toggle)
        btnLocalVideoToggle = findViewById(R.id.btn_local_video_toggle)

        AppManager.getCurrentUser {
            // The current user arrives through a callback and may be null, in which case null
            // picture and name values are passed to the thumbnail.
            findViewById<GThumb>(R.id.local_video_view_avatar).loadThumbForName(it?.profilePicture, it?.firstName, it?.lastName)
        }

        // Remote View 1
        (findViewById(R.id.agora_remote_holder_1) as AgoraRemoteViewHolder).run {
            // Only the host's tiles respond to taps, which toggle that guest's mute through
            // tapToMuteGuestToggleClickListener.
            if (AppManager.getAgoraManager()?.isHost() == true) setOnClickListener(tapToMuteGuestToggleClickListener)
            mAgoraRemoteVideoHolder1 = this
        }
        // Remote View 2
        (findViewById(R.id.agora_remote_holder_2) as AgoraRemoteViewHolder).run {
            if (AppManager.getAgoraManager()?.isHost() == true) setOnClickListener(tapToMuteGuestToggleClickListener)
            mAgoraRemoteVideoHolder2 = this
        }
        // Remote View 3
        (findViewById(R.id.agora_remote_holder_3) as AgoraRemoteViewHolder).run {
            if (AppManager.getAgoraManager()?.isHost() == true) setOnClickListener(tapToMuteGuestToggleClickListener)
            mAgoraRemoteVideoHolder3 = this
        }
        // Remote View 4
        (findViewById(R.id.agora_remote_holder_4) as AgoraRemoteViewHolder).run {
            if (AppManager.getAgoraManager()?.isHost() == true) setOnClickListener(tapToMuteGuestToggleClickListener)
            mAgoraRemoteVideoHolder4 = this
        }
        // Remote View 5
        (findViewById(R.id.agora_remote_holder_5) as AgoraRemoteViewHolder).run {
            if (AppManager.getAgoraManager()?.isHost() == true) setOnClickListener(tapToMuteGuestToggleClickListener)
            mAgoraRemoteVideoHolder5 = this
        }
        // Remote View 6
        (findViewById(R.id.agora_remote_holder_6) as AgoraRemoteViewHolder).run {
            if (AppManager.getAgoraManager()?.isHost() == true) setOnClickListener(tapToMuteGuestToggleClickListener)
            mAgoraRemoteVideoHolder6 = this
        }

        findViewById<ImageButton>(R.id.agora_btn_background_mode).setOnClickListener {
            // Same path as the back button: the move is marked as the user's choice, then the call
            // is handed off.
            AppManager.setHasUserExplicitlyEnteredBackgroundMode(true)
            enterBackgroundMode()
        }

        // Vote Poll
        (findViewById(R.id.agora_layout_poll) as View).run {
            // The poll starts hidden, and only the host toggle or onRefreshVotingUI shows it.
            visibility = View.INVISIBLE
            layoutPoll = this
        }
        textPollYesVotes = findViewById(R.id.poll_text_yes_votes)
        textPollNoVotes = findViewById(R.id.poll_text_no_votes)
        findViewById<Button>(R.id.poll_btn_yes).setOnClickListener { userVoteYes() }
        findViewById<Button>(R.id.poll_btn_no).setOnClickListener { userVoteNo() }

        // Company Logo
        (findViewById(R.id.agora_image_company_logo) as ImageView).run {
            // With a null or empty stored URL, the logo view keeps whatever the layout gives it.
            val imageUrl = PreferencesHelper(applicationContext).companyPhotoUrl
            Log.e("TEST", "COMPANY URL = $imageUrl")
            if (!imageUrl.isNullOrEmpty()) {
                Glide.with(this@AgoraActivity).load(imageUrl).into(this)
            } else {
                Log.e("TEST", "COMPANY PHOTO URL IS NULL!!!!")
            }
        }

        // Title Text
        findViewById<TextView>(R.id.agora_text_title).text = when {
            // Guests see the caller's name, or an empty title when the intent carried none.
            AppManager.getAgoraManager()!!.isHost() -> "Hosting Call"
            else -> AppManager.getAgoraManager()!!.callerName ?: ""
        }

        // Support Video and Audio Calls
        if (AppManager.getAgoraManager()!!.isVideoCall()) { // Video Call
            videoCallScreenOnSettings()
            // Speakerphone is turned on for both call types, which also sets the speaker button's
            // tag to "speakerphone-on".
            enableSpeakerphone()
            btnLocalVideoToggle.visibility = View.VISIBLE

        } else { // Audio Call
            audioCallScreenOnSettings()
            mLocalVideoContainer.visibility = View.GONE
            enableSpeakerphone()
            // The adapter is stored on the manager, so it survives this activity being finished
            // and recreated. It is created only when none exists, so muted marks already added to
            // it are kept across a restore.
            if (AppManager.getAgoraManager()!!.audioAdapter == null) {
                AppManager.getAgoraManager()!!.audioAdapter = UserAdapter(isAgoraAudioCall = true)
            }
            findViewById<RecyclerView>(R.id.agora_recycler_audio).run {
                // reverseLayout lays the list out from the bottom, so the first participant
                // appears at the bottom edge.
                layoutManager = LinearLayoutManager(context).apply { reverseLayout = true }
                adapter = AppManager.getAgoraManager()!!.audioAdapter
                visibility = View.VISIBLE
            }
        }

        // Support Host Features
        if (AppManager.getAgoraManager()!!.isHost()) {
            // Host-only controls are hidden in the layout and revealed here. Guests never see
            // them.
            findViewById<ImageButton>(R.id.btn_host_start_vote).run { visibility = View.VISIBLE }
            findViewById<ImageButton>(R.id.btn_host_switch_call_type).run {
                if (AppManager.getAgoraManager()!!.isVideoCall()) {
                    // The icon shows the type the button would switch to: a phone during a video
                    // call, a camera during an audio call.
                    setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.icon_phone))
                } else {
                    setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.icon_call_video))
                }
                visibility = View.VISIBLE
            }
            findViewById<ImageButton>(R.id.btn_host_add_users).run { visibility = View.VISIBLE }
            findViewById<ImageButton>(R.id.btn_host_mute_all).run { visibility = View.VISIBLE }
        }
    }


    ///////////////////
    // Permissions //
    ///////////////////

    private fun checkRequiredPermissions(callback: () -> Unit) = runOnUiThread {
        // Permissions are requested one at a time. Each request returns at once, and the request
        // codes are never read back. onRequestPermissionsResult runs this whole check again after
        // a grant, and closes the screen after a refusal.
        mIsHandlingPermissions = true

        // All three states are read up front, and the first missing permission, in the order
        // audio, camera, audio settings, is requested. For example, with audio granted and camera
        // missing, only CAMERA is requested on this pass.
        val recordAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val modifyAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS)

        // Request RECORD_AUDIO Permission
        if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e("TEST", "Requesting RECORD_AUDIO Permission...")
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1001)
            return@runOnUiThread
        }
        // Request CAMERA Permission
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e("TEST", "Requesting CAMERA Permission...")
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1002)
            return@runOnUiThread
        }
        // Request MODIFY_AUDIO Permission
        if (modifyAudioPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e("TEST", "Requesting MODIFY_AUDIO_SETTINGS Permission...")
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.MODIFY_AUDIO_SETTINGS), 1003)
            return@runOnUiThread
        }

        // We have all the necessary permissions.
        mIsHandlingPermissions = false
        callback()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A refused permission ends the screen; asking again at once would loop.
        if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
            Toast.makeText(this, "Calls need the microphone and camera permissions.", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        checkRequiredPermissions {
            // This flag goes to initAgoraEngineAndJoinChannel in connectToAgoraCall and marks a
            // start that had to wait for permission dialogs.
            mIsFirstRunWithPermissionsAccepted = true
            startAgoraManager()
        }
    }


    /////////////
    // UI Help //
    /////////////

    private fun setupLocalVideo() = runOnUiThread {
        // Enables video on the engine, creates a renderer surface and binds it as the local canvas
        // with uid 0 in hidden render mode, which fills the view and crops the overflow.
        // setZOrderMediaOverlay puts this surface above other video surfaces in the window. Both
        // !! calls require the engine to exist.
        Log.e(TAG, "setupLocalVideo()")
        AppManager.getAgoraManager()!!.mRtcEngine!!.enableVideo()
        val surface = RtcEngineEx.CreateRendererView(baseContext)
        surface.setZOrderMediaOverlay(true)
        mLocalVideoContainer.addView(surface)
        AppManager.getAgoraManager()!!.mRtcEngine!!.setupLocalVideo(VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, 0))
    }

    private fun setupRemoteVideo(uid: Int) {
        // Two passes: first the uid is skipped if any tile already shows it, then it goes into the
        // first tile with a null tag. For example, with tiles 1 and 2 tagged "5" and "9", uid 9
        // does nothing and uid 12 goes to tile 3; a seventh user gets only a toast.
        Log.e("TAG", "Setting up remote view...")
        // Skip users that are already attached to a video view
        if (mAgoraRemoteVideoHolder1.tag != uid.toString() &&
            mAgoraRemoteVideoHolder2.tag != uid.toString() &&
            mAgoraRemoteVideoHolder3.tag != uid.toString() &&
            mAgoraRemoteVideoHolder4.tag != uid.toString() &&
            mAgoraRemoteVideoHolder5.tag != uid.toString() &&
            mAgoraRemoteVideoHolder6.tag != uid.toString()
        ) {
            if (mAgoraRemoteVideoHolder1.tag == null) {
                mAgoraRemoteVideoHolder1.setupNewRemoteVideo(this, AppManager.getAgoraManager()!!.mRtcEngine, uid)
            } else if (mAgoraRemoteVideoHolder2.tag == null) {
                mAgoraRemoteVideoHolder2.setupNewRemoteVideo(this, AppManager.getAgoraManager()!!.mRtcEngine, uid)
            } else if (mAgoraRemoteVideoHolder3.tag == null) {
                mAgoraRemoteVideoHolder3.setupNewRemoteVideo(this, AppManager.getAgoraManager()!!.mRtcEngine, uid)
            } else if (mAgoraRemoteVideoHolder4.tag == null) {
                mAgoraRemoteVideoHolder4.setupNewRemoteVideo(this, AppManager.getAgoraManager()!!.mRtcEngine, uid)
            } else if (mAgoraRemoteVideoHolder5.tag == null) {
                mAgoraRemoteVideoHolder5.setupNewRemoteVideo(this, AppManager.getAgoraManager()!!.mRtcEngine, uid)
            } else if (mAgoraRemoteVideoHolder6.tag == null) {
                mAgoraRemoteVideoHolder6.setupNewRemoteVideo(this, AppManager.getAgoraManager()!!.mRtcEngine, uid)
            } else {
                Log.e(TAG, "Not enough room left to show the newest user.")
                Toast.makeText(this@AgoraActivity, "Not enough room left to show the newest user.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun removeRemoteVideo(uid: Int) {
        // Clears the first tile whose tag equals the uid. A uid shown nowhere, including this
        // user's own, only logs. setupRemoteVideo treats a tile as free again once its tag is
        // null.
        Log.e(TAG, "remoteRemoteVideo()")
        if (uid.toString() == mAgoraRemoteVideoHolder1.tag) {
            mAgoraRemoteVideoHolder1.removeRemoteVideo()
        } else if (uid.toString() == mAgoraRemoteVideoHolder2.tag) {
            mAgoraRemoteVideoHolder2.removeRemoteVideo()
        } else if (uid.toString() == mAgoraRemoteVideoHolder3.tag) {
            mAgoraRemoteVideoHolder3.removeRemoteVideo()
        } else if (uid.toString() == mAgoraRemoteVideoHolder4.tag) {
            mAgoraRemoteVideoHolder4.removeRemoteVideo()
        } else if (uid.toString() == mAgoraRemoteVideoHolder5.tag) {
            mAgoraRemoteVideoHolder5.removeRemoteVideo()
        } else if (uid.toString() == mAgoraRemoteVideoHolder6.tag) {
            mAgoraRemoteVideoHolder6.removeRemoteVideo()
        } else {
            Log.e(TAG, "Skipping - This user was not attached to a video view!")
        }
    }


    ///////////////////
    // TapToMute //
    ///////////////////

    private val tapToMuteGuestToggleClickListener = View.OnClickListener { v ->
        if (AppManager.getAgoraManager()?.isHost() == true) {
            // Each tile's tag is its user's uid. An empty tile has a null tag, so tapping it does
            // nothing.
            val uid = (v as AgoraRemoteViewHolder).tag?.toString()
            if (uid != null) {
                // The callback receives a non-null value only on failure, which is shown as a
                // toast on the UI thread.
                AppManager.getAgoraManager()?.tapToMuteGuestToggle(uid, false) {
                    if (it != null) {
                        runOnUiThread {
                            Toast.makeText(
                                this@AgoraActivity,
                                "Something went wrong, please try again later.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        }
    }

    private val audioUserTappedBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The audio list sends the tapped participant's uid under INTENT_DATA_UID, and a
            // broadcast without it is ignored.
            val agoraId = intent.getStringExtra(AgoraManager.INTENT_DATA_UID)
            if (agoraId != null) {
                AppManager.getAgoraManager()?.tapToMuteGuestToggle(agoraId, false) {
                    if (it != null) {
                        runOnUiThread {
                            Toast.makeText(
                                this@AgoraActivity,
                                "Something went wrong, please try again later.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        }
    }


    //////////////////////////
    // UI Button Clicks #1  //
    //////////////////////////

    fun onHangupClicked(v: View) {
        // This method does not finish the screen itself; in this class, onCallEnded is the
        // callback that does.
        Log.e("TEST", "Activity - onHangupClicked()");
        runOnUiThread {
            AppManager.getAgoraManager()?.endCall()
        }
    }

    fun onHostSwitchCallTypeClicked(v: View) {
        // Changes only the local screen first, then writes the new type into callData. The
        // manager's own type flag and the button icon change only after the write succeeds. Does
        // nothing when there is no callData.
        Log.e("TEST", "Activity - onHostSwitchCallTypeClicked!!!!!!!")
        if (AppManager.getAgoraManager()!!.callData != null) {
            if (AppManager.getAgoraManager()!!.isVideoCall()) { // Switch over to Audio Call

                showLoading("Switching to Audio Call")
                audioCallScreenOnSettings()
                enableSpeakerphone()
                AppManager.getAgoraManager()!!.mRtcEngine?.disableVideo()
                mLocalVideoContainer.visibility = View.GONE
                btnLocalVideoToggle.visibility = View.GONE
                AppManager.getAgoraManager()?.let {
                    // This user's own uid is also in activeIDs, but no tile carries it, so
                    // removeRemoteVideo only logs for it.
                    it.activeIDs?.forEach { uid ->
                        removeRemoteVideo(uid.toInt())
                    }
                }
                // The shared callData map is changed in place, and the whole map is then passed to
                // updateCallData.
                AppManager.getAgoraManager()!!.callData!!["isVideo"] = false
                AppManager.getAgoraManager()!!.updateCallData(AppManager.getAgoraManager()!!.callData!!) { success ->
                    hideLoading()
                    if (success) {
                        Log.e("TEST", "Host switched to audio call!!!!")
                        // Until this runs, isVideoCall still reports the old type, including
                        // during the write.
                        AppManager.getAgoraManager()!!.setVideoCall(false)
                        (v as ImageButton).run {
                            setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.icon_call_video))
                        }
                        // A fresh adapter is built from activeParticipants, so muted marks held by
                        // any earlier adapter are not carried over.
                        AppManager.getAgoraManager()!!.audioAdapter = UserAdapter(isAgoraAudioCall = true).apply { setDataset(AppManager.getAgoraManager()!!.activeParticipants) }
                        findViewById<RecyclerView>(R.id.agora_recycler_audio).run {
                            layoutManager = LinearLayoutManager(context).apply { reverseLayout = true }
                            adapter = AppManager.getAgoraManager()!!.audioAdapter
                            visibility = View.VISIBLE
                        }
                    } else {
                        DialogHelper.showError(this@AgoraActivity, "Failed to switch to Audio Call.")
                    }
                }

            } else { // Switch over to Video Call

                showLoading("Switching to Video Call")
                videoCallScreenOnSettings()
                setupLocalVideo()
                enableSpeakerphone()

                mLocalVideoContainer.visibility = View.VISIBLE
                btnLocalVideoToggle.visibility = View.VISIBLE

                // Local video is set up before the write, so the preview appears while the switch
                // is still pending.
                AppManager.getAgoraManager()!!.callData!!["isVideo"] = true
                AppManager.getAgoraManager()!!.updateCallData(AppManager.getAgoraManager()!!.callData!!) { success ->
                    hideLoading()
                    if (success) {
                        AppManager.getAgoraManager()!!.setVideoCall(true)
                        (v as ImageButton).run {
                            setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.icon_phone))
                        }
                        // The audio list is emptied and hidden rather than removed, so the same
                        // adapter is kept on the manager.
                        AppManager.getAgoraManager()!!.audioAdapter?.setDataset(listOf())
                        findViewById<RecyclerView>(R.id.agora_recycler_audio).run { visibility = View.GONE }
                    } else {
                        DialogHelper.showError(this@AgoraActivity, "Failed to switch to Video Call.")
                    }
                }
            }
        }
    }

    fun onSpeakerphoneToggleClicked(v: View) {
        Log.e("TEST", "Activity - onSpeakerphoneToggleClicked!!!!!!!")
        runOnUiThread {
            (v as ImageButton).run {
                // The tag comes from enableSpeakerphone or disableSpeakerphone. createUI always
                // calls enableSpeakerphone, so the first tap turns the speaker off. An unknown tag
                // does nothing.
                when (tag) {
                    "speakerphone-on" -> { disableSpeakerphone() }
                    "speakerphone-off" -> { enableSpeakerphone() }
                }
            }
        }
    }

    private fun enableSpeakerphone() {
        Log.e("TEST", "Activity - enableSpeakerphone!!!!!!!")
        runOnUiThread {
            // The manager changes the audio route, and the button's tag records the new state for
            // the next click.
            AppManager.getAgoraManager()?.enableSpeakerphone()
            btnSpeakerphoneToggle.apply {
                background = ContextCompat.getDrawable(this@AgoraActivity, R.drawable.round_accent)
                tag = "speakerphone-on"
            }
            Log.e("TEST", "Activity - SPEAKERPHONE ON!!! ${AppManager.getAgoraManager()!!.mRtcEngine?.isSpeakerphoneEnabled}")
        }
    }

    private fun disableSpeakerphone() {
        Log.e("TEST", "Activity - disableSpeakerphone!!!!!!!")
        runOnUiThread {
            // Mirrors enableSpeakerphone with the secondary background and the "speakerphone-off"
            // tag.
            AppManager.getAgoraManager()?.disableSpeakerphone()
            btnSpeakerphoneToggle.apply {
                background = ContextCompat.getDrawable(this@AgoraActivity, R.drawable.round_secondary)
                tag = "speakerphone-off"
            }
            Log.e("TEST", "SPEAKERPHONE OFF!!! ${AppManager.getAgoraManager()!!.mRtcEngine?.isSpeakerphoneEnabled}")
        }
    }

    fun onLocalVideoToggleClicked(v: View) {
        (v as ImageButton).run {
            // Any tag other than "video-off", including a null tag before the first tap, is
            // handled like "video-on", so the first tap always turns local video off and shows the
            // no-video overlay.
            when (tag) {
                "video-on" -> {
                    AppManager.getAgoraManager()?.mRtcEngine?.enableLocalVideo(false)
                    background = ContextCompat.getDrawable(this@AgoraActivity, R.drawable.round_red)
                    tag = "video-off"
                    this@AgoraActivity.findViewById<FrameLayout>(R.id.local_video_view_container_no_video_overlay).visibility = View.VISIBLE
                }
                "video-off" -> {
                    AppManager.getAgoraManager()?.mRtcEngine?.enableLocalVideo(true)
                    background = ContextCompat.getDrawable(this@AgoraActivity, R.drawable.round_secondary)
                    tag = "video-on"
                    this@AgoraActivity.findViewById<FrameLayout>(R.id.local_video_view_container_no_video_overlay).visibility = View.INVISIBLE
                }
                else -> {
                    AppManager.getAgoraManager()?.mRtcEngine?.enableLocalVideo(false)
                    background = ContextCompat.getDrawable(this@AgoraActivity, R.drawable.round_red)
                    tag = "video-off"
                    this@AgoraActivity.findViewById<FrameLayout>(R.id.local_video_view_container_no_video_overlay).visibility = View.VISIBLE
                }
            }
        }
    }

    fun onMicToggleClicked(view: View) {
        Log.e("TEST", "Activity - onMicToggleClicked!!!!!!!")
        (view as ImageButton).run {
            Log.e(TAG, "onMicToggleClicked: current = ${view.tag}")
            // Only the two mic tags act, and anything else does nothing. onHostChangedMyMuteState
            // changes the tag too, so after the host mutes this user, the next tap unmutes the
            // engine and writes isMute false.
            when (tag) {
                "mic-on" -> {
                    AppManager.getAgoraManager()!!.mRtcEngine?.muteLocalAudioStream(true)
                    background = ContextCompat.getDrawable(this@AgoraActivity, R.drawable.round_red)
                    tag = "mic-off"
                    updateUserMuteStatus(true)
                }
                "mic-off" -> {
                    AppManager.getAgoraManager()!!.mRtcEngine?.muteLocalAudioStream(false)
                    background = ContextCompat.getDrawable(this@AgoraActivity, R.drawable.round_secondary)
                    tag = "mic-on"
                    updateUserMuteStatus(false)
                }
            }
        }
    }

    fun onAddUsersClicked(view: View) {
        Log.e("TEST", "Activity - onAddUsersClicked!!!!!!!")
        // The picker reports back to an AgoraUserPickerListener built around this activity.
        val userPickerSheetDialog = UserPickerSheetDialog(AgoraUserPickerListener(this))
        userPickerSheetDialog.show(supportFragmentManager, "UserPicker");
    }

    fun onHostMuteAllClicked(view: View) {
        Log.e("TEST", "Activity - onHostMuteAllClicked!!!!!!!")
        (view as ImageButton).run {
            // Every entry with a numeric key other than this user's own ID gets isMute set to the
            // opposite of didHostMuteAll. For example, with the flag false, all guests get isMute
            // true, and after a successful write the flag becomes true and the button turns red.
            // The flag flips only on success.
            AppManager.getAgoraManager()!!.callData?.run {
                forEach {
                    if (it.key.isNumber() && it.key != AppManager.getAgoraManager()!!.agoraID.toString()) {
                        (it.value as MutableMap<String, Any>).let { user ->
                            user["isMute"] = !AppManager.getAgoraManager()!!.didHostMuteAll
                            this[it.key] = user
                        }
                    }
                }
                // The document ID is the channel ID, and update writes the whole map's fields into
                // that existing document in the "call" collection.
                Firebase.firestore.collection("call").document(AppManager.getAgoraManager()!!.channelId.toString())
                    .update(this)
                    .addOnSuccessListener {
                        Log.e(TAG, "Host - Muted all users mics.")
                        AppManager.getAgoraManager()!!.didHostMuteAll = !AppManager.getAgoraManager()!!.didHostMuteAll
                        if (AppManager.getAgoraManager()!!.didHostMuteAll) {
                            background = ContextCompat.getDrawable(this@AgoraActivity, R.drawable.round_red)
                        } else {
                            background = ContextCompat.getDrawable(this@AgoraActivity, R.drawable.round_secondary)
                        }
                    }
                    .addOnFailureListener { Log.e(TAG, "Host - Failed to mute all users mics", it) }
            }
        }
    }

    fun onHostInitiateVoteToggleClicked(view: View) {
        Log.e("TEST", "Activity - onHostInitiateVoteToggleClicked!!!!!!!")
        (view as ImageButton).run {
            // The poll's visibility, not the button tag, holds the vote state. VISIBLE closes the
            // vote and INVISIBLE opens one, each written to callData without a result callback.
            // Any other visibility only hides the poll.
            when (layoutPoll.visibility) {
                View.VISIBLE -> {
                    AppManager.getAgoraManager()!!.callData!!["isVoteInitiated"] = false
                    AppManager.getAgoraManager()!!.updateCallData(AppManager.getAgoraManager()!!.callData!!)
                    background = ContextCompat.getDrawable(this@AgoraActivity, R.drawable.round_secondary)
                    layoutPoll.visibility = View.INVISIBLE
                }
                View.INVISIBLE -> {
                    AppManager.getAgoraManager()!!.callData!!["isVoteInitiated"] = true
                    AppManager.getAgoraManager()!!.updateCallData(AppManager.getAgoraManager()!!.callData!!)
                    background = ContextCompat.getDrawable(this@AgoraActivity, R.drawable.round_accent)
                    layoutPoll.visibility = View.VISIBLE
                }
                else -> {
                    layoutPoll.visibility = View.INVISIBLE
                }
            }
        }
    }

    private val userPickerListener = object : UserPickerListener {
        override fun onCancel() {}

        override fun onFinish(list: List<User>) {
            // Each picked user is added to callData under their agoraID string as a pending, muted
            // entry. Picking someone already present replaces their entry. An empty list writes
            // nothing.
            if (list != null && list.size > 0) {
                AppManager.getAgoraManager()!!.callData?.let { map ->
                    for (user in list) {
                        map[user.agoraID.toString()] = hashMapOf(
                            "accept" to 0,
                            "agoraID" to user.agoraID,
                            "isHandRaised" to false,
                            "isMute" to true,
                            "status" to "pending",
                            "votedYes" to false
                        )
                    }
                    // The whole map, with existing entries, is written back, and the result is
                    // reported as a toast with the count of added users.
                    AppManager.getAgoraManager()!!.updateCallData(map) { success ->
                        if (success) {
                            Log.e(TAG, "Successfully added ${list.size} new users to the Agora call.")
                            runOnUiThread {
                                Toast.makeText(
                                    this@AgoraActivity,
                                    "Successfully added ${list.size} new users to the Agora call.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            Log.e(TAG, "Failed to add ${list.size} new users to the Agora call.")
                            runOnUiThread {
                                Toast.makeText(
                                    this@AgoraActivity,
                                    "Failed to add ${list.size} new users to the Agora call.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
            }
        }
    }


    //////////////////
    // Firebase //
    //////////////////

    private fun workaroundAttemptToSetUsernameToVideoView(user: User) {
        // Matches the user's agoraID to a tile tag and sets the tile's user. If no tile shows that
        // user yet, it retries once a second until workaroundAttempt reaches 15. For example, a
        // tile attached about 3 seconds after the first try is found on the third retry.
        when (user.agoraID.toString()) {
            mAgoraRemoteVideoHolder1.tag -> {
                mAgoraRemoteVideoHolder1.setUser(user)
            }
            mAgoraRemoteVideoHolder2.tag -> {
                mAgoraRemoteVideoHolder2.setUser(user)
            }
            mAgoraRemoteVideoHolder3.tag -> {
                mAgoraRemoteVideoHolder3.setUser(user)
            }
            mAgoraRemoteVideoHolder4.tag -> {
                mAgoraRemoteVideoHolder4.setUser(user)
            }
            mAgoraRemoteVideoHolder5.tag -> {
                mAgoraRemoteVideoHolder5.setUser(user)
            }
            mAgoraRemoteVideoHolder6.tag -> {
                mAgoraRemoteVideoHolder6.setUser(user)
            }
            else -> {
                Log.e(TAG, "Remote View hasn't been set yet... trying again")
                if (workaroundAttempt < 15) {
                    // Handler() binds to the calling thread's looper. Both callers run on the UI
                    // thread, so retries run there too.
                    Handler().postDelayed({
                        workaroundAttempt += 1
                        workaroundAttemptToSetUsernameToVideoView(user)
                    }, 1000)
                }
            }
        }
    }

    private fun updateUserMuteStatus(isMute: Boolean) {
        Log.e("TEST", "Activity - updateUserMuteStatus!!!!!!! - $isMute")
        // Requires callData and an entry for this user's own agoraID. A missing entry makes the
        // cast throw. Only isMute changes, and the whole map is then written back.
        AppManager.getAgoraManager()!!.callData!!.let { map ->
            (map[AppManager.getAgoraManager()!!.agoraID.toString()] as MutableMap<String, Any>).let { user ->
                user["isMute"] = isMute
                map[AppManager.getAgoraManager()!!.agoraID.toString()] = user
            }
            AppManager.getAgoraManager()!!.updateCallData(map)
        }
    }

    private fun userVoteYes() {
        Log.e("TEST", "Activity - userVoteYes!!!!!!!")
        // The personal voted flag is set on the manager before the vote is written.
        AppManager.getAgoraManager()?.setHasPersonallyVoted(true)
        AppManager.getAgoraManager()!!.callData!!.let { map ->
            (map[AppManager.getAgoraManager()!!.agoraID.toString()] as MutableMap<String, Any>).let { user ->
                user["votedYes"] = true
                map[AppManager.getAgoraManager()!!.agoraID.toString()] = user
            }
            AppManager.getAgoraManager()!!.updateCallData(map)
        }
    }

    private fun userVoteNo() {
        Log.e("TEST", "Activity - userVoteNo!!!!!!!")
        // Same flow as userVoteYes with votedYes set to false. Voting again simply overwrites the
        // earlier choice.
        AppManager.getAgoraManager()?.setHasPersonallyVoted(true)
        AppManager.getAgoraManager()!!.callData!!.let { map ->
            (map[AppManager.getAgoraManager()!!.agoraID.toString()] as MutableMap<String, Any>).let { user ->
                user["votedYes"] = false
                map[AppManager.getAgoraManager()!!.agoraID.toString()] = user
            }
            AppManager.getAgoraManager()!!.updateCallData(map)
        }
    }


    /////////////////////////
    // Callbacks - Manager //
    /////////////////////////

    override fun onCallEnded() {
        Log.e("TEST", "Activity - onCallEnded()")
        // finish is posted to the UI thread because the manager may call this from another thread.
        runOnUiThread {
            finish()
        }
    }

    override fun onHostSwitchedCallType() {
        // The type is read before the UI-thread hop, so the manager must already hold the new type
        // when it calls this. The branches mirror the host's switch in
        // onHostSwitchCallTypeClicked.
        val isVideoCall = AppManager.getAgoraManager()!!.isVideoCall()
        Log.e("TEST", "Activity - onHostSwitchedCallType!!!!!!! to video = $isVideoCall")

        runOnUiThread {
            if (isVideoCall) {
                videoCallScreenOnSettings()
                setupLocalVideo()
                enableSpeakerphone()
                btnLocalVideoToggle.visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.agora_recycler_audio).visibility = View.GONE
                mLocalVideoContainer.visibility = View.VISIBLE
            } else {
                audioCallScreenOnSettings()
                enableSpeakerphone()
                mLocalVideoContainer.visibility = View.GONE
                AppManager.getAgoraManager()?.let {
                    it.activeIDs?.forEach { uid ->
                        removeRemoteVideo(uid.toInt())
                    }
                }
                btnLocalVideoToggle.visibility = View.GONE
                // As on the host's side, a fresh adapter replaces the old one, so earlier muted
                // marks are not kept.
                AppManager.getAgoraManager()!!.audioAdapter = UserAdapter(isAgoraAudioCall = true).apply { setDataset(AppManager.getAgoraManager()!!.activeParticipants) }
                findViewById<RecyclerView>(R.id.agora_recycler_audio).run {
                    layoutManager = LinearLayoutManager(context).apply { reverseLayout = true }
                    adapter = AppManager.getAgoraManager()!!.audioAdapter
                    visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onWorkaroundAttemptToSetUsernameToVideoView(newUser: User) {
        Log.e("TEST", "Activity - onWorkaroundAttemptToSetUsernameToVideoView!!!!!!! - ${newUser.fullName}")
        runOnUiThread {
            // Both this first attempt and its delayed retries run on the UI thread.
            workaroundAttemptToSetUsernameToVideoView(newUser)
        }
    }

    override fun onRefreshVotingUI(isActive: Boolean, yesCount: Int?, noCount: Int?) {
        Log.e("TEST", "Activity - Updating Vote UI!!!!!!! isActive = $isActive")
        runOnUiThread {
            // An inactive vote hides the poll but leaves the last counts in the text views.
            if (isActive) {
                layoutPoll.visibility = View.VISIBLE
                textPollYesVotes.text = "Yes Votes - ${yesCount.toString()}"
                textPollNoVotes.text = "No Votes - ${noCount.toString()}"
            } else {
                layoutPoll.visibility = View.INVISIBLE
            }
        }
    }

    override fun onHostChangedMyMuteState(isMute: Boolean) {
        Log.e("TEST", "Activity - onHostChangedMuteState!!!!!!! - isMute = $isMute")
        runOnUiThread {
            // Only the button's look and tag change here; this method makes no engine call.
            if (isMute) {
                btnMicToggle.background = ContextCompat.getDrawable(this, R.drawable.round_red)
                btnMicToggle.tag = "mic-off"
            } else {
                btnMicToggle.background = ContextCompat.getDrawable(this, R.drawable.round_secondary)
                btnMicToggle.tag = "mic-on"
            }
        }
    }

    override fun onRemoteMuteChanged(agoraId : String, isMuted: Boolean, isVideo: Boolean) {
        Log.e("TEST", "Activity - onRemoteMuteChanged!!!!!!! - user = $agoraId, isMuted = $isMuted")
        runOnUiThread {
            // For a video call, the matching tile's mute overlay is toggled by tag. For an audio
            // call, the uid is added to or removed from the audio adapter's muted set. A uid no
            // tile shows changes nothing.
            fun updateMuteUI() {
                if (isMuted) {
                    if (isVideo) {
                        when (agoraId) {
                            mAgoraRemoteVideoHolder1.tag -> {
                                mAgoraRemoteVideoHolder1.showMuteView()
                            }
                            mAgoraRemoteVideoHolder2.tag -> {
                                mAgoraRemoteVideoHolder2.showMuteView()
                            }
                            mAgoraRemoteVideoHolder3.tag -> {
                                mAgoraRemoteVideoHolder3.showMuteView()
                            }
                            mAgoraRemoteVideoHolder4.tag -> {
                                mAgoraRemoteVideoHolder4.showMuteView()
                            }
                            mAgoraRemoteVideoHolder5.tag -> {
                                mAgoraRemoteVideoHolder5.showMuteView()
                            }
                            mAgoraRemoteVideoHolder6.tag -> {
                                mAgoraRemoteVideoHolder6.showMuteView()
                            }
                        }
                    } else {
                        AppManager.getAgoraManager()!!.audioAdapter?.addMutedAgoraId(agoraId)
                    }
                } else {
                    if (isVideo) {
                        when (agoraId) {
                            mAgoraRemoteVideoHolder1.tag -> {
                                mAgoraRemoteVideoHolder1.hideMuteView()
                            }
                            mAgoraRemoteVideoHolder2.tag -> {
                                mAgoraRemoteVideoHolder2.hideMuteView()
                            }
                            mAgoraRemoteVideoHolder3.tag -> {
                                mAgoraRemoteVideoHolder3.hideMuteView()
                            }
                            mAgoraRemoteVideoHolder4.tag -> {
                                mAgoraRemoteVideoHolder4.hideMuteView()
                            }
                            mAgoraRemoteVideoHolder5.tag -> {
                                mAgoraRemoteVideoHolder5.hideMuteView()
                            }
                            mAgoraRemoteVideoHolder6.tag -> {
                                mAgoraRemoteVideoHolder6.hideMuteView()
                            }
                        }
                    } else {
                        AppManager.getAgoraManager()!!.audioAdapter?.removeMutedAgoraId(agoraId)
                    }
                }
            }
            updateMuteUI()
        }
    }


    ///////////////////////////
    // Callbacks - Rtc Engine //
    ///////////////////////////

    override fun onRtcFirstRemoteViewDecoded(uid: Int) {
        Log.e("TEST", "Activity - onRtcFirstRemoteViewDecoded!!!!!!! - $uid")
        runOnUiThread {
            // Both this and onSetupRemoteVideo lead to setupRemoteVideo, whose duplicate check
            // makes a second call for the same uid do nothing.
            setupRemoteVideo(uid)
        }
    }

    override fun onRemoveRemoteVideo(uid: Int) {
        Log.e("TEST", "Activity - onRemoveRemoteVideo!!!!!!! - $uid")
        runOnUiThread {
            // Removal also goes through the UI thread, because it touches tile views.
            removeRemoteVideo(uid)
        }
    }

    override fun onSetupRemoteVideo(uid: Int) {
        Log.e("TEST", "Activity - onSetupRemoteVideo!!!!!!! - $uid")
        runOnUiThread {
            setupRemoteVideo(uid)
        }
    }

    override fun onFatalError(message: String) {
        Log.e("TEST", "Activity - onFatalError!!!!!!! - $message")
        runOnUiThread {
            // The error is shown in a dialog, and the screen is not closed here.
            DialogHelper.showError(this, message)
        }
    }

    override fun onShowUserJoinedMessage(name: String) {
        runOnUiThread {
            // This toast and the two below only show the text that the manager passes in.
            Toast.makeText(
                this@AgoraActivity,
                "$name has joined the call.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onShowUserLeftMessage(name: String) {
        runOnUiThread {
            Toast.makeText(
                this@AgoraActivity,
                "$name has left the call.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onShowInvitedUsersMessage(combinedNames: String) {
        runOnUiThread {
            Toast.makeText(
                this@AgoraActivity,
                "Host invited $combinedNames.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onShowVideoProfilePicture(uid: Int) {
        Log.e(TAG, "onShowVideoProfilePicture() - $uid")
        runOnUiThread {
            // Compares the uid string with each tile's tag, and a uid with no tile is ignored.
            when (uid.toString()) {
                mAgoraRemoteVideoHolder1.tag -> {
                    mAgoraRemoteVideoHolder1.showVideoProfilePicture()
                }
                mAgoraRemoteVideoHolder2.tag -> {
                    mAgoraRemoteVideoHolder2.showVideoProfilePicture()
                }
                mAgoraRemoteVideoHolder3.tag -> {
                    mAgoraRemoteVideoHolder3.showVideoProfilePicture()
                }
                mAgoraRemoteVideoHolder4.tag -> {
                    mAgoraRemoteVideoHolder4.showVideoProfilePicture()
                }
                mAgoraRemoteVideoHolder5.tag -> {
                    mAgoraRemoteVideoHolder5.showVideoProfilePicture()
                }
                mAgoraRemoteVideoHolder6.tag -> {
                    mAgoraRemoteVideoHolder6.showVideoProfilePicture()
                }
            }
        }
    }

    override fun onHideVideoProfilePicture(uid: Int) {
        Log.e(TAG, "onHideVideoProfilePicture() - $uid")
        runOnUiThread {
            // Same matching as onShowVideoProfilePicture, calling the hide method instead.
            when (uid.toString()) {
                mAgoraRemoteVideoHolder1.tag -> {
                    mAgoraRemoteVideoHolder1.hideVideoProfilePicture()
                }
                mAgoraRemoteVideoHolder2.tag -> {
                    mAgoraRemoteVideoHolder2.hideVideoProfilePicture()
                }
                mAgoraRemoteVideoHolder3.tag -> {
                    mAgoraRemoteVideoHolder3.hideVideoProfilePicture()
                }
                mAgoraRemoteVideoHolder4.tag -> {
                    mAgoraRemoteVideoHolder4.hideVideoProfilePicture()
                }
                mAgoraRemoteVideoHolder5.tag -> {
                    mAgoraRemoteVideoHolder5.hideVideoProfilePicture()
                }
                mAgoraRemoteVideoHolder6.tag -> {
                    mAgoraRemoteVideoHolder6.hideVideoProfilePicture()
                }
            }
        }
    }


    //////////////////////////
    //  Callbacks - Timer   //
    //////////////////////////

    override fun onCallTimerTick(second: Int) {
        Log.e("TEST", "Activity - onCallTimerTick!!!!!!!")
        runOnUiThread {
            // Writes the seconds as plain digits, so 75 shows as "75". On API 24 and above, the
            // chronometer set up in initCallTimerUI counts by itself.
            chronometerView?.text = second.toString()
        }
    }


    //////////////////
    // Screen Mode //
    /////////////////

    // Video Call - Keep screen on during call.
    private fun videoCallScreenOnSettings() {
        runOnUiThread {
            // Video calls keep the screen on. API 27 and above use setTurnScreenOn, and older
            // versions use the window flag.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setTurnScreenOn(true)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            }
        }
    }

    // Audio Call - Allow the screen to turn off during call.
    private fun audioCallScreenOnSettings() = runOnUiThread {
        // Only keep-screen-on is cleared. The lock-screen and turn-screen-on flags from onCreate
        // stay set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
