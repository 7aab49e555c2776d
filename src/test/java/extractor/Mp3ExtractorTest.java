/*
 * Tests an extractor taken from Mp3Extractor.FACTORY against a FLAC resource. Anonymous
 * ExtractorOutput and TrackOutput objects record what the extractor reports into shared fields:
 * the format, the seek map, each sample's time and size, and all sample bytes in one stream. start
 * sniffs, initialises and reads the data to the end. The tests then check four things: frames
 * become timed samples, a seek resumes at the right frame, a header with a bad CRC is not taken as
 * a frame start, and the stream marker and a leading ID3 tag are handled.
 */
package extractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import common.ParserException;
import util.ParsableByteArray;

/** noise.flac: 0.2 s of 8 kHz mono 16-bit noise, 256-sample blocks, no seek table (flac 1.4.2). */
@RunWith(RobolectricTestRunner.class)
// App is not in the build yet; the extractor needs no application of its own.
@Config(application = android.app.Application.class)
public class Mp3ExtractorTest {
    /** "fLaC", STREAMINFO and VORBIS_COMMENT blocks. */
    private static final int METADATA_SIZE = 86;

    private MediaFormat format;
    private SeekMap seekMap;
    /**
     * Each sampleMetadata call appends here. A test that runs the extractor twice clears these
     * lists itself, because JUnit builds one instance per test method, not one per run.
     */
    private final List<Long> times = new ArrayList<>();
    private final List<Integer> sizes = new ArrayList<>();
    /**
     * Sample bytes land here in call order with nothing between them, so the whole stream can be
     * compared with the file's bytes after the metadata.
     */
    private final ByteArrayOutputStream samples = new ByteArrayOutputStream();

