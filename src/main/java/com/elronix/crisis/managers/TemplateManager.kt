/*
 * Loads the current company's active templates from the Firestore "templates" collection. It first
 * resolves the company ID through AppManager, then queries on that ID, and hands either the sorted
 * list or an error to the callback.
 */
package com.elronix.crisis.managers

import android.util.Log
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.models.Template

class TemplateManager {
    companion object{
        private const val TAG = "Template Manager"
        internal val dbTemplates: CollectionReference = Firebase.firestore.collection("templates")

        /////////////FIREBASE READ FUNCTIONS///////////////////////

        /**
         * This function loads the company's active Templates from Firebase, sorted by name
         */
        fun getAllTemplates(callback: (templates: List<Template>?, error: String?) -> Unit)
        {
            // A null company ID ends here with an error, and no query is run.
            AppManager.getCompanyId {companyID ->

                if(companyID != null)
                {
                    var query: Query = dbTemplates
                        .whereEqualTo("companyID", companyID)
                        .whereEqualTo("deactivated", false)

                    query.get().addOnSuccessListener { results ->

                        val list = results.toObjects(Template::class.java)

                        // Zero or one result needs no sorting; sortBy reorders the list in place,
                        // so the caller receives it sorted by name.
                        if(list.size > 1)
                            list.sortBy { it.name }

                        callback(list, null)

                    }.addOnFailureListener {

                        Log.e(TAG, "getAllTemplates failed: ${it.message}")

                        callback(null, it.message)
                    }
                }
                else
                    callback(null, "Unknown Company ID")
            }
        }

    }
}
