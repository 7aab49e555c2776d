package extractor;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

import common.Metadata;

/**
 * Stand-in for the media library's FLAC stream metadata: the STREAMINFO block of a FLAC stream
 * (and its SEEKTABLE, if any), read as the FLAC format description lays them out.
 */
public final class TrackInfo {
    /** Size of a STREAMINFO block body. */
    public static final int STREAM_INFO_SIZE = 34;

    public final int minBlockSize;
    public final int maxBlockSize;
    /** Frame sizes in bytes; 0 when unknown. */
    public final int minFrameSize;
    public final int maxFrameSize;
    public final int sampleRate;
    public final int channels;
    public final int bitsPerSample;
    /** Samples per channel in the stream; 0 when unknown. */
    public final long dataSize;
    /** From the SEEKTABLE block, or null if there is none. */
    public final SeekTable seekTable;

    /** Reads a STREAMINFO body: the 34 bytes from offset. */
    public TrackInfo(byte[] b, int offset) {
        minBlockSize = bits(b, offset, 0, 16);
        maxBlockSize = bits(b, offset, 16, 16);
        minFrameSize = bits(b, offset, 32, 24);
        maxFrameSize = bits(b, offset, 56, 24);
        sampleRate = bits(b, offset, 80, 20);
        channels = bits(b, offset, 100, 3) + 1;
        bitsPerSample = bits(b, offset, 103, 5) + 1;
        dataSize = ((long) bits(b, offset, 108, 4) << 32) | (bits(b, offset, 112, 32) & 0xFFFFFFFFL);
        seekTable = null;
    }

    private TrackInfo(TrackInfo info, SeekTable seekTable) {
        minBlockSize = info.minBlockSize;
        maxBlockSize = info.maxBlockSize;
        minFrameSize = info.minFrameSize;
        maxFrameSize = info.maxFrameSize;
        sampleRate = info.sampleRate;
        channels = info.channels;
        bitsPerSample = info.bitsPerSample;
        dataSize = info.dataSize;
        this.seekTable = seekTable;
    }

    /** This stream with the seek points of a SEEKTABLE body. */
    public TrackInfo withSeekTable(byte[] body) {
        return new TrackInfo(this, new SeekTable(body));
    }

    /** -1 when the number of samples is unknown. */
    public long durationUs() {
        return dataSize == 0 ? -1 : dataSize * 1000000L / sampleRate;
    }

    /** The number of the sample playing at timeUs, within the stream. */
    public long timeUsAt(long timeUs) {
        long sample = Math.max(0, timeUs * sampleRate / 1000000L);
        return dataSize > 0 ? Math.min(sample, dataSize - 1) : sample;
    }

    public long averageBytesPerFrame() {
        if (minFrameSize > 0 && maxFrameSize > 0) {
            return (minFrameSize + maxFrameSize) / 2;
        }
        // Frame sizes unknown: a block of samples stored at full width.
        return (long) maxBlockSize * channels * bitsPerSample / 8;
    }

    /**
     * The track format; streamInfo is the stream marker and STREAMINFO block as they open the
     * stream (42 bytes), which a FLAC decoder takes as its codec-specific data ("csd-0"); an ID3
     * tag found before the stream goes under "id3".
     */
    public MediaFormat getFormat(byte[] streamInfo, Metadata metadata) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_FLAC, sampleRate, channels);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(streamInfo.clone()));
        if (maxFrameSize > 0) {
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxFrameSize);
        }
        if (dataSize > 0) {
            format.setLong(MediaFormat.KEY_DURATION, durationUs());
        }
        if (metadata != null) {
            format.setByteBuffer("id3", ByteBuffer.wrap(metadata.id3Tag));
        }
        return format;
    }

    /** count (at most 32) big-endian bits starting bitOffset bits after offset. */
    private static int bits(byte[] b, int offset, int bitOffset, int count) {
        long value = 0;
        for (int i = bitOffset; i < bitOffset + count; i++) {
            value = (value << 1) | ((b[offset + i / 8] >> (7 - i % 8)) & 1);
        }
        return (int) value;
    }

    /** Seek points: the first sample of a frame and its offset from the first frame. */
    public static final class SeekTable {
        /** Size of one seek point in a SEEKTABLE body. */
        private static final int POINT_SIZE = 18;

        public final long[] sampleNumbers;
        public final long[] offsets;

        /** Reads a SEEKTABLE body, leaving out placeholder points. */
        SeekTable(byte[] body) {
            ByteBuffer points = ByteBuffer.wrap(body);
            int count = 0;
            long[] samples = new long[body.length / POINT_SIZE];
            long[] offsets = new long[samples.length];
            for (int i = 0; i < samples.length; i++) {
                long sample = points.getLong();
                long offset = points.getLong();
                points.getShort();
                if (sample != -1L) {
                    samples[count] = sample;
                    offsets[count++] = offset;
                }
            }
            this.sampleNumbers = Arrays.copyOf(samples, count);
            this.offsets = Arrays.copyOf(offsets, count);
        }
    }
}