    private final TrackOutput track = new TrackOutput() {
        @Override
        public void format(MediaFormat f) {
            format = f;
        }

        @Override
        public void sampleData(ParsableByteArray data, int length) {
            byte[] bytes = new byte[length];
            data.readBytes(bytes, 0, length);
            // Exactly length bytes are taken per call, so the stream grows by the sum of all
            // lengths passed.
            samples.write(bytes, 0, length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, MediaCodec.CryptoInfo cryptoInfo) {
            times.add(timeUs);
            sizes.add(size);
        }
    };

    private final ExtractorOutput output = new ExtractorOutput() {
        @Override
        public TrackOutput track(int id, int type) {
            // Every id and type gets the same TrackOutput, so the tests assume the stream has a
            // single track.
            return track;
        }

        @Override
        public void endTracks() {
        }

        @Override
        public void seekMap(SeekMap map) {
            seekMap = map;
        }
    };

    private static byte[] flac() throws IOException {
        try (InputStream in = Mp3ExtractorTest.class.getResourceAsStream("/extractor/noise.flac")) {
            return in.readAllBytes();
        }
    }

    /** Reads to the end, reopening the input wherever the extractor asks. */
    private static void readAll(Extractor extractor, byte[] data, long position) throws IOException {
        // The extractor fills this in before returning RESULT_SEEK.
        PositionHolder seekPosition = new PositionHolder();
        ExtractorInput input = new ExtractorInput(data, position);
        int result;
        // Any result other than end of input or a seek just reads again. A ParserException from
        // read goes to the caller, which one test relies on.
        while ((result = extractor.read(input, seekPosition)) != Extractor.RESULT_END_OF_INPUT) {
            if (result == Extractor.RESULT_SEEK) {
                // A new input over the same array starts at the requested byte, standing in for
                // reopening the source there.
                input = new ExtractorInput(data, seekPosition.position);
            }
        }
    }

    private Extractor start(byte[] data) throws IOException {
        Extractor extractor = Mp3Extractor.FACTORY.createExtractors()[0];
        // Sniffing uses its own input, so the read below starts afresh at byte 0 whatever the
        // sniff consumed.
        assertTrue(extractor.sniff(new ExtractorInput(data, 0)));
        extractor.init(output);
        readAll(extractor, data, 0);
        return extractor;
    }

    @Test
    public void readsFramesAsTimedSamplesAndSeeksByBinarySearch() throws IOException {
        byte[] data = flac();
        Extractor extractor = start(data);

        assertEquals(8000, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // 1600 samples at 8000 Hz give 200000 µs. In 256-sample frames that is six full frames and
        // a seventh of 64 samples, each starting 32000 µs after the one before.
        assertEquals(200000, format.getLong(MediaFormat.KEY_DURATION));
        assertEquals(200000, seekMap.getDurationUs());
        // One sample per 256-sample frame, the frames whole and in order.
        assertEquals(Arrays.asList(0L, 32000L, 64000L, 96000L, 128000L, 160000L, 192000L), times);
        // Every byte after the 86 metadata bytes arrives as sample data, so frames pass through
        // whole, headers included.
        assertArrayEquals(Arrays.copyOfRange(data, METADATA_SIZE, data.length), samples.toByteArray());

        // 0.1 s is sample 800, in the frame that starts at sample 768.
        times.clear();
        // Reading restarts at point.position after seek is told both that byte offset and its
        // time. The expected times begin at 96000 µs, the frame holding sample 800.
        SeekMap.SeekPoint point = seekMap.getSeekPoint(100000);
        extractor.seek(point.position, point.timeUs);
        readAll(extractor, data, point.position);
        assertEquals(Arrays.asList(96000L, 128000L, 160000L, 192000L), times);
    }

    @Test
    public void headerWithWrongCrcIsNoFrameStart() throws IOException {
        byte[] data = flac();
        start(data);
        // The third frame's header: sync, block size and rate, channels and sample size, frame
        // number 2, then its CRC-8.
        int third = METADATA_SIZE + sizes.get(0) + sizes.get(1);
        // This confirms the offset lands on a header before the header is altered.
        assertEquals(2, data[third + 4]);
        // The sizes are copied because the list is cleared and refilled by the second run.
        List<Integer> whole = new ArrayList<>(sizes);
        // Flipping one bit of the header's CRC-8 byte makes the check fail. flac() reads a fresh
        // copy each time, so other tests are unaffected.
        data[third + 5] ^= 1;
        times.clear();
        sizes.clear();

        start(data);
        // Only 64000 µs disappears. The damaged header is not a frame start, so its bytes are
        // folded into the sample before it.
        assertEquals(Arrays.asList(0L, 32000L, 96000L, 128000L, 160000L, 192000L), times);
        assertEquals(whole.get(1) + whole.get(2), (int) sizes.get(1));
    }

    @Test
    public void streamMarkerDecidesAndLeadingId3TagIsPassed() throws IOException {
        byte[] data = flac();
        byte[] notFlac = Arrays.copyOf(data, data.length);
        // Byte 3 is the marker's final 'C'; the lowercase letter breaks the marker.
        notFlac[3] = 'c';
        Extractor extractor = Mp3Extractor.FACTORY.createExtractors()[0];
        assertFalse(extractor.sniff(new ExtractorInput(notFlac, 0)));
        extractor.init(output);
        // The extractor can still be initialised after a failed sniff, but reading then throws.
        assertThrows(ParserException.class, () -> readAll(extractor, notFlac, 0));

        // An ID3v2.4 tag: a 10-byte header giving a body of 6 bytes (its size in 7-bit digits).
        byte[] tagged = new byte[16 + data.length];
        byte[] tag = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 6};
        System.arraycopy(tag, 0, tagged, 0, tag.length);
        // The file starts after the 10-byte header and 6 zero body bytes, at offset 16.
        System.arraycopy(data, 0, tagged, 16, data.length);
        start(tagged);
        assertEquals(7, times.size());
        // The format carries the whole tag, header included: 10 + 6 = 16 bytes.
        assertEquals(16, format.getByteBuffer("id3").remaining());
    }
}
