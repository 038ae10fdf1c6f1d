/*
 * Looks up the user's company, then fetches forms listing it, passing either the list or an error
 * message to the callback.
 */
package com.elronix.crisis.managers

import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.elronix.crisis.models.Form

class FormManager {

	companion object {
		private const val TAG = "FormManager"

		/**
		 * Returns the Forms for the user's company if available
		 */
		fun getCompanyForms(callback: (List<Form>?, String?) -> Unit) {

			AppManager.getCompanyRef{ company ->

				if (company != null) {
					// Matches forms whose companies array contains this company value.
					Firebase.firestore.collection("forms").whereArrayContains("companies", company).get()
						.addOnSuccessListener { result ->
							val forms = result.toObjects(Form::class.java)
							callback(forms, null)
						}
						.addOnFailureListener {
							// Each path passes exactly one non-null argument, so callers can
							// branch on which is set.
							callback(null, "Failed to load Forms list\n\n${it.message}")
						}
				}
				else
					callback(null, "Unable to download Forms: No company Id found.\n\nPlease re-login to the app and try again.")
			}

		}
	}
}
