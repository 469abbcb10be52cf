// Stand-in for the maker's I/O library: an I/O failure thrown unchecked (e.g. by an output channel).
package lansaren.util.io;

import java.io.IOException;

public class UncheckedIOException extends RuntimeException {
    public UncheckedIOException(IOException cause) {
        super(cause);
    }
}
