package extractor;

import java.io.EOFException;

/**
 * Stand-in for the media library's ExtractorInput, over a stream held in memory and opened at a
 * given position. It keeps a read position and a peek position at or after it: reads and skips
 * consume bytes, peeks look ahead without consuming, resetPeekPosition brings the peek position
 * back to the read position.
 */
public final class ExtractorInput {
    private final byte[] data;
    private int position;
    private int peekPosition;

    /** The whole stream is data; reading starts at position. */
    public ExtractorInput(byte[] data, long position) {
        this.data = data;
        this.position = (int) position;
        this.peekPosition = this.position;
    }

    public long getPosition() {
        return position;
    }

    public long getPeekPosition() {
        return peekPosition;
    }

    public long getLength() {
        return data.length;
    }

    /** Reads up to length bytes; returns how many, or -1 at the end of the input. */
    public int read(byte[] buffer, int offset, int length) {
        if (position == data.length) {
            return -1;
        }
        int count = Math.min(length, data.length - position);
        System.arraycopy(data, position, buffer, offset, count);
        advance(count);
        return count;
    }

    public void readFully(byte[] buffer, int offset, int length) throws EOFException {
        if (length > data.length - position) {
            throw new EOFException();
        }
        read(buffer, offset, length);
    }

    /** Skips up to count bytes, stopping at the end of the input; returns how many it skipped. */
    public int skip(int count) {
        count = Math.min(count, data.length - position);
        advance(count);
        return count;
    }

    /** Copies up to length bytes from the peek position on; returns how many (fewer only at the end). */
    public int peek(byte[] buffer, int offset, int length) {
        int count = Math.max(0, Math.min(length, data.length - peekPosition));
        System.arraycopy(data, peekPosition, buffer, offset, count);
        peekPosition += count;
        return count;
    }

    public void peekFully(byte[] buffer, int offset, int length) throws EOFException {
        if (length > data.length - peekPosition) {
            throw new EOFException();
        }
        peek(buffer, offset, length);
    }

    public void resetPeekPosition() {
        peekPosition = position;
    }

    private void advance(int count) {
        position += count;
        peekPosition = Math.max(peekPosition, position);
    }
}
