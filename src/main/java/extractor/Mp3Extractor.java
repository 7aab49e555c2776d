/*
 * Reads a frame-based audio stream in stages, one stage per read call. The stages are metadata, a
 * 42-byte peek, an ancillary data skip, the header block that yields TrackInfo and the output
 * format, seek map setup, and then repeated sample reads. Sample reading fills a 32 KB buffer,
 * skips past the current frame's header and scans for the next one. It passes the bytes in between
 * to the track output and emits one sample per completed frame. seek restarts the stages at
 * position 0 and otherwise hands the seek to IndexSeekMap when one exists.
 */
package extractor;

import extractor.ExtractorInput;
import extractor.ExtractorOutput;
import extractor.ExtractorsFactory;
import extractor.Extractor;
import extractor.FrameUtil;
import extractor.MetadataReader;
import extractor.PositionHolder;
import extractor.SeekMap;
import extractor.TrackInfo;
import extractor.TrackOutput;
import extractor.TrackSeekMap;

import common.Metadata;
import common.ParserException;

import java.io.EOFException;
import java.io.InterruptedIOException;

import util.Assertions;
import util.ParsableByteArray;
import util.Util;

import datasource.AssetSource;
import datasource.ContentSource;
import datasource.FileSource;
import datasource.HttpSource;
import datasource.MalformedException;
import datasource.ResourceSource;

/**
 * Extracts audio samples from a stream of frames.
 */
public final class Mp3Extractor implements Extractor {

  /**
   * Each call builds one extractor with flags 0.
   */
  public static final ExtractorsFactory FACTORY = () -> createExtractors();

  /**
   * Size of the buffer that sample data is read into.
   */
  private static final int MAX_SYNC_BYTES = 32 * 1024;

  private final boolean parseId3;
  /**
   * Filled by the 42-byte peek and later passed to getFormat in readVbrHeader.
   */
  private final byte[] xingScratch;
  private final FrameUtil.HeaderState frameState;
  /**
   * readSamples appends input after the limit and scans from the position; unread tails are moved
   * back to index 0.
   */
  private final ParsableByteArray buffer;

  private int readState;
  /**
   * outputFrame multiplies this by 1,000,000 and divides by the sample rate, so 44100 at a rate of
   * 44100 gives 1,000,000. A value of -1 makes readSamples read the first sample number before
   * scanning.
   */
  private long timestampUs;

  /**
   * Bytes of the current frame already passed to sampleData; reset to 0 when the frame is emitted.
   */
  private int bufferedBytes;
  /**
   * Bytes skipped after each header so the same header is not found twice; readVbrHeader sets it
   * to at least 6.
   */
  private int frameSize;
  private int headerMask;
  /**
   * Set only when createSeekMap chooses binary search; seek and readSamples drive it.
   */
  private IndexSeekMap metadata;
  /**
   * TrackInfo built by readVbrHeader and used from then on for header checks, seek maps and
   * timing.
   */
  private TrackInfo seekMap;

  private Metadata firstFrameHeader;
  private TrackOutput trackOutput;
  private ExtractorOutput extractorOutput;

  public Mp3Extractor() {
    this(0);
  }

  public Mp3Extractor(int flags) {
    xingScratch = new byte[42];
    buffer = new ParsableByteArray(
        new byte[MAX_SYNC_BYTES], 0);
    // Only the lowest flag bit is read.
    this.parseId3 = (flags & 1) != 0;
    this.frameState = new FrameUtil.HeaderState();
    this.readState = READ_STATE_NONE;
  }

