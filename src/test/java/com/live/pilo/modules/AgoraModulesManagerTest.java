/*
 * Robolectric tests that call AgoraModulesManager as JavaScript would and check where each call
 * lands. Voice and live calls run on AgoraService's engine, which starts through host.runServices
 * and is driven by broadcasts. Video calls run on the module's own engine, which
 * VideoCallEngineHolder also holds. Engine settings are read back from the engine's public fields
 * through ReflectionHelpers. host.events keeps every event that reaches JavaScript as name and
 * value pairs, and host.data gives one event's payloads in order.
 */
package com.live.pilo.modules;

import static com.live.pilo.modules.AgoraModulesManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;

import host.ReactHost;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AgoraModulesManagerTest {
    /**
     * Each test gets a new host, and tearDown destroys it.
     */
    private final ReactHost host = new ReactHost();
    private final AgoraModulesManager agora = (AgoraModulesManager) host.modules(new ModulesPackage()).get("AgoraModulesManager");

    @After
    public void tearDown() {
        host.destroy();
    }

    /**
     * joinChannel only asks for the service; runServices starts it, so the engine exists before it
     * is read.
     */
    private RtcEngine joinCall() throws Exception {
        agora.joinChannel("room1", 7, 2);
        host.runServices();
        return callEngine();
    }

    /**
     * Voice and live calls keep their engine on the service and video calls on the module, so each
     * has its own reader.
     */
    private RtcEngine callEngine() {
        return ReflectionHelpers.getField(host.service(AgoraService.class), "mRtcEngine");
    }

    private RtcEngine videoEngine() {
        return ReflectionHelpers.getField(agora, "mRtcEngine");
    }

    /**
     * The holder's field is private, so it is read directly to compare it with the module's
     * engine.
     */
    private Object heldVideoEngine() {
        return ReflectionHelpers.getField(VideoCallEngineHolder.getInstance(), "mRtcEngine");
    }

    /**
     * Gives the payload of the last occurrence; an event that never arrived fails with an index
     * error.
     */
    private ReadableMap last(String event) {
        List<Object> data = host.data(event);
        return (ReadableMap) data.get(data.size() - 1);
    }

    @Test
    public void startStopsOnlyACallInTheForeground() throws Exception {
        Object[] ready = new Object[1];
        agora.isReady(new PromiseImpl(args -> ready[0] = args[0], null));
        // isReady resolves synchronously with true.
        assertEquals(true, ready[0]);
        // An effect starts the service in the background, with no call.
        agora.playEmojiBoom();
        host.runServices();
        agora.start();
        host.runServices();
        // With no call running, start leaves the background service alone.
        assertNotNull(host.service(AgoraService.class));
        joinCall();
        agora.start();
        host.runServices();
        // Once a call runs in the foreground, start stops the service.
        assertNull(host.service(AgoraService.class));
    }

    @Test
    public void joinChannelRunsTheCallInTheForeground() throws Exception {
        RtcEngine engine = joinCall();
        assertNotNull(shadowOf(host.service(AgoraService.class)).getLastForegroundNotification());
        assertEquals("room1", engine.channel);
        assertEquals(7, engine.uid);
        // uid 7 comes back in the join event as the string "7".
        assertEquals("7", last(EVENT_JOIN_CHANNEL).getString("value"));
    }

    @Test
    public void liveJoinsTakeAppIdTokenAndRole() throws Exception {
        // The last two arguments become the engine's app ID and token, in place of the fixed
        // APP_ID used for ordinary calls.
        agora.joinLiveChannelAsAudience("live1", 8, 10, 3, "app-1", "token-1");
        host.runServices();
        RtcEngine engine = callEngine();
        assertEquals("app-1", engine.appId);
        assertEquals("token-1", engine.token);
        assertEquals(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING, engine.channelProfile);
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, engine.clientRole);
        // A second live join replaces the running engine, so callEngine is read again rather than
        // reusing engine.
        agora.joinLiveChannelAsHost("live2", 8, 10, 8, "app-2", "token-2");
        host.runServices();
        assertEquals("live2", callEngine().channel);
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, callEngine().clientRole);
    }

    @Test
    public void inCallControlsReachTheServicesEngine() throws Exception {
        RtcEngine engine = joinCall();
        agora.mute(true);
        agora.switchSpeaker(false);
        agora.setLocalVoiceReverbPreset(3);
        agora.enableInEarMonitoring(true);
        agora.setInEarMonitoringVolume(40);
        agora.renewToken("token-2");
        agora.switchClientRole(Constants.CLIENT_ROLE_AUDIENCE);
        // These controls travel as broadcasts, so the test runs idle before it checks the engine.
        ReactHost.idle();
        assertTrue(engine.localAudioMuted);
        assertFalse(engine.speakerphone);
        assertEquals(3, engine.reverbPreset);
        assertTrue(engine.inEarMonitoring);
        assertEquals(40, engine.inEarMonitoringVolume);
        assertEquals("token-2", engine.token);
        // The switch to audience arrives as old role "1" and new role "2", both strings from the
        // onClientRoleChanged extras.
        assertEquals("1", last(EVENT_USER_ROLE_CHANGED).getString("oldRole"));
        assertEquals("2", last(EVENT_USER_ROLE_CHANGED).getString("newRole"));
        agora.setClientRoleBroadcaster();
        ReactHost.idle();
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.clientRole);
        agora.setClientRoleAudience();
        agora.mute(false);
        agora.switchSpeaker(true);
        agora.enableInEarMonitoring(false);
        // The channel comes first and the token second; AgoraService receives them as "value" and
        // "token".
        agora.switchChannel("room2", "token-3");
        ReactHost.idle();
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, engine.clientRole);
        assertFalse(engine.localAudioMuted);
        assertTrue(engine.speakerphone);
        assertFalse(engine.inEarMonitoring);
        assertEquals("room2", engine.channel);
        assertEquals("token-3", engine.token);
    }

    @Test
    public void effectsPlayAndStop() throws Exception {
        RtcEngine engine = joinCall();
        agora.playEmojiBoom();
        // playEmojiBoom reaches the service as a start intent, hence runServices; the bundled file
        // plays under id 1.
        host.runServices();
        assertEquals(Map.of(1, "/assets/effect.wav"), engine.effects);
        agora.stopAllEffects();
        ReactHost.idle();
        assertTrue(engine.effects.isEmpty());
        agora.playXmasEffect();
        agora.playLiveGiftsEffect(9, "/assets/gift.mp3", 1, 1.0, 0.0, 80.0, true, 0);
        ReactHost.idle();
        // After stopAllEffects emptied the map, these contents show playXmasEffect playing the
        // bundled file under id 1 beside gift id 9.
        assertEquals(Map.of(1, "/assets/effect.wav", 9, "/assets/gift.mp3"), engine.effects);
    }

    @Test
    public void leaveChannelStopsTheServiceOrLeavesTheModulesEngine() throws Exception {
        joinCall();
        // With false, leaveChannel ends the service's call; with true it leaves the video channel
        // on the module's engine.
        agora.leaveChannel(false);
        host.runServices();
        assertNull(host.service(AgoraService.class));
        assertEquals(1, host.data(EVENT_LEAVE_CHANNEL).size());
        agora.startAndJoinVideoChannel("video1", 5, Arguments.createMap());
        RtcEngine video = videoEngine();
        agora.leaveChannel(true);
        assertNull(video.channel);
        // Leaving video is expected to clear the channel and turn the speakerphone on.
        assertTrue(video.speakerphone);
    }

    @Test
    public void videoCallRunsOnTheModulesEngine() {
        // Only lighteningLevel is given, and smoothness is expected to be 0.5 without one.
        agora.startAndJoinVideoChannel("video1", 5, Arguments.makeNativeMap(Map.of("isBeauty", false, "lighteningLevel", 0.7)));
        RtcEngine video = videoEngine();
        assertSame(video, heldVideoEngine());
        assertTrue(video.videoEnabled);
        assertEquals(480, video.videoEncoderConfiguration.dimensions.width);
        assertEquals(15, video.videoEncoderConfiguration.frameRate);
        assertEquals(0.7f, video.beautyOptions.lighteningLevel, 1e-6);
        assertEquals(0.5f, video.beautyOptions.smoothnessLevel, 1e-6);
        // Video calls are expected to start with the speakerphone off.
        assertFalse(video.speakerphone);
        agora.switchLocalVideo(false);
        assertFalse(video.localVideoEnabled);
        IRtcEngineEventHandler handler = video.handler;
        handler.onUserJoined(12, 0);
        // Four states go in, but only three video events are expected below: states 0, 1 and 2 map
        // to stopped, starting and decoding, and state 3 raises none.
        for (int state = 0; state <= 3; state++) {
            handler.onRemoteVideoStateChanged(12, state, 0, 0);
        }
        IRtcEngineEventHandler.AudioVolumeInfo[] speakers = {new IRtcEngineEventHandler.AudioVolumeInfo(), new IRtcEngineEventHandler.AudioVolumeInfo()};
        speakers[0].uid = 12;
        speakers[1].uid = 5;
        handler.onAudioVolumeIndication(speakers, 80);
        handler.onError(17);
        // The join event with value "5" is raised during startAndJoinVideoChannel, before any
        // handler call here.
        assertEquals(List.of(EVENT_JOIN_CHANNEL, EVENT_USER_JOINED, EVENT_VIDEO_REMOTE_STOPPED, EVENT_VIDEO_REMOTE_STARTING,
                EVENT_VIDEO_REMOTE_DECODING, EVENT_USER_SPEAKING, EVENT_ERROR), host.events.stream().map(e -> e[0]).toList());
        // Speaker uids keep the array order with a trailing comma, "12,5,", as in the voice
        // service.
        assertEquals(List.of("5", "12", "12", "12", "12", "12,5,", "17"), host.events.stream().map(e -> e[1]).toList());
    }

    @Test
    public void rejectedVideoJoinReportsTheErrorThenTearsDown() {
        // The empty channel name is expected to be refused with the negated ERR_INVALID_ARGUMENT;
        // the module then reports a leave and clears its engine and the holder.
        agora.startAndJoinVideoChannel("", 5, Arguments.createMap());
        assertEquals(List.of(EVENT_ERROR, EVENT_LEAVE_CHANNEL), host.events.stream().map(e -> e[0]).toList());
        assertEquals("-" + Constants.ERR_INVALID_ARGUMENT, host.events.get(0)[1]);
        assertNull(videoEngine());
        assertNull(heldVideoEngine());
    }

    @Test
    public void aPeerWhoQuitsEndsTheVideoCallButUid4060340IsIgnored() {
        agora.startAndJoinVideoChannel("video1", 5, Arguments.createMap());
        RtcEngine video = videoEngine();
        video.handler.onUserJoined(4060340, 0);
        video.handler.onUserOffline(4060340, Constants.USER_OFFLINE_QUIT);
        // The only event is the module's own join.
        assertEquals(1, host.events.size());
        assertSame(video, heldVideoEngine());
        // Any other peer quitting ends the call and clears the holder.
        video.handler.onUserOffline(12, Constants.USER_OFFLINE_QUIT);
        assertEquals(List.of("12"), host.data(EVENT_USER_OFFLINE));
        assertEquals(1, host.data(EVENT_LEAVE_CHANNEL).size());
        assertNull(video.channel);
        assertNull(heldVideoEngine());
    }

    @Test
    public void serviceEventsReachJavaScript() throws Exception {
        // AgoraService's data and extra_data reach JavaScript as value and extra_value.
        IRtcEngineEventHandler handler = joinCall().handler;
        IRtcEngineEventHandler.AudioVolumeInfo speaker = new IRtcEngineEventHandler.AudioVolumeInfo();
        speaker.uid = 11;
        handler.onUserJoined(11, 0);
        handler.onUserMuteAudio(11, true);
        handler.onFirstRemoteAudioFrame(11, 0);
        handler.onNetworkQuality(11, 1, 2);
        handler.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[] {speaker}, 60);
        handler.onTokenPrivilegeWillExpire("token-1");
        handler.onError(17);
        handler.onUserOffline(11, Constants.USER_OFFLINE_QUIT);
        ReactHost.idle();
        assertEquals("11", last(EVENT_USER_JOINED).getString("value"));
        assertEquals("true", last(EVENT_USER_MUTE).getString("extra_value"));
        assertEquals("11", last(EVENT_FIRST_FRAME).getString("value"));
        assertEquals("1,2", last(EVENT_QUALITY).getString("extra_value"));
        assertEquals("11,", last(EVENT_USER_SPEAKING).getString("value"));
        assertEquals("token-1", last(EVENT_USER_TOKEN_EXPIRE).getString("value"));
        assertEquals("17", last(EVENT_ERROR).getString("value"));
        assertEquals("11", last(EVENT_USER_OFFLINE).getString("value"));
    }

    @Test
    public void roleFieldsReachJavaScriptOnlyTogether() {
        // Only oldRole is broadcast, without newRole; the module is expected to pass on neither
        // half of the role change.
        Intent oldRoleOnly = new Intent(EVENT_AGORA).putExtra("event", EVENT_USER_ROLE_CHANGED).putExtra("oldRole", "1");
        LocalBroadcastManager.getInstance(host.context).sendBroadcast(oldRoleOnly);
        ReactHost.idle();
        assertFalse(last(EVENT_USER_ROLE_CHANGED).hasKey("oldRole"));
    }
}
