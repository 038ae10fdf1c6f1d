/*
 * Models a chat message in Firestore, either text or image, with the sender set to the current
 * user by both constructors. For image messages, getImageReference locates the picture in Firebase
 * Storage from the log's ID and the message's own document ID.
 */
package com.elronix.crisis.models

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ServerTimestamp
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.elronix.crisis.managers.AppManager

class Message() {
    @DocumentId
    var reference: DocumentReference? = null
    var fromID: DocumentReference? = null
    @JvmField
    var isImage: Boolean = false
    var message: String? = null
    @ServerTimestamp
    var timeStamp: Timestamp? = null
    var usersRead: Array<DocumentReference>? = null
    var logReference: DocumentReference? = null

    constructor(newMessage: String, logReference: DocumentReference) : this() {
        fromID = AppManager.getCurrentUserRef()
        message = newMessage
        this.logReference = logReference
    }

    /**
     * Image messages carry no text; the picture is found through getImageReference.
     */
    constructor(logReference: DocumentReference) : this() {
        fromID = AppManager.getCurrentUserRef()
        this.logReference = logReference
        isImage = true
    }

    /**
     * Returns null for text messages or when either ID is missing, such as before the message has
     * a document ID; e.g. log abc and message xyz give messages/abc/xyz.jpeg.
     */
    fun getImageReference() : StorageReference? {
       return if (isImage) {
           val logID = logReference?.id
           val fileName = getImageName()
           if (logID != null && fileName != null) {
               Firebase.storage.reference.child("messages").child(logID).child(fileName).also {
                   Log.e("TESTING", "getImageReference - path = ${it.path}")
               }
           }
           else null
       } else null
    }

    private fun getImageName(): String? = if (isImage) reference?.id?.let { "$it.jpeg" } else null
}
