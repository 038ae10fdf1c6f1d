/*
 * Records a form event, such as completion, against the form's document and stores it under a new
 * auto-ID document in the "formLog" collection.
 */
package com.elronix.crisis.models.logging

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class FormLog(
    type: String,
    message: String,
    document: DocumentReference
) : BaseLog(type, message, documentRef = document) {

    override fun getCollectionReference(): DocumentReference {
        return Firebase.firestore.collection("formLog").document()
    }

    enum class Type {
        completed
    }
}
