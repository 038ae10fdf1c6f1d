/*
 * Keeps Firestore "notificationHistory" records and gathers push tokens for users. The companion
 * object holds one shared list of history entries that callers set and read. Its query returns up
 * to 50 of the newest records that name a user. Its writes add records, delete them in a batch or
 * mark them read in a batch, and report back with null or an error message. Token lookup keeps
 * users who are not offline, are not the current user and have an fcmToken, then splits their
 * tokens by platform; the reference-based variants first get users from
 * UserManager.getCachedUsers.
 */
package com.elronix.crisis.managers

import android.util.Log
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.models.NotificationHistory
import com.elronix.crisis.models.User
import com.elronix.crisis.models.androidTokens
import com.elronix.crisis.models.appleTokens

class NotificationsManager {
    companion object{
        private const val TAG = "Notification Manager"
        /**
         * Shared by every caller of the companion; stays null until
         * setNotificationHistoryDatasource stores a list.
         */
        private var notificationHistoryDatasource: List<NotificationHistory>? = null
        private val dbNotificationHistory = Firebase.firestore.collection("notificationHistory")
        private const val MAX_RECORDS: Long = 50

        fun getNotificationHistoryDatasource(): List<NotificationHistory>? {
            return notificationHistoryDatasource
        }
        fun setNotificationHistoryDatasource(datasource: List<NotificationHistory>?) {
            notificationHistoryDatasource = datasource
        }
        fun getUserNotifications(userRef: DocumentReference, callback: (List<NotificationHistory>?,String?) -> Unit) {
            // Matches records whose "users" array holds userRef, newest "date" first, at most
            // MAX_RECORDS; on success the callback gets the list and null, on failure null and a
            // message.
            dbNotificationHistory.whereArrayContains("users", userRef)
                .orderBy("date", Query.Direction.DESCENDING)
                .limit(MAX_RECORDS)
                .get()
                .addOnSuccessListener { res ->
                    callback(res.toObjects(NotificationHistory::class.java), null)
                }
                .addOnFailureListener{ ex ->
                    Log.e(
                        TAG,
                        "getUserNotifications Failure: ${ex.message}"
                    )
                    callback(null, "Failed to get users notifications: ${ex.message}")
                }
        }

        fun createNotificationHistory(userRefs: List<DocumentReference>, title: String, notificationRef: DocumentReference?) {
            val notificationHistory = NotificationHistory(
                title = title,
                userReferences = userRefs,
                itemReference = notificationRef
            )
            // No callback is given, so callers cannot learn the outcome; success and failure are
            // only logged.
            Firebase.firestore.collection("notificationHistory").add(notificationHistory)
                .addOnSuccessListener {
                    Log.e(TAG, "createNotificationHistory - onSuccess: $title")
                }
                .addOnFailureListener { ex ->
                    Log.e(TAG, "createNotificationHistory - onFailure: $title", ex)
                }
        }

        fun createNotificationHistoryWithUsersList(usersList: List<User>, title: String, notificationRef: DocumentReference?) {
            // Each user needs a non-null reference, since a null one throws before anything is
            // written.
            createNotificationHistory(usersList.map { it.reference!! }, title, notificationRef)
        }

        fun deleteAll(list: List<NotificationHistory>?, callback: (String?) -> Unit) {
            // A null or empty list counts as success right away, with no Firestore call.
            if(list == null || list.isEmpty()) {
                callback(null)
                return
            }
            Firebase.firestore.runBatch { batch ->
                list.forEach {
                    // Entries without thisReference are skipped; the batch commits all of its
                    // deletes or none.
                    if(it.thisReference != null) {
                        batch.delete(it.thisReference!!)
                    }
                }
            }
                .addOnSuccessListener { callback(null) }
                .addOnFailureListener { callback(it.message) }
        }

        fun markAllAsRead(list: List<NotificationHistory>, callback: (String?) -> Unit) {
            val currentUserRef = AppManager.currentUserRef
            // With no current user nothing is changed, yet the callback still gets null, as on
            // success.
            if (currentUserRef == null) {
                callback(null)
                return
            }

            // Keeps entries where readUsers is null or lacks the current user; with current user
            // B, readUsers [A] is kept and [B] is dropped.
            val notReadYet = list.filter {
                it.readUsers?.contains(currentUserRef) != true
            }

            if (notReadYet.isEmpty()) {
                callback(null)
                return
            }

            Firebase.firestore.runBatch { batch ->
                notReadYet.forEach {
                    // The whole "readUsers" field is replaced by a copy with the current user
                    // added, so [A] is written as [A, B].
                    val readUsersList = it.readUsers?.toMutableList() ?: mutableListOf()
                    readUsersList.add(currentUserRef)
                    if (it.thisReference != null) {
                        batch.update(it.thisReference!!, "readUsers", readUsersList)
                    }
                }
            }.addOnSuccessListener {
                Log.e(TAG, "All notifications marked as read.")
                callback(null)
            }.addOnFailureListener { e ->
                callback(e.message)
            }
        }

        /**
         * Get notification tokens from the given users
         */
        fun getPlatformTokensByUsersListBase(usersList: List<User>, callback: (List<String>, List<String>) -> Unit) {
            // Get current user document
            val currentUserRef = AppManager.currentUserRef!!
            // The preceding !! throws if no current user is set; a user whose fcmToken is null is
            // dropped even if it has platform token lists.
            val activeUsers = usersList.filter { !it.isOffline && it.reference != currentUserRef &&
                    it.fcmToken != null }

            val androidTokens = mutableListOf<String>()
            val appleTokens = mutableListOf<String>()
            activeUsers.forEach { user ->
                user.androidTokens?.let { androidTokens.addAll(it) }
                user.appleTokens?.let { appleTokens.addAll(it) }
            }
            // Called before the method returns, with no async step, and duplicate tokens are kept.
            callback(androidTokens, appleTokens)
        }

        fun getTokensByUsersList(usersList: List<User>, callback: (List<String>) -> Unit) {
            getPlatformTokensByUsersListBase(usersList) { androidTokens, appleTokens ->
                val allTokens = mutableListOf<String>()
                // Android tokens come first in the merged list, then Apple tokens.
                allTokens.addAll(androidTokens)
                allTokens.addAll(appleTokens)
                callback(allTokens)
            }
        }

        fun getTokensByUserRefs(usersRefs: List<DocumentReference>, callback: (List<String>) -> Unit) {
            // Tokens come only from the users that getCachedUsers hands back for these references.
            UserManager.getCachedUsers(usersRefs) { cachedUsers ->
                getTokensByUsersList(cachedUsers) { allTokens ->
                    callback(allTokens)
                }
            }
        }

        /**
         * Get android and apple notification tokens of the cached users for the given references
         */
        fun getPlatformTokensByUserRefs(usersRefs: List<DocumentReference>, callback: (List<String>, List<String>) -> Unit) {
            // Like getTokensByUserRefs, but the two platform lists are kept apart.
            UserManager.getCachedUsers(usersRefs) { cachedUsers ->
                getPlatformTokensByUsersListBase(cachedUsers) { androidTokens, appleTokens ->
                    callback(androidTokens, appleTokens)
                }
            }
        }
    }
}
