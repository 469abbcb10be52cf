// Stand-in for the tick database client: a database in a folder, one file per stream (see TickLoader for the format).
package lansaren.qsrv.hf.tickdb.pub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DXTickDB implements WritableTickDB, AutoCloseable {
    private final Path folder;
    final boolean readOnly;

    DXTickDB(Path folder, boolean readOnly) {
        this.folder = folder;
        this.readOnly = readOnly;
    }

    @Override
    public DXTickStream getStream(String key) {
        Path file = folder.resolve(key + ".stream");
        return Files.isRegularFile(file) ? new DXTickStream(this, key, file) : null;
    }

    /** Creates the stream's (empty) file; it must not exist yet. The stand-in keeps no schema: any message may be stored. */
    public DXTickStream createStream(String key, StreamOptions options) {
        if (readOnly)
            throw new IllegalStateException("The database is open read-only");
        Path file = folder.resolve(key + ".stream");
        try {
            Files.createFile(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create stream " + key, e);
        }
        return new DXTickStream(this, key, file);
    }

    /** The streams' messages from the time on, in time order; types (class names) and symbols filter when not null. */
    public TickCursor select(long time, SelectionOptions options, String[] types, CharSequence[] symbols, DXTickStream... streams) {
        return new TickCursor(time, options, types, symbols, streams);
    }

    /** The database holds nothing open itself; cursors and loaders are closed on their own. */
    @Override
    public void close() {
    }
}
