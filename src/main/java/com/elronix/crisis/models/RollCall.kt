/*
 * Models a roll call stored in Firestore, with a response map for each user keyed by string. The
 * second constructor derives the active and notification flags from the type string.
 * deleteFromServer removes the stored document and reports the result through a callback.
 */
package com.elronix.crisis.models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ServerTimestamp

class RollCall {
    @DocumentId
    var reference: DocumentReference? = null
    var name: String? = null

    var rcDescription: String? = null
    var type: String?=null
    // Indicates if roll call was/is a drill roll call

    @JvmField
    var isDrill = false

    @ServerTimestamp
    var dateActivated: Timestamp? = null

    var dateDeactivated: Timestamp? = null

    /**
     * Outer keys are user strings. Each inner map holds that user's values, such as the "status"
     * read by the colour counts.
     */
    var users: HashMap<String, HashMap<String, Any?>>? = null

    var companyID:String?=null
    @JvmField
    var isRCActive = false
    @JvmField
    var hasTimedOut = false
    @JvmField
    var withNotifications = false

    constructor()


    /**
     * Only the three exact type strings below set flags. Any other flashType, including one with
     * different casing, leaves isRCActive and withNotifications false. For example, "Mass
     * Notification" gives an active roll call without notifications.
     */
    constructor(companyId: String, name: String, message: String, flashType: String, usersMap:HashMap<String, HashMap<String, Any?>>,isDrill:Boolean) {
        this.name = name
        this.rcDescription = message
        this.isDrill = isDrill
        this.users = usersMap
        this.type = flashType


        when (flashType) {
            "Roll Call" -> {
                withNotifications = true
                isRCActive = true
            }
            "Mass Notification" -> {
                withNotifications = false
                isRCActive = true
            }
            "Critical Event Alert" -> {
                withNotifications = true
                isRCActive = true
            }
        }


        companyID = companyId
    }


    /**
     * The callback gets null on success and a user-facing message on failure. Without a reference,
     * nothing is sent and the callback runs at once with a not-found message.
     */
    fun deleteFromServer(callback: (String?) -> Unit) {

        if (reference != null) {

            reference?.delete()?.addOnSuccessListener {

                // Successfully deleted from the server.
                callback(null)

            }
                ?.addOnFailureListener {
                    callback("Failed to delete from server, please check your internet connection and try again.\n\n${it.message}")
                }
        } else {
            callback("This item has not been found on the server, it may have already been deleted. Please refresh the page and try again.")
        }

    }

}
