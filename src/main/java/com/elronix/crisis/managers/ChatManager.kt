package com.elronix.crisis.managers

import android.graphics.Bitmap
import android.util.Log
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.elronix.crisis.models.Message
import com.elronix.crisis.models.MessageLog
import com.elronix.crisis.models.User
import com.elronix.crisis.models.fullName
import java.io.ByteArrayOutputStream
import java.util.ArrayList

class ChatManager {

    companion object {

        private const val TAG = "ChatManager"

        var messageLogsDatasource: List<MessageLog>? = null

        fun findConversationFallbackCreateNew(
            users: List<User>,
            groupTitle: String? = null,
            callback: (messageLog: MessageLog?, message: String?) -> Unit
        ) {
            // Throws if any user has no reference. The current user is added as createMessageLog
            // adds it, so the lookup compares the members a stored conversation holds.
            val userRefs = ArrayList(users.map { it.reference!! })
            AppManager.currentUserRef?.let { if (!userRefs.contains(it)) userRefs.add(it) }
            // A failed query also yields a null log, so any query error leads to creating a new
            // conversation and the error text is dropped.
            findMessageLog(userRefs, null, groupTitle) { messageLog, message ->
                if (messageLog != null) {
                    callback(messageLog, message)
                } else {
                    createMessageLogWithUsersList(users, groupTitle) { messageLog, message ->
                        callback(messageLog, message)
                    }
                }
            }
        }

        // Mark Log as Read
        fun markMessageLogAsRead(log: MessageLog) {

            // Check if user has never read this log
            val currentUserRef = AppManager.currentUserRef ?: return
            // A null usersRead is treated as unread, so the first reader creates the list.
            if (
                log.usersRead == null
                || log.usersRead?.contains(currentUserRef) == false
            ) {

                // Update messageLog usersRead with new current user reference
                val updatedUsersRead = if (log.usersRead != null) {
                    // The list is copied so log.usersRead stays unchanged locally; only Firestore
                    // receives the added reference.
                    ArrayList(log.usersRead!!)
                } else {
                    ArrayList()
                }
                // The whole array is written from this local copy, so readers added remotely since
                // the log was loaded are not included.
                updatedUsersRead.add(currentUserRef)

                // Update firestore document reference with new usersRead list
                log.documentReference?.update("usersRead", updatedUsersRead)
                    ?.addOnSuccessListener {
                        Log.e(TAG, "MessageLog ${log.documentReference?.id}: Marked as Read")
                    }?.addOnFailureListener {
                        Log.e(TAG, "MessageLog - Failed to mark as read", it)
                    }
            }
        }

        // Get Message Log by Reference
        fun getMessageLog(
            reference: DocumentReference,
            callback: (messageLog: MessageLog?, message: String?) -> Unit
        ) {
            reference.get().addOnSuccessListener {
                // toObject returns null for a missing document, which reaches the callback as
                // (null, null) rather than as an error.
                val messageLog = it.toObject(MessageLog::class.java)
                callback(messageLog, null)
            }.addOnFailureListener {
                callback(null, "Failed to get message log.")
            }
        }

        // Get Message Log by User References
        fun findMessageLog(
            userRefs: List<DocumentReference>,
            rollCallType: String?,
            title: String?,
            callback: (messageLog: MessageLog?, message: String?) -> Unit
        ) {

            if (userRefs.isNotEmpty()) {
                userRefs.forEach {
                    Log.e("TEST", "$it")
                    Log.e("TEST", it.path)
                }
            } else  {
                // The callback is never invoked on this path, so callers waiting on it get no
                // result.
                Log.e(TAG,"findMessageLog() Failed - No user refs found (this should never happen, therefore this is most likely a bug!!!)")
                return
            }
            val firestore = Firebase.firestore
            val collection = firestore.collection("messageLog")
            collection
                .whereArrayContainsAny("messageUsers", userRefs)
                .run {
                    // Roll call titles are stored as "<type>: <title>" with " (Drill)" removed, so
                    // "Fire" and "Evacuation (Drill)" look up "Fire: Evacuation".
                    if (rollCallType != null && title != null) {
                        whereEqualTo(
                            "title",
                            "$rollCallType: ${title.replace(" (Drill)", "")}"
                        )
                    } else {
                        if (title != null && title.isNotBlank()) {
                            whereEqualTo("title", title)
                        } else {
                            // A null or blank title only matches logs whose title is null, so
                            // titled groups are never returned for an untitled lookup.
                            whereEqualTo("title", null)
                        }
                    }
                }.get().addOnSuccessListener {
                    Log.e(TAG, "${it.documents.size}")
                    for (item in it.documents) {
                        Log.e(TAG, "item = ${item.data}")
                    }
                    if (it.documents.isNotEmpty()) {
                        // With exactly two refs (and no roll call, whose chat also holds its
                        // creator) the first document whose messageUsers holds both and no one
                        // else is returned; a repeated member does not count.
                        if (userRefs.size == 2 && rollCallType == null) {
                            it.documents.forEach { doc ->
                                val messageUsers = doc.get("messageUsers") as List<DocumentReference>
                                if (messageUsers.containsAll(userRefs) && userRefs.containsAll(messageUsers)) {
                                    val messageLog = doc.toObject(MessageLog::class.java)
                                    callback(messageLog, null)
                                    return@addOnSuccessListener
                                }
                            }
                        } else {
                            it.documents.forEach { doc ->
                                val messageUsers = doc.get("messageUsers") as List<DocumentReference>
                                if (messageUsers.size == userRefs.size && messageUsers.containsAll(userRefs)) {
                                    val messageLog = doc.toObject(MessageLog::class.java)
                                    callback(messageLog, null)
                                    return@addOnSuccessListener
                                }
                            }
                            // When no document matches exactly but a roll call lookup returned a
                            // single log, that log is returned even though its members differ
                            // from userRefs: its chat also holds its creator. Other lookups get no
                            // conversation of other members.
                            if (it.documents.size == 1 && rollCallType != null) {
                                val messageLog = it.documents.first().toObject(MessageLog::class.java)
                                callback(messageLog, null)
                                return@addOnSuccessListener
                            }
                        }
                        callback(null, null)
                    } else {
                        callback(null, null)
                    }
                }.addOnFailureListener {
                    callback(null, it.message)
                }
        }

        // Create MessageLog from a List of Users
        fun createMessageLogWithUsersList(
            selectedUsers: List<User>,
            title: String?,
            callback: (messageLog: MessageLog?, message: String?) -> Unit
        ) {
            val userRefs = selectedUsers.map { it.reference!! }
            createMessageLog(
                ArrayList(userRefs),
                title
            ) { messageLog, message ->
                callback(messageLog, message)
            }
        }

        // Create MessageLog from a List of User References
        fun createMessageLog(
            selectedUserRefs: List<DocumentReference>,
            title: String?,
            callback: (messageLog: MessageLog?, message: String?) -> Unit
        ) {

            // Get selected users, and current user, and craft a new MessageLog
            val currentUserRef = AppManager.currentUserRef!!
            val allUserRefs = ArrayList(selectedUserRefs)
            // The current user is appended unless selectedUserRefs already holds it.
            if (!allUserRefs.contains(currentUserRef)) allUserRefs.add(currentUserRef)
            val newMessageLog = MessageLog(currentUserRef, allUserRefs, title)

            // Create new MessageLog in Firestore
            AppManager.messageLogRef.add(newMessageLog)
                .addOnSuccessListener {

                    // Set document reference and callback
                    newMessageLog.documentReference = it
                    // The reference is attached only after the write, so the stored document
                    // itself does not contain it.
                    callback(newMessageLog, null)

                }.addOnFailureListener {
                    callback(null, it.message)
                }
        }

        // Create new Message and add to MessagesLog
        fun createNewMessage(
            text: String,
            messageLog: MessageLog,
            sendNotification: Boolean? = true,
            callback: (message: Message?, messageInfo: String?) -> Unit
        ) {

            // Get parent message log reference
            val logReference = messageLog.documentReference!!
            // The double bang throws if the log has not been saved yet and so has no document
            // reference.
            val newMessage = Message(
                newMessage = text,
                logReference = logReference
            )

            // Upload new message and handle result
            uploadMessage(newMessage, messageLog, callback)
        }

        // Create Image Message
        fun createImageMessage(
            bitmap: Bitmap,
            messageLog: MessageLog,
            callback: (message: Message?, error: String?) -> Unit
        ) {

            // Get parent message log reference
            val logReference = messageLog.documentReference!!
            val newMessage = Message(
                logReference = logReference
            )

            // Upload new message and handle result
            uploadMessage(newMessage, messageLog) { message, error ->
                Log.e("TEST", "upload message completed!!!! ref id = ${message?.reference?.id}")
                // Without a reference the message was never created, so the upstream result and
                // error are passed on as is.
                if (message?.reference != null) {
                    Log.e("TEST", "upload message id exists!!")
                    // The image is uploaded only after the message document exists, because its id
                    // names the file at messages/<logId>/<messageId>.jpeg.
                    val messageId = message.reference!!.id
                    val fileRef = Firebase.storage.reference
                        .child("messages") // general reference to /messages folder
                        .child(messageLog.documentReference!!.id) // message log folder
                        .child(messageId + ".jpeg") // file name
                    Log.e("TEST", "fileRef path = ${fileRef.path}")

                    // Compress bitmap into byte array
                    val baos = ByteArrayOutputStream()
                    // Quality 100 is the highest JPEG quality, so the file size depends only on
                    // the bitmap.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    val uploadTask = fileRef.putBytes(baos.toByteArray())
                    // If the upload fails, the message document already written stays in place
                    // while the callback reports failure.
                    uploadTask.addOnSuccessListener {

                        // Image uploaded, return the message without error
                        callback(message, null)

                    }.addOnFailureListener {

                        // Show upload failure
                        callback(null, "Failed to upload image.")
                    }
                } else {

                    // No message reference
                    callback(message, error)
                }
            }
        }

        // Upload message to firestore and update message log
        private fun uploadMessage(
            newMessage: Message,
            messageLog: MessageLog,
            callback: (message: Message?, error: String?) -> Unit
        ) {

            // Create the message in Firestore
            val firestore = Firebase.firestore
            val messagesCollection = firestore.collection("messages")
            messagesCollection
                .add(newMessage)
                .addOnSuccessListener {
                    // The reference is set before notifying and updating the log, so later steps
                    // and the callback can read the new message id. Notifications are sent even if
                    // the log update below fails.
                    Log.e(TAG, "Created new message!")

                    // Update new message reference
                    newMessage.reference = it

                    // Send Push Notification
                    handleNotifications(messageLog, newMessage.message ?: "Image sent")

                    // New message created, now update the parent MessageLog
                    // Create update hashmap
                    val updateLogHashMap = hashMapOf(
                        "lastMessage" to (
                                newMessage.message
                                    ?: "Image sent"
                        ),
                        "latestTimestamp" to FieldValue.serverTimestamp(),
                        "usersRead" to listOf(AppManager.currentUserRef) // user who created msg has already read it
                    )
                    // Update MessageLog
                    newMessage.logReference!!.update(updateLogHashMap)
                        .addOnSuccessListener {
                            Log.e(TAG, "Updated parent MessageLog reference.")

                            // Handle Callback on Success
                            callback(newMessage, null)

                        }.addOnFailureListener {

                            // Handle Callback on Failure
                            callback(null, it.message)

                        }

                }.addOnFailureListener {
                    Log.e(TAG, "Failed to create new message: ${it.message}")
                    callback(null, it.message)
                }
        }

        // Build Push Notifications Payload
        private fun handleNotifications(messageLog: MessageLog, textMessage: String) {

            // Send Push Notification and Create Notification History
            if (messageLog.messageUsers != null) {
                // first throws if the current user is missing from the cached list, which stops
                // both the notification history and the push.
                UserManager.getCachedUsers(messageLog.messageUsers!!) { usersList ->

                    // Find myself to load group information and send push notification
                    val user = usersList.first { it.reference == AppManager.currentUserRef }

                    // Change title and message based on group vs. single user chat
                    val title = if (usersList.size > 2) {
                        "Group: ${user.fullName} has sent a message."
                    } else {
                        "${user.fullName} has sent a message."
                    }

                    // Only notify the people who are the users in the group
                    // Filter out offline users, the current user and users without tokens
                    val currentUserRef = AppManager.currentUserRef
                    // A null isOffline counts as online; only users explicitly marked offline are
                    // skipped.
                    val filteredUsersList = usersList.filter {
                        it.isOffline != true
                                && it.reference != currentUserRef
                                && it.fcmToken != null
                    }

                    // Create notification history with filtered users list
                    NotificationsManager.createNotificationHistoryWithUsersList(
                        filteredUsersList,
                        title,
                        messageLog.documentReference
                    )

                    // Send push notification via firebase functions to filtered users list
                    sendChatPushNotification(
                        filteredUsersList,
                        title,
                        textMessage,
                        messageLog
                    )
                }
            }
        }

        // Send chat message push notifications
        private fun sendChatPushNotification(
            usersList: List<User>,
            title: String,
            textMessage: String,
            messageLog: MessageLog
        ) {

            // Send push notification to user
            NotificationsManager.getPlatformTokensByUsersListBase(usersList) { androidTokens, iosTokens ->
                if (iosTokens.isNotEmpty() || androidTokens.isNotEmpty()) {

                    // Build hashmap argument
                    val messageData = hashMapOf<String, Any?>(
                        "title" to title,
                        "message" to textMessage,
                        "messageReference" to messageLog.documentReference?.id
                    )

                    // Add tokens to hashmap (if exists)
                    if (iosTokens.isNotEmpty()) {
                        // iOS tokens go under "userTokens" and Android tokens under
                        // "androidTokens"; a key is left out when its list is empty, and no call
                        // is made when both are empty.
                        messageData["userTokens"] = iosTokens
                    }
                    if (androidTokens.isNotEmpty()) {
                        messageData["androidTokens"] = androidTokens
                    }

                    FirebaseFunctions.getInstance()
                        .getHttpsCallable("sendMessageNotification")
                        .call(messageData)
                        .addOnSuccessListener {
                            Log.e(
                                TAG,
                                "Push Notification: 'sendMessageNotification' Function - onSuccess: $title, $textMessage"
                            )
                        }.addOnFailureListener {
                            Log.e(
                                TAG,
                                "Push Notification: 'sendMessageNotification' Function - onFailure: $title, $textMessage",
                                it
                            )
                        }
                }
            }
        }
    }
}
