/*
 * Starts the activity's Agora manager on the UI thread, so this callback may be invoked from any
 * thread.
 */
package com.elronix.crisis.ui.agora

internal class StartAgoraManagerAction(private val activity: AgoraActivity) : () -> Unit {

    override fun invoke() {
        activity.runOnUiThread {
            activity.startAgoraManager()
        }
    }
}
