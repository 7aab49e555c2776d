package id3;

import android.os.Parcelable;

/** Stand-in for the media library's Id3Frame: the base of the parcelable ID3 frames. */
public abstract class Id3Frame implements Parcelable {
    /** The four-character frame id, e.g. "COMM". */
    public final String frameId;

    public Id3Frame(String frameId) {
        this.frameId = frameId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return frameId;
    }
}
