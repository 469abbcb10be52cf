// Stand-in for the tick database client: appends messages to a stream's file.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.data.stream.MessageChannel;
import lansaren.qsrv.hf.pub.InstrumentMessageInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.function.LongSupplier;

/**
 * File format: one record per message, appended in one write: int length of the payload, long time (the message's
 * timestamp, or the loader's clock when unset), payload = the message in Java serialization. A reader sees a record
 * only once all of it is there, so a stream can be read while it is appended.
 */
public class TickLoader<T> implements MessageChannel<T> {
    private final FileChannel file;
    private final LongSupplier clock;

    /** A loader of the stream whose unstamped messages take the clock's time (the runner passes its own clock). */
    public TickLoader(DXTickStream stream, LongSupplier clock) {
        stream.checkWritable();
        this.clock = clock;
        try {
            this.file = FileChannel.open(stream.file, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void send(T message) {
        long time = message instanceof InstrumentMessageInfo m && m.hasTimeStampMs() ? m.getTimeStampMs() : clock.getAsLong();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(message);
            }
            ByteBuffer record = ByteBuffer.allocate(12 + bytes.size()).putInt(bytes.size()).putLong(time).put(bytes.toByteArray());
            for (record.flip(); record.hasRemaining(); )
                file.write(record);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
