package datasource;

import java.io.IOException;

/** Stand-in for the media library's data source I/O failure named on callers' throws clauses. */
public final class MalformedException extends IOException {
    public MalformedException(String message) {
        super(message);
    }
}
