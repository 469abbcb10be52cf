// Stand-in tool (not a product class): fills streams of the tick database stand-in from lines of text.
package lansaren.ember.host;

import lansaren.qsrv.hf.pub.InstrumentMessageInfo;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamScope;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * {@code StreamLoader <file>...} appends to the streams of the database in {@code -Dtimebase.dir}, one line each:
 * {@code <stream> <time> book|trade <the runner's book or trade arguments>}, the time an ISO instant or {@code now}.
 * A book line stores an L2 snapshot package, a trade line a trade package, as the runner's commands make them.
 * A line holding a stream name alone creates that stream, empty, if absent; {@code #} starts a comment.
 * {@code StreamLoader --print <stream>...} prints the streams' messages in time order.
 */
public final class StreamLoader {
    private StreamLoader() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--print")) {
            print(Arrays.copyOfRange(args, 1, args.length));
            return;
        }
        for (String file : args)
            load(Files.readString(Path.of(file)));
    }

    private static void print(String... streams) {
        try (DXTickDB db = TickDBFactory.openFromUrl("dxtick://localhost:8011", true);
             TickCursor cursor = db.select(Long.MIN_VALUE, new SelectionOptions(false, false), null, null,
                     Arrays.stream(streams).map(db::getStream).toArray(DXTickStream[]::new))) {
            while (cursor.next())
                System.out.println(cursor.getMessage());
        }
    }

    public static void load(String text) {
        Map<String, TickLoader<InstrumentMessageInfo>> loaders = new HashMap<>();
        try (DXTickDB db = TickDBFactory.openFromUrl("dxtick://localhost:8011", false)) {
            String[] lines = text.split("\\R");
            for (int i = 0; i < lines.length; i++) {
                String[] w = lines[i].trim().split("\\s+");
                if (w[0].isEmpty() || w[0].startsWith("#"))
                    continue;
                DXTickStream stream = db.getStream(w[0]);
                if (stream == null)
                    stream = db.createStream(w[0], new StreamOptions(StreamScope.DURABLE, w[0], null, 1));
                if (w.length == 1)
                    continue;
                try {
                    String[] command = Arrays.copyOfRange(w, 2, w.length);
                    PackageHeader message = new PackageHeader();
                    message.setTimeStampMs(w[1].equals("now") ? System.currentTimeMillis() : Instant.parse(w[1]).toEpochMilli());
                    message.setSymbol(command[1]);
                    message.setPackageType(command[0].equals("book") ? PackageType.VERTICAL_SNAPSHOT : PackageType.INCREMENTAL_UPDATE);
                    message.setEntries(command[0].equals("book") ? AlgorithmHost.book(command) : command[0].equals("trade")
                            ? AlgorithmHost.trade(command) : null);
                    if (!message.hasEntries())
                        throw new IllegalArgumentException("expected book or trade");
                    if (!loaders.containsKey(w[0]))
                        loaders.put(w[0], stream.createLoader());
                    loaders.get(w[0]).send(message);
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("Line " + (i + 1) + " (" + lines[i].trim() + "): " + e.getMessage(), e);
                }
            }
        } finally {
            loaders.values().forEach(TickLoader::close);
        }
    }
}
