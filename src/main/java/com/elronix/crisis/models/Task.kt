/*
 * Models a task document from Firestore and lets the current user mark it complete. One update
 * writes the flag, the completing user and a server timestamp. The loosely typed fields are
 * resolved by the TaskExt helpers.
 */
package com.elronix.crisis.models

import android.util.Log
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.elronix.crisis.managers.AppManager

class Task  {

    @DocumentId
    var reference:DocumentReference?=null

    var id:String?=null
    var name:String?=null
    var description:String?=null
    var taskUser:String?=null
    @JvmField
    var isComplete:Boolean=false
    var assignedUser:Any?=null
    var emergencyPlan:Any?=null
    var userCompleted:Any?=null
    var dateCompleted:Any?=null

    /**
     * Throws before any write if AppManager.currentUserRef is null. With a null reference nothing
     * is sent and the callback never runs. Local fields stay unchanged; the callback gets true, or
     * false with the error message.
     */
    fun markAsComplete(callback: (Boolean, String?) -> Unit){

        val update = hashMapOf(
            "isComplete" to true,
            "userCompleted" to AppManager.currentUserRef!!,
            "dateCompleted" to FieldValue.serverTimestamp()
        )

        reference?.update(update as Map<String, Any>)?.addOnSuccessListener {

            Log.e("TASK", "Marked task as completed: ${this.name}")
            callback(true, null)
        }?.addOnFailureListener {
            Log.e("TASK", "Failed to update task completion status: ${this.name}")
            callback(false, it.message)
        }
    }
}
