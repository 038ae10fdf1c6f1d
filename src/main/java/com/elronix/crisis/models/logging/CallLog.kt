/*
 * Builds a call-event log entry that points at the call's document and lists the users'
 * references. Each getCollectionReference call makes a new auto-ID document in "callLog".
 */
package com.elronix.crisis.models.logging

import android.util.Log
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.models.User

class CallLog(
    type: String,
    message: String,
    document: DocumentReference,
    users: List<User>?) : BaseLog(type, message, documentRef = document) {

    init {
        // If users is null, relatedItems stays null and toDataMap leaves it out.
        users?.let {
            // Add DocumentReferences to relatedItems
            try {
                relatedItems = ArrayList(users.map { it.reference!! })
            } catch (e: Exception) {
                Log.e("ChecklistLog", "Failed to convert Users to DocumentReferences.")
            }
        }
    }

    override fun getCollectionReference(): DocumentReference {
        return Firebase.firestore.collection("callLog").document()
    }

    enum class Type {
        ended,
        missed,
        started,
        userAdded,
        userConnected,
        userLeft,
        userRemoved
    }
}
