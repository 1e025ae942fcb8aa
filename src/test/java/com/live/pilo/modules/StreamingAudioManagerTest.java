/*
 * Tests the StreamingAudioManager module under Robolectric, where ShadowMediaPlayer serves URL
 * from registered media info instead of fetching it. The module's MediaPlayer is read by
 * reflection and its events come from ReactHost's record. Playback needs a resumed host with an
 * Activity first, so play and the other tests call onHostResume before playWithUrl. The tests
 * expect progress events followed by a finish event, a speakerphone that follows headset plug
 * broadcasts, and silence after stop or on a failed or missing source. tearDown stops the module
 * after every test, including tests that never played.
 */
package com.live.pilo.modules;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.facebook.react.bridge.ReadableMap;

import host.ReactHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StreamingAudioManagerTest {
    /**
     * Never fetched: the shadow player answers for it from the media info that setUp registers.
     */
    private static final String URL = "http://127.0.0.1/stream.mp3";
    /**
     * Registered only in noProgressRunsWithoutAPreparedPlayer, where preparing it throws.
     */
    private static final String MISSING_URL = "http://127.0.0.1/missing.mp3";

    private final ReactHost host = new ReactHost();
    private final StreamingAudioManager audio = (StreamingAudioManager) host.modules(new ModulesPackage()).get("StreamingAudioManager");
    private final AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    private Activity activity;

    @Before
    public void setUp() {
        // MediaInfo(2000, 0) gives a 2000 ms duration and no preparation delay, so playback starts
        // at once and completes after 2 seconds of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(2000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Called even in tests that never played, so stop must cope with no player.
        audio.stop();
        host.destroy();
    }

    private MediaPlayer play() throws InterruptedException {
        // The module plays only with a current activity, as noUrlOrNoActivityPlaysNothing checks,
        // so the host is resumed first.
        host.context.onHostResume(activity);
        audio.playWithUrl(URL);
        MediaPlayer player = ReflectionHelpers.getField(audio, "mediaPlayer");
        // await idles the main looper between checks, letting the prepare finish and playback
        // start.
        assertTrue(ReactHost.await(player::isPlaying, 2000));
        return player;
    }

    private void plugHeadset(boolean plugged) {
        // The wired state is set before the broadcast so a receiver reading it sees the new value;
        // idle then delivers the broadcast on the main looper.
        audioManager.setWiredHeadsetOn(plugged);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        ReactHost.idle();
    }

    @Test
    public void playReportsProgressThenFinishes() throws Exception {
        play();
        // Each pass allows 250 real ms for background work and advances the main looper by one
        // second; three passes move past the 2000 ms duration so completion fires.
        for (int second = 0; second < 3; second++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // A last pause lets any event still in flight land before the list is read.
        Thread.sleep(300);
        List<Object[]> events = host.events;
        // The last event must be the finish event, and every one before it a progress event with
        // non-decreasing progress.
        assertEquals("streamingAudioFinished", events.get(events.size() - 1)[0]);
        double previous = 0;
        for (Object[] event : events.subList(0, events.size() - 1)) {
            assertEquals("streamingAudioProgress", event[0]);
            double progress = ((ReadableMap) event[1]).getDouble("progress");
            assertTrue(progress >= previous);
            previous = progress;
        }
        // A final progress of at least 1 means progress reached the end before the finish event.
        assertTrue(previous >= 1);
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        MediaPlayer player = play();
        audio.pause();
        assertFalse(player.isPlaying());
        audio.resume();
        assertTrue(player.isPlaying());
        audio.stop();
        assertFalse(player.isPlaying());
        // The event count is sampled after stop and must not change over another 300 ms, so no
        // progress keeps being emitted.
        Thread.sleep(250);
        int count = host.events.size();
        Thread.sleep(300);
        assertEquals(count, host.events.size());
    }

    @Test
    public void noProgressRunsWithoutAPreparedPlayer() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The default handler is swapped so that an exception on a background thread is collected
        // rather than lost; finally restores it for later tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Resuming before any play must neither emit nor crash.
            audio.resume();
            Thread.sleep(100);
            // Preparing this URL now throws IOException in the shadow player, so no player is ever
            // prepared.
            ShadowMediaPlayer.addException(DataSource.toDataSource(MISSING_URL), new IOException("unreachable"));
            host.context.onHostResume(activity);
            audio.playWithUrl(MISSING_URL);
            // The condition never holds, so this just idles the looper for about 300 ms.
            ReactHost.await(() -> false, 300);
            int count = host.events.size();
            Thread.sleep(300);
            assertEquals(count, host.events.size());
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void playingAgainBeforeThePreviousPrepareEndsStillPlays() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // The module's AsyncTask work is queued here instead of run, so the test decides when each
        // step runs and can start a second play while the first is still pending.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        host.context.onHostResume(activity);
        audio.playWithUrl(URL);
        MediaPlayer player = ReflectionHelpers.getField(audio, "mediaPlayer");
        // EMULATE makes the shadow treat a call in the wrong player state as a real MediaPlayer
        // would, so an out-of-order call in the overlap would show.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Runs the first queued task, then starts the second play, then runs the next queued task;
        // the player read before the second play must end up playing.
        tasks.remove(0).run();
        audio.playWithUrl(URL);
        ReactHost.idle();
        tasks.remove(0).run();
        ReactHost.idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void aHeadsetTurnsTheSpeakerphoneOffAndItsRemovalOn() throws Exception {
        play();
        // With no headset plugged, playing turns the speakerphone on.
        assertTrue(audioManager.isSpeakerphoneOn());
        plugHeadset(true);
        assertFalse(audioManager.isSpeakerphoneOn());
        plugHeadset(false);
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void stopUnregistersTheHeadsetReceiver() throws Exception {
        play();
        audio.stop();
        plugHeadset(true);
        // After stop, plugging a headset must leave the speakerphone as it was.
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void noUrlOrNoActivityPlaysNothing() throws Exception {
        // Played before any onHostResume, so there is no current activity.
        audio.playWithUrl(URL);
        host.context.onHostResume(activity);
        // Now an activity exists but the URL is null.
        audio.playWithUrl(null);
        Thread.sleep(250);
        assertNull(ReflectionHelpers.getField(audio, "mediaPlayer"));
        assertTrue(host.events.isEmpty());
    }
}
