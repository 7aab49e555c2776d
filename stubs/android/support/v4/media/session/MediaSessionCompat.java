package android.support.v4.media.session;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.view.KeyEvent;

/**
 * Stand-in for the support library's MediaSessionCompat (not served by Maven Central): a media
 * session that is the platform's android.media.session.MediaSession. Transport controls and media
 * buttons sent to the platform session reach the {@link Callback}; so do media-button intents that
 * the app itself receives, through {@link #dispatchMediaButton(Intent)} (the one route that also
 * works under Robolectric, whose platform session service does nothing).
 */
public class MediaSessionCompat
{
  private final MediaSession session;
  private final Token token;
  private volatile PlaybackState state;
  private Callback callback;
  private Handler callbackHandler;

  public MediaSessionCompat(Context context, String tag)
  {
    session = new MediaSession(context, tag);
    token = new Token(session.getSessionToken());
  }

  public Token getSessionToken()
  {
    return token;
  }

  /** The platform session this one is. */
  public MediaSession getMediaSession()
  {
    return session;
  }

  public void setCallback(Callback callback)
  {
    Looper looper = Looper.myLooper();
    callbackHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    if (callback != null)
      callback.session = this;
    this.callback = callback;
    session.setCallback(callback == null ? null : callback.platformCallback, callbackHandler);
  }

  public void setPlaybackState(PlaybackStateCompat state)
  {
    this.state = state == null ? null : state.getPlaybackState();
    session.setPlaybackState(this.state);
  }

  /**
   * Hands a media-button intent (ACTION_MEDIA_BUTTON with its KeyEvent) to the callback, on the
   * callback's thread.
   */
  public void dispatchMediaButton(Intent mediaButtonIntent)
  {
    final Callback target = callback;
    if (target != null)
      callbackHandler.post(() -> target.onMediaButtonEvent(mediaButtonIntent));
  }

  public void setMetadata(MediaMetadataCompat metadata)
  {
    session.setMetadata(metadata == null ? null : metadata.getMediaMetadata());
  }

  public void setActive(boolean active)
  {
    session.setActive(active);
  }

  public void release()
  {
    session.release();
  }

  /** The session's token, which a browser service hands to its clients. */
  public static final class Token
  {
    private final MediaSession.Token token;

    Token(MediaSession.Token token)
    {
      this.token = token;
    }

    /** The platform token this one is. */
    public MediaSession.Token getToken()
    {
      return token;
    }
  }

  /**
   * The session's commands. The platform session calls the platform callback held here, which
   * hands each command on; {@link #onPlayFromMediaId} plays a browser's playable item.
   */
  public abstract static class Callback
  {
    private MediaSessionCompat session;

    final MediaSession.Callback platformCallback = new MediaSession.Callback()
    {
      @Override
      public boolean onMediaButtonEvent(Intent mediaButtonIntent)
      {
        return Callback.this.onMediaButtonEvent(mediaButtonIntent);
      }

      @Override
      public void onPlay()
      {
        Callback.this.onPlay();
      }

      @Override
      public void onPlayFromMediaId(String mediaId, Bundle extras)
      {
        Callback.this.onPlayFromMediaId(mediaId, extras);
      }

      @Override
      public void onPause()
      {
        Callback.this.onPause();
      }

      @Override
      public void onStop()
      {
        Callback.this.onStop();
      }

      @Override
      public void onSkipToNext()
      {
        Callback.this.onSkipToNext();
      }

      @Override
      public void onSkipToPrevious()
      {
        Callback.this.onSkipToPrevious();
      }

      @Override
      public void onFastForward()
      {
        Callback.this.onFastForward();
      }

      @Override
      public void onRewind()
      {
        Callback.this.onRewind();
      }
    };

    /**
     * Turns a media button into the command it stands for, when the session's state allows that
     * command; play/pause and the headset button pause while playing and play otherwise.
     */
    public boolean onMediaButtonEvent(Intent mediaButtonIntent)
    {
      if (session == null || !Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction()))
        return false;
      KeyEvent key = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
      if (key == null || key.getAction() != KeyEvent.ACTION_DOWN || key.getRepeatCount() > 0)
        return false;
      PlaybackState state = session.state;
      long actions = state == null ? 0 : state.getActions();
      boolean playing = state != null && state.getState() == PlaybackState.STATE_PLAYING;
      int code = key.getKeyCode();
      if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_HEADSETHOOK)
      {
        code = playing ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY;
        if ((actions & PlaybackState.ACTION_PLAY_PAUSE) != 0)
          actions |= PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE;
      }
      switch (code)
      {
        case KeyEvent.KEYCODE_MEDIA_PLAY:
          if ((actions & PlaybackState.ACTION_PLAY) == 0)
            return false;
          onPlay();
          return true;
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
          if ((actions & PlaybackState.ACTION_PAUSE) == 0)
            return false;
          onPause();
          return true;
        case KeyEvent.KEYCODE_MEDIA_STOP:
          if ((actions & PlaybackState.ACTION_STOP) == 0)
            return false;
          onStop();
          return true;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
          if ((actions & PlaybackState.ACTION_SKIP_TO_NEXT) == 0)
            return false;
          onSkipToNext();
          return true;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
          if ((actions & PlaybackState.ACTION_SKIP_TO_PREVIOUS) == 0)
            return false;
          onSkipToPrevious();
          return true;
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
          if ((actions & PlaybackState.ACTION_FAST_FORWARD) == 0)
            return false;
          onFastForward();
          return true;
        case KeyEvent.KEYCODE_MEDIA_REWIND:
          if ((actions & PlaybackState.ACTION_REWIND) == 0)
            return false;
          onRewind();
          return true;
        default:
          return false;
      }
    }

    public void onPlay()
    {
    }

    public void onPlayFromMediaId(String mediaId, Bundle extras)
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onSkipToNext()
    {
    }

    public void onSkipToPrevious()
    {
    }

    public void onFastForward()
    {
    }

    public void onRewind()
    {
    }
  }
}
