/*
 * Maps media-session transport commands onto the VerbaliserBase reached through the shared
 * VerbaliserMediaSession. Pause and stop both become onStopRequested, previous and rewind become
 * onRewindRequested, and next and fast-forward become onFastForwardRequested. Play is filtered
 * against the last connect time that HeadsetAudioDeviceCallback records.
 */
package com.velvara.evoicereader.verbaliser;

import logging.Log;

import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import com.velvara.evoicereader.preference.AppPrefs;

/**
 * <p>
 * This is a class that handles all the media commands for the
 * {@link com.velvara.evoicereader.verbaliser.VerbaliserBase}.
 */
class MediaSessionCallback extends MediaSessionCompat.Callback
{

  private final VerbaliserMediaSession sessionManager;

  public MediaSessionCallback(VerbaliserMediaSession sessionManager)
  {
    this.sessionManager = sessionManager;
  }

  @Override
  public void onSkipToPrevious()
  {
    if (Log.isLoggable("", android.util.Log.INFO))
      Log.info("", "Media onSkipToPrevious was invoked.");

    sessionManager.service.onRewindRequested();
  }

  @Override
  public void onStop()
  {
    if (Log.isLoggable("", android.util.Log.INFO))
      Log.info("", "Media onStop was invoked.");

    sessionManager.service.onStopRequested();
  }

  @Override
  public void onFastForward()
  {
    if (Log.isLoggable("", android.util.Log.INFO))
      Log.info("", "Media onFastForward was invoked.");

    sessionManager.service.onFastForwardRequested();
  }

  @Override
  public void onPause()
  {
    if (Log.isLoggable("", android.util.Log.INFO))
      Log.info("", "Media onPause was invoked.");
    // Pause is handled as a full stop request.
    sessionManager.service.onStopRequested();
  }

  @Override
  public void onPlay()
  {
    if (Log.isLoggable("", android.util.Log.INFO))
      Log.info("", "Media onPlay was invoked.");

    long currentTime = System.currentTimeMillis();
    // A play command 800 ms after a device connected falls under 2000 ms and is honoured only when
    // play-on-connect is enabled. At 2500 ms it always plays, so a play that arrives with a
    // connect follows the preference.
    long headsetTime = currentTime - sessionManager.lastHeadsetTime;
    // Shortly after a headset connected, play only if that preference is enabled
    if (headsetTime < 2000)
    {
      if (AppPrefs.isPlayOnConnect())
        sessionManager.service.onPlayRequested();
    }
    else
    {
      sessionManager.service.onPlayRequested();
    }
  }

  @Override
  public void onPlayFromMediaId(String value, Bundle extras)
  {
    // The media id and extras are ignored; this only starts playback when nothing is playing.
    if (!sessionManager.service.isPlaying())
      sessionManager.service.onPlayRequested();
  }

  @Override
  public void onRewind()
  {
    if (Log.isLoggable("", android.util.Log.INFO))
      Log.info("", "Media onRewind was invoked.");

    sessionManager.service.onRewindRequested();
  }

  @Override
  public void onSkipToNext()
  {
    if (Log.isLoggable("", android.util.Log.INFO))
      Log.info("", "Media onSkipToNext was invoked.");

    sessionManager.service.onFastForwardRequested();
  }
}
