package android.support.v4.media;

import android.graphics.Bitmap;
import android.media.MediaMetadata;

/**
 * Stand-in for the support library's MediaMetadataCompat (not served by Maven Central): track
 * metadata held as the platform's android.media.MediaMetadata, under the same keys.
 */
public final class MediaMetadataCompat
{
  public static final String METADATA_KEY_TITLE = MediaMetadata.METADATA_KEY_TITLE;
  public static final String METADATA_KEY_ARTIST = MediaMetadata.METADATA_KEY_ARTIST;
  public static final String METADATA_KEY_ALBUM = MediaMetadata.METADATA_KEY_ALBUM;
  public static final String METADATA_KEY_DURATION = MediaMetadata.METADATA_KEY_DURATION;
  public static final String METADATA_KEY_TRACK_NUMBER = MediaMetadata.METADATA_KEY_TRACK_NUMBER;
  public static final String METADATA_KEY_NUM_TRACKS = MediaMetadata.METADATA_KEY_NUM_TRACKS;
  public static final String METADATA_KEY_ALBUM_ART = MediaMetadata.METADATA_KEY_ALBUM_ART;

  private final MediaMetadata metadata;

  private MediaMetadataCompat(MediaMetadata metadata)
  {
    this.metadata = metadata;
  }

  /** The platform metadata this one is. */
  public MediaMetadata getMediaMetadata()
  {
    // The support library declares getMediaMetadata as returning Object; this one returns the held
    // platform metadata typed.
    return metadata;
  }

  public static final class Builder
  {
    private final MediaMetadata.Builder builder = new MediaMetadata.Builder();

    public Builder putString(String key, String value)
    {
      builder.putString(key, value);
      return this;
    }

    public Builder putLong(String key, long value)
    {
      builder.putLong(key, value);
      return this;
    }

    public Builder putBitmap(String key, Bitmap value)
    {
      builder.putBitmap(key, value);
      return this;
    }

    public MediaMetadataCompat build()
    {
      return new MediaMetadataCompat(builder.build());
    }
  }
}
