/*
 * Shows one remote participant of an Agora call inside an inflated layout with a video container,
 * a mute overlay, a name label and an avatar placeholder for when video is off.
 * setupNewRemoteVideo binds a new renderer SurfaceView to the engine for a uid, stores the uid as
 * the view's tag and labels it from AppManager's active participants; removeRemoteVideo reverses
 * those steps and hides the holder. Mute and video-off state exist only as overlay visibility.
 */
package com.elronix.crisis.ui.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.hbb20.GThumb
import com.elronix.crisis.R
import com.elronix.crisis.managers.AppManager
import com.elronix.crisis.models.User
import com.elronix.crisis.models.fullName
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas

class AgoraRemoteViewHolder : FrameLayout {

    private lateinit var videoContainer: FrameLayout

    private lateinit var muteOverlay: View

    private lateinit var textName: TextView

    private lateinit var disabledVideoLayout: FrameLayout

    private lateinit var avatarView: GThumb

    /**
     * Non-null only between setupNewRemoteVideo and removeRemoteVideo, which uses it to detach the
     * renderer.
     */
    private var surfaceView: SurfaceView? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {

        val view = LayoutInflater.from(context).inflate(R.layout.view_agora_remote_video_holder, this, true)

        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AgoraRemoteViewHolder)

        videoContainer = view.findViewById(R.id.view_remote_video_container)

        muteOverlay = view.findViewById(R.id.view_remote_video_mute_overlay)

        textName = view.findViewById(R.id.view_remote_video_text_name)
        textName.text = styledAttributes.getString(R.styleable.AgoraRemoteViewHolder_remoteName) ?: ""

        disabledVideoLayout = view.findViewById(R.id.view_remote_disabled_video_layout)

        avatarView = view.findViewById(R.id.view_remote_avatar)

        styledAttributes.recycle()
    }

    fun setUser(user: User) {
        // A user whose agoraID equals the manager's hostAgoraId gets " (Host)" appended, so a full
        // name "A B" becomes "A B (Host)".
        val text = if (AppManager.agoraManager?.hostAgoraId == user.agoraID) {
            user.fullName.plus(" (Host)")
        } else user.fullName
        textName.text = text

        avatarView.loadThumbForName(user.profilePicture, user.firstName, user.lastName)
    }

    /**
     * Use this function to setup a new remote video.
     * You may find that the 'uid' may not be added to 'activeParticipants' yet so we may not be able to find a user to set the textName correct.
     * */
    fun setupNewRemoteVideo(context: Context, agoraEngine: RtcEngine?, uid: Int) {
        // A null engine leaves the holder untouched: no tag, no renderer and the visibility
        // unchanged.
        if (agoraEngine != null) {

            // Set tag
            tag = uid.toString()

            surfaceView = RtcEngine.CreateRendererView(context)

            videoContainer.addView(surfaceView)

            agoraEngine.setupRemoteVideo(VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uid))

            addUserNameToRemoteVideo(uid)

            this.visibility = VISIBLE

        }

    }

    private fun addUserNameToRemoteVideo(uid: Int) {
        AppManager.agoraManager?.activeParticipants?.apply {
            // forEach is inline, so this return leaves addUserNameToRemoteVideo at the first match
            // and the log runs only when no participant has the uid; a null manager or list skips
            // both.
            forEach {
                if (it.agoraID == uid) {
                    setUser(it)
                    return
                }
            }
            Log.e(
                "AgoraRemoteViewHolder",
                "addUserNameToRemoteVideo() - Failed to get active participant!!! if they are connecting for the first time their UI will update once added to 'activeParticipants' list."
            )
        }
    }

    fun removeRemoteVideo() {

        // Remove tag
        tag = null

        // Runs before surfaceView is cleared, since removal needs the same instance that
        // setupNewRemoteVideo added.
        videoContainer.removeView(surfaceView)

        surfaceView = null

        textName.text = ""

        // INVISIBLE rather than GONE keeps the holder's space in the layout.
        this.visibility = INVISIBLE
    }

    /**
     * Reads mute state back from the overlay, so it matches whichever of showMuteView or
     * hideMuteView ran last.
     */
    fun isMuted(): Boolean {
        return muteOverlay.visibility == VISIBLE
    }

    fun showMuteView() {
        muteOverlay.visibility = VISIBLE
    }

    fun hideMuteView() {
        muteOverlay.visibility = INVISIBLE
    }


    fun showVideoProfilePicture() {
        Log.e("RemoteViewHolder", "showVideoProfilePicture()")
        disabledVideoLayout.visibility = VISIBLE
    }

    fun hideVideoProfilePicture() {
        Log.e("RemoteViewHolder", "hideVideoProfilePicture()")
        disabledVideoLayout.visibility = INVISIBLE
    }

}
