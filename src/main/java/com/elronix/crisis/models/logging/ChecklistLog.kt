/*
 * Builds a checklist-event log entry for the checklist document, with the given users' references
 * as relatedItems, stored under a new auto-ID document in "checklistLog".
 */
package com.elronix.crisis.models.logging

import android.util.Log
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.models.User

class ChecklistLog(
    type: String,
    message: String,
    document: DocumentReference,
    users: List<User>) : BaseLog(type, message, document) {

    init {
        // Add DocumentReferences to relatedItems
        try {
            relatedItems = ArrayList(users.map { it.reference!! })
        } catch (e: Exception) {
            Log.e("ChecklistLog", "Failed to convert Users to DocumentReferences.")
        }
    }

    override fun getCollectionReference(): DocumentReference {
        return Firebase.firestore.collection("checklistLog").document()
    }

    enum class Type {
        activated,
        created,
        deactivated,
        userCheckedIn
    }
}
