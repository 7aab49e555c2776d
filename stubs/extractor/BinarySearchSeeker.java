package extractor;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.util.function.LongUnaryOperator;

import datasource.AssetSource;
import datasource.ContentSource;
import datasource.FileSource;
import datasource.HttpSource;
import datasource.MalformedException;
import datasource.ResourceSource;

/**
 * Stand-in for the media library's BinarySearchSeeker: finds the frame that holds a time by
 * narrowing a byte range of the input, asking a Searcher what lies at a guessed position. Frame
 * timestamps (e.g. sample numbers) grow with the position, between a floor (timestamp at the first
 * frame's position) and a ceiling (timestamp and position at the end of the stream).
 */
public class BinarySearchSeeker {

    /** Looks at the input from its read position and tells where the target lies. */
    public interface Searcher {
        SearchResult search(ExtractorInput input, long targetTimestamp)
                throws EOFException, InterruptedIOException, AssetSource.ExtractorException, ContentSource.SeekFailedException, HttpSource.BadFrameException, MalformedException, FileSource.UnsupportedException, ResourceSource.IllegalSeekException;
    }

    public static final class SearchResult {
        private static final int FOUND = 0;
        private static final int FORWARD = 1;
        private static final int BACKWARD = 2;

        private final int type;
        private final long timestamp;
        private final long position;

        private SearchResult(int type, long timestamp, long position) {
            this.type = type;
            this.timestamp = timestamp;
            this.position = position;
        }

        /** The frame at position holds the target. */
        public static SearchResult foundAt(long position) {
            return new SearchResult(FOUND, 0, position);
        }

        /** The frame at position starts at timestamp, at or before the target: look further on. */
        public static SearchResult seekForward(long timestamp, long position) {
            return new SearchResult(FORWARD, timestamp, position);
        }

        /** The frames from position on start at timestamp or later, after the target: look before. */
        public static SearchResult seekBackward(long timestamp, long position) {
            return new SearchResult(BACKWARD, timestamp, position);
        }
    }

    private final LongUnaryOperator timestampAt;
    private final Searcher searcher;
    private final long durationUs;
    private final long floorTimestamp;
    private final long ceilingTimestamp;
    private final long floorPosition;
    private final long ceilingPosition;
    private final long bytesPerFrame;
    private final int minimumSearchRange;

    /** The seek in progress: the target timestamp, the range it lies in, and where to look next. */
    private boolean seeking;
    private long target;
    private long lowTimestamp;
    private long highTimestamp;
    private long lowPosition;
    private long highPosition;
    private long nextPosition;

    /**
     * timestampAt turns a time in microseconds into a timestamp; a range of minimumSearchRange
     * bytes or less is narrow enough to read through from its start.
     */
    public BinarySearchSeeker(LongUnaryOperator timestampAt, Searcher searcher, long durationUs, long floorTimestamp, long ceilingTimestamp,
            long floorPosition, long ceilingPosition, long bytesPerFrame, int minimumSearchRange) {
        this.timestampAt = timestampAt;
        this.searcher = searcher;
        this.durationUs = durationUs;
        this.floorTimestamp = floorTimestamp;
        this.ceilingTimestamp = ceilingTimestamp;
        this.floorPosition = floorPosition;
        this.ceilingPosition = ceilingPosition;
        this.bytesPerFrame = bytesPerFrame;
        this.minimumSearchRange = minimumSearchRange;
    }

    /** A seek map whose points are first guesses; the seek itself then runs through startSeek. */
    public SeekMap createSeekMap() {
        return new SeekMap() {
            @Override
            public boolean isSeekable() {
                return true;
            }

            @Override
            public long getDurationUs() {
                return durationUs;
            }

            @Override
            public SeekPoint getSeekPoint(long timeUs) {
                return new SeekPoint(timeUs, guess(timestampAt.applyAsLong(timeUs), floorTimestamp, ceilingTimestamp, floorPosition, ceilingPosition, 0));
            }
        };
    }

    public boolean isSeeking() {
        return seeking;
    }

    public void startSeek(long timeUs) {
        target = timestampAt.applyAsLong(timeUs);
        lowTimestamp = floorTimestamp;
        highTimestamp = ceilingTimestamp;
        lowPosition = floorPosition;
        highPosition = ceilingPosition;
        nextPosition = guess(target, lowTimestamp, highTimestamp, lowPosition, highPosition, bytesPerFrame);
        seeking = true;
    }

    /**
     * Searches at the input's read position if it is where the search goes next; answers
     * Extractor.RESULT_SEEK with the next position to read (the found frame's once done).
     */
    public int handleSeek(ExtractorInput input, PositionHolder seekPosition)
            throws EOFException, InterruptedIOException, AssetSource.ExtractorException, ContentSource.SeekFailedException, HttpSource.BadFrameException, MalformedException, FileSource.UnsupportedException, ResourceSource.IllegalSeekException {
        while (highPosition - lowPosition > minimumSearchRange) {
            if (input.getPosition() != nextPosition) {
                seekPosition.position = nextPosition;
                return Extractor.RESULT_SEEK;
            }
            input.resetPeekPosition();
            SearchResult result = searcher.search(input, target);
            if (result.type == SearchResult.FOUND) {
                return finishSeek(result.position, seekPosition);
            } else if (result.type == SearchResult.FORWARD) {
                lowTimestamp = result.timestamp;
                lowPosition = result.position;
            } else {
                highTimestamp = result.timestamp;
                highPosition = result.position;
            }
            nextPosition = guess(target, lowTimestamp, highTimestamp, lowPosition, highPosition, bytesPerFrame);
        }
        // The frame at lowPosition starts at or before the target: reading on from it reaches it.
        return finishSeek(lowPosition, seekPosition);
    }

    private int finishSeek(long position, PositionHolder seekPosition) {
        seeking = false;
        seekPosition.position = position;
        return Extractor.RESULT_SEEK;
    }

    /**
     * Where target lies if timestamps grow evenly from (low, lowPosition) to (high,
     * highPosition), less backOff bytes, kept within [lowPosition, highPosition).
     */
    private static long guess(long target, long low, long high, long lowPosition, long highPosition, long backOff) {
        long position = lowPosition
                + (long) ((double) (target - low) * (highPosition - lowPosition) / Math.max(1, high - low)) - backOff;
        return Math.max(lowPosition, Math.min(position, highPosition - 1));
    }
}
