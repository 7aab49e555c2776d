/*
 * Seek helper that gives BinarySearchSeeker a TimestampSearcher. The searcher scans the input byte
 * by byte for frame headers and compares the values of two consecutive headers with the target.
 * Header checks go through FrameUtil with the track info, the int stored as targetFrame and one
 * shared HeaderState whose position field carries each match's result. Mp3Extractor supplies its
 * header mask as that int.
 */
package extractor;

import extractor.BinarySearchSeeker;
import extractor.ExtractorInput;
import extractor.FrameUtil;
import extractor.TrackInfo;

import java.io.EOFException;
import java.io.InterruptedIOException;

import datasource.AssetSource;
import datasource.ContentSource;
import datasource.FileSource;
import datasource.HttpSource;
import datasource.MalformedException;
import datasource.ResourceSource;

/**
 * Binary search seeker that locates frames by scanning the input for frame headers.
 */
/* package */ final class IndexSeekMap extends BinarySearchSeeker {

  public IndexSeekMap(TrackInfo info, int firstSyncPosition, long inputLength, long inputEndPosition) {
    // The last argument applies the same floor of 6 that the searcher skips by.
    super(
        info::timeUsAt,
        new TimestampSearcher(info, firstSyncPosition),
        info.durationUs(),
        0,
        info.dataSize,
        inputLength,
        inputEndPosition,
        info.averageBytesPerFrame(),
        Math.max(6, info.minFrameSize));
  }

  /** {@link Searcher} for linearly searching for a sync position. */
  private static final class TimestampSearcher implements Searcher {

    private final FrameUtil.HeaderState headerState;
    private final TrackInfo input;
    private final int targetFrame;

    private TimestampSearcher(
        TrackInfo input, int firstSyncPosition) {
      this.input = input;
      this.targetFrame = firstSyncPosition;
      this.headerState = new FrameUtil.HeaderState();
    }

    @Override
    public SearchResult search(ExtractorInput input, long targetTimestamp)
        throws EOFException, InterruptedIOException, AssetSource.ExtractorException, ContentSource.SeekFailedException, HttpSource.BadFrameException, MalformedException, FileSource.UnsupportedException, ResourceSource.IllegalSeekException {
      long inputPosition = input.getPeekPosition();
      long syncPosition = searchForSync(input);
      long topPosition = input.getPosition();
      // Skipping at least one minimum frame keeps the second scan from matching the header that
      // was just found.
      input.skip(Math.max(6, this.input.minFrameSize));
      long nextSyncPosition = searchForSync(input);
      long endPosition = input.getPosition();
      // Say the two headers give 1000 and 2152. A target of 1500 gives foundAt the first header,
      // 3000 seeks forward from 2152, and 500 seeks back to 1000.
      if (syncPosition <= targetTimestamp && nextSyncPosition > targetTimestamp) {
        return SearchResult.foundAt(topPosition);
      } else if (nextSyncPosition <= targetTimestamp) {
        return SearchResult.seekForward(nextSyncPosition, endPosition);
      } else {
        return SearchResult.seekBackward(syncPosition, inputPosition);
      }
    }

    private long searchForSync(ExtractorInput input)
        throws EOFException, InterruptedIOException, AssetSource.ExtractorException, ContentSource.SeekFailedException, HttpSource.BadFrameException, MalformedException, FileSource.UnsupportedException, ResourceSource.IllegalSeekException {
      while (input.getPosition() < input.getLength() - 6L
          && !FrameUtil.peekFrameHeader(input, this.input, targetFrame, headerState)) {
        input.skip(1);
      }

      // Within 6 bytes of the end no header is accepted; the rest is skipped and dataSize is
      // returned instead of a header value.
      if (input.getPosition() >= input.getLength() - 6L) {
        input.skip((int) (input.getLength() - input.getPosition()));
        return this.input.dataSize;
      }
      return headerState.position;
    }
  }

}
