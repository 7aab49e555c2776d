package android.support.v4.media.session;

import android.media.session.PlaybackState;

/**
 * Stand-in for the support library's PlaybackStateCompat (not served by Maven Central): a playback
 * state held as the platform's android.media.session.PlaybackState. The platform state has no error
 * code, so setErrorMessage keeps the message only.
 */
public final class PlaybackStateCompat
{
  public static final int STATE_STOPPED = PlaybackState.STATE_STOPPED;
  public static final int STATE_PLAYING = PlaybackState.STATE_PLAYING;
  public static final int STATE_BUFFERING = PlaybackState.STATE_BUFFERING;
  public static final int STATE_ERROR = PlaybackState.STATE_ERROR;

  public static final long ACTION_STOP = PlaybackState.ACTION_STOP;
  public static final long ACTION_PAUSE = PlaybackState.ACTION_PAUSE;
  public static final long ACTION_PLAY = PlaybackState.ACTION_PLAY;
  public static final long ACTION_REWIND = PlaybackState.ACTION_REWIND;
  public static final long ACTION_SKIP_TO_PREVIOUS = PlaybackState.ACTION_SKIP_TO_PREVIOUS;
  public static final long ACTION_SKIP_TO_NEXT = PlaybackState.ACTION_SKIP_TO_NEXT;
  public static final long ACTION_FAST_FORWARD = PlaybackState.ACTION_FAST_FORWARD;
  public static final long ACTION_PLAY_PAUSE = PlaybackState.ACTION_PLAY_PAUSE;

  public static final int ERROR_CODE_APP_ERROR = 1;

  private final PlaybackState state;

  private PlaybackStateCompat(PlaybackState state)
  {
    this.state = state;
  }

  /** The platform state this one is. */
  public PlaybackState getPlaybackState()
  {
    // The support library declares getPlaybackState as returning Object; here the held platform
    // state comes back typed.
    return state;
  }

  public static final class Builder
  {
    private final PlaybackState.Builder builder;

    public Builder()
    {
      builder = new PlaybackState.Builder();
    }

    public Builder(PlaybackStateCompat source)
    {
      builder = new PlaybackState.Builder(source.state);
    }

    public Builder setState(int state, long position, float playbackSpeed)
    {
      builder.setState(state, position, playbackSpeed);
      return this;
    }

    public Builder setActions(long actions)
    {
      builder.setActions(actions);
      return this;
    }

    public Builder setErrorMessage(int errorCode, CharSequence errorMessage)
    {
      builder.setErrorMessage(errorMessage);
      return this;
    }

    public PlaybackStateCompat build()
    {
      return new PlaybackStateCompat(builder.build());
    }
  }
}
