/*
 * Ends the current call, doing nothing when no manager is set.
 */
package com.elronix.crisis.ui.agora

import com.elronix.crisis.managers.AppManager

internal object HangupRunnable : Runnable {

    override fun run() {
        AppManager.agoraManager?.endCall()
    }
}
