/*
 * Starts and answers app voice and video calls. hostNewCall writes a Firestore call document under
 * a new random channel, then pushes invites through the "call" cloud function, logs the start, and
 * opens AgoraActivity as host. On the receiving side, the push data goes to Android Telecom as a
 * self-managed incoming call, and FallbackIncomingCallActivity opens instead if Telecom refuses
 * it. The channel string ties everything together: it is the Firestore document id that deleteCall
 * removes, and the channel passed to every activity.
 */
package com.elronix.crisis.managers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.models.Call
import com.elronix.crisis.models.NotificationHistory
import com.elronix.crisis.models.User
import com.elronix.crisis.models.androidTokens
import com.elronix.crisis.models.fullName
import com.elronix.crisis.models.logging.CallLog
import com.elronix.crisis.services.call.MyConnectionService
import com.elronix.crisis.ui.agora.AgoraActivity
import com.elronix.crisis.ui.agora.FallbackIncomingCallActivity
import com.elronix.crisis.utils.DialogHelper
import java.util.UUID

class CallManager {

    companion object {

        private const val TAG = "CallManager"

        /**
         * Nothing reaches the invitees until the Firestore write succeeds, so an invite never
         * points at a channel with no call document. On failure, only an error dialog is shown.
         */
        fun hostNewCall(context: Context, users: List<User>, isVideo: Boolean, caller: User) {
            // The random UUID, upper-cased, is both the Agora channel name and the Firestore
            // document id in createNewCall, so the two always match.
            val uniqueChannel = UUID.randomUUID().toString().toUpperCase()
            Log.e(TAG, "Creating new call channel: $uniqueChannel, isVideo = ${isVideo}")

            createNewCall(uniqueChannel, isVideo) { call ->
                if (call != null) {
                    // The invite send is not awaited and its outcome is only logged, so the host's
                    // call screen opens even if the push fails.
                    notifyParticipants(users, caller.fullName, uniqueChannel, isVideo)

                    // call.reference is set by createNewCall just before it calls back with a
                    // non-null call, so it is filled in on this path.
                    val log = CallLog(
                        CallLog.Type.started.toString(),
                        "${caller.fullName} started a call with " +
                                "${users.map { it.fullName }.joinToString() }",
                        call.reference!!,
                        users
                    )
                    LogManager.log(log)


                    // Start AgoraActivity
                    val loginAndCallIntent = Intent(context, AgoraActivity::class.java)
                    // These keys and IS_HOST true are the host-side counterpart of the keys built
                    // for incoming calls further down.
                    loginAndCallIntent.putExtra("cs-key-uid", "${caller.agoraID}")
                    loginAndCallIntent.putExtra("cs-key-channel", uniqueChannel)
                    loginAndCallIntent.putExtra("cs-key-subscriber", caller.fullName)
                    loginAndCallIntent.putExtra("IS_VIDEO", isVideo)
                    loginAndCallIntent.putExtra("IS_HOST", true)
                    // The list is copied into an ArrayList so it matches one of Intent's putExtra
                    // overloads; a plain List does not.
                    loginAndCallIntent.putExtra("INVITED_USERS", ArrayList<User>(users))
                    context.startActivity(loginAndCallIntent)
                }
                else {
                    DialogHelper.showError(context, "Failed to initialize call, " +
                            "please check your connection and try again.")
                }
            }
        }

        /** Incoming VoIP push notification data. */
        fun showIncomingCallFromInviteNotificationData(context: Context, channel: String, callerName: String, isVideo: Boolean){
                // Telecom work happens only after the current user arrives, because the uid extra
                // is the receiver's own agoraID. If that user is null, the uid becomes the string
                // "null".
                val telecomManager = ContextCompat.getSystemService(context, TelecomManager::class.java) as TelecomManager

                AppManager.getCurrentUser { user: User? ->
                    val incomingCallData = Bundle()
                    incomingCallData.putString("cs-key-uid", user?.agoraID.toString())
                    incomingCallData.putString("cs-key-channel", channel)
                    incomingCallData.putString("cs-key-subscriber", callerName)
                    // Same role value as in incomingCallIntent, so both incoming paths deliver
                    // identical extras.
                    incomingCallData.putInt("cs-key-role", 1)
                    incomingCallData.putBoolean("IS_VIDEO", isVideo)
                    incomingCallData.putBoolean("IS_HOST", false)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The handle pairs MyConnectionService with the id "AgoraAccount", and
                        // Telecom routes the incoming call to that service.
                        val phoneAccountHandle = PhoneAccountHandle(
                                ComponentName(context, MyConnectionService::class.java),
                                "AgoraAccount"
                        )

                        val builder: PhoneAccount.Builder = PhoneAccount.builder(
                                phoneAccountHandle, "AgoraAccount"
                        )
                                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                        val extra = Bundle()
                        // On P and later, this Telecom extra key asks for self-managed calls to
                        // appear in the system call log.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            extra.putBoolean(
                                    "android.telecom.extra.LOG_SELF_MANAGED_CALLS", true
                            )
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            builder.setExtras(extra)
                        }
                        val myAccount: PhoneAccount = builder.build()
                        telecomManager.registerPhoneAccount(myAccount)
                    }


