package extractor;

import android.media.MediaCodec;
import android.media.MediaFormat;

import util.ParsableByteArray;

/** Stand-in for the media library's TrackOutput: receives one track's format and samples. */
public interface TrackOutput {
    void format(MediaFormat format);

    /** Takes the next length bytes of data, advancing its position past them. */
    void sampleData(ParsableByteArray data, int length);

    /**
     * Closes a sample: its last byte lies offset bytes before the end of the data handed over so
     * far, and it is size bytes long. flags: 1 = a sync sample.
     */
    void sampleMetadata(long timeUs, int flags, int size, int offset, MediaCodec.CryptoInfo cryptoInfo);
}
