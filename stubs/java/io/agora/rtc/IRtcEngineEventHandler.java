// Stand-in for Agora RTC 3.x IRtcEngineEventHandler (the real SDK is native code talking to the
// vendor's media cloud, not usable here): the callbacks the app's AgoraManager overrides, as empty
// open methods. The RtcEngine stand-in calls onJoinChannelSuccess and onConnectionStateChanged;
// tests can drive the others through RtcEngine.getHandler().
package io.agora.rtc;

/**
 * Agora's handler has many more callbacks, such as onLeaveChannel; only these can be overridden
 * against this stub.
 */
public abstract class IRtcEngineEventHandler {

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
    }

    public void onActiveSpeaker(int uid) {
    }

    public void onError(int err) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }
}
