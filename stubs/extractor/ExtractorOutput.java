package extractor;

/** Stand-in for the media library's ExtractorOutput: receives tracks and the seek map. */
public interface ExtractorOutput {
    TrackOutput track(int id, int type);

    void endTracks();

    void seekMap(SeekMap seekMap);
}
