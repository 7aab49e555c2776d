package android.support.v4.media;

import android.media.browse.MediaBrowser;

/**
 * Stand-in for the support library's MediaBrowserCompat (not served by Maven Central); only its
 * MediaItem is used: a browsable or playable item held as the platform's
 * android.media.browse.MediaBrowser.MediaItem.
 */
public final class MediaBrowserCompat
{
  private MediaBrowserCompat()
  {
  }

  public static final class MediaItem
  {
    public static final int FLAG_PLAYABLE = MediaBrowser.MediaItem.FLAG_PLAYABLE;

    private final MediaBrowser.MediaItem item;

    public MediaItem(MediaDescriptionCompat description, int flags)
    {
      item = new MediaBrowser.MediaItem(description.getMediaDescription(), flags);
    }

    /** The platform item this one is. */
    public MediaBrowser.MediaItem getMediaItem()
    {
      return item;
    }
  }
}
