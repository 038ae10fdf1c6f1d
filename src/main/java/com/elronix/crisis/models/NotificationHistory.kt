/*
 * Models a stored notification, mapped to and from a Firestore document: a message, the user
 * references it targets, an optional linked item and the users who have read it. markAsRead writes
 * through the document's own reference, so it only works on instances loaded from Firestore.
 */
package com.elronix.crisis.models

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ServerTimestamp
import com.elronix.crisis.managers.AppManager

class NotificationHistory {
    /**
     * Firestore fills this with the document's reference when reading; markAsRead depends on it.
     */
    @DocumentId
    var thisReference:DocumentReference?=null

    var message:String?=null
    var users:List<DocumentReference>?=null

    @ServerTimestamp
    var date:Timestamp?=null
    var reference:DocumentReference?=null
    var readUsers:List<DocumentReference>?=null

    constructor()
    constructor(title:String, userReferences:List<DocumentReference>, itemReference: DocumentReference?){
        this.message = title
        this.users = userReferences
        itemReference?.let {
            this.reference = it
        }
    }



    /**
     * Copies readUsers, appends the current user and replaces the server's readUsers field with
     * that list. The local readUsers field is not changed, and nothing is sent when thisReference
     * is null.
     */
    fun markAsRead(){
        val updatedReadUsers = if (readUsers != null)
            ArrayList<DocumentReference?>(readUsers!!)
        else
            ArrayList<DocumentReference?>()

        updatedReadUsers.add(AppManager.currentUserRef)

        thisReference?.update(
            "readUsers", updatedReadUsers)?.addOnSuccessListener {
            Log.e("${this.javaClass.name}", "Marked this notification as read.")
        }?.addOnFailureListener {
            Log.e("${this.javaClass.name}", "Failed to mark as read.", it)
        }

    }
}
