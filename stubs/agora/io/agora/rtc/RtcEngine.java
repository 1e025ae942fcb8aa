// Stand-in for Agora's RTC engine (a device and cloud service no registry serves). It keeps the state
// that the calls set, and calls its handler back for what the local side causes: join success, leave,
// and a role change once joined. Remote users, media and the network are not simulated.
package io.agora.rtc;

import android.content.Context;

import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public class RtcEngine {
    // The characters and length that a channel name may have.
    private static final Pattern CHANNEL_NAME = Pattern.compile("[A-Za-z0-9 !#$%&()+\\-:;<=.>?@\\[\\]^_{|}~,]{1,64}");

    // One engine at a time: creating another destroys the current one.
    private static RtcEngine sInstance;

    public final String appId;
    public IRtcEngineEventHandler handler;
    public int channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION;
    public int clientRole = Constants.CLIENT_ROLE_BROADCASTER;
    public String channel;
    public String token;
    public int uid;
    public boolean speakerphone = true;
    public boolean localAudioMuted;
    public boolean videoEnabled;
    public boolean localVideoEnabled = true;
    public VideoEncoderConfiguration videoEncoderConfiguration;
    public BeautyOptions beautyOptions;
    public int reverbPreset;
    public boolean inEarMonitoring;
    public int inEarMonitoringVolume = 100;
    public int volumeIndicationInterval;
    // Effects that are playing, by sound id.
    public final Map<Integer, String> effects = new LinkedHashMap<>();

    private final IAudioEffectManager audioEffectManager = new IAudioEffectManager() {
        @Override
        public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish, int startPos) {
            if (filePath == null || filePath.isEmpty()) {
                return -Constants.ERR_INVALID_ARGUMENT;
            }
            // The path is only recorded, never played, and stays until stopAllEffects or a leave
            // whatever loopCount says; Agora's manager plays the file.
            effects.put(soundId, filePath);
            return 0;
        }

        @Override
        public int stopAllEffects() {
            effects.clear();
            return 0;
        }
    };

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("context and appId are required");
        }
        destroy();
        sInstance = new RtcEngine(appId, handler);
        return sInstance;
    }

    // Releases the current engine: it leaves its channel and calls nothing back any more.
    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.channel = null;
            sInstance.effects.clear();
            sInstance.handler = null;
            sInstance = null;
        }
    }

    private static boolean isValidChannelName(String channelName) {
        return channelName != null && CHANNEL_NAME.matcher(channelName).matches();
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (!isValidChannelName(channelName)) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        if (channel != null) {
            return -Constants.ERR_REFUSED;
        }
        this.token = token;
        channel = channelName;
        // A uid of 0 gets a random one from 1 upward here, where Agora assigns the uid itself.
        uid = optionalUid != 0 ? optionalUid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        if (handler != null) {
            // Called back at once on the calling thread with an elapsed time of 0; Agora's engine
            // reports a join later, from its own callback thread.
            handler.onJoinChannelSuccess(channel, uid, 0);
        }
        return 0;
    }

    public int leaveChannel() {
        if (channel != null) {
            channel = null;
            effects.clear();
            if (handler != null) {
                handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
            }
        }
        return 0;
    }

    public int switchChannel(String token, String channelName) {
        if (channel == null) {
            return -Constants.ERR_REFUSED;
        }
        if (!isValidChannelName(channelName)) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        leaveChannel();
        return joinChannel(token, channelName, null, uid);
    }

    public int renewToken(String token) {
        this.token = token;
        return 0;
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setClientRole(int role) {
        if (role != Constants.CLIENT_ROLE_BROADCASTER && role != Constants.CLIENT_ROLE_AUDIENCE) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        int oldRole = clientRole;
        clientRole = role;
        if (channel != null && oldRole != role && handler != null) {
            handler.onClientRoleChanged(oldRole, role);
        }
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        videoEncoderConfiguration = configuration;
        return 0;
    }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        beautyOptions = enabled ? options : null;
        return 0;
    }

    public int setLocalVoiceReverbPreset(int preset) {
        reverbPreset = preset;
        return 0;
    }

    public int enableInEarMonitoring(boolean enabled) {
        inEarMonitoring = enabled;
        return 0;
    }

    public int setInEarMonitoringVolume(int volume) {
        inEarMonitoringVolume = volume;
        return 0;
    }

    /**
     * smooth and reportVad are ignored and no volume callbacks ever follow, unlike Agora's engine.
     */
    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        volumeIndicationInterval = interval;
        return 0;
    }

    public IAudioEffectManager getAudioEffectManager() {
        return audioEffectManager;
    }
}
