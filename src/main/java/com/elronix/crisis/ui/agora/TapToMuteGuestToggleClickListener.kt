/*
 * Click handler for a remote participant's view that flips that participant's "isMute" flag in the
 * shared call data. The view's tag holds the participant key. Only tagged AgoraRemoteViewHolder
 * views with numeric tags act, and all other clicks are ignored. The new value is the opposite of
 * the holder's isMuted() state, and the full call data is then written back through the manager.
 */
package com.elronix.crisis.ui.agora

import android.view.View
import com.elronix.crisis.extensions.isNumber
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.ui.views.AgoraRemoteViewHolder

internal object TapToMuteGuestToggleClickListener : View.OnClickListener {

    override fun onClick(guestContainer: View) {
        if (guestContainer.tag != null && guestContainer is AgoraRemoteViewHolder) {
            val key = guestContainer.tag.toString()
            if (key.isNumber()) {
                // This throws when no manager or call data exists, but only after the view checks
                // above have passed.
                val callData = AppManager.agoraManager?.callData ?: throw NullPointerException()

                // The branch follows the view's displayed state, not the stored flag, e.g. a
                // holder showing muted writes isMute = false.
                if (guestContainer.isMuted()) {
                    // Unmute the guest
                    val data = AppManager.agoraManager?.callData?.get(key) as MutableMap<String, Any>
                    data["isMute"] = false
                    callData[key] = data
                    AppManager.agoraManager?.updateCallData(callData)
                } else {
                    // Mute the guest
                    val data = AppManager.agoraManager?.callData?.get(key) as MutableMap<String, Any>
                    data["isMute"] = true
                    callData[key] = data
                    AppManager.agoraManager?.updateCallData(callData)
                }
            }
        }
    }
}
