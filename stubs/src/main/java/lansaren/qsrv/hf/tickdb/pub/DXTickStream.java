// Stand-in for the tick database client: a stream stored in one file of the database folder.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.pub.InstrumentMessageInfo;

import java.nio.file.Path;

public class DXTickStream implements TickStream {
    private final DXTickDB db;
    private final String key;
    final Path file;

    DXTickStream(DXTickDB db, String key, Path file) {
        this.db = db;
        this.key = key;
        this.file = file;
    }

    /** Appends messages; one without a timestamp is stamped with the current time. */
    public TickLoader<InstrumentMessageInfo> createLoader() {
        return new TickLoader<>(this, System::currentTimeMillis);
    }

    public TickCursor select(long time, SelectionOptions options, String[] types, CharSequence[] symbols) {
        return db.select(time, options, types, symbols, this);
    }

    void checkWritable() {
        if (db.readOnly)
            throw new IllegalStateException("The database is open read-only: cannot write stream " + key);
    }

    @Override
    public String toString() {
        return key;
    }
}
