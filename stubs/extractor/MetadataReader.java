package extractor;

import java.io.EOFException;
import java.util.Arrays;

import common.Metadata;
import common.ParserException;

/**
 * Stand-in for the media library's FLAC metadata reader: a leading ID3v2 tag, the "fLaC" stream
 * marker and the metadata blocks (STREAMINFO, SEEKTABLE; others are skipped), read as the FLAC
 * format description lays them out.
 */
public final class MetadataReader {
    /** First 16 bits of a frame header (14-bit sync code, reserved 0) with the blocking bit clear. */
    static final int FRAME_MARKER = 0xFFF8;
    private static final byte[] STREAM_MARKER = {'f', 'L', 'a', 'C'};
    private static final int STREAM_INFO = 0;
    private static final int SEEK_TABLE = 3;

    private MetadataReader() {
    }

    /** Carries the stream's metadata from one block to the next. */
    public static final class MetadataHolder {
        public TrackInfo trackInfo;

        public MetadataHolder(TrackInfo trackInfo) {
            this.trackInfo = trackInfo;
        }
    }

    /**
     * Peeks past an ID3v2 tag at the read position, if there is one, and returns it when parse is
     * set (else null). Without a tag the peek position is left at the read position.
     */
    public static Metadata peekMetadata(ExtractorInput input, boolean parse) throws EOFException {
        input.resetPeekPosition();
        byte[] header = new byte[10];
        if (input.peek(header, 0, 10) < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            input.resetPeekPosition();
            return null;
        }
        // A 28-bit size in four 7-bit bytes, then a 10-byte footer when flag bit 4 is set.
        int size = 0;
        for (int i = 6; i < 10; i++) {
            size = (size << 7) | (header[i] & 0x7F);
        }
        size += (header[5] & 0x10) != 0 ? 10 : 0;
        byte[] tag = new byte[10 + size];
        System.arraycopy(header, 0, tag, 0, 10);
        input.peekFully(tag, 10, size);
        return parse ? new Metadata(tag) : null;
    }

    /** As peekMetadata, then consumes the tag. */
    public static Metadata readMetadata(ExtractorInput input, boolean parse) throws EOFException {
        Metadata metadata = peekMetadata(input, parse);
        input.skip((int) (input.getPeekPosition() - input.getPosition()));
        return metadata;
    }

    /** Whether the stream marker comes next at the peek position. */
    public static boolean checkMarker(ExtractorInput input) {
        byte[] marker = new byte[4];
        return input.peek(marker, 0, 4) == 4 && Arrays.equals(marker, STREAM_MARKER);
    }

    /** Reads the stream marker. */
    public static void skipAncillaryData(ExtractorInput input) throws ParserException, EOFException {
        byte[] marker = new byte[4];
        input.readFully(marker, 0, 4);
        if (!Arrays.equals(marker, STREAM_MARKER)) {
            throw new ParserException("No FLAC stream marker");
        }
    }

    /**
     * Reads one metadata block into holder.trackInfo; returns whether it was the last. STREAMINFO
     * must come first.
     */
    public static boolean readMetadataBlock(ExtractorInput input, MetadataHolder holder) throws ParserException, EOFException {
        byte[] header = new byte[4];
        input.readFully(header, 0, 4);
        int type = header[0] & 0x7F;
        int length = ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
        if (type != STREAM_INFO && holder.trackInfo == null) {
            throw new ParserException("FLAC metadata does not start with STREAMINFO");
        }
        if (type == STREAM_INFO || type == SEEK_TABLE) {
            byte[] body = new byte[length];
            input.readFully(body, 0, length);
            if (type == SEEK_TABLE) {
                holder.trackInfo = holder.trackInfo.withSeekTable(body);
            } else if (length == TrackInfo.STREAM_INFO_SIZE) {
                holder.trackInfo = new TrackInfo(body, 0);
            } else {
                throw new ParserException("STREAMINFO of " + length + " bytes");
            }
        } else if (input.skip(length) < length) {
            throw new EOFException();
        }
        return (header[0] & 0x80) != 0;
    }

    /** The first 16 bits of the frame header at the read position: its sync code and blocking bit. */
    public static int readHeaderMask(ExtractorInput input) throws ParserException, EOFException {
        byte[] marker = new byte[2];
        input.resetPeekPosition();
        input.peekFully(marker, 0, 2);
        input.resetPeekPosition();
        int headerMask = ((marker[0] & 0xFF) << 8) | (marker[1] & 0xFF);
        if ((headerMask & 0xFFFE) != FRAME_MARKER) {
            throw new ParserException("No FLAC frame sync code after the metadata");
        }
        return headerMask;
    }
}
