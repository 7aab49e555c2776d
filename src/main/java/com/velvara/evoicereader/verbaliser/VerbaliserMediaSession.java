/*
 * Owns the MediaSessionCompat, audio focus and audio session id used by the VerbaliserBase
 * service. The constructor registers a HeadsetAudioDeviceCallback, publishes a stopped state with
 * the supported transport actions, attaches MediaSessionCallback, requests focus and opens the
 * equalizer session, and release tears these down. The service reports changes through the
 * on...State methods, which update the session on new background threads, while onTrackChanged
 * builds fresh metadata with cover art. metadataBuilder, duration and playbackState are shared by
 * those threads and suppress repeated updates.
 */
package com.velvara.evoicereader.verbaliser;

import app.book.Book2;
import equalizer.EqualizerHelper;
import app.files.FileManager;
import logging.Log;
import sound.SoundPlayer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.velvara.evoicereader.preference.AppPrefs;

/**
 * <p>
 * This is a custom class that handles the creation and deletion of the media session, the
 * processing of media events, and the equalizer access.
 * </p>
 */
public class VerbaliserMediaSession
{


  private final MediaSessionCompat session;
  private final PlaybackStateCompat.Builder stateBuilder;

  /**
   * Package-visible so the callbacks can forward commands to the service.
   */
  final VerbaliserBase service;
  private final android.media.AudioManager.OnAudioFocusChangeListener focusListener =
      new AudioFocusListener();
  private HeadsetAudioDeviceCallback deviceCallback = null;
  private MediaMetadataCompat.Builder metadataBuilder;
  private int audioSessionId;
  private long duration;
  /**
   * True when focus must be requested before playing again. A permanent focus loss sets it and a
   * granted request clears it; it starts true.
   */
  private boolean canResume = true;
  private int playbackState = PlaybackStateCompat.STATE_STOPPED;
  /**
   * Wall-clock time of the latest output-device connection, written by HeadsetAudioDeviceCallback
   * and read by MediaSessionCallback.onPlay.
   */
  long lastHeadsetTime;

  public MediaSessionCompat getMediaSession()
  {
    return session;
  }

  public MediaSessionCompat.Token getSessionToken()
  {
    return session.getSessionToken();
  }

  void onTrackChanged(Book2 book, long duration)
  {
    startMetadataUpdate(book, duration);
  }

  void onEngineReady(long duration, float position)
  {
    runAsyncUpdate(PlaybackStateCompat.STATE_STOPPED, duration, position);
  }

  void onPlayingState(long duration, float position)
  {
    runAsyncUpdate(PlaybackStateCompat.STATE_PLAYING, duration, position);
  }

  public void onBufferingState(long duration, float position)
  {
    runAsyncUpdate(PlaybackStateCompat.STATE_BUFFERING, duration, position);
  }

  /**
   * After a permanent loss the result is whether focus was regained. Otherwise focus is still
   * held, so only the session state is set to playing.
   */
  boolean resumePlayback(long duration, float position)
  {
    if (canResume)
      return requestAudioFocus();
    else
    {
      runAsyncUpdate(PlaybackStateCompat.STATE_PLAYING, duration, position);
      return true;
    }
  }

  void onStoppedState(long duration, float position)
  {
    runAsyncUpdate(PlaybackStateCompat.STATE_STOPPED, duration, position);
  }

  public void release()
  {
    try
    {
      // Unregistering and abandoning focus are attempted only if deviceCallback was created, that
      // is, if the audio manager existed at construction. Each step has its own try, so one
      // failure does not skip the rest.
      if (deviceCallback != null)
      {
        android.media.AudioManager audioManager =
            (android.media.AudioManager) service.getSystemService(android.content.Context.AUDIO_SERVICE);
        if (audioManager != null)
        {
          try
          {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
          }
          catch (Exception e)
          {
            if (Log.isLoggable("", android.util.Log.ERROR))
              Log.error("", "Failed to release the the audio devices callback.", e);
          }

          try
          {
            audioManager.abandonAudioFocus(focusListener);
          }
          catch (Exception e)
          {
            if (Log.isLoggable("", android.util.Log.ERROR))
              Log.error("", "Failed to abandon the audio focus.", e);
          }
        }
      }
    }
    catch (Exception e)
    {
      if (Log.isLoggable("", android.util.Log.ERROR))
        Log.error("", "Failed to obtain a reference to the AudioManager system service" +
            " when trying to abandon audio focus.", e);
    }
    try
    {
      session.release();
    }
    catch (Exception e)
    {
      if (Log.isLoggable("", android.util.Log.ERROR))
        Log.error("", "Failed to release the android media session.", e);
    }

    releaseEqualizer();
    if (Log.isLoggable("", android.util.Log.DEBUG))
    {
      Log.debug("", "Verbaliser media session released.");
    }
  }

