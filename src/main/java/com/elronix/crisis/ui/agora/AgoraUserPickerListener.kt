/*
 * Handles the result of a user picker during a call: the picked users are recorded as new invites
 * and notified of the call. It then logs who added them and writes their Agora ids into the shared
 * call data under "addingCallers". Every step reads state from AppManager.agoraManager, which must
 * be set before onFinish runs. Cancelling the picker does nothing.
 */
package com.elronix.crisis.ui.agora

import android.util.Log
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.managers.CallManager
import com.elronix.crisis.managers.LogManager
import com.elronix.crisis.models.User
import com.elronix.crisis.models.fullName
import com.elronix.crisis.models.logging.CallLog
import com.elronix.crisis.ui.views.UserPickerListener

internal class AgoraUserPickerListener(private val activity: AgoraActivity) : UserPickerListener {

    override fun onCancel() {}

    override fun onFinish(selectedUsers: List<User>) {

        AppManager.agoraManager!!.newInvites.addAll(selectedUsers)

        // Each of these three reads throws when the manager or the value is null, so no
        // participant is notified in that case.
        val callerName = AppManager.agoraManager?.callerName ?: throw NullPointerException()
        val channelId = AppManager.agoraManager?.channelId ?: throw NullPointerException()
        val isVideoCall = AppManager.agoraManager?.isVideoCall() ?: throw NullPointerException()

        CallManager.notifyParticipants(selectedUsers, callerName, channelId, isVideoCall)

        // Log that participants were invited
        val invitedNames = selectedUsers.map { it.fullName }.joinToString()

        // The log entry is built and written only inside this callback, once the current user has
        // been fetched.
        AppManager.getCurrentUser { currentUser ->
            val log = CallLog(
                type = CallLog.Type.userAdded.toString(),
                message = "${currentUser?.fullName} added $invitedNames to this call.",
                document = AppManager.agoraManager?.callRef ?: throw NullPointerException(),
                users = selectedUsers
            )
            LogManager.log(log)
        }

        // Update call data to instruct agora to add the particpants to the call.
        val inviteData = hashMapOf<String, Any>()
        // Each invited user's agoraID becomes a key mapped to an empty map, e.g. ids 12 and 34
        // give {"12": {}, "34": {}}.
        for (user in selectedUsers) {
            inviteData[user.agoraID.toString()] = hashMapOf<String, Any>()
        }

        AppManager.agoraManager?.callData?.let { callData ->
            callData.put("addingCallers", inviteData)
            AppManager.agoraManager?.updateCallData(callData) { success ->
                if (success) {
                    Log.e(activity.TAG, "Successfully added new invited users to 'addingCallers' field of Call Data.")
                } else {
                    Log.e(activity.TAG, "Failed to add new invited users to 'addingCallers' field")
                }
            }
        }
    }
}
