/*
 * Acts as the callback for granted permissions: on the UI thread it sets the activity's
 * first-run-with-permissions flag and then starts the Agora manager.
 */
package com.elronix.crisis.ui.agora

import android.util.Log

internal class PermissionsAcceptedAction(private val activity: AgoraActivity) : () -> Unit {

    override fun invoke() {
        activity.runOnUiThread {
            Log.e("TEST", "mIsFirstRunWithPermissionsAccepted = true!!!")
            activity.mIsFirstRunWithPermissionsAccepted = true
            activity.startAgoraManager()
        }
    }
}
