/*
 * Keeps roll calls in the Firestore "rollCalls" collection. It creates roll calls, loads a
 * company's active ones into a shared cached list and builds the per-user status map that a roll
 * call stores. It also picks out the roll calls still waiting on the current user and announces
 * activation changes by push, notification history and an activity log. All state sits in the
 * companion object, so the cache is shared by every caller in the process. Async results come back
 * through callbacks as a value plus an error message, with the value null on failure.
 */
package com.elronix.crisis.managers

import android.util.Log
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.models.RollCall
import com.elronix.crisis.models.User
import com.elronix.crisis.models.contactName
import com.elronix.crisis.models.fullName
import com.elronix.crisis.models.logging.RollCallLog

class RollCallManager {
    companion object {
        private const val TAG: String = "RollCallManager"

        /**
         * Null until getRollCalls succeeds or setRollcalls is called; after a fetch it holds
         * active roll calls in ascending dateActivated order, not the reversed order handed to
         * that fetch's callback.
         */
        private var rollcalls: List<RollCall>? = null
        fun getRollcalls(): List<RollCall>? {
            return rollcalls
        }

        fun setRollcalls(rolls: List<RollCall>?) {
            rollcalls = rolls
        }

        fun createNewRollCall(rollcall: RollCall, callback: (DocumentReference?, String?) -> Unit) {
            // Firestore assigns the document id; the callback gets the new reference on success,
            // or null with the exception message on failure.
            Firebase.firestore.collection("rollCalls").add(rollcall)
                .addOnSuccessListener { documentReference -> callback(documentReference, null)
                }.addOnFailureListener { e -> callback(null, e.message) }
        }

        /**
         * Builds the initial users field keyed by each user's document id, so two users with the
         * same id collapse into one entry. When check-in is not required, every entry starts
         * already checked in, with an empty status either way.
         */
        fun generateNewUsersMap(usersList: List<User>, isCheckInRequired: Boolean): HashMap<String, HashMap<String, Any?>> {
            val usersMap = hashMapOf<String, HashMap<String, Any?>>()

            usersList.forEach { user ->
                val userMap = hashMapOf<String, Any?>("name" to user.contactName, "status" to "")
                if (isCheckInRequired) userMap["isCheckedIn"] = false else userMap["isCheckedIn"] = true
                // Throws if any user has no reference.
                usersMap[user.reference!!.id] = userMap
            }
            return usersMap
        }

        fun getRollCall(reference: DocumentReference, callback: (RollCall?, String?) -> Unit) {
            reference.get().addOnSuccessListener { document ->
                val rollcall = document.toObject(RollCall::class.java)
                callback(rollcall, null)
            }.addOnFailureListener { e ->
                Log.e(TAG, "getRollCall Error: ${e.message}")
                callback(null, e.message)
            }
        }

        fun getRollCalls(companyID: String, role: String, callback: (List<RollCall>?, String?) -> Unit) {
            var query = AppManager.databaseRef.collection("rollCalls")
                .whereEqualTo("companyID", companyID)
                .orderBy("dateActivated")

            query.get()
            .addOnSuccessListener { response ->
                val rollcalls = response.toObjects(RollCall::class.java).filter { it.isRCActive }
                setRollcalls(rollcalls)
                // Example: activation dates 1, 2, 3 are cached as [1, 2, 3] while the callback
                // receives [3, 2, 1], newest first.
                callback(rollcalls.reversed(), null)
            }
            .addOnFailureListener { exception ->
                Log.e(TAG, "getRollCalls failed with ", exception)
                callback(null, exception.message)
            }
        }

        /**
         * Returns an empty list when there is no current user reference.
         */
        fun filterForWaitingForMyCheckIn(rollcalls: List<RollCall>): List<RollCall> {
            val notCheckedInRollCalls = mutableListOf<RollCall>()

            AppManager.currentUserRef?.id?.let { currentUserID ->
                rollcalls.forEach { rollCall ->
                    if (rollCall.type == "Critical Event Alert") {
                        // For Critical Event Alerts, admins see every one and other users see one
                        // only if they are listed, whatever their check-in flag says.
                        if (AppManager.isAdmin()) {
                            notCheckedInRollCalls.add(rollCall)
                        } else {
                            rollCall.users?.let { rollCallUsers ->
                                if (rollCallUsers.containsKey(currentUserID)) {
                                    notCheckedInRollCalls.add(rollCall)
                                }
                            }
                        }
                    } else {
                        // ----------- check if the current user is in the rollcall and has not checked in yet
                        val rollCallUsers = rollCall.users
                        if (rollCallUsers != null && rollCallUsers.containsKey(currentUserID)) {
                            val userMap = rollCallUsers[currentUserID]

                            // Only an explicit false counts, so an entry with no isCheckedIn value
                            // or no map at all is not treated as waiting.
                            if (userMap?.get("isCheckedIn") == false) {
                                notCheckedInRollCalls.add(rollCall)
                            }
                        } else {
                            // -----------  if the current user is an admin, the rollcall is critical event alert, and the admin is not added to the rollcall
                            if (AppManager.isAdmin() && rollCall.type == "Critical Event Alert") {
                                notCheckedInRollCalls.add(rollCall)
                            }
                        }
                    }
                }
            }

            return notCheckedInRollCalls
        }

        fun sendRollcallPushNotification(rollcall: RollCall, usersRefs: List<DocumentReference>, isNewRollCall: Boolean = false) {

            var message = if (rollcall.isRCActive) {
                  "${rollcall.name} ${rollcall.type} was activated."
            } else {
                  "${rollcall.name} ${rollcall.type} was deactivated."
            }

            // Mass Notifications add their description to the text, and their history entries
            // carry no roll call reference; other types link the history to the roll call.
            if (rollcall.type == "Mass Notification") {
                message += " ${rollcall.rcDescription}"
                NotificationsManager.createNotificationHistory(usersRefs, message, null)
            } else {
                NotificationsManager.createNotificationHistory(usersRefs, message, rollcall.reference)
            }

            // The token lookup is asynchronous, and the cloud function is only called when at
            // least one token is found. Both "id" and "reference" send the same document id.
            NotificationsManager.getTokensByUserRefs(usersRefs) { allTokens ->
                if(allTokens.size > 0) {
                    val postDataMap = hashMapOf(
                        "name" to rollcall.name,
                        "users" to allTokens,
                        "id" to rollcall.reference?.id,
                        "isActive" to rollcall.isRCActive,
                        "isDrill" to rollcall.isDrill,
                        "reference" to rollcall.reference?.id,
                        "collection" to "rollCall",
                        "message" to message,
                        "sound" to "roll_call.caf"
                    )
                    FirebaseFunctions.getInstance()
                        .getHttpsCallable("alertUsers")
                        .call(postDataMap)
                        .addOnSuccessListener {
                            Log.e(TAG, "Push Notification: 'alertUsers' Function - onSuccess: $message")
                        }
                        .addOnFailureListener {
                            Log.e(TAG, "Push Notification: 'alertUsers' Function - onFailure: $message", it)
                        }
                }}

            // create Roll Call log
            AppManager.getCurrentUser { currentUser ->

                val rollCallLog = if (isNewRollCall) {
                    // isNewRollCall takes priority over the active flag. All three branches
                    // force-unwrap the roll call's reference and throw if it is null.
                    RollCallLog(
                        type = RollCallLog.Type.created.toString(),
                        message = "${currentUser?.fullName} created the ${rollcall.name} (${rollcall.type})",
                        rollCallRef = rollcall.reference!!,
                        usersRefs = usersRefs
                    )
                } else {
                    if (rollcall.isRCActive) {
                        RollCallLog(
                            type = RollCallLog.Type.activated.toString(),
                            message = "${currentUser?.fullName} activated the ${rollcall.name} (${rollcall.type})",
                            rollCallRef = rollcall.reference!!,
                            usersRefs = usersRefs
                        )
                    } else {
                        RollCallLog(
                            type = RollCallLog.Type.deactivated.toString(),
                            message = "${currentUser?.fullName} deactivated the ${rollcall.name} (${rollcall.type})",
                            rollCallRef = rollcall.reference!!,
                            usersRefs = usersRefs
                        )
                    }
                }
                // One log entry is written per call, typed created, activated or deactivated to
                // match the branch above.
                LogManager.log(rollCallLog)
            }
        }

    }
}
