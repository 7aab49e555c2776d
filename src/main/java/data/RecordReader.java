package data;

/**
 * A binary record reader (TaggedString reads a length, then that many characters).
 */
public interface RecordReader {
    int readInt();

    String readString(int length);
}
