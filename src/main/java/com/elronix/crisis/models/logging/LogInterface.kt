package com.elronix.crisis.models.logging

import com.google.firebase.firestore.DocumentReference

/**
 * Provides the document reference a log entry is written to.
 */
interface LogInterface {
    /**
     * Each call may return a new document, so keep the result when writing one entry.
     */
    fun getCollectionReference(): DocumentReference?
}
