package com.elronix.crisis.models.logging

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ServerTimestamp

/**
 * This class represents a log entry.
 * @property date The date/time the log took place.
 * @property logType The log's type.
 * @property message The event's message.
 * @property document Reference to the document the event occurred in.
 * @property id Reference to the document the event had an impact on.
 * @property relatedItems A list of related items.
 * @property newValue Optional, new value provided when updating the property.
 * @property oldValue Optional, original value provided.
 * @property reference Reference property.
 */
open class BaseLog(
    type: String, message: String, documentRef: DocumentReference? = null, idRef: DocumentReference? = null
) : LogInterface {
    @ServerTimestamp
    var date: Timestamp? = null
    var logType: String? = type
    var message: String? = message
    var document: DocumentReference? = documentRef
    var id: DocumentReference? = idRef
    var relatedItems: ArrayList<DocumentReference>? = null
    var newValue: String? = null
    var oldValue: String? = null
    @DocumentId
    var reference: DocumentReference? = null

    // Converts to a format that can be stored in Firebase
    fun toDataMap(): HashMap<String, Any> {
        val objectAsMap = HashMap<String, Any>()

        // Add date's server timestamp
        objectAsMap["date"] = FieldValue.serverTimestamp()

        // Add log type
        logType?.let {
            objectAsMap["logType"] = it
        }

        // Add message
        message?.let {
            objectAsMap["message"] = it
        }

        // Add document reference
        document?.let {
            objectAsMap["document"] = it
        }

        // Add id reference
        id?.let {
            objectAsMap["id"] = it
        }

        relatedItems?.let {
            objectAsMap["relatedItems"] = it
        }

        newValue?.let {
            objectAsMap["newValue"] = it
        }

        oldValue?.let {
            objectAsMap["oldValue"] = it
        }

        return objectAsMap
    }

    /**
     * Null means this log has no target; subclasses return their own collection.
     */
    override fun getCollectionReference(): DocumentReference? {
        return null
    }
}
