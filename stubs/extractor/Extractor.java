package extractor;

import java.io.IOException;

/**
 * Stand-in for the media library's Extractor: pulls a container apart into a track's format and
 * samples. read() answers RESULT_CONTINUE, RESULT_END_OF_INPUT, or RESULT_SEEK when the caller
 * must reopen the input at the PositionHolder's position and call read() again.
 */
public interface Extractor {
    int RESULT_CONTINUE = 0;
    int RESULT_SEEK = 1;
    int RESULT_END_OF_INPUT = -1;

    boolean sniff(ExtractorInput input) throws IOException;

    void init(ExtractorOutput output);

    int read(ExtractorInput input, PositionHolder seekPosition) throws IOException;

    /** position: where the input was reopened; timeUs: the time sought. */
    void seek(long position, long timeUs);

    void release();
}
