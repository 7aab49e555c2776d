package common;

/**
 * Stand-in for the media library's Metadata: here the ID3v2 tag found before a stream, kept
 * whole (header and body).
 */
public final class Metadata {
    public final byte[] id3Tag;

    public Metadata(byte[] id3Tag) {
        this.id3Tag = id3Tag;
    }
}
