package extractor;

import java.io.EOFException;
import java.util.Arrays;

import common.ParserException;
import util.ParsableByteArray;

/**
 * Stand-in for the media library's FLAC frame reader: checks FLAC frame headers as the FLAC format
 * description lays them out (sync code, block size, sample rate, channels, sample size, the coded
 * frame or sample number, CRC-8) against the stream's STREAMINFO.
 */
public final class FrameUtil {
    /** Longest frame header: 4 fixed bytes, a 7-byte coded number, 2 + 2 optional bytes, CRC-8. */
    private static final int MAX_HEADER_SIZE = 16;
    /** Sample sizes by header code; 0 = from STREAMINFO, -1 = reserved. */
    private static final int[] SAMPLE_SIZES = {0, 8, 12, -1, 16, 20, 24, 32};
    /** Sample rates by header codes 1 to 11. */
    private static final int[] SAMPLE_RATES = {
            88200, 176400, 192000, 8000, 16000, 22050, 24000, 32000, 44100, 48000, 96000};

    private FrameUtil() {
    }

    /** What the last valid header held. */
    public static final class HeaderState {
        /** Number of the frame's first sample. */
        public long position;
    }

    /**
     * Whether a valid frame header starting with the 16 bits marker (sync code, reserved bit and
     * blocking strategy) begins at data's position. Leaves the position after what it read.
     */
    public static boolean checkFrameHeader(ParsableByteArray data, TrackInfo info, int marker, HeaderState state) {
        int start = data.getPosition();
        if (((data.readUnsignedByte() << 8) | data.readUnsignedByte()) != marker) {
            return false;
        }
        int blockSizeAndRate = data.readUnsignedByte();
        int channelsAndSize = data.readUnsignedByte();
        int channelCode = channelsAndSize >> 4;
        int channels = channelCode < 8 ? channelCode + 1 : channelCode <= 10 ? 2 : -1;
        int sampleSize = SAMPLE_SIZES[(channelsAndSize >> 1) & 7];
        if (channels != info.channels || (channelsAndSize & 1) != 0
                || sampleSize == -1 || (sampleSize != 0 && sampleSize != info.bitsPerSample)) {
            return false;
        }
        boolean variableBlockSize = (marker & 1) != 0;
        long number = readCodedNumber(data);
        if (number < 0 || (!variableBlockSize && number > 0x7FFFFFFFL)) {
            return false;
        }
        int blockSize = readBlockSize(data, blockSizeAndRate >> 4);
        if (blockSize <= 0 || blockSize > info.maxBlockSize || !checkSampleRate(data, blockSizeAndRate & 0x0F, info)) {
            return false;
        }
        int crc = crc8(data.getData(), start, data.getPosition());
        if (data.readUnsignedByte() != crc) {
            return false;
        }
        // A fixed-blocksize stream numbers frames; each but the last holds maxBlockSize samples.
        state.position = variableBlockSize ? number : number * info.maxBlockSize;
        return true;
    }

    /**
     * Whether a valid frame header starts at the input's peek position (it may end within the
     * last bytes of the input). The peek position is reset afterwards.
     */
    public static boolean peekFrameHeader(ExtractorInput input, TrackInfo info, int marker, HeaderState state) {
        byte[] header = new byte[MAX_HEADER_SIZE];
        int length = input.peek(header, 0, header.length);
        input.resetPeekPosition();
        try {
            return checkFrameHeader(new ParsableByteArray(Arrays.copyOf(header, length), length), info, marker, state);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /** The number of the first sample of the frame at the input's read position. */
    public static long readFirstSampleNumber(ExtractorInput input, TrackInfo info) throws ParserException, EOFException {
        input.resetPeekPosition();
        byte[] marker = new byte[2];
        input.peekFully(marker, 0, 2);
        input.resetPeekPosition();
        int frameMarker = ((marker[0] & 0xFF) << 8) | (marker[1] & 0xFF);
        HeaderState state = new HeaderState();
        if ((frameMarker & 0xFFFE) != MetadataReader.FRAME_MARKER || !peekFrameHeader(input, info, frameMarker, state)) {
            throw new ParserException("No FLAC frame header at " + input.getPosition());
        }
        return state.position;
    }

    /**
     * The frame or sample number, coded like UTF-8 stretched to 36 bits (1 to 7 bytes); -1 if
     * the coding is broken.
     */
    private static long readCodedNumber(ParsableByteArray data) {
        int first = data.readUnsignedByte();
        int leadingOnes = Integer.numberOfLeadingZeros(~first & 0xFF) - 24;
        if (leadingOnes == 0) {
            return first;
        }
        if (leadingOnes == 1 || leadingOnes == 8) {
            return -1;
        }
        long value = first & (0x7F >> leadingOnes);
        for (int i = 1; i < leadingOnes; i++) {
            int next = data.readUnsignedByte();
            if ((next & 0xC0) != 0x80) {
                return -1;
            }
            value = (value << 6) | (next & 0x3F);
        }
        return value;
    }

    /** Samples in the frame by header code, reading the extra bytes codes 6 and 7 call for; 0 = reserved. */
    private static int readBlockSize(ParsableByteArray data, int code) {
        switch (code) {
            case 0:
                return 0;
            case 1:
                return 192;
            case 6:
                return data.readUnsignedByte() + 1;
            case 7:
                return ((data.readUnsignedByte() << 8) | data.readUnsignedByte()) + 1;
            default:
                return code < 6 ? 576 << (code - 2) : 256 << (code - 8);
        }
    }

    /** Whether the header's sample rate (reading the extra bytes codes 12 to 14 call for) is the stream's. */
    private static boolean checkSampleRate(ParsableByteArray data, int code, TrackInfo info) {
        switch (code) {
            case 0:
                return true;
            case 12:
                return data.readUnsignedByte() * 1000 == info.sampleRate;
            case 13:
                return ((data.readUnsignedByte() << 8) | data.readUnsignedByte()) == info.sampleRate;
            case 14:
                return ((data.readUnsignedByte() << 8) | data.readUnsignedByte()) * 10 == info.sampleRate;
            case 15:
                return false;
            default:
                return SAMPLE_RATES[code - 1] == info.sampleRate;
        }
    }

    /** CRC-8 (polynomial x^8 + x^2 + x + 1, initial value 0) of data[from, to). */
    private static int crc8(byte[] data, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }
}