  private long findSyncPosition(ParsableByteArray buffer, boolean foundEndOfInput) {
    Assertions.checkNotNull(this.seekMap);
    int pos = buffer.getPosition();
    // Checks each offset that still has 16 bytes after it. On a match the buffer goes back to the
    // header start, which readSamples then uses to size the bytes before that header.
    for (; pos <= buffer.getLimit() - 16; pos++) {
      buffer.setPosition(pos);
      if (FrameUtil.checkFrameHeader(buffer, this.seekMap, this.headerMask, this.frameState)) {
        buffer.setPosition(pos);
        return this.frameState.position;
      }
    }

    if (foundEndOfInput) {
      // Near the end of the input, frames may be shorter than the usual lookahead.
      while (pos <= buffer.getLimit() - this.frameSize) {
        buffer.setPosition(pos);
        boolean valid;
        // A header check that runs off the buffer counts as no match, as does one that leaves the
        // position past the limit.
        try {
          valid = FrameUtil.checkFrameHeader(buffer, this.seekMap, this.headerMask, this.frameState);
        } catch (IndexOutOfBoundsException e) {
          valid = false;
        }
        if (buffer.getPosition() <= buffer.getLimit() && valid) {
          buffer.setPosition(pos);
          return this.frameState.position;
        }
        pos++;
      }

      // With no header in the final data, everything left counts as scanned.
      buffer.setPosition(buffer.getLimit());
    } else {
      // Otherwise the last bytes stay unscanned for the next call. With limit 100 and position 0,
      // offsets 0 to 84 are checked and the position rests at 85.
      buffer.setPosition(pos);
    }

    return -1;
  }

  private void initSeekMap(ExtractorInput input)
      throws ParserException, EOFException, InterruptedIOException, AssetSource.ExtractorException, ContentSource.SeekFailedException, HttpSource.BadFrameException, MalformedException, FileSource.UnsupportedException, ResourceSource.IllegalSeekException {
    this.headerMask = MetadataReader.readHeaderMask(input);
    // The map starts at the current peek position and uses the input length, which createSeekMap
    // treats as unknown when it is -1.
    SeekMap seekMap =
        this.createSeekMap(input.getPeekPosition(), input.getLength());
    Util.castNonNull(this.extractorOutput).seekMap(seekMap);
    this.readState = READ_STATE_SAMPLE;
  }

  private SeekMap createSeekMap(long position, long length) {
    Assertions.checkNotNull(this.seekMap);
    TrackInfo seekFrameData = this.seekMap;
    // A seek table wins. Otherwise binary search needs a known length and some data, and anything
    // else gets an unseekable map that holds only the duration.
    if (seekFrameData.seekTable != null) {
      return new TrackSeekMap(seekFrameData, position);
    } else if (length != -1L && seekFrameData.dataSize > 0) {
      // Kept so that later seeks and readSamples use the same searcher.
      this.metadata =
          new IndexSeekMap(
              seekFrameData,
              this.headerMask,
              position,
              length);
      return this.metadata.createSeekMap();
    } else {
      return new SeekMap.Unseekable(seekFrameData.durationUs());
    }
  }

  /**
   * The 42 bytes are peeked, not read, so the stream marker check that follows still finds them.
   */
  private void readInitialBytes(ExtractorInput input)
      throws EOFException, InterruptedIOException, AssetSource.ExtractorException, ContentSource.SeekFailedException, HttpSource.BadFrameException, MalformedException, FileSource.UnsupportedException, ResourceSource.IllegalSeekException {
    input.peekFully(this.xingScratch, 0, this.xingScratch.length);
    // Moving the peek position back leaves the input where it was before the peek.
    input.resetPeekPosition();
    this.readState = READ_STATE_SKIP_ANCILLARY_DATA;
  }

