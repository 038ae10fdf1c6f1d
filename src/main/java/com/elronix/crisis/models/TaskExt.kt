/*
 * Reads Task's loosely typed reference fields, returning a DocumentReference only when the stored
 * value is one.
 */
package com.elronix.crisis.models

import com.google.firebase.firestore.DocumentReference

/**
 * A null, a String or any other type gives null. The two helpers below follow the same rule.
 */
fun Task.getAssignedUserReference(): DocumentReference? {
    return if (assignedUser != null && assignedUser !is String && assignedUser is DocumentReference){
        this.assignedUser as DocumentReference
    }
    else null
}

fun Task.getEmergencyPlanReference(): DocumentReference? {
    return if (emergencyPlan != null && emergencyPlan !is String && emergencyPlan is DocumentReference) {
        this.emergencyPlan as DocumentReference
    }
    else null
}

fun Task.getUserCompletedReference(): DocumentReference? {
    return if (this.userCompleted != null && this.userCompleted !is String && this.userCompleted is DocumentReference) {
        this.userCompleted as DocumentReference
    }
    else null
}
