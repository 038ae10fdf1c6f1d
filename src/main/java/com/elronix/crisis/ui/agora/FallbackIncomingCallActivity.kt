/*
 * Shows a full-screen incoming call prompt that can appear over the lock screen and loops a
 * dial-out tone until the screen goes away. onCreate reads the caller's uid, channel, name and
 * video flag from the launching intent's extras, then wires the two buttons. Answering passes
 * those same values on to AgoraActivity with the host flag set to false and closes this screen.
 * Declining only closes it. The tone starts at the end of onCreate and is released in onDestroy,
 * so closing by either button stops it.
 */
package com.elronix.crisis.ui.agora

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.elronix.crisis.BaseActivity
import com.elronix.crisis.R

class FallbackIncomingCallActivity : BaseActivity() {

    private var agoraID: Int? = null
    private var channelId: String? = null
    private var callerName: String? = null
    private var isVideoCall: Boolean = false

    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.e("TEST", "FallbackIncomingCallActivity: onCreate()")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fallback_incoming_call)

        // These flags let the prompt wake the screen, show above the keyguard and keep the display
        // on while it rings.
        window.run {
            addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        this.intent.extras?.apply {
            getString("cs-key-uid")?.also {
                // The uid arrives as a string and is parsed here. toInt throws
                // NumberFormatException on non-numeric text, and a missing key leaves agoraID
                // null.
                agoraID = it.toInt()
            }
        }

        intent.extras?.apply {
            getString("cs-key-channel")?.also {
                Log.e(this@FallbackIncomingCallActivity.localClassName, "Channel ID = $it" )

                channelId = it
            }
        }

        intent.extras?.apply {
            getString("cs-key-subscriber")?.also {
                Log.e(this@FallbackIncomingCallActivity.localClassName, "Caller Name = $it" )

                callerName = it
            }
        }

        intent.extras?.apply {
            // getBoolean returns false for a missing key, so a call with no IS_VIDEO extra is
            // treated as an audio call.
            getBoolean("IS_VIDEO").also {
                Log.e(this@FallbackIncomingCallActivity.localClassName, "IS_VIDEO = $it" )

                isVideoCall = it
            }
        }

        findViewById<TextView>(R.id.fallback_call_text_type).text = if (isVideoCall) {
            "Incoming Video Call"
        } else {
            "Incoming Call"
        }
        findViewById<TextView>(R.id.fallback_call_text_name).text = callerName

        findViewById<Button>(R.id.fallback_call_btn_decline).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.fallback_call_btn_answer).apply {
            setOnClickListener {
                val intent = Intent(this.context, AgoraActivity::class.java)

                // The uid is sent back out as a string, the form it was read in. A null agoraID
                // becomes the text "null".
                intent.putExtra("cs-key-uid", agoraID.toString())
                intent.putExtra("cs-key-channel", channelId)
                intent.putExtra("cs-key-subscriber", callerName)
                intent.putExtra("cs-key-role", 1)
                intent.putExtra("IS_VIDEO", isVideoCall)
                intent.putExtra("IS_HOST", false)

                startActivity(intent)
                // Finishing runs onDestroy, which stops the tone before the call screen takes
                // over.
                finish()
            }
        }

        startRinging()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopRinging()
    }

    private fun startRinging() {
        // MediaPlayer.create returns null when the resource cannot be prepared, and the ?. on the
        // next line then skips playback.
        mediaPlayer = MediaPlayer.create(this, R.raw.audio_dialout_tone)
        mediaPlayer?.apply {
            isLooping = true
            start()
        }
    }

    /**
     * A player that is still playing is stopped; any player is then released and dropped.
     */
    private fun stopRinging() {
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
        }
        mediaPlayer?.release()
        // Clearing the field makes a repeated call a no-op.
        mediaPlayer = null
    }
}
