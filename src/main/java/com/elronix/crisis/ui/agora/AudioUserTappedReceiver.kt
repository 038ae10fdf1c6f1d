/*
 * Toggles a call participant's mute flag when an "AUDIO_CALL_USER_TAPPED" broadcast carries that
 * participant's "AGORA_ID". It reads the participant's entry from the shared call data, flips
 * "isMute", and writes the whole call data back through the manager.
 */
package com.elronix.crisis.ui.agora

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elronix.crisis.managers.AppManager

internal class AudioUserTappedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            "AUDIO_CALL_USER_TAPPED" -> {
                val agoraId = intent.getStringExtra("AGORA_ID")
                agoraId?.let {
                    val callData = AppManager.agoraManager?.callData!!
                    val guestData = AppManager.agoraManager?.callData?.get(it) as MutableMap<String, Any>
                    // A missing or non-Boolean flag counts as unmuted, so the first tap sets it to
                    // true.
                    val currentState = (guestData["isMute"] as? Boolean) ?: false
                    guestData["isMute"] = !currentState
                    callData[it] = guestData
                    AppManager.agoraManager?.updateCallData(callData)
                }
            }
        }
    }
}
