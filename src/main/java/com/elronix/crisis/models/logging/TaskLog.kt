/*
 * Logs a change in a task's completion. The task goes in id rather than document, so toDataMap
 * leaves "document" out. relatedItems holds the plan first and then the user who completed it, and
 * entries go to a new auto-ID document in "taskLog".
 */
package com.elronix.crisis.models.logging

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class TaskLog(
    type: String, message: String, id: DocumentReference, planRef: DocumentReference, completedUserRef: DocumentReference) : BaseLog(type, message, idRef = id) {

    init {
        // Add DocumentReferences to relatedItems
        relatedItems = arrayListOf(planRef, completedUserRef)
    }

    override fun getCollectionReference(): DocumentReference {
        return Firebase.firestore.collection("taskLog").document()
    }

    enum class Type {
        taskCompletionChange
    }
}
