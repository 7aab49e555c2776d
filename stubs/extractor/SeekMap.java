package extractor;

/** Stand-in for the media library's SeekMap: maps a time to the input position to reopen at. */
public interface SeekMap {
    boolean isSeekable();

    /** -1 when the duration is unknown. */
    long getDurationUs();

    SeekPoint getSeekPoint(long timeUs);

    /** Reopen the input at position and hand timeUs and position to Extractor.seek. */
    final class SeekPoint {
        public final long timeUs;
        public final long position;

        public SeekPoint(long timeUs, long position) {
            this.timeUs = timeUs;
            this.position = position;
        }
    }

    /** A stream that can only be read again from its start. */
    class Unseekable implements SeekMap {
        private final long durationUs;

        public Unseekable(long durationUs) {
            this.durationUs = durationUs;
        }

        @Override
        public boolean isSeekable() {
            return false;
        }

        @Override
        public long getDurationUs() {
            return durationUs;
        }

        @Override
        public SeekPoint getSeekPoint(long timeUs) {
            return new SeekPoint(0, 0);
        }
    }
}
