/*
 * Plays one audio stream URL at a time for JS through a single shared MediaPlayer. playWithUrl
 * resets that player, starts a progress thread, routes output to a headset or the speaker, listens
 * for headset plug changes, and then prepares the stream on a PrepareTask that starts playback
 * once preparation succeeds. The progress thread emits streamingAudioProgress until stopObserver
 * flags it. Completion emits streamingAudioFinished. pause, resume and stop control the same
 * player and progress loop, and only stop also unregisters the headset receiver.
 */
package com.live.pilo.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class StreamingAudioManager extends ReactContextBaseJavaModule {

  /**
   * Runs the blocking prepare in the background, off the main thread. onPostExecute then runs on
   * the main thread with the outcome.
   */
  public class PrepareTask extends AsyncTask<String,Void,Boolean> {
    @Override
    public Boolean doInBackground(String... url) {
      Boolean prepared;
      try {
        mediaPlayer.setDataSource(url[0]);
        // On completion the player returns to idle, the progress loop ends and JS is told, so a
        // later playWithUrl can reuse the player.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer player) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            stopObserver();
            sendEvent("streamingAudioFinished", null );
          }
        });
        mediaPlayer.prepare();
        prepared = true;
      } catch (IllegalArgumentException e) {
        Log.d("IllegarArgument", e.getMessage());
        prepared = false;
        e.printStackTrace();
      } catch (SecurityException e) {
        prepared = false;
        e.printStackTrace();
      } catch (IllegalStateException e) {
        prepared = false;
        e.printStackTrace();
      } catch (IOException e) {
        prepared = false;
        e.printStackTrace();
      }
      // Each of the four caught exceptions, such as a bad URL or a network failure while
      // preparing, yields false.
      return prepared;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    public void onPostExecute(Boolean prepared) {
      super.onPostExecute(prepared);
      Log.d("Prepared", "//" + prepared);
      // Starts only a prepared player; a failed prepare ends the progress loop instead.
      if (prepared) {
        mediaPlayer.start();
      } else {
        stopObserver();
      }
    }
  }

  private ReactContext mReactContext;

  private static final String TAG = StreamingAudioManager.class.getCanonicalName();
  /**
   * Uses the framework constant on Lollipop and later, and the same action string as a literal on
   * older versions.
   */
  private static final String ACTION_HEADSET_PLUG = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                                                      AudioManager.ACTION_HEADSET_PLUG :
                                                      "android.intent.action.HEADSET_PLUG";
  private BroadcastReceiver wiredHeadsetReceiver;
  private MediaPlayer mediaPlayer = null;
  /**
   * The progress loop that is currently running. startObserver and stopObserver replace it or
   * clear it.
   */
  private ProgressRunnable observer = null;
  /**
   * Kept so that the next playWithUrl can cancel a prepare that is still in flight.
   */
  private AsyncTask<String,Void,Boolean> prepareTask = null;

  public class ProgressRunnable implements Runnable {
    /**
     * Atomic because stop() runs on the calling thread while run() polls the flag on the progress
     * thread.
     */
    public AtomicBoolean stopped = new AtomicBoolean(false);

    public void stop() {
      stopped.set(true);
    }

    @Override
    public void run() {
      while (!this.stopped.get()) {
        WritableMap params = Arguments.createMap();
        // Converts milliseconds to seconds, so a position of 2500 is reported as 2.5.
        params.putDouble("progress", ((double) mediaPlayer.getCurrentPosition()) / 1000);

        sendEvent("streamingAudioProgress", params );

        Log.d(TAG, "mediaPlayer.getCurrentPosition()" + mediaPlayer.getCurrentPosition());
        try {
          // Sleeping 200 ms gives about five progress events a second. An interrupt is only logged
          // and the loop continues.
          Thread.sleep(200);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }


  public StreamingAudioManager(ReactApplicationContext reactContext) {
      super(reactContext);
      mReactContext = reactContext;
  }

  /**
   * Failures to emit, such as when JS is not ready, are ignored so that they can't break playback.
   */
  private void sendEvent(String eventName, Object params) {
    try {
      mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    } catch(Exception e) {
      // Do nothing.
    }
  }

  private void startObserver() {
    // Flags any earlier loop to end first, so only the newest thread keeps emitting progress.
    stopObserver();
    this.observer = new ProgressRunnable();
    new Thread(this.observer).start();
  }

  private void startWiredHeadsetEvent() {
    // The null check keeps a second call from registering another receiver.
    if (this.wiredHeadsetReceiver == null) {
      Log.d(TAG, "startWiredHeadsetEvent()");

      IntentFilter intentFilter = new IntentFilter(ACTION_HEADSET_PLUG);
      this.wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            updateAudio();
          }
        }
      };
      mReactContext.registerReceiver(this.wiredHeadsetReceiver, intentFilter);
    }
  }

  private void stopObserver() {
    if ( this.observer != null ) {
      this.observer.stop();
      this.observer = null;
    }
  }

  private void stopWiredHeadsetEvent() {
    if (this.wiredHeadsetReceiver != null) {
      Log.d(TAG, "stopWiredHeadsetEvent()");
      mReactContext.unregisterReceiver(this.wiredHeadsetReceiver);
      this.wiredHeadsetReceiver = null;
    }
  }

  private void updateAudio() {
    AudioManager audioManager = (AudioManager) mReactContext.getSystemService(Context.AUDIO_SERVICE);
    // A wired headset, A2DP or SCO connection counts as a headset. Otherwise the speakerphone is
    // turned on.
    boolean useHeadset = audioManager.isWiredHeadsetOn()
                          || audioManager.isBluetoothA2dpOn()
                          || audioManager.isBluetoothScoOn();
    Log.d(TAG, "useHeadset: " + useHeadset);
    if (useHeadset) {
      audioManager.setSpeakerphoneOn(false);
    } else {
      // turn on the speaker
      audioManager.setSpeakerphoneOn(true);
    }
  }

  @Override
  public String getName() {
      return "StreamingAudioManager";
  }

  @ReactMethod
  public void pause() {
    if(mediaPlayer != null && mediaPlayer.isPlaying()){
      mediaPlayer.pause();
    }
    stopObserver();
  }

  @ReactMethod
  public void playWithUrl(final String url){
    if(url != null && getCurrentActivity() != null){
        getCurrentActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioManager audioManager = (AudioManager) mReactContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }else{
            // A task still preparing the previous url must not start the player it shares.
            if (prepareTask != null) {
                prepareTask.cancel(false);
            }
            // stop and reset return the player to idle, which setDataSource in PrepareTask
            // requires.
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        // The progress loop starts before preparing, so it reports position while the stream
        // buffers.
        startObserver();
        updateAudio();
        startWiredHeadsetEvent();
        // Returns at once. Playback begins later, when onPostExecute sees a successful prepare.
        prepareTask = new PrepareTask().execute(url);
    }
  }

   @ReactMethod
   public void resume(){
     if(mediaPlayer != null){
       if(!mediaPlayer.isPlaying()){
         mediaPlayer.start();
       }
       // Restarts the progress loop that pause stopped.
       startObserver();
     }
   }

   @ReactMethod
   public void stop(){
     if(mediaPlayer != null){
       mediaPlayer.stop();
       mediaPlayer.reset();
     }
     stopObserver();
     // Unlike pause, stop also stops listening for headset changes, and the next playWithUrl
     // registers the receiver again.
     stopWiredHeadsetEvent();
   }
}
