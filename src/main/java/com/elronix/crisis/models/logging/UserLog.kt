/*
 * Logs a user account event, with the edited value before and after if they are given, under a new
 * auto-ID document in "userLog".
 */
package com.elronix.crisis.models.logging

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class UserLog(
    type: String,
    message: String,
    document: DocumentReference,
    newValue: String? = null,
    oldValue: String? = null
) : BaseLog(type, message, documentRef = document) {

    /**
     * These are set after BaseLog's constructor has set both to null. toDataMap leaves out any
     * that stay null, so a signin log carries neither.
     */
    init {
        this.newValue = newValue
        this.oldValue = oldValue
    }

    override fun getCollectionReference(): DocumentReference {
        return Firebase.firestore.collection("userLog").document()
    }

    enum class Type {
        edited,
        offline,
        passwordChanged,
        signin,
        signout
    }
}
