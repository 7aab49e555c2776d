package extractor;

/**
 * Stand-in for the media library's FLAC seek-table seek map: seeks to the last seek point of the
 * stream's SEEKTABLE at or before the time sought.
 */
public final class TrackSeekMap implements SeekMap {
    private final TrackInfo info;
    private final long firstFramePosition;

    public TrackSeekMap(TrackInfo info, long firstFramePosition) {
        this.info = info;
        this.firstFramePosition = firstFramePosition;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public long getDurationUs() {
        return info.durationUs();
    }

    @Override
    public SeekPoint getSeekPoint(long timeUs) {
        long target = info.timeUsAt(timeUs);
        long[] samples = info.seekTable.sampleNumbers;
        int i = samples.length - 1;
        while (i >= 0 && samples[i] > target) {
            i--;
        }
        if (i < 0) {
            return new SeekPoint(0, firstFramePosition);
        }
        return new SeekPoint(samples[i] * 1000000L / info.sampleRate, firstFramePosition + info.seekTable.offsets[i]);
    }
}
