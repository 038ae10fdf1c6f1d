/*
 * Builds the ringing Connection that Telecom asks for when an incoming call arrives.
 * onCreateIncomingConnection reads the uid, channel, caller name and video flag from the request's
 * extras. It hands them to an AgoraConnection and sets that connection's display name, video state
 * and ringing state before Telecom receives it. A failed request is only logged.
 */
package com.elronix.crisis.services.call

import android.os.Build
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log

/**
 * Telecom service for incoming calls. The call data comes from the extras CallManager passes to
 * addNewIncomingCall; the connection it returns rings until answered or rejected.
 */
class MyConnectionService : ConnectionService() {

    companion object {
        private const val TAG = "MyConnectionService"
    }

    override fun onCreateIncomingConnection(connectionManagerPhoneAccount: PhoneAccountHandle?, request: ConnectionRequest?): Connection {
        // Telecom may hand the caller's extras on as they are, or nested under
        // EXTRA_INCOMING_CALL_EXTRAS.
        val extras = request?.extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) ?: request?.extras ?: Bundle()
        // Missing keys become empty strings and a missing IS_VIDEO flag reads as false, so a
        // request with no extras still yields a ringing audio-only connection.
        val uid = extras.getString("cs-key-uid") ?: ""
        val channel = extras.getString("cs-key-channel") ?: ""
        val subscriber = extras.getString("cs-key-subscriber") ?: ""
        val isVideo = extras.getBoolean("IS_VIDEO")
        Log.e(TAG, "onCreateIncomingConnection - channel = $channel, caller = $subscriber, isVideo = $isVideo")

        return AgoraConnection(applicationContext, uid, channel, subscriber, isVideo).apply {
            // PROPERTY_SELF_MANAGED exists only from API 26, so older releases skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectionProperties = Connection.PROPERTY_SELF_MANAGED
            }
            setCallerDisplayName(subscriber, TelecomManager.PRESENTATION_ALLOWED)
            videoState = if (isVideo) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY
            setRinging()
        }
    }

    override fun onCreateIncomingConnectionFailed(connectionManagerPhoneAccount: PhoneAccountHandle?, request: ConnectionRequest?) {
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request)
        Log.e(TAG, "onCreateIncomingConnectionFailed - extras = ${request?.extras}")
    }
}
