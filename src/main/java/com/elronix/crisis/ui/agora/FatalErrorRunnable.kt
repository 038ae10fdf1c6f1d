/*
 * Shows the given error message in a dialog; its callback ends the current call through the
 * manager and then closes the call activity.
 */
package com.elronix.crisis.ui.agora

import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.utils.DialogHelper

internal class FatalErrorRunnable(private val activity: AgoraActivity, private val message: String) : Runnable {

    override fun run() {
        DialogHelper.showError(activity, message) {
            AppManager.agoraManager?.endCall()
            activity.finish()
        }
    }
}
