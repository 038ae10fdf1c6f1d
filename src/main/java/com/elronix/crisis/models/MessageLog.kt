/*
 * Firestore model of a conversation thread with its owner, participants, last message text and who
 * has read it; latestTimestamp is set by the server when written while null.
 */
package com.elronix.crisis.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ServerTimestamp

class MessageLog() {
    @DocumentId
    var documentReference: DocumentReference? = null
    var messageOwner: DocumentReference? = null
    var messageUsers: List<DocumentReference>? = null
    var lastMessage: String? = null
    @ServerTimestamp
    var latestTimestamp: Timestamp? = null
    var title: String? = null
    var usersRead: List<DocumentReference>? = null

    /**
     * The title is optional and defaults to null.
     */
    constructor(creator: DocumentReference, userRefs: List<DocumentReference>, title: String? = null) : this() {
        messageOwner = creator
        messageUsers = userRefs
        this.title = title
    }
}
