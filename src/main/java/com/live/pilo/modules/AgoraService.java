/*
 * Runs a voice or live-audio call inside a foreground service. A start action creates an RtcEngine
 * and joins a channel. In-call commands then arrive either as further start intents or as
 * "AgoraCallService" broadcasts, and both routes end in handleCommand. Engine callbacks in
 * mEventHandler go through report, which broadcasts them with event, data and extra_data extras.
 * mRtcEngine is the shared state: startCall replaces it, handleCommand ignores every command but
 * stop while it is null, and releaseEngine, reached from stop or onDestroy, unregisters the
 * receiver, leaves the channel and destroys the engine.
 */
package com.live.pilo.modules;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/**
 * The foreground service that holds the voice call's engine. AgoraModulesManager starts it with
 * INTENT_ACTION_START or INTENT_ACTION_START_LIVE and drives it with local broadcasts on
 * "AgoraCallService"; engine events go back as local broadcasts on AgoraModulesManager.EVENT_AGORA.
 */
public class AgoraService extends Service {
    private static final String TAG = "AgoraService";
    /**
     * Used only for ordinary calls; live calls take their app ID from the "appID" extra instead.
     */
    private static final String APP_ID = "YOUR_AGORA_APP_ID";
    private static final String NOTIFICATION_CHANNEL_ID = "AgoraCall";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The PLAY_EFFECT command always plays the bundled file under this id.
     */
    private static final int EFFECT_SOUND_ID = 1;
    // The engine reads files bundled in the APK's assets through this prefix.
    private static final String EFFECT_FILE_PATH = "/assets/effect.wav";

    private RtcEngine mRtcEngine;

