/*
 * Firestore fills reference from the document's location through @DocumentId. UserGroupAdapter
 * turns the users references into path strings for navigation, and any absent field stays null.
 */
package com.elronix.crisis.models

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference

/**
 * A team from the "userGroups" collection. leader holds the creator's full name, not a reference.
 */
class UserGroup {
    @DocumentId
    var reference: DocumentReference? = null

    var companyID: String? = null
    var email: String? = null
    var leader: String? = null
    var phoneNumber: String? = null
    var name: String? = null
    var users: MutableList<DocumentReference>? = null
}
