package android.support.v4.media;

import android.media.MediaDescription;

/**
 * Stand-in for the support library's MediaDescriptionCompat (not served by Maven Central): a media
 * item's description held as the platform's android.media.MediaDescription.
 */
public final class MediaDescriptionCompat
{
  private final MediaDescription description;

  private MediaDescriptionCompat(MediaDescription description)
  {
    this.description = description;
  }

  /** The platform description this one is. */
  public MediaDescription getMediaDescription()
  {
    return description;
  }

  public static final class Builder
  {
    private final MediaDescription.Builder builder = new MediaDescription.Builder();

    public Builder setMediaId(String mediaId)
    {
      builder.setMediaId(mediaId);
      return this;
    }

    public Builder setTitle(CharSequence title)
    {
      builder.setTitle(title);
      return this;
    }

    public Builder setSubtitle(CharSequence subtitle)
    {
      builder.setSubtitle(subtitle);
      return this;
    }

    public MediaDescriptionCompat build()
    {
      return new MediaDescriptionCompat(builder.build());
    }
  }
}
