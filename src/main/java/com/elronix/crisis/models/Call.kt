/*
 * Firestore model of a call: the empty constructor lets Firestore build it from a snapshot, the
 * other sets the channel and video flag for a new call, and startDate gets the server time when
 * written while null.
 */
package com.elronix.crisis.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp

class Call {
    constructor()

    constructor(channelId: String, isVideo: Boolean) {
        this.channelId = channelId
        this.isVideo = isVideo
    }

    @DocumentId
    var reference: DocumentReference? = null
    var channelId: String? = null
    var shouldEnd: Boolean? = false
    @ServerTimestamp
    var startDate: Timestamp? = null
    var endDate: Timestamp? = null
    var hostID: Int? = null
    /**
     * Public field kept under the name isVideo, so Firestore doesn't map it as video.
     */
    @JvmField
    @PropertyName("isVideo")
    var isVideo: Boolean = false
    @JvmField
    @PropertyName("isVoteInitiated")
    var isVoteInitiated: Boolean = false
    var kickedUsers: List<DocumentReference>? = null

    fun addUsersToMap(newUsers: List<User>, callback: (HashMap<String, Any>) -> Unit) {
    }
}
