/*
 * Stops the call timer and shows a "Disconnected" dialog whose OK button closes the call activity.
 */
package com.elronix.crisis.ui.agora

import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog

internal class CallEndedRunnable(private val activity: AgoraActivity) : Runnable {

    override fun run() {
        Log.e("TEST", "onCallEnded!!")
        activity.chronometerView?.stop()

        MaterialDialog(activity).show {
            title(text = "Disconnected")
            message(text = "This call has ended.")
            // With cancelable off, back presses and outside taps cannot dismiss the dialog, so
            // only OK leaves the screen.
            cancelable(false)
            positiveButton(text = "OK") {
                activity.finish()
            }
        }
    }
}