  private int readSamples(ExtractorInput input, PositionHolder seekPosition)
      throws ParserException, EOFException, InterruptedIOException, AssetSource.ExtractorException, ContentSource.SeekFailedException, HttpSource.BadFrameException, MalformedException, FileSource.UnsupportedException, ResourceSource.IllegalSeekException {
    Assertions.checkNotNull(this.trackOutput);
    Assertions.checkNotNull(this.seekMap);
    // While a binary seek is in progress, every call goes to it and returns its result.
    if (this.metadata != null && this.metadata.isSeeking()) {
      return this.metadata.handleSeek(input, seekPosition);
    } else if (this.timestampUs == -1L) {
      // After a seek to a nonzero time, this call only reads the starting sample number and
      // returns.
      this.timestampUs = FrameUtil.readFirstSampleNumber(input, this.seekMap);
      return 0;
    }

    int bufferFilledAmount = 0;
    int inputPosition = this.buffer.getLimit();
    boolean foundEndOfInput = false;
    // Reads only when the buffer has free space; -1 from read means end of input.
    if (inputPosition < Mp3Extractor.MAX_SYNC_BYTES) {
      int read = input.read(this.buffer.getData(), inputPosition, Mp3Extractor.MAX_SYNC_BYTES - inputPosition);
      foundEndOfInput = read == -1;

      if (!foundEndOfInput) {
        this.buffer.setLimit(inputPosition + read);
      } else if (this.buffer.bytesLeft() == 0) {
        outputFrame();
        return -1;
      }
    }

    int position = this.buffer.getPosition();
    // Skips the rest of the minimum frame so the scan does not find the current header again. With
    // frameSize 417, nothing buffered and 200 bytes available, 200 are skipped now and the other
    // 217 on the next call.
    if (this.bufferedBytes < this.frameSize) {
      this.buffer.skipBytes(Math.min(this.frameSize - this.bufferedBytes, this.buffer.bytesLeft()));
    }

    long syncPosition = findSyncPosition(this.buffer, foundEndOfInput);
    // Everything from the saved position up to where scanning stopped, including skipped header
    // bytes, goes to the track output as part of the current frame.
    bufferFilledAmount = this.buffer.getPosition() - position;
    this.buffer.setPosition(position);
    this.trackOutput.sampleData(this.buffer, bufferFilledAmount);
    this.bufferedBytes += bufferFilledAmount;
    // A new header closes the current frame: the frame is emitted with its byte count, counting
    // restarts, and the value stored for the new header becomes timestampUs.
    if (syncPosition != -1L) {
      this.outputFrame();
      this.bufferedBytes = 0;
      this.timestampUs = syncPosition;
    }

    // Fewer than 16 unread bytes are moved to the array start, so the next fill appends after them
    // and the scan can retry with full lookahead.
    if (this.buffer.bytesLeft() < 16) {
      int bytesLeft = this.buffer.bytesLeft();
      System.arraycopy(this.buffer.getData(), this.buffer.getPosition(), this.buffer.getData(), 0, bytesLeft);
      this.buffer.setPosition(0);
      this.buffer.setLimit(bytesLeft);
    }

    return 0;
  }

  private void readId3(ExtractorInput input) throws EOFException, InterruptedIOException, AssetSource.ExtractorException, ContentSource.SeekFailedException, HttpSource.BadFrameException, MalformedException, FileSource.UnsupportedException, ResourceSource.IllegalSeekException {
    // Passes the inverse of the flag bit to readMetadata; the result later feeds getFormat.
    this.firstFrameHeader = MetadataReader.readMetadata(input, !this.parseId3);
    this.readState = READ_STATE_SYNC;
  }

  private void readVbrHeader(ExtractorInput input)
      throws ParserException, EOFException, InterruptedIOException, AssetSource.ExtractorException, ContentSource.SeekFailedException, HttpSource.BadFrameException, MalformedException, FileSource.UnsupportedException, ResourceSource.IllegalSeekException {
    boolean readHeader = false;
    MetadataReader.MetadataHolder callback = new MetadataReader.MetadataHolder(this.seekMap);
    // Reads header blocks until one reports completion, replacing the track info after each block.
    while (!readHeader) {
      readHeader = MetadataReader.readMetadataBlock(input, callback);
      this.seekMap = Util.castNonNull(callback.trackInfo);
    }

    Assertions.checkNotNull(this.seekMap);
    // Floor of 6, the same floor IndexSeekMap uses.
    this.frameSize = Math.max(this.seekMap.minFrameSize, 6);
    TrackOutput trackOutput = Util.castNonNull(this.trackOutput);
    trackOutput.format(
        this.seekMap.getFormat(
            this.xingScratch,
            this.firstFrameHeader));
    this.readState = READ_STATE_SEEK_TO_START_OF_AUDIO_FRAME;
  }

