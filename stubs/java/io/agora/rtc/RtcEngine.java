// Stand-in for Agora RTC 3.x RtcEngine (the real engine is native code for a device talking to the
// vendor's media cloud, not usable here): a plain engine that keeps the state the app sets, answers
// 0 (success) and calls the event handler the way the app expects. joinChannel answers, posted on
// the main looper, onConnectionStateChanged(CONNECTED, JOIN_SUCCESS) and onJoinChannelSuccess;
// leaveChannel answers onConnectionStateChanged(DISCONNECTED, LEAVE_CHANNEL). Posted callbacks are
// dropped once the engine left that channel or was destroyed. Renderer views are plain SurfaceViews.
// Test hooks: getCurrent(), getCreateCount(), getHandler(), getAppId(), getChannel(), getUid(),
// isInChannel(), isVideoEnabled(), isAudioEnabled(), isLocalVideoEnabled(), isLocalAudioMuted(),
// isAllRemoteVideoMuted(), isEncryptionEnabled(), getEncryptionConfig(), getLocalCanvas(),
// getRemoteCanvases(), isDestroyed().
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.internal.EncryptionConfig;
import io.agora.rtc.video.VideoCanvas;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class RtcEngine {
    // Connection states and reasons as the 3.x SDK numbers them.
    private static final int CONNECTION_STATE_DISCONNECTED = 1;
    private static final int CONNECTION_STATE_CONNECTED = 3;
    private static final int CONNECTION_CHANGED_JOIN_SUCCESS = 1;
    private static final int CONNECTION_CHANGED_LEAVE_CHANNEL = 5;

    private static RtcEngine current;
    private static int createCount;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private String appId;
    private IRtcEngineEventHandler handler;

    private boolean destroyed;
    private int joinGeneration;
    private String channel;
    private int uid;
    private boolean videoEnabled;
    private boolean audioEnabled = true;
    private boolean localVideoEnabled = true;
    private boolean localAudioMuted;
    private boolean allRemoteVideoMuted;
    private boolean speakerphoneEnabled;
    private boolean encryptionEnabled;
    private EncryptionConfig encryptionConfig;
    private VideoCanvas localCanvas;
    private final Map<Integer, VideoCanvas> remoteCanvases = new LinkedHashMap<>();

    RtcEngine() {
    }

    /**
     * Unlike Agora's create(), which declares throws Exception, this one declares none and accepts
     * any app id.
     */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        // One engine at a time: a second create() without destroy() replaces (and ends) the first.
        destroy();
        RtcEngine engine = new Engine();
        engine.context = context;
        engine.appId = appId;
        engine.handler = handler;
        current = engine;
        createCount++;
        return engine;
    }

    public static synchronized void destroy() {
        if (current != null) {
            synchronized (current) {
                current.destroyed = true;
                current.channel = null;
                current.joinGeneration++;
            }
            current = null;
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * Any channel name, even null or empty, answers 0 and posts success, while Agora rejects an
     * invalid name with a negative error code.
     */
    public synchronized int joinChannel(String token, final String channelName, String optionalInfo, final int optionalUid) {
        channel = channelName;
        uid = optionalUid;
        final int generation = ++joinGeneration;
        final long start = SystemClock.elapsedRealtime();
        // Agora calls the handler on its own worker thread, not the main thread; here every
        // callback arrives on the main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isCurrentJoin(generation) || handler == null) {
                    return;
                }
                int elapsed = (int) (SystemClock.elapsedRealtime() - start);
                // Agora reports CONNECTING before CONNECTED; this stub skips the CONNECTING step.
                handler.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGED_JOIN_SUCCESS);
                // Agora replaces a uid of 0 with one it assigns and reports that one here; this
                // stub reports the uid exactly as given, 0 included.
                handler.onJoinChannelSuccess(channelName, optionalUid, elapsed);
            }
        });
        return 0;
    }

    public synchronized int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        channel = null;
        final int generation = ++joinGeneration;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isCurrentJoin(generation) && handler != null) {
                    // Agora also calls onLeaveChannel when leaving; this stub sends only the state
                    // change.
                    handler.onConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, CONNECTION_CHANGED_LEAVE_CHANNEL);
                }
            }
        });
        return 0;
    }

    private synchronized boolean isCurrentJoin(int generation) {
        return !destroyed && generation == joinGeneration;
    }

    public synchronized int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public synchronized int disableVideo() {
        videoEnabled = false;
        return 0;
    }

    public synchronized int disableAudio() {
        audioEnabled = false;
        return 0;
    }

    public synchronized int enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
        return 0;
    }

    public synchronized int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public synchronized int muteAllRemoteVideoStreams(boolean muted) {
        allRemoteVideoMuted = muted;
        return 0;
    }

    public synchronized int setEnableSpeakerphone(boolean enabled) {
        speakerphoneEnabled = enabled;
        return 0;
    }

    public synchronized boolean isSpeakerphoneEnabled() {
        return speakerphoneEnabled;
    }

    public synchronized int setupLocalVideo(VideoCanvas local) {
        localCanvas = local;
        return 0;
    }

    public synchronized int setupRemoteVideo(VideoCanvas remote) {
        if (remote != null) {
            remoteCanvases.put(remote.uid, remote);
        }
        return 0;
    }

    public synchronized int enableEncryption(boolean enabled, EncryptionConfig config) {
        encryptionEnabled = enabled;
        encryptionConfig = config;
        return 0;
    }

    // ---- test hooks -------------------------------------------------------------------------

    public static synchronized RtcEngine getCurrent() {
        return current;
    }

    public static synchronized int getCreateCount() {
        return createCount;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public IRtcEngineEventHandler getHandler() {
        return handler;
    }

    public synchronized boolean isDestroyed() {
        return destroyed;
    }

    public synchronized String getChannel() {
        return channel;
    }

    public synchronized boolean isInChannel() {
        return channel != null;
    }

    public synchronized int getUid() {
        return uid;
    }

    public synchronized boolean isVideoEnabled() {
        return videoEnabled;
    }

    public synchronized boolean isAudioEnabled() {
        return audioEnabled;
    }

    public synchronized boolean isLocalVideoEnabled() {
        return localVideoEnabled;
    }

    public synchronized boolean isLocalAudioMuted() {
        return localAudioMuted;
    }

    public synchronized boolean isAllRemoteVideoMuted() {
        return allRemoteVideoMuted;
    }

    public synchronized boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    public synchronized EncryptionConfig getEncryptionConfig() {
        return encryptionConfig;
    }

    public synchronized VideoCanvas getLocalCanvas() {
        return localCanvas;
    }

    /** Canvases given to setupRemoteVideo, by uid (a later canvas for a uid replaces the earlier). */
    public synchronized Map<Integer, VideoCanvas> getRemoteCanvases() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(remoteCanvases));
    }

    /** The engine create() hands out. */
    private static final class Engine extends RtcEngineEx {
    }
}