    /**
     * Registered only while an engine exists, from startCall to releaseEngine. The command name
     * travels in the "event" extra because the intent action is the fixed filter name.
     */
    private final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleCommand(intent.getStringExtra("event"), intent);
        }
    };

    /**
     * Each callback forwards its uid or code to report as a decimal string in data. Only the role
     * change needs two values, so it builds its own intent.
     */
    private final IRtcEngineEventHandler mEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            report(AgoraModulesManager.EVENT_JOIN_CHANNEL, Integer.toString(uid), null);
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            report(AgoraModulesManager.EVENT_LEAVE_CHANNEL, null, null);
        }

        @Override
        public void onError(int err) {
            report(AgoraModulesManager.EVENT_ERROR, Integer.toString(err), null);
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            report(AgoraModulesManager.EVENT_USER_JOINED, Integer.toString(uid), null);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            report(AgoraModulesManager.EVENT_USER_OFFLINE, Integer.toString(uid), null);
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            // The mute state goes in extra_data as "true" or "false".
            report(AgoraModulesManager.EVENT_USER_MUTE, Integer.toString(uid), Boolean.toString(muted));
        }

        @Override
        public void onClientRoleChanged(int oldRole, int newRole) {
            // The roles go as decimal strings in their own extras, and data and extra_data stay
            // null.
            Intent intent = eventIntent(AgoraModulesManager.EVENT_USER_ROLE_CHANGED, null, null);
            intent.putExtra("oldRole", Integer.toString(oldRole));
            intent.putExtra("newRole", Integer.toString(newRole));
            LocalBroadcastManager.getInstance(AgoraService.this).sendBroadcast(intent);
        }

        @Override
        public void onFirstRemoteAudioFrame(int uid, int elapsed) {
            report(AgoraModulesManager.EVENT_FIRST_FRAME, Integer.toString(uid), null);
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            // Both qualities share one extra, comma-joined: tx 1 and rx 2 give "1,2".
            report(AgoraModulesManager.EVENT_QUALITY, Integer.toString(uid), txQuality + "," + rxQuality);
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            // Every uid is followed by a comma, so uids 12 and 5 give "12,5,", and an empty
            // speakers array gives an empty string.
            StringBuilder sb = new StringBuilder();
            for (AudioVolumeInfo speaker : speakers) {
                sb.append(speaker.uid).append(',');
            }
            report(AgoraModulesManager.EVENT_USER_SPEAKING, sb.toString(), null);
        }

        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            report(AgoraModulesManager.EVENT_USER_TOKEN_EXPIRE, token, null);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action does nothing.
        String action = intent == null ? null : intent.getAction();
        if (AgoraModulesManager.INTENT_ACTION_START.equals(action)) {
            startCall(intent, false);
        } else if (AgoraModulesManager.INTENT_ACTION_START_LIVE.equals(action)) {
            startCall(intent, true);
        } else if (action != null) {
            handleCommand(action, intent);
        }
        // The system does not recreate the service after killing it; a new call needs a new start
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseEngine();
        super.onDestroy();
    }

    private void startCall(Intent intent, boolean live) {
        String channelName = intent.getStringExtra("channelName");
        // The service goes to the foreground before the engine is created, so a failed creation
        // still ends in stopCall, which removes the notification.
        startForeground(NOTIFICATION_ID, buildNotification(channelName));
        // Releasing first lets a new start replace a running call: the old engine leaves its
        // channel and the receiver is unregistered, so the registration below is never doubled.
        releaseEngine();
        try {
            mRtcEngine = RtcEngine.create(getApplicationContext(), live ? intent.getStringExtra("appID") : APP_ID, mEventHandler);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            report(AgoraModulesManager.EVENT_ERROR, e.toString(), null);
            stopCall();
            return;
        }
        // Registered only after creation succeeds, matching releaseEngine, which unregisters only
        // when mRtcEngine is non-null.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommandReceiver, new IntentFilter("AgoraCallService"));
        if (live) {
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            // isHost defaults to false, so a missing extra joins as audience.
            mRtcEngine.setClientRole(intent.getBooleanExtra("isHost", false) ? Constants.CLIENT_ROLE_BROADCASTER : Constants.CLIENT_ROLE_AUDIENCE);
        }
        // Volume reports arrive every 500 ms through onAudioVolumeIndication.
        mRtcEngine.enableAudioVolumeIndication(500, 3, false);
        // Ordinary calls join without a token; a missing userId extra gives 0, which lets the
        // engine assign the uid.
        int code = mRtcEngine.joinChannel(live ? intent.getStringExtra("token") : null, channelName, null, intent.getIntExtra("userId", 0));
        // A negative return means the join was refused at once; a successful join is reported
        // later through onJoinChannelSuccess.
        if (code < 0) {
            report(AgoraModulesManager.EVENT_ERROR, Integer.toString(code), null);
        }
    }

    private void handleCommand(String event, Intent intent) {
        // Stop is checked before the null test, so it also stops the foreground and the service
        // when no engine exists.
        if (AgoraModulesManager.INTENT_ACTION_STOP.equals(event)) {
            stopCall();
            return;
        }
        // Commands that arrive before a call starts or after it ends are dropped silently.
        if (mRtcEngine == null || event == null) {
            return;
        }
        switch (event) {
            case AgoraModulesManager.INTENT_ACTION_MUTE:
                mRtcEngine.muteLocalAudioStream(true);
                break;
            case AgoraModulesManager.INTENT_ACTION_UNMUTE:
                mRtcEngine.muteLocalAudioStream(false);
                break;
            case AgoraModulesManager.INTENT_ACTION_SPEAKER_ON:
                mRtcEngine.setEnableSpeakerphone(true);
                break;
            case AgoraModulesManager.INTENT_ACTION_SPEAKER_OFF:
                mRtcEngine.setEnableSpeakerphone(false);
                break;
            case AgoraModulesManager.INTENT_ACTION_SWITCH_BROADCASTING_ROLE:
                // The target role comes in the "value" extra and defaults to audience.
                mRtcEngine.setClientRole(intent.getIntExtra("value", Constants.CLIENT_ROLE_AUDIENCE));
                break;
            case AgoraModulesManager.INTENT_ACTION_SET_AUDIENCE:
                mRtcEngine.setClientRole(Constants.CLIENT_ROLE_AUDIENCE);
                break;
            case AgoraModulesManager.INTENT_ACTION_SET_BROADCASTER:
                mRtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
                break;
            case AgoraModulesManager.INTENT_ACTION_RENEW_TOKEN:
                mRtcEngine.renewToken(intent.getStringExtra("value"));
                break;
            case AgoraModulesManager.INTENT_ACTION_SWITCH_CHANNEL:
                // The engine stays the same; the new channel name comes in "value" and its token
                // in "token".
                mRtcEngine.switchChannel(intent.getStringExtra("token"), intent.getStringExtra("value"));
                break;
            case AgoraModulesManager.INTENT_ACTION_PLAY_EFFECT:
                // Plays the bundled file once, at normal pitch, centred, at full gain, published
                // to the channel, from its start.
                mRtcEngine.getAudioEffectManager().playEffect(EFFECT_SOUND_ID, EFFECT_FILE_PATH, 0, 1.0, 0.0, 100.0, true, 0);
                break;
            case AgoraModulesManager.INTENT_ACTION_PLAY_GIFT_EFFECT:
                // Every parameter comes from the intent. The defaults match the bundled effect
                // except publish, which defaults to false.
                mRtcEngine.getAudioEffectManager().playEffect(intent.getIntExtra("soundId", 0), intent.getStringExtra("filePath"),
                        intent.getIntExtra("loopCount", 0), intent.getDoubleExtra("pitch", 1.0), intent.getDoubleExtra("pan", 0.0),
                        intent.getDoubleExtra("gain", 100.0), intent.getBooleanExtra("publish", false), intent.getIntExtra("startPos", 0));
                break;
            case AgoraModulesManager.INTENT_ACTION_STOP_GIFT_EFFECT:
                // Stops every effect, the bundled one included, not only gift effects.
                mRtcEngine.getAudioEffectManager().stopAllEffects();
                break;
            case AgoraModulesManager.INTENT_ACTION_SET_REVERB_TYPE:
                mRtcEngine.setLocalVoiceReverbPreset(intent.getIntExtra("value", 0));
                break;
            case AgoraModulesManager.INTENT_ACTION_ENABLE_IN_EAR_MONITORING:
                mRtcEngine.enableInEarMonitoring(true);
                break;
            case AgoraModulesManager.INTENT_ACTION_DISABLE_IN_EAR_MONITORING:
                mRtcEngine.enableInEarMonitoring(false);
                break;
            case AgoraModulesManager.INTENT_ACTION_IN_EAR_MONITORING_VOLUME:
                // A missing extra sets the volume to 100.
                mRtcEngine.setInEarMonitoringVolume(intent.getIntExtra("value", 100));
                break;
            default:
                break;
        }
    }

    private void stopCall() {
        // onDestroy calls releaseEngine again after stopSelf; it returns at once because
        // mRtcEngine is already null.
        releaseEngine();
        stopForeground(true);
        stopSelf();
    }

    private void releaseEngine() {
        if (mRtcEngine == null) {
            return;
        }
        // Unregistering first means no later command broadcast reaches handleCommand for an engine
        // being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommandReceiver);
        mRtcEngine.leaveChannel();
        // RtcEngine.destroy is static and takes no instance, so the field is cleared separately.
        RtcEngine.destroy();
        mRtcEngine = null;
    }

    private Notification buildNotification(String channelName) {
        Notification.Builder builder;
        // Notification channels exist only from Android O; creating an existing channel again is a
        // no-op, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Low importance shows the ongoing-call notification without sound.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.sym_call_outgoing)
                .setContentTitle("In call")
                .setContentText(channelName)
                .setOngoing(true)
                .build();
    }

    private Intent eventIntent(String event, String data, String extraData) {
        // Listeners filter on EVENT_AGORA and read the event, data and extra_data extras; a null
        // value is put as a null extra.
        Intent intent = new Intent(AgoraModulesManager.EVENT_AGORA);
        intent.putExtra("event", event);
        intent.putExtra("data", data);
        intent.putExtra("extra_data", extraData);
        return intent;
    }

    private void report(String event, String data, String extraData) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(eventIntent(event, data, extraData));
    }
}