  private void skipAncillary(ExtractorInput input)
      throws ParserException, EOFException, InterruptedIOException, AssetSource.ExtractorException, ContentSource.SeekFailedException, HttpSource.BadFrameException, MalformedException, FileSource.UnsupportedException, ResourceSource.IllegalSeekException {
    MetadataReader.skipAncillaryData(input);
    this.readState = READ_STATE_INITIALIZATION;
  }

  private static Extractor[] createExtractors() {
    return new Extractor[] {new Mp3Extractor()};
  }

  private void outputFrame() {
    // Multiplying before dividing keeps precision: 22050 at 44100 gives 500,000.
    long timeUs = this.timestampUs * 1000000L / Util.castNonNull(this.seekMap).sampleRate;

    TrackOutput trackOutput = Util.castNonNull(this.trackOutput);
    // Each frame goes out as one sample sized by bufferedBytes, with the fixed values 1 and 0 and
    // null.
    trackOutput.sampleMetadata(
        timeUs,
        1,
        this.bufferedBytes,
        0,
        null);
  }

  @Override
  public boolean sniff(ExtractorInput input) throws EOFException, InterruptedIOException, AssetSource.ExtractorException, ContentSource.SeekFailedException, HttpSource.BadFrameException, MalformedException, FileSource.UnsupportedException, ResourceSource.IllegalSeekException {
    // The result is the marker check alone; the metadata peek only runs before it.
    MetadataReader.peekMetadata(input, false);
    return MetadataReader.checkMarker(input);
  }

  @Override
  public void init(ExtractorOutput output) {
    this.extractorOutput = output;
    // A single track is created and declared complete right away.
    this.trackOutput = output.track(0, 1);
    output.endTracks();
  }

  @Override
  public void seek(long position, long timeUs) {
    // Position 0 restarts the whole stage sequence. Other positions start a binary seek when one
    // exists; otherwise only the counters and buffer reset.
    if (position == 0L) {
      this.readState = READ_STATE_NONE;
    } else if (this.metadata != null) {
      this.metadata.startSeek(timeUs);
    }
    // A nonzero time forces readSamples to read the starting sample number first.
    this.timestampUs = timeUs != 0 ? -1L : 0;
    this.bufferedBytes = 0;
    // Buffered bytes from before the seek are dropped.
    this.buffer.reset(0);
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition)
      throws ParserException, EOFException, InterruptedIOException, AssetSource.ExtractorException, ContentSource.SeekFailedException, HttpSource.BadFrameException, MalformedException, FileSource.UnsupportedException, ResourceSource.IllegalSeekException {
    // Each call performs one stage and returns 0; only readSamples can return anything else.
    switch (this.readState) {
      case READ_STATE_NONE:
        this.readId3(input);
        return 0;

      case READ_STATE_SYNC:
        this.readInitialBytes(input);
        return 0;

      case READ_STATE_SKIP_ANCILLARY_DATA:
        this.skipAncillary(input);
        return 0;

      case READ_STATE_INITIALIZATION:
        this.readVbrHeader(input);
        return 0;

      case READ_STATE_SEEK_TO_START_OF_AUDIO_FRAME:
        this.initSeekMap(input);
        return 0;

      case READ_STATE_SAMPLE:
        return this.readSamples(input, seekPosition);

      default:
        throw new IllegalStateException();
    }
  }

  @Override
  public void release() {
    // Do nothing
  }

  /**
   * Stage values in the order read steps through them.
   */
  private static final int READ_STATE_NONE = 0;
  private static final int READ_STATE_SYNC = 1;
  private static final int READ_STATE_SKIP_ANCILLARY_DATA = 2;
  private static final int READ_STATE_INITIALIZATION = 3;
  private static final int READ_STATE_SEEK_TO_START_OF_AUDIO_FRAME = 4;
  private static final int READ_STATE_SAMPLE = 5;
}
