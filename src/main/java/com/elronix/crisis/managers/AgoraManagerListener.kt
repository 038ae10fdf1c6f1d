/*
 * Declares the callbacks a call manager uses to report events to its listener: connection, timer
 * ticks, call end, voting state with nullable counts, mute and call-type changes, join, invite and
 * leave messages, and remote video setup and removal keyed by integer uid. A fatal error arrives
 * as a message string. There are no default bodies, so an implementer must supply every method.
 */
package com.elronix.crisis.managers

import com.elronix.crisis.models.User

interface AgoraManagerListener {
    fun onAgoraSuccessfullyConnected()
    fun onCallTimerTick(second: Int)
    fun onCallEnded()
    fun onRefreshVotingUI(isActive: Boolean, yesCount: Int?, noCount: Int?)
    fun onHostSwitchedCallType()
    fun onHostChangedMyMuteState(isMute: Boolean)
    fun onShowUserJoinedMessage(name: String)
    fun onShowInvitedUsersMessage(combinedNames: String)
    fun onShowUserLeftMessage(name: String)
    fun onShowVideoProfilePicture(uid: Int)
    fun onHideVideoProfilePicture(uid: Int)
    fun onSetupRemoteVideo(uid: Int)
    fun onRemoveRemoteVideo(uid: Int)
    fun onFatalError(message: String)
    fun onRemoteMuteChanged(agoraId: String, isMuted: Boolean, isVideo: Boolean)
    fun onRtcFirstRemoteViewDecoded(uid: Int)
    fun onWorkaroundAttemptToSetUsernameToVideoView(newUser: User)
}
