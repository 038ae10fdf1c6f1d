/*
 * Firestore maps documents onto this class by property name and fills reference from the
 * document's own path through @DocumentId. Absent fields stay null, while deactivated defaults to
 * false.
 */
package com.elronix.crisis.models

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.DocumentReference

/**
 * A checklist template from the "templates" collection. EmergencyPlan extends it, so a plan made
 * from a template starts with these fields.
 */
open class Template {
    @DocumentId
    var reference: DocumentReference? = null

    var id: String? = null
    var companyID: String? = null
    var name: String? = null
    var deactivated: Boolean = false
    var tasks: List<DocumentReference>? = null
    var titleList: List<String>? = null
}