  /**
   * Resends the current metadata to the Android OS on a background thread; used when a
   * Bluetooth audio device connects.
   */
  void refreshMetadata()
  {
    // Nothing is sent until startMetadataUpdate has built metadata at least once.
    if (this.metadataBuilder != null && this.session != null)
    {
      new Thread(this::resendMetadata).start();
    }
  }

  /**
   * Puts the media session into the error state with the given message.
   *
   * @param message The error message.
   */
  public void setCustomState(String message)
  {
    // Works on a copy so the error state is not written into stateBuilder, which later state
    // updates keep building from.
    PlaybackStateCompat.Builder newState = new PlaybackStateCompat.Builder(stateBuilder.build());
    newState.setState(PlaybackStateCompat.STATE_ERROR, 1, 0);
    newState.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, message);
    session.setPlaybackState(newState.build());
  }

  void scheduleResume(long msDelay)
  {
    // Without play-on-connect, a device connect schedules nothing.
    if (AppPrefs.isPlayOnConnect())
    {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(service::onPlayRequested, msDelay);
    }
  }

  void startMetadataUpdate(Book2 book, long duration)
  {
    new Thread(() -> this.updateMetadata(duration, book)).start();
  }

  int getAudioSessionId()
  {
    return audioSessionId;
  }

  public VerbaliserMediaSession(VerbaliserBase service)
  {
    this.service = service;

    android.media.AudioManager audioManager =
        (android.media.AudioManager) service.getSystemService(android.content.Context.AUDIO_SERVICE);
    if (audioManager != null)
    {
      audioSessionId = audioManager.generateAudioSessionId();
      deviceCallback = new HeadsetAudioDeviceCallback(this, audioManager);
      audioManager.registerAudioDeviceCallback(deviceCallback, null);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
        // From Android Q, other apps are not allowed to capture this app's playback.
        audioManager.setAllowedCapturePolicy(android.media.AudioAttributes.ALLOW_CAPTURE_BY_NONE);
      }
    }

    session = new MediaSessionCompat(service, "VerbaliserService");

    // The session starts stopped at position 0 and advertises the transport actions that
    // MediaSessionCallback handles.
    stateBuilder = new PlaybackStateCompat.Builder()
        .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1)
        .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE |
            PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP |
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
            PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND);
    session.setPlaybackState(stateBuilder.build());
    session.setCallback(new MediaSessionCallback(this));
    session.setActive(true);

    requestAudioFocus();

    try
    {
      // A sound is played on the new session id before the equalizer opens it; a failure is only
      // logged.
      SoundPlayer.getInstance(audioSessionId).play();
    }
    catch (Exception e)
    {
      if (Log.isLoggable("", android.util.Log.ERROR))
        Log.error("", "Failed to play a sound to initialize the audio session.", e);
    }

    EqualizerHelper.openSession(service, audioSessionId);

    if (Log.isLoggable("", android.util.Log.DEBUG))
    {
      Log.debug("", "Verbaliser media session created.");
    }
  }

  private void resendMetadata()
  {
    try
    {
      session.setMetadata(metadataBuilder.build());
    }
    catch (Exception e)
    {
      if (Log.isLoggable("", android.util.Log.ERROR))
        Log.error("", "Failed to resend media session metadata.", e);
    }
  }

  private void updateSessionState(long docDurationMs, int playbackState, float position)
  {
    try
    {

      // Until the first metadata build, updates are dropped entirely, including the playback
      // state.
      if (metadataBuilder == null)
        return;
      if (docDurationMs != this.duration)
      {
        this.duration = docDurationMs;
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, docDurationMs);
        MediaMetadataCompat metadata = metadataBuilder.build();
        session.setMetadata(metadata);
        if (Log.isLoggable("", android.util.Log.DEBUG))
        {
          Log.debug("", "Updated session metadata.");
        }
      }

      if (this.playbackState != playbackState)
      {
        this.playbackState = playbackState;
        // The position is a fraction of the duration: 0.25 of 200000 ms gives 50000 ms. A changed
        // position alone is not sent, because only a state change reaches this point.
        long positionMs = (long) (position * duration);
        stateBuilder.setState(playbackState, positionMs, 1);
        session.setPlaybackState(stateBuilder.build());
        if (Log.isLoggable("", android.util.Log.DEBUG))
        {
          Log.debug("", "Updated session playback state.");
        }
      }

    }
    catch (Exception e)
    {
      if (Log.isLoggable("", android.util.Log.ERROR))
        Log.error("", "Failed to send the media session metadata.", e);
    }
  }

  private void updateMetadata(long durationMs, Book2 book)
  {
    try
    {
      duration = durationMs;
      // The track number is the zero-based chapter index plus one, so chapter 0 shows as track 1
      // of getChapterCount.
      metadataBuilder = new MediaMetadataCompat.Builder()
          .putString(MediaMetadataCompat.METADATA_KEY_TITLE, book.getChapterTitle())
          .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, book.getAuthor())
          .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, book.getTitle())
          .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
          .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, book.getChapterIndex() + 1)
          .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, book.getChapterCount());

      Bitmap bitmap = FileManager.loadCoverBitmap(book.getUri());
      if (bitmap != null)
      {
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
      }

      session.setMetadata(metadataBuilder.build());
    }
    catch (Exception e)
    {
      if (Log.isLoggable("", android.util.Log.ERROR))
        Log.error("", "Failed to update media session metadata.", e);
    }
  }

  private void releaseEqualizer()
  {
    try
    {
      // Sends the standard close-control-session broadcast for this session id, so effect
      // controllers stop applying to it.
      Intent intent = new Intent(
          android.media.audiofx.AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
      intent.putExtra(android.media.audiofx.AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
      intent.putExtra(android.media.audiofx.AudioEffect.EXTRA_PACKAGE_NAME, service.getPackageName());
      service.sendBroadcast(intent);
    }
    catch (Exception e)
    {
      if (Log.isLoggable("", android.util.Log.ERROR))
        Log.error("", "Removing equalizer settings failed.", e);
    }
  }

  private boolean requestAudioFocus()
  {
    try
    {
      android.media.AudioManager audioManager =
          (android.media.AudioManager) service.getSystemService(android.content.Context.AUDIO_SERVICE);
      if (audioManager != null)
      {
        int requestAudioFocus;
        // Below Android O the stream-based request is used. From O the request asks to pause
        // rather than duck, so ducking reaches focusListener as a focus loss.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
          requestAudioFocus = audioManager.requestAudioFocus(
              focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        else
        {
          android.media.AudioFocusRequest request = new android.media.AudioFocusRequest
              .Builder(AudioManager.AUDIOFOCUS_GAIN)
              .setWillPauseWhenDucked(true)
              .setOnAudioFocusChangeListener(focusListener)
              .build();

          requestAudioFocus = audioManager.requestAudioFocus(request);
        }
        // A refused request or a missing audio manager returns false and leaves canResume
        // unchanged.
        if (requestAudioFocus == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
          canResume = false;
          return true;
        }
      }
    }
    catch (Exception e)
    {
      if (Log.isLoggable("", android.util.Log.ERROR))
        Log.error("", "Failed to request audio focus.", e);
    }

    return false;
  }

  /**
   * Each update runs on its own new thread, so two updates may reach updateSessionState in either
   * order.
   */
  private void runAsyncUpdate(int playbackState, long duration, float position)
  {
    try
    {
      new Thread(() ->
          updateSessionState(duration, playbackState, position)
      ).start();
    }
    catch (Error e)
    {
      if (Log.isLoggable("", android.util.Log.ERROR))
        Log.error("", "Failed to update media session metadata.", e);
    }
  }

  /**
   * Stops playback on any focus loss, and on regain restarts only if speech was playing when the
   * last loss arrived.
   */
  private class AudioFocusListener implements android.media.AudioManager.OnAudioFocusChangeListener
  {
    private boolean resumeAfterDuck = false;

    @Override
    public void onAudioFocusChange(int focusChange)
    {
      boolean debugMode = Log.isLoggable("", android.util.Log.INFO);
      // AudioManager's focus-gain constants are positive and its loss constants negative.
      if (focusChange > 0)
      {
        if (debugMode)
          Log.info("", "Audio focus gained, type: " + focusChange);

        if (resumeAfterDuck)
          service.onPlayRequested();
      }
      else
      {
        if (debugMode)
          Log.info("", "Audio focus lost, type: " + focusChange);

        // Only a permanent loss sets canResume, which makes resumePlayback request focus again.
        if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS)
          canResume = true;

        resumeAfterDuck = service.isPlaying();
        service.onStopRequested();
      }
    }
  }
}
