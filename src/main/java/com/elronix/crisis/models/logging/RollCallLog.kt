/*
 * Builds a roll-call-event log entry that points at the roll call document, lists the affected
 * users' references, and goes to a new auto-ID document in "rollCallLog".
 */
package com.elronix.crisis.models.logging

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class RollCallLog(
    type: String,
    message: String,
    rollCallRef: DocumentReference,
    usersRefs: List<DocumentReference>
) : BaseLog(type, message, documentRef = rollCallRef) {

    /**
     * The list is copied, so later changes to usersRefs don't reach this entry. An empty list is
     * still written as an empty array.
     */
    init {
        // Add DocumentReferences to relatedItems
        relatedItems = ArrayList(usersRefs)
    }

    override fun getCollectionReference(): DocumentReference {
        return Firebase.firestore.collection("rollCallLog").document()
    }

    enum class Type {
        activated,
        created,
        deactivated,
        deleted,
        timedOut,
        updated,
        userCheckedIn,
        userMissedCheckIn
    }
}
