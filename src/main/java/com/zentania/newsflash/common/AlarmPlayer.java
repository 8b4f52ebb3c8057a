/*
 * Foreground service that plays one alarm sound per start request and stops itself when playback
 * ends or stalls. Each onStartCommand takes a sound code from the intent action, or the Api
 * default when the action is null. Code -1 stops the service, 5 plays the custom sound URI from
 * Api, and other codes map to a resource id through Utils.getSoundFromCode. The MediaPlayer,
 * current code and custom URI persist between starts, so the player is rebuilt only when the
 * requested sound changes. Every start rewinds the player, sets its volume and posts a five-second
 * watchdog on the shared handler.
 */
package com.zentania.newsflash.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

public class AlarmPlayer extends Service {
  private Handler handler;
  /**
   * Starts at 1, but a null mediaPlayer forces creation on the first request anyway.
   */
  private int currentSoundCode = 1;
  private MediaPlayer mediaPlayer;
  private Api api;
  private Uri customSoundUri;
  AudioManager audioManager;
  /**
   * -1 means no stream volume has been recorded yet, so recoverOriginalVolume does nothing.
   */
  int originalVolume = -1;

  @Override
  public void onCreate() {
    super.onCreate();
    this.handler = new Handler();
    appContext = ApplicationContext.get(this);
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    Utils.startForegroundInvisible(this, 4534);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    // Api is fetched on the first start command, after onCreate has set appContext.
    if (null == api) {
      api = Api.getInstance(appContext);
    }

    try {
      int requestSoundCode = api.getSoundCode();
      // A non-numeric action throws NumberFormatException, which the catch logs, so nothing
      // plays.
      if (intent.getAction() != null) {
        requestSoundCode = Integer.parseInt(intent.getAction());
      }

      // The service stops whether or not a sound is playing.
      if (requestSoundCode == -1) {
        // Only a playing sound is paused, its watchdog dropped and the volume restored.
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
          mediaPlayer.pause();
          handler.removeCallbacksAndMessages(null);
          recoverOriginalVolume();
        }
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
      }

      // Rebuild when there is no player, when the code changed, or when code 5 is kept but the
      // stored custom URI differs from Api's current one.
      if (null == mediaPlayer
          || currentSoundCode != requestSoundCode
          || (currentSoundCode == 5
          && (null == customSoundUri || !customSoundUri.equals(api.getCustomSound())))) {
        // Recreate the media player only when the sound code or the custom sound changed.
        if (requestSoundCode != 5) {
          int resourceId = Utils.getSoundFromCode(this, requestSoundCode);
          // The old player is released before it is replaced, with its watchdog dropped and the
          // volume restored.
          if(mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.release();
            handler.removeCallbacksAndMessages(null);
            recoverOriginalVolume();
          }

          // MediaPlayer.create returns null when the sound cannot be loaded; the listener call
          // below then throws, and the outer catch logs it.
          mediaPlayer = MediaPlayer.create(getApplicationContext(), resourceId);

          logMessage("create regular alarm media player");

        } else if (currentSoundCode != 5 || null == customSoundUri || !customSoundUri.equals(api.getCustomSound())) {
          if(mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.release();
            handler.removeCallbacksAndMessages(null);
            recoverOriginalVolume();
          }
          mediaPlayer = MediaPlayer.create(getApplicationContext(), api.getCustomSound());
          // Kept so later starts with code 5 can compare it with Api's current custom sound.
          customSoundUri = Uri.withAppendedPath(api.getCustomSound(), "");

          logMessage("create custom alarm media player");

        }

        // Updated only once a player exists for the new code.
        currentSoundCode = requestSoundCode;

        // When playback ends naturally, the watchdog is dropped, the service stops and the volume
        // is restored.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            logMessage("setOnCompletionListener");
            handler.removeCallbacksAndMessages(null);
            AlarmPlayer.this.stopSelf();
            recoverOriginalVolume();
          }
        });
      }



      // A reused player that is still playing is paused and its old watchdog removed, so this
      // start begins fresh.
      if (mediaPlayer.isPlaying()) {
        logMessage("isPlaying");
        mediaPlayer.pause();
        handler.removeCallbacksAndMessages(null);
        recoverOriginalVolume();
      }

      // Example: level 0 gives 1 - ln100/ln100 = 0, level 90 gives 1 - ln10/ln100 = 0.5, and level
      // 99 gives 1 - 0 = 1.0.
      float volume = (float) (1 - (Math.log(100 - api.getVolumeLevel()) / Math.log(100)));
      mediaPlayer.setVolume(volume, volume);
      // setVolume changes only this player's gain; the stream volume read here is what
      // recoverOriginalVolume writes back.
      originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

      logMessage("Start");

      mediaPlayer.seekTo(0);
      mediaPlayer.setLooping(false);
      mediaPlayer.start();

      // Every five seconds it checks that playback has advanced at least five seconds per step:
      // 5000 ms at step 1, 10000 ms at step 2. A player stuck at 7000 ms passes the first check,
      // fails the second and stops the service.
      Runnable runnable = new Runnable() {
        private int stepCount = 1;

        @Override
        public void run() {
          if(mediaPlayer.getCurrentPosition() < 5000 * stepCount){
            logMessage("mHandler");
            mediaPlayer.pause();
            AlarmPlayer.this.stopSelf();
            recoverOriginalVolume();
          } else {
            stepCount++;
            handler.postDelayed(this, 1000  * 5);
          }
        }
      };
      handler.postDelayed(runnable, 1000  * 5);
    } catch (Exception e) {
      // Any failure, including a non-numeric action or a null player, is logged, and the start
      // request still returns normally.
      ExceptionHandler.logException(e);
    }
    return super.onStartCommand(intent, flags, startId);
  }

  public void recoverOriginalVolume() {
    if(originalVolume >= 0) {
      // Flag 0 restores STREAM_MUSIC without showing the system volume UI.
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }
  }

  @Override
  public void onDestroy() {
    logMessage("onDestroy");
    // Releases the player and drops pending watchdog checks so that none runs after the service is
    // gone.
    if (mediaPlayer != null) {
      mediaPlayer.release();
    }
    handler.removeCallbacksAndMessages(null);
  }

  private ApplicationContext appContext;

  private void logMessage(String text) {
    Utils.d(text, AlarmPlayer.class.getSimpleName());
  }
}
