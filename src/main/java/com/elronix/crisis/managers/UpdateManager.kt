/*
 * Checks the Play Store for a newer build and, when the platform allows it, starts the immediate
 * in-app update flow on the given activity. That flow reports back through the activity's result
 * mechanism under APP_UPDATE_REQUEST_CODE. handleOnActivityResult reads that result and tells
 * AppManager to skip later checks when the user cancels or the update fails.
 */
package com.elronix.crisis.managers

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class UpdateManager {
    companion object{
        const val TAG = "UpdateManager"
        /**
         * Tags the update flow's result so handleOnActivityResult can tell it apart from other
         * results the activity receives.
         */
        const val APP_UPDATE_REQUEST_CODE = 321

        fun checkForNewUpdate(activity: Activity)
        {
            Log.e(TAG, "Checking for app update...")

            val updateManager = AppUpdateManagerFactory.create(activity)

            updateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->

                Log.e(TAG, "App Store Version: ${appUpdateInfo.availableVersionCode()}")

                // Every other availability state, including no update and an update already in
                // progress, falls to the else branch.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                {
                    // When an immediate update is not allowed, this branch ends without starting
                    // any flow.
                    Log.e(TAG, "Update available")

                    // Checks whether the platform allows the specified type of update.
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                    {
                        // Request the update.
                        updateManager.startUpdateFlowForResult(
                            appUpdateInfo, AppUpdateType.IMMEDIATE, activity, APP_UPDATE_REQUEST_CODE
                        )
                    }
                }
                else{
                    Log.e(TAG, "App is either up-to-date or update is set as required.")
                }

            }.addOnFailureListener { e ->
                Log.e(TAG, "Failed to check App Update Status: Exception", e)
            }
        }

        fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
        {
            // Results with any other request code are ignored, as are result codes not listed
            // below.
            when (requestCode) {
                APP_UPDATE_REQUEST_CODE -> {
                    when (resultCode) {
                        // Success only logs; the skip flag is left unchanged.
                        Activity.RESULT_OK -> {
                            Log.e(TAG, "App Updated successfully!")
                        }
                        Activity.RESULT_CANCELED -> {
                            Log.e(TAG, "Update flow cancelled! Result code: $resultCode")
                            AppManager.setSkipInAppUpdateCheck(true)
                        }
                        ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                            Log.e(TAG, "Update flow failed! Result code: $resultCode")
                            AppManager.setSkipInAppUpdateCheck(true)
                        }
                    }
                }
            }
        }

    }
}
