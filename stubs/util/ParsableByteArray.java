package util;

/**
 * Stand-in for the media library's ParsableByteArray: a byte array read from a position up to a
 * limit. Reads don't check the limit, so a parse can run past it (or past the array, which throws
 * IndexOutOfBoundsException); callers compare the position with the limit afterwards.
 */
public final class ParsableByteArray {
    private final byte[] data;
    private int position;
    private int limit;

    public ParsableByteArray(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    public byte[] getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public void skipBytes(int count) {
        position += count;
    }

    /** Empties the array for new data: position 0, the given limit. */
    public void reset(int limit) {
        this.position = 0;
        this.limit = limit;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }
}