                    val defaultPhoneAccountHandle = PhoneAccountHandle(
                            ComponentName(context, MyConnectionService::class.java),
                            "AgoraAccount"
                    )
                    // This account has the same ComponentName and id as the one registered above,
                    // and registerPhoneAccount updates an existing account with the same handle, so
                    // it stays self-managed: Telecom takes the call below only from such an account.
                    val defaultBuilder: PhoneAccount.Builder = PhoneAccount.builder(
                            defaultPhoneAccountHandle,
                            "AgoraAccount"
                    )
                            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    val defaultBundle = Bundle()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        defaultBundle.putBoolean(
                                "android.telecom.extra.LOG_SELF_MANAGED_CALLS", true
                        )
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        defaultBuilder.setExtras(defaultBundle)
                    }
                    val defaultAccount: PhoneAccount = defaultBuilder.build()
                    telecomManager.registerPhoneAccount(defaultAccount)

                    // addNewIncomingCall can throw, for example when Telecom rejects the account.
                    // The catch then opens the app's own incoming-call screen with the same data,
                    // so the call still rings.
                    try {
                        telecomManager.addNewIncomingCall(defaultPhoneAccountHandle, incomingCallData)
                    } catch (e: Exception) {
                        Log.e(TAG, "addNewIncomingCall Exception: ${e.message}")

                        // applicationContext is used here, and incomingCallIntent adds
                        // FLAG_ACTIVITY_NEW_TASK, which starting an activity from a non-activity
                        // context requires.
                        context.startActivity(incomingCallIntent(context.applicationContext, user?.agoraID.toString(), channel, callerName, isVideo))
                    }
                }


        }

        /**
         * The app's own incoming-call screen, for Telecom's refusal and for AgoraConnection's
         * incoming-call UI. Uses the same keys and values as incomingCallData, so every incoming
         * path carries identical data.
         */
        fun incomingCallIntent(context: Context, uid: String, channel: String, callerName: String, isVideo: Boolean): Intent {
            val incomingCallIntent = Intent(context, FallbackIncomingCallActivity::class.java)
            incomingCallIntent.putExtra("cs-key-uid", uid)
            incomingCallIntent.putExtra("cs-key-channel", channel)
            incomingCallIntent.putExtra("cs-key-subscriber", callerName)
            incomingCallIntent.putExtra("cs-key-role", 1)
            incomingCallIntent.putExtra("IS_VIDEO", isVideo)
            incomingCallIntent.putExtra("IS_HOST", false)
            // The new-task flag lets callers start this intent from an application or service
            // context, as the Telecom fallback does.
            incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return incomingCallIntent
        }

        /** Sends Agora call push notifications (iOS VoIP and Android) to the given users. */
        fun notifyParticipants(newInvites: List<User>, callerName: String, channel: String, isVideo: Boolean) {
            Log.e("TEST", "notifyParticipants() - isVideo = $isVideo")
            // Tokens from all invitees are merged into two flat lists, so the cloud function is
            // called once per invite rather than once per user. A token shared by two users is
            // added twice.
            val allIOSCallTokens: ArrayList<String> = ArrayList()
            val allAndroidTokens: ArrayList<String> = ArrayList()
            for (user in newInvites) {
                /// Get user android tokens.

                user.androidTokens?.let{
                    allAndroidTokens.addAll(it)
                }

                /// Get user call tokens: either a single token or a list of tokens.
                user.voIPToken?.let{
                    // voIPToken may be one token or a collection. A String goes in as is. A
                    // non-list value becomes an empty list through as?, so it adds nothing.
                    if (it is String){
                        allIOSCallTokens.add(it)
                    } else {
                        try {
                            val arrayOfTokens: ArrayList<String> = it as? ArrayList<String> ?: arrayListOf()
                            allIOSCallTokens.addAll(arrayOfTokens)
                        } catch (e: Exception){
                            Log.e(TAG, "Casting VOIP TOKEN to array error:", e)
                        }
                    }
                }
            }
            Log.e("TEST", "iOS Call Tokens count = " + allIOSCallTokens.size)
            // The function is called even when both token lists are empty.
            sendInviteNotifications(allIOSCallTokens, allAndroidTokens, channel, callerName, isVideo)
        }

        /** Sends Agora call invites via the 'call' Firebase cloud function. */
        private fun sendInviteNotifications(iosVoipTokens: List<String>, androidTokens: List<String>, channel: String, callerName: String, isVideo: Boolean) {
            // The payload key names must match what the "call" cloud function reads. "tokens"
            // holds the iOS VoIP tokens, and "androidTokens" holds the Android ones.
            val data = hashMapOf(
                "tokens" to iosVoipTokens,
                "androidTokens" to androidTokens,
                "channel" to channel,
                "caller" to callerName,
                "isVideo" to isVideo
            )

            // The result is used only for logging. Nothing is returned or retried, so failures
            // stay invisible to the caller.
            FirebaseFunctions.getInstance().getHttpsCallable("call").call(data)
                .addOnSuccessListener {
                    Log.e(TAG, "Send Agora Invites (Android & iOS): 'call' Function - onSuccess = ${it.data}")
                }
                .addOnFailureListener {
                    Log.e(TAG, "Send Agora Invites (Android & iOS): 'call' Function - onFailure:", it)
                }
        }

        /** Creates a document in firestore/call with the given channel id. */
        private fun createNewCall(channelId: String, isVideo: Boolean, callback: (Call?) -> Unit){
            val newCall = Call(channelId, isVideo)
            // The host's agoraID is stored on the call before the write, so the document names its
            // host.
            AppManager.getCurrentUser(true) { hostUser ->
                newCall.hostID = hostUser!!.agoraID
                val ref = Firebase.firestore.collection("call").document(channelId)
                // set replaces any document already stored under this channel id. reference is
                // assigned only in the success path, which is what lets hostNewCall depend on it.
                ref.set(newCall).addOnSuccessListener {
                    newCall.reference = ref
                    Log.e(TAG, "uploadNewCall - saved new call data to DB")
                    callback(newCall)
                }.addOnFailureListener {
                    Log.e(TAG, "uploadNewCall - onFailure:", it)
                    // A null callback means the write failed, and hostNewCall then shows the error
                    // dialog instead of starting the call.
                    callback(null)
                }
            }
        }

        /** Removes the call document from Firestore.  */
        fun deleteCall(channel: String){
            // This is the same collection and channel-derived id that createNewCall writes, so
            // passing the call's channel removes that document.
            val ref = Firebase.firestore.collection("call").document(channel)
            ref.delete().addOnSuccessListener {
                Log.e(TAG, "deleteCall: Success")
            }.addOnFailureListener {
                Log.e(TAG, "deleteCall: Failure - ", it )
            }
        }

        /** Saves a missed call notification history entry and alerts the missed users. */
        fun sendMissedCallNotifications(missedUsers: List<User>, hostName: String, isGroupCall: Boolean){
            // The text depends only on isGroupCall. For example, true and a host name of "Host"
            // give "You've missed a group call from Host".
            val callType = when(isGroupCall){
                true -> "group call"
                false -> "call"
            }
            val notificationMessage = "You've missed a $callType from $hostName"

            // The try covers building the entry, including each user's reference. If a reference
            // is missing, no history entry is saved, but the alert step below still runs, because
            // it sits outside the try.
            try{
                val notification  = NotificationHistory(notificationMessage, missedUsers.map { user -> user.reference!! }, null)
                Firebase.firestore.collection("notificationHistory").add(notification)
                    .addOnSuccessListener {
                        Log.e(TAG, "Notification History - new entry for 'missed call'")
                    }
                    .addOnFailureListener {
                        Log.e(TAG, "Error - Failed to create new 'missed call' Notification History", it)
                    }
            } catch (exception: Exception){
                Log.e(TAG, "Create Notification History - Exception:", exception)
            }

            NotificationsManager.getTokensByUsersList(missedUsers){ allTokens ->
                if(allTokens.size != 0) {
                    // "collection" and "reference" are sent as fixed strings. The reference is the
                    // literal "none", not a document path.
                    val data = hashMapOf(
                        "name" to "Missed Call",
                        "users" to allTokens,
                        "message" to notificationMessage,
                        "collection" to "call",
                        "reference" to "none"
                    )

                    FirebaseFunctions.getInstance().getHttpsCallable("alertUsers").call(data)
                        .addOnSuccessListener {
                            Log.e(TAG, "Missed Call Notification: 'alertUsers' Function - onSuccess")
                        }
                        .addOnFailureListener {
                            Log.e(TAG, "Missed Call Notification: 'alertUsers' Function - onFailure", it)
                        }
                }
            }
        }

    }

}
