// Stand-in for the tick database client: reads the selected streams' files, merged in time order.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.data.stream.MessageSource;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.TypeLoader;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Messages of the selected streams from the start time on, in time order (a tie goes to the stream selected first),
 * filtered by type and symbol when those are given. A message older than one already returned (appended late) is
 * skipped unless the options allow late out-of-order messages. At the end of the stored messages a live cursor waits
 * for new ones (polling the files) until it is closed, from any thread, or its thread is interrupted.
 */
public class TickCursor implements MessageSource<InstrumentMessage>, AutoCloseable {
    private static final long POLL_MILLIS = 20;

    private final long from;
    private final SelectionOptions options;
    private final List<String> types;
    private final List<String> symbols;
    private final List<Reader> readers = new ArrayList<>();
    private volatile boolean closed;
    private InstrumentMessage message;
    private long lastTime = Long.MIN_VALUE;

    TickCursor(long from, SelectionOptions options, String[] types, CharSequence[] symbols, DXTickStream... streams) {
        this.from = from;
        this.options = options;
        this.types = types == null ? null : Arrays.asList(types);
        this.symbols = symbols == null ? null : Arrays.stream(symbols).map(String::valueOf).toList();
        try {
            for (DXTickStream stream : streams)
                readers.add(new Reader(FileChannel.open(stream.file)));
        } catch (IOException e) {
            close();
            throw new UncheckedIOException(e);
        }
    }

    /** Moves to the next message; false at the end (a live cursor: once closed). */
    @Override
    public boolean next() {
        while (!poll(Long.MAX_VALUE)) {
            if (!options.live || closed)
                return false;
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                close();
                return false;
            }
        }
        return true;
    }

    /** Moves to the next message stored by now whose time is at most the limit, without waiting (the runner polls so). */
    public synchronized boolean poll(long timeLimit) {
        while (!closed) {
            Reader next = null;
            for (Reader reader : readers)
                if (reader.fill() && (next == null || reader.time < next.time))
                    next = reader;
            if (next == null || next.time > timeLimit)
                return false;
            InstrumentMessage head = next.head;
            next.head = null;
            if (next.time >= lastTime || options.allowLateOutOfOrder) {
                lastTime = Math.max(lastTime, next.time);
                message = head;
                return true;
            }
        }
        return false;
    }

    @Override
    public InstrumentMessage getMessage() {
        return message;
    }

    @Override
    public synchronized void close() {
        closed = true;
        for (Reader reader : readers) {
            try {
                reader.file.close();
            } catch (IOException ignored) {
                // nothing is written through a reader
            }
        }
    }

    private final class Reader {
        final FileChannel file;
        long position;
        InstrumentMessage head;
        long time;

        Reader(FileChannel file) {
            this.file = file;
        }

        /** Reads up to the next selected message unless one is waiting; false when none is stored yet. */
        boolean fill() {
            try {
                while (head == null) {
                    ByteBuffer header = ByteBuffer.allocate(12);
                    if (file.size() - position < 12 || file.read(header, position) < 12)
                        return false;
                    int length = header.flip().getInt();
                    long recordTime = header.getLong();
                    if (file.size() - position - 12 < length)
                        return false;
                    ByteBuffer payload = ByteBuffer.allocate(length);
                    while (payload.hasRemaining())
                        file.read(payload, position + 12 + payload.position());
                    position += 12 + length;
                    if (recordTime < from)
                        continue;
                    InstrumentMessage m = decode(payload.array());
                    if (!m.hasTimeStampMs())
                        m.setTimeStampMs(recordTime);
                    if ((types == null || types.contains(m.getClass().getName()))
                            && (symbols == null || symbols.contains(String.valueOf(m.getSymbol())))) {
                        head = m;
                        time = recordTime;
                    }
                }
                return true;
            } catch (IOException | ClassNotFoundException e) {
                if (closed)
                    return false;
                throw new IllegalStateException("Cannot read stream record: " + e, e);
            }
        }

        private InstrumentMessage decode(byte[] bytes) throws IOException, ClassNotFoundException {
            TypeLoader loader = options.typeLoader;
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    return loader == null ? super.resolveClass(desc) : loader.load(new RecordClassDescriptor(desc.getName()), null);
                }
            }) {
                return (InstrumentMessage) in.readObject();
            }
        }
    }
}
