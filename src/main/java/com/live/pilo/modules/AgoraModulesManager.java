/*
 * Bridges a React Native call screen to Agora voice and video calls. Most controls are not run
 * here. They become either intents that start AgoraService or local broadcasts with action
 * "AgoraCallService", whose "event" extra names the command. Results flow back the other way:
 * local broadcasts with action "AgoraEvent" reach the receiver registered in the constructor,
 * which turns each one into a JS device event named by its "event" extra. The video path is
 * different: startAndJoinVideoChannel creates an RtcEngine in this module and publishes it to
 * VideoCallEngineHolder. Its handler emits events straight to JS until stopAgora tears the engine
 * down. switchLocalVideo and leaveChannel(true) act on that same engine, so it must be created
 * first.
 */
package com.live.pilo.modules;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class AgoraModulesManager extends ReactContextBaseJavaModule {

    private static final String NAME = "AgoraModulesManager";
    /**
     * Action the constructor's receiver filters on; any local broadcast with this action is
     * relayed to JS as the event named by its "event" extra.
     */
    public static final String EVENT_AGORA = "AgoraEvent";

    // Native -> React Native : Event
    public static final String EVENT_JOIN_CHANNEL = "AgoraJoinChannel";

    /**
     * Emitted with a string payload: either a negative engine return code, an onError code or an
     * exception's toString().
     */
    public static final String EVENT_ERROR = "AgoraError";

    /**
     * Of the user events, only joined and offline are emitted in this class, from
     * mIRtcEngineEventHandler, with the remote uid as a decimal string.
     */
    public static final String EVENT_USER_JOINED = "AgoraUserJoined";
    public static final String EVENT_USER_OFFLINE = "AgoraUserOffline";
    public static final String EVENT_USER_MUTE = "AgoraUserMute";
    public static final String EVENT_USER_ROLE_CHANGED = "AgoraUserRoleChanged";

    public static final String EVENT_FIRST_FRAME = "AgoraFirstFrame";
    public static final String EVENT_QUALITY = "AgoraQuality";
    /**
     * Payload is a comma-terminated list of uids built in onAudioVolumeIndication.
     */
    public static final String EVENT_USER_SPEAKING = "AgoraUserSpeaking";
    public static final String EVENT_USER_TOKEN_EXPIRE = "AgoraTokenPrivilegeWillExpire";
    /**
     * The three remote-video events map one-to-one onto REMOTE_VIDEO_STATE_STARTING, STOPPED and
     * DECODING and carry the uid as a string.
     */
    public static final String EVENT_VIDEO_REMOTE_STARTING = "AgoraRemoteVideoStarting";
    public static final String EVENT_VIDEO_REMOTE_STOPPED = "AgoraVideoRemoteStateStopped";
    public static final String EVENT_VIDEO_REMOTE_DECODING = "AgoraVideoRemoteStateDecoding";
    /**
     * Emitted with a null payload by stopAgora, only when leaveChannel returned without throwing.
     */
    public static final String EVENT_LEAVE_CHANNEL = "AgoraLeaveChannel";

    // React Native -> Native : Intent
    public static final String INTENT_ACTION_MUTE = "com.goodnight.call.mute";
    /**
     * These strings travel either as the "event" extra of an "AgoraCallService" local broadcast or
     * as the action of an intent that starts AgoraService, so the receiving side must match these
     * exact values.
     */
    public static final String INTENT_ACTION_UNMUTE = "com.goodnight.call.unmute";
    public static final String INTENT_ACTION_SPEAKER_ON = "com.goodnight.call.speaker.on";
    public static final String INTENT_ACTION_SPEAKER_OFF = "com.goodnight.call.speaker.off";
    public static final String INTENT_ACTION_SWITCH_SPEAKER = "com.goodnight.call.switch.speaker";
    /**
     * START, START_LIVE and STOP are sent as service intent actions; PLAY_EFFECT is sent both
     * ways, as an intent by playEmojiBoom and as a broadcast by playXmasEffect.
     */
    public static final String INTENT_ACTION_START = "com.goodnight.call.start";
    public static final String INTENT_ACTION_START_LIVE = "com.goodnight.call.startLive";
    public static final String INTENT_ACTION_STOP = "com.goodnight.call.stop";
    public static final String INTENT_ACTION_SWITCH_CHANNEL = "com.goodnight.call.switch.channel";
    public static final String INTENT_ACTION_RENEW_TOKEN = "com.goodnight.call.renewToken";
    public static final String INTENT_ACTION_SWITCH_BROADCASTING_ROLE = "com.goodnight.call.switch.broadcasting.role";
    public static final String INTENT_ACTION_PLAY_EFFECT = "com.goodnight.call.play";
    public static final String INTENT_ACTION_PLAY_GIFT_EFFECT = "com.goodnight.call.playGiftEffect";
    public static final String INTENT_ACTION_STOP_GIFT_EFFECT = "com.goodnight.call.stopGiftEffect";
    public static final String INTENT_ACTION_SET_REVERB_TYPE = "com.goodnight.call.reverb";
    public static final String INTENT_ACTION_ENABLE_IN_EAR_MONITORING = "com.goodnight.call.enable.inEarMonitoring";
    public static final String INTENT_ACTION_DISABLE_IN_EAR_MONITORING = "com.goodnight.call.disable.inEarMonitoring";
    public static final String INTENT_ACTION_IN_EAR_MONITORING_VOLUME = "com.goodnight.call.inEarMonitoring.volume";
    public static final String INTENT_ACTION_SET_AUDIENCE = "com.goodnight.call.audience";
    public static final String INTENT_ACTION_SET_BROADCASTER = "com.goodnight.call.broadcaster";

    /**
     * Set once in the constructor and used for broadcasts, service starts, system services and JS
     * emission.
     */
    private ReactContext mReactContext;
    /**
     * Engine of the direct video path: null until startAndJoinVideoChannel or startAgora succeeds,
     * and set back to null by stopAgora. Each method that uses it wraps the call in try/catch, so
     * calls made while it is null are logged or rejected rather than thrown to JS.
     */
    private RtcEngine mRtcEngine;
    /**
     * Kept in a final field so invalidate unregisters the exact instance the constructor
     * registered.
     */
    private final AgoraEventReceiver mAgoraEventReceiver = new AgoraEventReceiver();

    @Override
    public String getName() {
        return NAME;
    }

    public AgoraModulesManager(ReactApplicationContext context) {
        super(context);
        mReactContext = context;
        // The receiver is registered once for the module's lifetime and unregistered in
        // invalidate(). It forwards every "AgoraEvent" local broadcast to JS.
        LocalBroadcastManager.getInstance(mReactContext).registerReceiver(mAgoraEventReceiver, new IntentFilter(EVENT_AGORA));
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Unregistering here stops broadcasts from trying to emit into a React context that is
        // being torn down.
        LocalBroadcastManager.getInstance(mReactContext).unregisterReceiver(mAgoraEventReceiver);
    }

    /**
     * Creates an engine whose only callback posts a join-success event. If create throws, the
     * exception is logged and mRtcEngine keeps its previous value.
     */
    private void startAgora(String appID) {

        try {
            mRtcEngine = RtcEngine.create(mReactContext, appID, new IRtcEngineEventHandler() {
                @Override
                public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
                    // The SDK invokes this on its own thread; the emit is posted to React's UI
                    // queue thread. The payload is null, unlike the uid string sent by
                    // mIRtcEngineEventHandler.
                    mReactContext.runOnUiQueueThread(new Runnable() {
                        @Override
                        public void run() {
                            sendEvent(EVENT_JOIN_CHANNEL, null);
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e(NAME, Log.getStackTraceString(e));
        }
    }

    /**
     * True only if an AgoraService instance is running in the foreground, checked among at most 50
     * running services by class name. A background-only instance counts as not running, and a null
     * ActivityManager yields false.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) mReactContext.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isServiceRunning = false;
        if (manager == null) return isServiceRunning;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(50)) {
            if (AgoraService.class.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    isServiceRunning = true;
                }
            }
        }
        return isServiceRunning;
    }

    private void join(String channelId, Promise promise) {
        try {
            // A null token and uid 0 are passed. Results of 0 or above resolve the promise with
            // true; a negative code rejects with that code as text, for example "-2".
            int code = mRtcEngine.joinChannel(null, channelId, "Extra Optional Data", 0);
            if (code < 0) {
                promise.reject(NAME, Integer.toString(code));
            } else {
                promise.resolve(true);
            }
        } catch (Exception e) {
            promise.reject(NAME, e.getMessage());
        }
    }

    /**
     * Leaving and destroying sit in separate try blocks, so a failed leave still attempts the
     * destroy. Unlike stopAgora, this keeps the mRtcEngine reference and does not update
     * VideoCallEngineHolder.
     */
    private void leave() {
        try {
            mRtcEngine.leaveChannel();
        } catch (Exception e) {
            Log.e(NAME, Log.getStackTraceString(e));
        }
        try {
            mRtcEngine.setEnableSpeakerphone(true);
            // The static RtcEngine.destroy runs on a new thread so the calling thread does not
            // wait for the engine to be released; the speakerphone is switched back on before that
            // starts.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RtcEngine.destroy();
                }
            }).start();
        } catch (Exception e) {
            Log.e(NAME, Log.getStackTraceString(e));
        }
    }

    /**
     * The extra keys must match what AgoraService reads. From Android O on, startForegroundService
     * requires the service to call startForeground soon after it starts.
     */
    private void startService(String channelName, int userId, int userCount) {
        Intent intent = new Intent(mReactContext, AgoraService.class);
        intent.setAction(INTENT_ACTION_START);
        intent.putExtra("channelName", channelName);
        intent.putExtra("userId", userId);
        intent.putExtra("userCount", userCount);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mReactContext.startForegroundService(intent);
        } else {
            mReactContext.startService(intent);
        }
    }

    /**
     * Stopping is requested by delivering a STOP action through startService rather than calling
     * stopService, so the service receives the request as a command.
     */
    private void stopService() {
        Intent stop = new Intent(mReactContext, AgoraService.class);
        stop.setAction(INTENT_ACTION_STOP);
        mReactContext.startService(stop);
    }

    /**
     * Same launch as startService, plus host uid, role flag, app ID and token for live channels.
     */
    private void startLiveService(String channelName, int userId, int userCount, int hostId, boolean isHost, String appID, String token) {
        Intent intent = new Intent(mReactContext, AgoraService.class);
        intent.setAction(INTENT_ACTION_START_LIVE);
        intent.putExtra("channelName", channelName);
        intent.putExtra("userId", userId);
        intent.putExtra("userCount", userCount);
        intent.putExtra("hostId", hostId);
        intent.putExtra("isHost", isHost);
        intent.putExtra("appID", appID);
        intent.putExtra("token", token);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mReactContext.startForegroundService(intent);
        } else {
            mReactContext.startService(intent);
        }
    }

    /**
     * Every command shares the "AgoraCallService" action and is told apart only by the "event"
     * extra. LocalBroadcastManager delivers it only to receivers inside this process.
     */
    private void sendBroadcast(String event) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getReactApplicationContext());
        Intent data = new Intent("AgoraCallService");
        data.putExtra("event", event);
        localBroadcastManager.sendBroadcast(data);
    }

    /**
     * Three-argument variant used by switchChannel: the channel name goes in "value" and the token
     * in "token".
     */
    private void sendBroadcastWithStringValue(String event, String value, String token) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getReactApplicationContext());
        Intent data = new Intent("AgoraCallService");
        data.putExtra("event", event);
        data.putExtra("value", value);
        data.putExtra("token", token);
        localBroadcastManager.sendBroadcast(data);
    }

    private void sendBroadcastWithStringValue(String event, String value) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getReactApplicationContext());
        Intent data = new Intent("AgoraCallService");
        data.putExtra("event", event);
        data.putExtra("value", value);
        localBroadcastManager.sendBroadcast(data);
    }

    /**
     * Here "value" holds an int, while the string variants put a String under the same key, so
     * receivers must read it with the matching getter for each event.
     */
    private void sendBroadcastWithValue(String event, int value) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getReactApplicationContext());
        Intent data = new Intent("AgoraCallService");
        data.putExtra("event", event);
        data.putExtra("value", value);
        localBroadcastManager.sendBroadcast(data);
    }

    /**
     * Any exception from looking up the JS module or emitting is swallowed, so an event sent while
     * JS is unavailable is silently dropped.
     */
    private void sendEvent(String eventName, Object params) {
        try {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } catch (Exception e) {
        }
    }

    @ReactMethod
    public void isReady(Promise promise) {
        // Resolves true unconditionally; a resolved promise only confirms the module is loaded.
        promise.resolve(true);
    }

    @ReactMethod
    public void start() {
        // Does not start anything: it only stops a leftover foreground AgoraService. Calls are
        // started later through joinChannel or the live join methods.
        if (isServiceRunning()) {
            Log.d(NAME, "Previous service is still running");
            stopService();
        }
    }

    @ReactMethod
    public void mute(Boolean enabled) {
        // enabled is unboxed, so JS must pass a boolean; null would throw here.
        if (enabled) {
            sendBroadcast(INTENT_ACTION_MUTE);
        } else {
            sendBroadcast(INTENT_ACTION_UNMUTE);
        }
    }

    @ReactMethod
    public void switchSpeaker(Boolean enabled) {
        if (enabled) {
            sendBroadcast(INTENT_ACTION_SPEAKER_ON);
        } else {
            sendBroadcast(INTENT_ACTION_SPEAKER_OFF);
        }
    }

    @ReactMethod
    public void switchLocalVideo(Boolean enabled) {
        Log.d(NAME, "enableLocalVideo");
        try {
            // Acts on this module's own engine, not the service, so it only has an effect after
            // startAndJoinVideoChannel.
            mRtcEngine.enableLocalVideo(enabled);
        } catch (Exception e) {
            Log.e(NAME, Log.getStackTraceString(e));
        }
    }

    @ReactMethod
    public void switchClientRole(int role) {
        // The role int is forwarded unchanged for the service to interpret.
        sendBroadcastWithValue(INTENT_ACTION_SWITCH_BROADCASTING_ROLE, role);
    }

    @ReactMethod
    public void joinChannel(String channelName, int userId, int userCount) {
        startService(channelName, userId, userCount);
    }

    @ReactMethod
    public void renewToken(String token) {
        sendBroadcastWithStringValue(INTENT_ACTION_RENEW_TOKEN, token);
    }

    @ReactMethod
    public void switchChannel(String channelName, String token) {
        sendBroadcastWithStringValue(INTENT_ACTION_SWITCH_CHANNEL, channelName, token);
    }

    @ReactMethod
    public void leaveChannel(Boolean withoutServices) {
        // true tears down this module's own engine through leave(); false asks the service to stop
        // by broadcast.
        if (withoutServices) {
            leave();
        } else {
            sendBroadcast(INTENT_ACTION_STOP);
        }
    }

    @ReactMethod
    public void playEmojiBoom() {
        // Sent as a plain startService intent rather than a broadcast, so it is delivered to the
        // service's command handling.
        Intent intent = new Intent(mReactContext, AgoraService.class);
        intent.setAction(INTENT_ACTION_PLAY_EFFECT);
        mReactContext.startService(intent);
    }

    @ReactMethod
    public void playXmasEffect() {
        // Uses the same action as playEmojiBoom, but as a broadcast it reaches the service only if
        // the service has a registered receiver.
        sendBroadcast(INTENT_ACTION_PLAY_EFFECT);
    }

    @ReactMethod
    public void playLiveGiftsEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish, int startPos) {
        // Each argument gets its own extra instead of "value". pitch, pan and gain stay doubles
        // and publish a boolean, so the receiver needs the typed getters.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getReactApplicationContext());
        Intent data = new Intent("AgoraCallService");
        data.putExtra("event", INTENT_ACTION_PLAY_GIFT_EFFECT);
        data.putExtra("soundId", soundId);
        data.putExtra("filePath", filePath);
        data.putExtra("loopCount", loopCount);
        data.putExtra("pitch", pitch);
        data.putExtra("pan", pan);
        data.putExtra("gain", gain);
        data.putExtra("publish", publish);
        data.putExtra("startPos", startPos);
        localBroadcastManager.sendBroadcast(data);
    }

    @ReactMethod
    public void stopAllEffects() {
        sendBroadcast(INTENT_ACTION_STOP_GIFT_EFFECT);
    }

    @ReactMethod
    public void setLocalVoiceReverbPreset(int type) {
        sendBroadcastWithValue(INTENT_ACTION_SET_REVERB_TYPE, type);
    }

    @ReactMethod
    public void enableInEarMonitoring(Boolean enabled) {
        if (enabled) {
            sendBroadcast(INTENT_ACTION_ENABLE_IN_EAR_MONITORING);
        } else {
            sendBroadcast(INTENT_ACTION_DISABLE_IN_EAR_MONITORING);
        }
    }

    @ReactMethod
    public void setInEarMonitoringVolume(int value) {
        sendBroadcastWithValue(INTENT_ACTION_IN_EAR_MONITORING_VOLUME, value);
    }

    @ReactMethod
    public void setClientRoleAudience() {
        sendBroadcast(INTENT_ACTION_SET_AUDIENCE);
    }

    @ReactMethod
    public void setClientRoleBroadcaster() {
        sendBroadcast(INTENT_ACTION_SET_BROADCASTER);
    }

    @ReactMethod
    public void joinLiveChannelAsAudience(String channelName, int userId, int userCount, int uid, String appID, String token) {
        // uid is stored as the "hostId" extra, with isHost false; joinLiveChannelAsHost differs
        // only in passing true.
        startLiveService(channelName, userId, userCount, uid, false, appID, token);
    }

    @ReactMethod
    public void joinLiveChannelAsHost(String channelName, int userId, int userCount, int uid, String appID, String token) {
        startLiveService(channelName, userId, userCount, uid, true, appID, token);
    }

    /**
     * Handler for the engine created by startAndJoinVideoChannel. Its callbacks emit directly from
     * the SDK thread, without the UI-queue hop used in startAgora.
     */
    private IRtcEngineEventHandler mIRtcEngineEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            StringBuilder sb = new StringBuilder();
            // Each uid is followed by a comma: speakers 12 and 34 give "12,34,", and an empty
            // array still emits "".
            for (AudioVolumeInfo speaker : speakers) {
                sb.append(String.format("%s,", speaker.uid));
            }
            sendEvent(EVENT_USER_SPEAKING, sb.toString());
        }

        @Override
        public void onError(int err) {
            sendEvent(EVENT_ERROR, Integer.toString(err));
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            sendEvent(EVENT_JOIN_CHANNEL, Integer.toString(uid));
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            // Only a quit reason is reported; other offline reasons emit nothing. After reporting,
            // stopAgora ends the local engine, so one remote user quitting ends the call on this
            // side.
            if (reason == Constants.USER_OFFLINE_QUIT) {
                // events from this uid are ignored
                if (uid == 4060340) {
                    return;
                }
                sendEvent(EVENT_USER_OFFLINE, Integer.toString(uid));
                stopAgora();
            }
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            // events from this uid are ignored
            if (uid == 4060340) {
                return;
            }
            sendEvent(EVENT_USER_JOINED, Integer.toString(uid));
        }

        @Override
        public void onRemoteVideoStateChanged(
                int uid, int state, int reason, int elapsed) {
            // The super call runs first; the state checks below choose which event, if any, is
            // emitted.
            super.onRemoteVideoStateChanged(uid, state, reason, elapsed);
            if (state == Constants.REMOTE_VIDEO_STATE_STARTING) { //视频启动中，系统正在等待接收第一个视频帧
                sendEvent(EVENT_VIDEO_REMOTE_STARTING, Integer.toString(uid));
            } else if (state == Constants.REMOTE_VIDEO_STATE_STOPPED) { // 视频默认（初始）状态，或呼叫失败后的状态
                sendEvent(EVENT_VIDEO_REMOTE_STOPPED, Integer.toString(uid));
            } else if (state == Constants.REMOTE_VIDEO_STATE_DECODING) { //已经收到了首帧视频并正在解码
                sendEvent(EVENT_VIDEO_REMOTE_DECODING, Integer.toString(uid));
            }
        }
    };

    /**
     * The leave event is emitted only if leaveChannel did not throw. The destroy runs on its own
     * thread because the static RtcEngine.destroy does not need the field, which is then cleared.
     */
    private void stopAgora() {
        try {
            mRtcEngine.leaveChannel();
            sendEvent(EVENT_LEAVE_CHANNEL, null);
        } catch (Exception e) {
            Log.e(NAME, Log.getStackTraceString(e));
        }
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RtcEngine.destroy();
                }
            }).start();
        } catch (Exception e) {
            Log.e(NAME, Log.getStackTraceString(e));
        }
        mRtcEngine = null;
        // Publishing null tells code that reads the engine from VideoCallEngineHolder that the
        // engine is gone.
        VideoCallEngineHolder.getInstance().setRtcEngine(mRtcEngine);
    }

    /**
     * Each call creates a fresh engine, configures 480x360 video at 15 fps with standard bitrate
     * and adaptive orientation, optionally enables beauty, then joins. Any exception emits
     * EVENT_ERROR and runs stopAgora.
     */
    @ReactMethod
    public void startAndJoinVideoChannel(String channelName, int uid, ReadableMap params) {
        try {
            mRtcEngine = RtcEngine.create(getReactApplicationContext(), "YOUR_AGORA_APP_ID", mIRtcEngineEventHandler);
            mRtcEngine.enableVideo();
            VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                    VideoEncoderConfiguration.VD_480x360,
                    VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                    VideoEncoderConfiguration.STANDARD_BITRATE,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
            );
            mRtcEngine.setVideoEncoderConfiguration(configuration);

            // Only the presence of the "isBeauty" key is checked, not its value, so isBeauty:false
            // still enables the effect.
            if (params.hasKey("isBeauty")) {
                // Contrast is fixed at 1. Missing levels default to 0.5, 0.5 and 0.1, and supplied
                // doubles are narrowed to float.
                BeautyOptions beautyOptions = new BeautyOptions(1,
                        params.hasKey("lighteningLevel") ? (float) params.getDouble("lighteningLevel") : 0.5f,
                        params.hasKey("smoothnessLevel") ? (float) params.getDouble("smoothnessLevel") : 0.5f,
                        params.hasKey("rednessLevel") ? (float) params.getDouble("rednessLevel") : 0.1f);
                mRtcEngine.setBeautyEffectOptions(true, beautyOptions);
            }

            // A null token is passed, and the uid comes from JS rather than being chosen by the
            // engine.
            int code = mRtcEngine.joinChannel(null, channelName, "Goodnight", uid);
            // The speakerphone is turned off before the join result is checked, so it also runs
            // when the join failed.
            mRtcEngine.setEnableSpeakerphone(false);
            // A negative code emits EVENT_ERROR and runs stopAgora, which nulls mRtcEngine; the
            // next line then stores that null in the holder, so a failed join leaves the holder
            // empty.
            if (code < 0) {
                sendEvent(EVENT_ERROR, Integer.toString(code));
                stopAgora();
            }
            VideoCallEngineHolder.getInstance().setRtcEngine(mRtcEngine);
        } catch (Exception e) {
            sendEvent(EVENT_ERROR, e.toString());
            stopAgora();
        }
    }

    /**
     * Inner class so it can reach mReactContext and sendEvent; registered against EVENT_AGORA for
     * the module's lifetime.
     */
    public class AgoraEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            Log.d(NAME, "-=------>");
            Log.d(NAME, intent.toString());
            try {
                // The broadcast arrives on the main thread; building and emitting the map is
                // posted to React's UI queue thread.
                mReactContext.runOnUiQueueThread(new Runnable() {
                    @Override
                    public void run() {
                        WritableMap params = new WritableNativeMap();
                        // The "data" and "extra_data" extras are renamed to "value" and
                        // "extra_value". An absent extra gives null, which appears as null in JS.
                        params.putString("value", intent.getStringExtra("data"));
                        params.putString("extra_value", intent.getStringExtra("extra_data"));
                        // Role fields are copied only when both are present, so a lone oldRole or
                        // newRole is dropped.
                        if (intent.getStringExtra("oldRole") != null && intent.getStringExtra("newRole") != null) {
                            params.putString("oldRole", intent.getStringExtra("oldRole"));
                            params.putString("newRole", intent.getStringExtra("newRole"));
                        }
                        // The JS event name is whatever the sender put in "event".
                        sendEvent(intent.getStringExtra("event"), params);
                    }
                });
            } catch (Exception e) {
                Log.e(NAME, Log.getStackTraceString(e));
            }
        }
    }
}
