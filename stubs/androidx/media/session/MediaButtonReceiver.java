package androidx.media.session;

import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

/**
 * Stand-in for androidx.media's MediaButtonReceiver (not served by Maven Central); only its
 * handleIntent: a service that receives ACTION_MEDIA_BUTTON intents hands them to its session.
 */
public class MediaButtonReceiver
{
  /** Hands a media-button intent to the session's callback; returns its key, or null if none. */
  public static KeyEvent handleIntent(MediaSessionCompat mediaSession, Intent intent)
  {
    if (mediaSession == null || intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
      return null;
    KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
    if (key != null)
      mediaSession.dispatchMediaButton(intent);
    return key;
  }
}
