package com.elronix.crisis.managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.R
import com.elronix.crisis.adapters.UserAdapter
import com.elronix.crisis.models.Call
import com.elronix.crisis.models.User
import com.elronix.crisis.models.getFullName
import com.elronix.crisis.models.logging.CallLog
import com.elronix.crisis.utils.CountUpTimer
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.internal.EncryptionConfig
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AgoraManager(val context: Context) {
    var activityListener: AgoraManagerListener? = null

    var mRtcEngine: RtcEngine? = null
    var appID: String? = null
    var agoraID: Int? = null
    var channelId: String? = null
    var isVideoCall: Boolean = false
    @JvmName("isVideoCallFn") fun isVideoCall() = isVideoCall
    @JvmName("setVideoCallFn") fun setVideoCall(value: Boolean) { isVideoCall = value }
    var isHost: Boolean = false
    @JvmName("isHostFn") fun isHost() = isHost
    var hostAgoraId: Int? = null
    var callStartTimeDate: Date? = null
    var isCallActive: Boolean = false
    @JvmName("isCallActiveFn") fun isCallActive() = isCallActive
    var callerName: String? = null

    var waitingForUsers: ArrayList<User>? = null
    var hasConnectionCallbackTriggered: Boolean = false
    var callSnapshotListener: ListenerRegistration? = null
    var callRef: DocumentReference? = null
    var callData: MutableMap<String, Any>? = null
    var mediaPlayer: MediaPlayer? = null
    private var elapsedTimer: CountUpTimer? = null

    /** An ArrayList to hold all the active Agora IDs in this call. */
    val activeIDs = ArrayList<String>()
    val activeParticipants = ArrayList<User>()
    var audioAdapter: UserAdapter? = null
    var hasPersonallyVoted: Boolean = false
    @JvmName("setHasPersonallyVotedFn") fun setHasPersonallyVoted(value: Boolean) { hasPersonallyVoted = value }
    val newInvites = ArrayList<User>()
    var didHostMuteAll: Boolean = false

    /** Agora IDs from 'addingCallers' that have already been handled. */
    private val addedCallersCompleted = ArrayList<String>()

    private val mRtcEventHandler = object : IRtcEngineEventHandler() {
        override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
            Log.e(TAG, "onFirstRemoveVideoDecoded")
            activityListener?.onRtcFirstRemoteViewDecoded(uid)
        }

        /** Triggered when this user joins the channel. */
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            Log.e(TAG, "You successfully joined the channel.")
            super.onJoinChannelSuccess(channel, uid, elapsed)
            if (isHost.not()) {
                AppManager.getCurrentUser { user ->
                    if (user != null) {
                        //if the current user is not the host log that they connected to the call
                        val log = CallLog(
                            CallLog.Type.userConnected.toString(),
                            "${user.getFullName()} connected to the call",
                            callRef!!,
                            listOf(user)
                        )
                        LogManager.log(log)
                    }
                }
            }
        }

        /** Triggered when a user joins the channel. */
        override fun onUserJoined(uid: Int, elapsed: Int) {
            Log.e(TAG, "onUserJoined: $uid, $elapsed")
            super.onUserJoined(uid, elapsed)
            // Any remote user joining stops the host's dial tone.
            stopRinging()
            //if the current user is the host, remove the connected user from the 'waitingForUsers' array list
            if (isHost) {
                //remove the User whose Agora ID matches the uid param
                val index = waitingForUsers?.map { it.agoraID }?.indexOf(uid)
                if (index != null && index != -1) {
                    waitingForUsers?.removeAt(index)
                    Log.e("TEST", "Removed user ($uid) at index ($index)")
                }
            }
            // activeIDs stores uids as strings and blocks duplicates, so the participant lookup
            // runs only once per uid while it stays listed.
            if (activeIDs.contains(uid.toString()).not()) {
                activeIDs.add(uid.toString())
                Log.e(TAG, "activeID: $uid")
                UserManager.getUserByAgoraId(uid.toString()) { user ->
                    if (user != null) {
                        //add user to active participants array in AgoraManager
                        activeParticipants.add(user)
                        Log.e("TEST", "Added new Active Participant: ${user.getFullName()}")

                        //show who joined in the UI
                        activityListener?.onShowUserJoinedMessage(user.getFullName())

                        if (isVideoCall) {
                            // The local user's own video view is not given a name label.
                            if (user.reference != AppManager.currentUserRef) {
                                activityListener?.onWorkaroundAttemptToSetUsernameToVideoView(user)
                            }
                        } else {
                            //update the recycler
                            audioAdapter!!.setDataset(activeParticipants)
                            Log.e("TEST", "Updating Audio recycler!!!")
                        }
                    } else {
                        Log.e("TEST", "Failed to retrieve User data from Agora ID.")
                    }
                }
            }
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            Log.e(TAG, "User offline, uid: $uid")
            activityListener?.onRemoveRemoteVideo(uid)
            activeIDs.remove(uid.toString())
            val user = activeParticipants.firstOrNull { it.agoraID == uid }
            if (user != null) {
                activeParticipants.remove(user)
                activityListener?.onShowUserLeftMessage(user.getFullName())
                // Video views are rebuilt only when at least two participants remain after the
                // removal. Every remote view except this user's own is removed first and then set
                // up again.
                if (activeParticipants.size >= 2) {
                    if (isVideoCall) {
                        //remove stream view holders from container
                        for (remoteID in activeIDs) {
                            if (remoteID != agoraID.toString()) {
                                activityListener?.onRemoveRemoteVideo(remoteID.toInt())
                            }
                        }

                        //refresh stream view holders
                        for (remoteID in activeIDs) {
                            if (remoteID != agoraID.toString()) {
                                activityListener?.onSetupRemoteVideo(remoteID.toInt())
                            }
                        }
                    }
                }
                if (!isVideoCall) {
                    // The engine calls this handler on its own thread: the list is updated on the
                    // UI thread, after every leave.
                    (context as Activity).runOnUiThread { audioAdapter?.setDataset(activeParticipants) }
                }
            }
        }

        override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            when (reason) {
                //the remote user stopped sending video
                5 -> {
                    Log.e("TEST", "REMOTE LOCAL VIDEO DISABLED!!!! $uid")
                    activityListener?.onShowVideoProfilePicture(uid)
                }
                //the remote user resumed sending video
                6 -> {
                    Log.e("TEST", "REMOTE LOCAL VIDEO ENABLED!!!! $uid")
                    activityListener?.onHideVideoProfilePicture(uid)
                }
                else -> {
                    Log.e("TEST", "UNHANDLED REMOTE VIDEO STATE CHANGED!!! $uid")
                    super.onRemoteVideoStateChanged(uid, state, reason, elapsed)
                }
            }
        }

        override fun onActiveSpeaker(uid: Int) {
            super.onActiveSpeaker(uid)
            if (activeParticipants.size > 1) {
            }
        }

        override fun onError(error: Int) {
            Log.e(TAG, "onError: $error")
            super.onError(error)
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            Log.e(TAG, "onConnectionStateChanged: ${state}, ${reason}")
            super.onConnectionStateChanged(state, reason)
        }
    }

    /** Initialize the Agora Engine and join the channel for the call. */
    fun initAgoraEngineAndJoinChannel(workaroundRejoin: Boolean = false, completion: () -> Unit) {
        Log.e("TEST", "initAgoraEngineAndJoinChannel()!!!!!!!!")
        // Does nothing when an engine already exists, and throws a RuntimeException when the
        // engine cannot be created.
        initializeAgoraEngine()
        // When channelId is null, nothing is joined and completion is never called.
        channelId?.let {
            joinChannel(it)
            isCallActive = true
            if (isHost) {
                startRinging()
            }
            if (isVideoCall) {
                mRtcEngine?.enableVideo()
                enableSpeakerphone()
            } else {
                Log.e(TAG, "Audio Call - Disabling Video!")
                mRtcEngine?.disableVideo()
                enableSpeakerphone()
            }

            // Waits 1500 ms, then on the UI thread removes the remote views, leaves the channel
            // and destroys the engine. Clearing mRtcEngine makes initializeAgoraEngine() create a
            // new engine on the second pass. completion runs only after that second pass
            // subscribes successfully.
            if (workaroundRejoin) {
                //wait, then tear down the engine and join the channel again
                Log.e(
                    "TEST",
                    "Workaround Fix - Wait a second and then kill and restart engine..."
                )
                // Handler() with no arguments binds to the calling thread's Looper, so this has to
                // be called from a thread that has one.
                val handler = Handler()
                val rejoinRunnable = Runnable {
                    try {
                        (context as Activity).runOnUiThread {
                            for (remoteID in activeIDs) {
                                activityListener?.onRemoveRemoteVideo(remoteID.toInt())
                            }
                            stopRinging()
                            mRtcEngine!!.leaveChannel()
                            Log.e("TEST", "Workaround Fix - Left Channel!!!!!")
                            RtcEngine.destroy()
                            mRtcEngine = null
                            Log.e("TEST", "Workaround Fix - RtcEngine.destroy() has completed successfully!!!!!")
                            initAgoraEngineAndJoinChannel(workaroundRejoin = false) {
                                completion()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(
                            "TEST",
                            "Workaround Fix - Failed to destroy RTCEngine: Exception = ${e.localizedMessage}"
                        )
                    }
                }
                handler.postDelayed(rejoinRunnable, 1500)

            } else {
                //subscribe to the FirestoreCall
                subscribeToCall(channelId!!) { successful, failureMessage ->
                    if (successful) {
                        activityListener?.onAgoraSuccessfullyConnected()
                        completion()
                    } else {
                        Log.e("TEST", "Failed to subscribe!")
                        activityListener?.onFatalError("Failed to connect to the call data.")
                    }
                }
            }
        }
    }

    /** Creates the Agora engine and enables encryption for the real time call. */
    private fun initializeAgoraEngine() {
        if (mRtcEngine == null) {
            try {
                mRtcEngine = RtcEngine.create(
                    context.applicationContext,
                    context.getString(R.string.agora_app_id),
                    mRtcEventHandler
                )

                // Encryption is set up here, before joinChannel() runs in
                // initAgoraEngineAndJoinChannel(), so it is in place for the whole session.
                val config = EncryptionConfig()
                config.encryptionMode = EncryptionConfig.EncryptionMode.AES_256_XTS
                config.encryptionKey = "<ENCRYPTION_KEY>"
                Log.e("TEST", "Encryption Result = ${mRtcEngine!!.enableEncryption(true, config)}")
            } catch (e: Exception) {
                Log.e(TAG, Log.getStackTraceString(e))
                throw RuntimeException(
                    "NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(
                        e
                    )
                )
            }
        } else {
            Log.e("TEST", "Agora Engine already initialized!!!!")
        }
    }

    fun enableSpeakerphone() {
        Log.e("TEST", "Manager - enableSpeakerphone()!!!")
        val speakerResult = mRtcEngine?.setEnableSpeakerphone(true)
        Log.e("TEST", "Manager - enableSpeakerphone result = $speakerResult (${mRtcEngine?.isSpeakerphoneEnabled})")
    }

    fun disableSpeakerphone() {
        Log.e("TEST", "Manager - disableSpeakerphone!!!!!!!")
        val speakerResult = mRtcEngine?.setEnableSpeakerphone(false)
        Log.e("TEST", "Manager - disableSpeakerphone result = $speakerResult (${mRtcEngine?.isSpeakerphoneEnabled})")
    }

    /** Destroy and clean up the Agora RTC Engine. */
    fun endCall() {
        // The isCallActive guard makes endCall() run only once, even though repeated snapshots
        // with 'shouldEnd' or 'endDate' set call it again.
        if (isCallActive) {
            isCallActive = false
            stopRinging()
            endElapsedCallTimer()
            callSnapshotListener?.remove()

            //remove all of the video views from the container
            AppManager.agoraManager?.let { manager ->
                for (remoteID in manager.activeIDs) {
                    activityListener?.onRemoveRemoteVideo(remoteID.toInt())
                }
            }

            //stop video rendering and transmission
            mRtcEngine!!.disableVideo()
            mRtcEngine!!.disableAudio()
            leaveChannel()
            mRtcEngine = null
            AppManager.agoraManager = null

            // The activity is notified before the listener is cleared; later engine callbacks
            // reach no listener. In background mode there is no listener, and CallService stops.
            activityListener?.onCallEnded()
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("CALL_SERVICE_STOP"))
            activityListener = null

            //now destroy the rtc engine
            try {
                (context as Activity).runOnUiThread {
                    // The engine is destroyed on the UI thread after mRtcEngine has already been
                    // cleared.
                    RtcEngine.destroy()
                    Log.e("TEST", "RtcEngine.destory() has completed successfully!!!!!")
                }
            } catch (e: Exception) {
                Log.e(
                    "TEST",
                    "Failed to destroy RTCEngine: Exception = ${e.localizedMessage}"
                )
            }
            Log.e("TEST", "end of endCall()")
        }
    }

    /** Allows the user to join the Agora call channel. */
    private fun joinChannel(channelID: String) {
        Log.e(TAG, "Joining Channel: $channelID")
        // When agoraID is null, nothing is joined. The same ID is used as the RTC uid, which is
        // what makes remote uids match User.agoraID in the lookups above.
        agoraID?.let { agoraID ->
            if (activeIDs.contains(this.agoraID.toString()).not()) {
                activeIDs.add(this.agoraID.toString())
            }
            // Add the current user to the active participants
            AppManager.getCurrentUser(true) {
                if (it != null) {
                    if (activeParticipants.contains(it).not()) {
                        activeParticipants.add(it)
                    }
                }
            }
            Log.e(TAG, "with my Agora ID = $agoraID")
            // No token is passed; the fixed uid is the local user's Agora ID.
            val joinStatus = mRtcEngine!!.joinChannel(null, channelID, null, agoraID)
            Log.e(TAG, "Join status = $joinStatus")
        }
    }

    /** Leaves the channel and handles any ending logic involved in disconnecting or ending the call. */
    private fun leaveChannel() {
        Log.e(TAG, "Leaving current channel.")

        //wrap leaveChannel() in a try-catch to catch any errors if the user quits as they are trying to connect
        try {
            mRtcEngine?.leaveChannel()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to leave channel - user may not have connected.")
        }
        if (isHost) {
            stopRinging()
            handleMissedCallUsers()
            hostMarkCallAsEnded()
        } else {
            // callData must hold 'shouldEnd' whenever it is not null, because getValue() throws
            // when a key is missing. The user-left log is skipped only while 'shouldEnd' is true
            // and 'endDate' is missing or null.
            if (callData != null && callData!!.getValue("shouldEnd") as Boolean) {
                //logging has already been taken care of by the host
                if (callData?.containsKey("endDate") != true) {
                    return
                }
                if (callData?.getValue("endDate") != null) {
                    return
                }
            }
            AppManager.getCurrentUser { currentUser ->
                currentUser?.let {
                    //log that the current user left the call
                    val log = CallLog(
                        CallLog.Type.userLeft.toString(),
                        "${it.getFullName()} left the call",
                        callRef!!,
                        listOf(it)
                    )
                    LogManager.log(log)
                }
            }
        }
    }

    /** Host sets 'endDate' to the server timestamp effectively telling the server that the call is now over. */
    private fun hostMarkCallAsEnded() {
        // Both fields are written in one update, so listeners see them together.
        val updatedMap = hashMapOf<String, Any>(
            "shouldEnd" to true,
            "endDate" to FieldValue.serverTimestamp()
        )
        // The 'ended' log is written only after the update succeeds.
        callRef?.update(updatedMap)?.addOnSuccessListener {
            Log.e(TAG, "Host marked the call as ended.")
            //log that the call ended
            val log = CallLog(
                CallLog.Type.ended.toString(),
                "The call ended.",
                callRef!!,
                null
            )
            LogManager.log(log)
        }?.addOnFailureListener { e ->
            Log.e(TAG, "Host failed to set 'endDate' for the call.")
        }
    }

    /** Host only: notifies the users who did not answer and logs the missed call. */
    private fun handleMissedCallUsers() {
        // waitingForUsers holds the invitees who never joined, since onUserJoined() removes them.
        // One missed user gives a log with one name; several give a comma-separated list, such as
        // "X, Y did not answer the call".
        waitingForUsers?.let {
            if (it.size > 0) {
                //notify users who did not connect that they missed this call
                CallManager.sendMissedCallNotifications(it, callerName.toString(), false)
                if (it.size == 1) {
                    it.first()?.let { missedUser ->
                        val log = CallLog(
                            CallLog.Type.missed.toString(),
                            "${waitingForUsers?.first()?.getFullName()} did not answer the call.",
                            callRef!!,
                            listOf(missedUser)
                        )
                        LogManager.log(log)
                    }
                } else {
                    //more than one user
                    val commaSeparatedNames =
                        waitingForUsers?.map { user -> user.getFullName() }?.joinToString()
                    val log = CallLog(
                        CallLog.Type.missed.toString(),
                        "$commaSeparatedNames did not answer the call",
                        callRef!!,
                        waitingForUsers
                    )
                    LogManager.log(log)
                }
            }
        }
    }

    private fun subscribeToCall(channelId: String, callback: (Boolean, String?) -> Unit) {
        callRef = Firebase.firestore.collection("call").document(channelId)
        // Makes sure the subscribe callback fires only once: on the first error or the first
        // snapshot that maps to a Call. Later snapshots update state without calling it again.
        var isWaitingForCallbackResponse = true
        callSnapshotListener = callRef!!.addSnapshotListener(object : EventListener<DocumentSnapshot> {
            override fun onEvent(snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
                if (e != null) {
                    Log.e(TAG, "Failed to register Call snapshot!")
                    callback(false, e.message)
                    isWaitingForCallbackResponse = false
                    return
                }
                // Each snapshot is handled in a new coroutine on the main thread, one after the
                // other and in order, so two quick snapshots cannot both pass endCall()'s guard and
                // the listener callbacks run on the UI thread.
                CoroutineScope(Dispatchers.Main).launch {
                    Log.e("TEST", "Call Snapshot changed!!!")
                    callData = snapshot?.data

                    val callDocument = snapshot?.toObject(Call::class.java)
                    // toObject() gives null when the document no longer exists, and that is
                    // treated as the call having ended.
                    if (callDocument == null) {
                        //the call just ended
                        endCall()
                    } else {
                        if (isWaitingForCallbackResponse) {
                            isWaitingForCallbackResponse = false
                            //successfully subscribed to the call
                            callStartTimeDate = callDocument.startDate?.toDate()
                            hostAgoraId = callDocument.hostID
                            callback(true, null)
                        }
                        //only non-host users should listen for the changes
                        if (isHost.not() && (callDocument.endDate!=null || callDocument.shouldEnd == true)) {
                            endCall()
                        }
                        //non-host users should check if the call type changed
                        if (isHost.not() && callDocument.isVideo != isVideoCall) {
                            // Only non-hosts take the call type from the document; the host's own
                            // isVideoCall is never overwritten here. Speakerphone stays on in both
                            // modes.
                            isVideoCall = callDocument.isVideo
                            if (isVideoCall) {
                                //when the host switches to a video call, speaker should be enabled
                                Log.e(TAG, "Host changed call type: Video Call")
                                mRtcEngine?.enableVideo()
                                enableSpeakerphone()
                            } else {
                                //when the host switches to an audio call, video is disabled and speaker stays enabled
                                Log.e(TAG, "Host changed call type: Audio Call")
                                mRtcEngine?.disableVideo()
                                enableSpeakerphone()
                            }
                            activityListener?.onHostSwitchedCallType()
                        }

                        //check if new users got invited to the call
                        if (snapshot!!.contains("addingCallers")) {
                            (snapshot.get("addingCallers") as? Map<String, Any?>)?.let {
                                val newIdsToShow = arrayListOf<String>()
                                // addedCallersCompleted is kept across snapshots, so each invited
                                // Agora ID is announced only once, even though 'addingCallers'
                                // keeps every ID in later snapshots.
                                for ((agoraId, _) in it) {
                                    if (addedCallersCompleted.contains(agoraId).not()) {
                                        //agoraID has not been added yet
                                        addedCallersCompleted.add(agoraId)
                                        newIdsToShow.add(agoraId)
                                    }
                                }
                                val namesList = arrayListOf<String>()
                                for (id in newIdsToShow) {
                                    //find out who the new agoraID's belong to
                                    UserManager.getUserByAgoraId(id) { user ->
                                        namesList.add(user?.getFullName() ?: "Unknown User")
                                        // Names arrive asynchronously and in the order the lookups
                                        // return, not the order of the IDs. The message is shown
                                        // once all lookups are back, so two new IDs give one
                                        // message after the second reply. When there are no new
                                        // IDs, no lookup is made and no message is shown.
                                        if (newIdsToShow.size == namesList.size) {
                                            //show the invited users message once every name is known
                                            activityListener?.onShowInvitedUsersMessage(namesList.joinToString())
                                        }
                                    }
                                }
                            }
                        }

                        //check if the vote has started or not
                        if (snapshot.getBoolean("isVoteInitiated") == true) {
                            Log.e("TEST", "Manager - Updating Vote UI!!!!!!!")
                            //re-count the number of yes and no votes
                            var yesCount = 0
                            var noCount = 0
                            // Only IDs in activeIDs are counted. A user map without 'votedYes'
                            // counts toward neither total, and any value other than true counts as
                            // a no. For example, one true, one false and one missing gives yes =
                            // 1, no = 1.
                            for (remoteID in activeIDs) {
                                val remoteUserMap = snapshot.get(remoteID) as? Map<String, Any>
                                remoteUserMap?.let { remoteUser ->
                                    if (remoteUser.containsKey("votedYes")) {
                                        if (remoteUser["votedYes"] == true) {
                                            yesCount++
                                        } else {
                                            noCount++
                                        }
                                    }
                                }
                            }
                            Log.e("TEST", "onRefreshVotingUI about to trigger: true, $yesCount, $noCount")
                            activityListener?.onRefreshVotingUI(true, yesCount, noCount)
                        } else {
                            //the host just ended the vote
                            if (hasPersonallyVoted) {
                                //reset your vote data
                                hasPersonallyVoted = false

                                // Removes 'votedYes' from this user's own map and writes the whole
                                // map back under its Agora ID key, so the stored map loses the
                                // field. The new write leads to another snapshot, but
                                // hasPersonallyVoted is already false, so this runs only once.
                                val remoteID = agoraID.toString()
                                val mutableMap = AppManager.agoraManager!!.callData?.get(remoteID) as MutableMap<String, Any>
                                mutableMap.remove("votedYes")

                                val updatedData = hashMapOf<String, Any>(remoteID to mutableMap)
                                updateCallData(updatedData) { successful ->
                                    if (successful) {
                                        Log.e(TAG, "Personal Vote data reset.")
                                    } else {
                                        Log.e(TAG, "Failed to reset personal vote data.")
                                    }
                                }
                            }
                            activityListener?.onRefreshVotingUI(false, null, null)
                        }

                        //check if you have been muted
                        if (snapshot.contains(agoraID.toString())) {
                            val myAgoraMap = snapshot.get(agoraID.toString()) as Map<String, Any>
                            val isMute = myAgoraMap["isMute"] as? Boolean
                            isMute?.let { it ->
                                if (it) {
                                    mRtcEngine?.muteLocalAudioStream(true)
                                    activityListener?.onHostChangedMyMuteState(true)
                                } else {
                                    mRtcEngine?.muteLocalAudioStream(false)
                                    activityListener?.onHostChangedMyMuteState(false)
                                }
                            }
                        }

                        //check who just got muted or un-muted
                        for (remoteID in activeIDs) {
                            val remoteUserMap = snapshot.get(remoteID) as? Map<String, Any?>
                            remoteUserMap?.let { remoteUser ->
                                if (remoteUser.containsKey("isMute")) {
                                    if (remoteUser["isMute"] == true) {
                                        activityListener?.onRemoteMuteChanged(remoteID, true, isVideoCall)
                                    } else {
                                        activityListener?.onRemoteMuteChanged(remoteID, false, isVideoCall)
                                    }
                                }
                            }
                        }

                        //add my Agora ID to the FirestoreCall if it isn't there yet
                        if (snapshot.contains(agoraID.toString()).not()) {
                            val agoraMap = hashMapOf<String, Any>("isMute" to false)
                            callRef!!.update(agoraID.toString(), agoraMap)
                                .addOnSuccessListener {
                                    Log.e(TAG, "Successfully added my Agora ID to Call.")
                                }.addOnFailureListener { e ->
                                    Log.e(TAG, "Failed to update Call with my Agora ID as connected.", e)
                                }
                        }
                        Log.e("TEST", callDocument.toString())
                        Log.e("TEST", snapshot.data.toString())
                        Log.e("TEST", snapshot.metadata.toString())
                    }
                }
            }
        })
    }

    /** Provides a convenient way to update the Call data at once. */
    fun updateCallData(updatedMap: Map<String, Any>, callback: ((Boolean) -> Unit)? = null) {
        callRef!!.update(updatedMap)
            .addOnSuccessListener {
                Log.e(TAG, "Updated Call Log Data!")
                callback?.invoke(true)
            }.addOnFailureListener { e ->
                Log.e(TAG, "Failed to update Call Log data!", e)
                callback?.invoke(false)
            }
    }

    /**
     * Host only: toggles the guest's isMute in callData (or sets it when forceMute) and writes that
     * guest's entry to the call document. The callback gets null on success or an error message.
     */
    fun tapToMuteGuestToggle(agoraId: String, forceMute: Boolean, callback: (String?) -> Unit) {
        val data = callData
        if (data == null || callRef == null) return callback("There is no active call.")
        val guestData = (data[agoraId] as? Map<String, Any>)?.toMutableMap() ?: return callback("User $agoraId is not in this call.")
        val isMuted = (guestData["isMute"] as? Boolean) ?: false
        guestData["isMute"] = forceMute || !isMuted
        data[agoraId] = guestData
        updateCallData(hashMapOf<String, Any>(agoraId to guestData)) { successful ->
            callback(if (successful) null else "Failed to change the mute state of user $agoraId.")
        }
    }

    /** Host only: Play a ringtone that will continue to play until another user connects. */
    fun startRinging() {
        // Each call creates a new player that loops until stopRinging(). A null result from
        // create() is passed over by the safe calls below.
        mediaPlayer = MediaPlayer.create(context, R.raw.audio_dialout_tone)
        mediaPlayer?.playbackParams = PlaybackParams().allowDefaults()
        mediaPlayer?.setVolume(0.5f, 0.5f)
        mediaPlayer?.isLooping = true
        mediaPlayer?.start()
    }

    /** Host only: Stop the ringtone that plays until another user connects. */
    fun stopRinging() {
        // The player is stopped and cleared only while it is playing.
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.stop()
            mediaPlayer = null
        }
    }

    fun startElapsedCallTimer() {
        //counts up for at most 4 hours
        elapsedTimer = object : CountUpTimer(14400000L, callStartTimeDate) {
            override fun onTick(second: Int) {
                activityListener?.onCallTimerTick(second)
            }
        }
        elapsedTimer?.start()
    }

    private fun endElapsedCallTimer() {
        elapsedTimer?.cancel()
    }

    companion object {
        private const val TAG = "AgoraManager"
        /** Extra key of the "AUDIO_CALL_USER_TAPPED" broadcast: the tapped user's Agora ID. */
        const val INTENT_DATA_UID = "AGORA_ID"
    }
}
