/*
 * Fetches roll calls from Firestore and hands back those still awaiting the current user's
 * check-in. It first resolves the company id through AppManager, then queries rollCalls ordered by
 * activation date, keeps only active ones and lets RollCallManager narrow the list further.
 */
package com.elronix.crisis.managers

import android.util.Log
import com.elronix.crisis.models.RollCall

class CheckInManager {
    companion object {
        private const val TAG: String = "CheckInManager"

        fun getNeedsCheckInRollCalls(callback: (List<RollCall>?, String?) -> Unit) {
            AppManager.getCompanyId { companyId: String? ->
                AppManager.databaseRef.collection("rollCalls")
                    .whereEqualTo("companyID", companyId)
                    .orderBy("dateActivated")
                    .get()
                    .addOnSuccessListener { result ->
                        val filteredList: List<RollCall> = result.toObjects(RollCall::class.java)
                            .filter { it.isRCActive }

                        val needsCheckInRollCalls = RollCallManager.filterForWaitingForMyCheckIn(filteredList)
                        callback(needsCheckInRollCalls, null)
                    }
                    .addOnFailureListener { exception ->
                        Log.e(TAG, "getMyRequiredCheckInRollCalls failed with ", exception)
                        // On failure the list is null and the second argument carries the
                        // exception message, which may itself be null.
                        callback(null, exception.message)
                    }
            }
        }
    }
}
