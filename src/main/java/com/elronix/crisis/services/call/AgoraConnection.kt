package com.elronix.crisis.services.call

import android.content.Context
import android.content.Intent
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.util.Log

import com.elronix.crisis.managers.CallManager
import com.elronix.crisis.ui.agora.AgoraActivity

/**
 * Telecom connection for one call. Answering hands the call to AgoraActivity; showing the
 * incoming call hands it to the app's incoming-call screen.
 */
class AgoraConnection(private val context: Context, private val uid: String, private val channel: String, private val subscriber: String, private val isVideo: Boolean) : Connection() {

    companion object {
        private val TAG = this::class.java.simpleName
    }

    /**
     * A self-managed call shows its own screen: the incoming-call screen takes the call over, as on
     * CallManager's fallback path, and this connection ends, so no Telecom call rings on once the
     * user answers or declines there.
     */
    override fun onShowIncomingCallUi() {
        Log.e(TAG, "onShowIncomingCallUi called")
        super.onShowIncomingCallUi()
        context.startActivity(CallManager.incomingCallIntent(context, uid, channel, subscriber, isVideo))
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
    }

    /**
     * Every end path sets a cause telling the system how the call ended, then calls destroy() to
     * release this connection.
     */
    override fun onDisconnect() {
        Log.e(TAG, "onDisconnect called")
        super.onDisconnect()
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
    }

    override fun onAbort() {
        Log.e(TAG, "onAbort called")
        super.onAbort()
        setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
        destroy()
    }

    override fun onAnswer() {
        Log.e(TAG, "onAnswer called")
        super.onAnswer()
        val intent = Intent(context, AgoraActivity::class.java)
        intent.putExtra("cs-key-uid", uid)
        intent.putExtra("cs-key-channel", channel)
        intent.putExtra("cs-key-subscriber", subscriber)
        intent.putExtra("IS_VIDEO", isVideo)
        // Required because context need not be an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
        // Marks the telecom call ended once the activity is launched, and releases this
        // connection as every other end path does.
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
    }

    override fun onReject() {
        Log.e(TAG, "onReject called")
        super.onReject()
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        destroy()
    }

}
