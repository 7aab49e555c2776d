package common;

import java.io.IOException;

/** Stand-in for the media library's ParserException: the input is not a well-formed stream. */
public class ParserException extends IOException {
    public ParserException(String message) {
        super(message);
    }
}
