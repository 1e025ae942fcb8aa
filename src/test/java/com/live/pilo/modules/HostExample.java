/*
 * Runs the three native modules and the banner view through a scripted session and prints what
 * happens instead of asserting. agora covers a voice call with controls and effects, a live call
 * and two video calls. streamingAudio plays a short stream, pauses, resumes and reacts to headset
 * plugs. pubnub connects to a local PubNubServer, sends a nested message and leaves. print drains
 * pending work, then prints each event since its last call, using printed as its position in
 * host.events.
 */
package com.live.pilo.modules;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.uimanager.ThemedReactContext;
import com.live.pilo.modules.PubnubRTMModule.PubnubRTMManager;

import host.PubNubServer;
import host.ReactHost;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the React Native host's part: takes the modules from ModulesPackage, calls them as the app's
 * JavaScript would, starts the services that they start as Android would, and prints each event that
 * reaches JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final ReactHost host = new ReactHost();
    private int printed;

    @Test
    public void run() throws Exception {
        Map<String, NativeModule> modules = host.modules(new ModulesPackage());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The modules and the banner then see a resumed activity, as in a running app.
        host.context.onHostResume(activity);
        agora((AgoraModulesManager) modules.get("AgoraModulesManager"));
        streamingAudio((StreamingAudioManager) modules.get("StreamingAudioManager"));
        pubnub((PubnubRTMManager) modules.get("PubnubRTMManager"));
        VponBannerViewManager banner = (VponBannerViewManager) new ModulesPackage().createViewManagers(host.context).get(0);
        FrameLayout view = banner.createViewInstance(new ThemedReactContext(host.context, activity));
        System.out.println(banner.getName() + " view: " + view + ", " + view.getChildCount() + " children");
        host.destroy();
    }

    private void agora(AgoraModulesManager agora) throws Exception {
        agora.isReady(new PromiseImpl(args -> System.out.println("isReady resolved " + args[0]), null));
        agora.joinChannel("room1", 7, 2);
        host.runServices();
        AgoraService service = host.service(AgoraService.class);
        System.out.println("AgoraService foreground: " + shadowOf(service).getLastForegroundNotification());
        print("joinChannel(\"room1\", 7, 2)");
        // start() with a call still running stops the service, so the next section joins again.
        agora.start();
        host.runServices();
        print("start() with a leftover call; AgoraService running: " + (host.service(AgoraService.class) != null));

        agora.joinChannel("room1", 7, 2);
        host.runServices();
        // Read only after runServices, since the service and its engine exist once started.
        RtcEngine engine = ReflectionHelpers.getField(host.service(AgoraService.class), "mRtcEngine");
        agora.mute(true);
        agora.switchSpeaker(false);
        agora.setLocalVoiceReverbPreset(3);
        agora.enableInEarMonitoring(true);
        agora.setInEarMonitoringVolume(40);
        agora.renewToken("token-2");
        agora.switchChannel("room2", "token-3");
        agora.switchClientRole(Constants.CLIENT_ROLE_AUDIENCE);
        // These controls are broadcasts and take effect only after idle.
        ReactHost.idle();
        System.out.println("engine: muted " + engine.localAudioMuted + ", speakerphone " + engine.speakerphone
                + ", reverb " + engine.reverbPreset + ", in-ear " + engine.inEarMonitoring + " at " + engine.inEarMonitoringVolume
                + ", channel " + engine.channel + " with " + engine.token + ", role " + engine.clientRole);
        print("in-call controls");
        agora.playEmojiBoom();
        // playEmojiBoom reaches the service as a start intent, so it needs runServices, unlike the
        // broadcast-driven gift effect.
        host.runServices();
        agora.playLiveGiftsEffect(9, "/assets/gift.mp3", 1, 1.0, 0.0, 80.0, true, 0);
        ReactHost.idle();
        System.out.println("effects playing: " + engine.effects);
        agora.stopAllEffects();
        ReactHost.idle();
        System.out.println("after stopAllEffects: " + engine.effects);
        // A remote peer's events, as the engine would call them.
        engine.handler.onUserJoined(11, 0);
        engine.handler.onUserMuteAudio(11, true);
        engine.handler.onNetworkQuality(11, 1, 2);
        ReactHost.idle();
        print("remote peer in the call");
        agora.leaveChannel(false);
        host.runServices();
        print("leaveChannel(false); AgoraService running: " + (host.service(AgoraService.class) != null));

        agora.joinLiveChannelAsHost("live1", 8, 10, 8, "live-app-id", "live-token");
        host.runServices();
        // The live join created a new engine, so the reference is read again.
        engine = ReflectionHelpers.getField(host.service(AgoraService.class), "mRtcEngine");
        System.out.println("live engine: app " + engine.appId + ", token " + engine.token + ", profile " + engine.channelProfile + ", role " + engine.clientRole);
        agora.setClientRoleAudience();
        ReactHost.idle();
        print("joinLiveChannelAsHost, then setClientRoleAudience");
        agora.leaveChannel(false);
        host.runServices();
        print("leaveChannel(false)");

        Map<String, Object> beauty = new HashMap<>();
        beauty.put("isBeauty", true);
        beauty.put("smoothnessLevel", 0.8);
        agora.startAndJoinVideoChannel("video1", 5, Arguments.makeNativeMap(beauty));
        // Video calls run on the module's own engine, not the service's.
        RtcEngine video = ReflectionHelpers.getField(agora, "mRtcEngine");
        agora.switchLocalVideo(false);
        System.out.println("video engine: channel " + video.channel + ", video " + video.videoEnabled + ", local video " + video.localVideoEnabled
                + ", speakerphone " + video.speakerphone + ", smoothness " + video.beautyOptions.smoothnessLevel);
        IRtcEngineEventHandler handler = video.handler;
        handler.onUserJoined(12, 0);
        handler.onRemoteVideoStateChanged(12, Constants.REMOTE_VIDEO_STATE_DECODING, 0, 0);
        IRtcEngineEventHandler.AudioVolumeInfo speaker = new IRtcEngineEventHandler.AudioVolumeInfo();
        speaker.uid = 12;
        handler.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[] {speaker}, 80);
        // The peer's quit ends the video call, so this step also prints a leave.
        handler.onUserOffline(12, Constants.USER_OFFLINE_QUIT);
        print("startAndJoinVideoChannel(\"video1\", 5, {isBeauty}); the peer joins, shows video, speaks and quits");
        // The empty channel name is refused, printing an error and then a leave.
        agora.startAndJoinVideoChannel("", 5, Arguments.createMap());
        print("startAndJoinVideoChannel(\"\", 5, {})");
    }

    private void streamingAudio(StreamingAudioManager audio) throws Exception {
        String url = "http://127.0.0.1/stream.mp3";
        // ShadowMediaPlayer needs media info before it can prepare a source; this one lasts 3000
        // ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio.playWithUrl(url);
        // Real sleeps give the module's background work time to run, while idleMainLooper advances
        // the main looper by a second each round, carrying playback past the 3-second end.
        for (int second = 0; second < 4; second++) {
            Thread.sleep(300);
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        Thread.sleep(300);
        print("playWithUrl(" + url + ") for 4 seconds of a 3 second stream");
        audio.playWithUrl(url);
        // Waits up to 2000 ms for a progress event, so pause acts on a playing stream.
        ReactHost.await(() -> !host.data("streamingAudioProgress").isEmpty(), 2000);
        audio.pause();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        audio.resume();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Thread.sleep(300);
        audio.stop();
        Thread.sleep(300);
        print("second play: pause, resume and stop");

        audio.playWithUrl(url);
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        for (boolean plugged : new boolean[] {true, false}) {
            audioManager.setWiredHeadsetOn(plugged);
            // setWiredHeadsetOn sends nothing by itself; the plug broadcast is what listeners
            // receive.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
            ReactHost.idle();
            System.out.println("headset " + (plugged ? "plugged" : "unplugged") + ": speakerphone " + audioManager.isSpeakerphoneOn());
        }
        audio.stop();
        print("a third play with a headset plugged, then unplugged");
    }

    private void pubnub(PubnubRTMManager pubnub) throws Exception {
        PubNubServer server = new PubNubServer();
        Map<String, Object> settings = new HashMap<>();
        settings.put("publishKey", "pub-key");
        settings.put("subscribeKey", "sub-key");
        settings.put("userId", "user-1");
        // The origin points the client at the local PubNubServer.
        settings.put("origin", server.origin());
        pubnub.initializePubnub(Arguments.makeNativeMap(settings));
        pubnub.joinChannel(Arguments.makeNativeMap(Map.of("channelId", "lobby")));
        // Subscribing is asynchronous, so this waits up to 5 s for the success status event.
        ReactHost.await(() -> !host.data("PubnubRTMStatusSuccessful").isEmpty(), 5000);
        print("initializePubnub and joinChannel(lobby)");

        Map<String, Object> message = new HashMap<>();
        message.put("text", "hello");
        message.put("count", 3);
        // The nested map and list show how structured fields travel through sendMessage and back.
        message.put("sender", Map.of("name", "Ann", "level", 2));
        message.put("tags", List.of("new", "vip"));
        Map<String, Object> params = new HashMap<>();
        params.put("channelId", "lobby");
        params.put("message", message);
        pubnub.sendMessage(Arguments.makeNativeMap(params), new PromiseImpl(
                args -> System.out.println("sendMessage resolved \"" + args[0] + "\""),
                args -> System.out.println("sendMessage rejected " + Arrays.toString(args))));
        ReactHost.await(() -> !host.data("PubnubRTMMessageReceived").isEmpty(), 5000);
        print("sendMessage(lobby, " + message + ")");
        pubnub.leaveChannel(Arguments.makeNativeMap(Map.of("channelId", "lobby")));
        pubnub.logout();
        // The condition is never true, so this is a fixed 300 ms wait for leave and logout to
        // finish.
        ReactHost.await(() -> false, 300);
        com.pubnub.api.PubNub client = ReflectionHelpers.getField(pubnub, "pubnub");
        print("leaveChannel(lobby) and logout; subscribed channels: " + client.getSubscribedChannels());
        // forceDestroy shuts down the client before the local server stops.
        client.forceDestroy();
        server.stop();
    }

    private void print(String step) {
        ReactHost.idle();
        System.out.println("== " + step);
        List<Object[]> events = host.events;
        // printed persists between calls, so each event is printed once, under the first step
        // after it arrived.
        for (; printed < events.size(); printed++) {
            System.out.println("   JS <- " + events.get(printed)[0] + " " + events.get(printed)[1]);
        }
    }
}
