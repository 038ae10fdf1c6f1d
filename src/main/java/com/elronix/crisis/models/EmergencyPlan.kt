/*
 * Models an active or practice emergency plan built from a Template, and writes its deactivation
 * and archiving to Firestore. Both server methods need reference to be set and report through
 * callbacks. deactivatePlan passes a success flag after mirroring the change locally and notifying
 * the plan's users. archiveFromServer passes null on success or a message to show.
 */
package com.elronix.crisis.models

import android.content.Context
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ServerTimestamp
import com.elronix.crisis.extensions.hideLoading
import com.elronix.crisis.extensions.showLoading
import com.elronix.crisis.managers.ERPManager
import com.elronix.crisis.managers.UserManager
import com.elronix.crisis.utils.DialogHelper

class EmergencyPlan : Template {
    constructor() : super()

    /**
     * Copies only the Template fields, so plan-specific fields such as isActive and isPractice
     * keep their defaults.
     */
    constructor(template: Template) : this() {
        reference = template.reference
        companyID = template.companyID
        name = template.name
        deactivated = template.deactivated
        tasks = template.tasks
        titleList = template.titleList
    }

    @JvmField
    var isActive: Boolean = false

    /**
     * Left null on a new plan so Firestore stamps the server time when it is written.
     */
    @ServerTimestamp
    var dateActivated: Timestamp? = null
    var createdByRole: String? = null
    @JvmField
    var isPractice: Boolean = false
    @JvmField
    var isArchived: Boolean = false
    var rollCall: DocumentReference? = null
    var users: List<DocumentReference>? = null
    var assignedTeam: List<DocumentReference>? = null
    var userStatus: HashMap<String, HashMap<String, Any>>? = null
    var teamName: String? = null
    var planLeader: DocumentReference? = null
    var leader: DocumentReference? = null

    fun deactivatePlan(context: Context, callback: (Boolean) -> Unit) {
        // With no reference nothing runs, so neither the loading indicator nor the callback fires.
        reference?.also { docRef ->
            context.showLoading()
            docRef.update(hashMapOf<String, Any>("deactivated" to true, "dateDeactivated" to FieldValue.serverTimestamp()))
                .addOnSuccessListener {
                    // Local state changes only after the server confirms, so a failed write leaves
                    // this object as it was.
                    isActive = false
                    deactivated = true
                    // Users are resolved from their references before the push notification goes
                    // out; with no user list, none is sent.
                    users?.also { users ->
                        UserManager.getCachedUsers(users) { foundUsers ->
                            ERPManager.sendChecklistPushNotification(this, foundUsers)
                        }
                    }
                    callback(true)
                }
                .addOnFailureListener {
                    DialogHelper.showError(context, "Failed to deactivate plan.\n\n" + it.message)
                    callback(false)
                }.addOnCompleteListener { context.hideLoading() }
        }
    }

    /**
     * The callback gets null on success, otherwise a message ready to show, including when
     * reference is missing.
     */
    fun archiveFromServer(archiveNote: String, callback: (String?) -> Unit) {
        reference?.also { docRef ->
            docRef.update(hashMapOf<String, Any>("isArchived" to true, "notes" to archiveNote))
                .addOnSuccessListener {
                    callback(null)
                }
                .addOnFailureListener {
                    callback("Failed to archive this checklist, please check your internet connection and try again.\n\n" + it.message)
                }
        } ?: run { callback("This item has not been found on the server, it may have already been deleted. Please refresh the page and try again.") }
    }
}
