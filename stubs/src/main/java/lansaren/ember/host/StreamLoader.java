// Stand-in tool (not a product class): fills streams of the tick database stand-in from lines of text.
package lansaren.ember.host;

import com.epam.deltix.dfp.Decimal64Utils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentMessageInfo;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamScope;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.timebase.api.SchemaType;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * {@code StreamLoader <file>...} appends to the streams of the database in {@code -Dtimebase.dir}, one line each:
 * {@code <stream> <time> book|trade <the runner's book or trade arguments>}, the time an ISO instant or {@code now}.
 * A book line stores an L2 snapshot package, a trade line a trade package, as the runner's commands make them;
 * {@code message <class> <property>=<value>...} stores a message of that class, the values (no spaces) set through
 * its setters, e.g. {@code symbol=SYSTEM value={"type":"security_request"}}.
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
                    InstrumentMessage message = command[0].equals("message") ? message(command) : packageOf(command);
                    message.setTimeStampMs(w[1].equals("now") ? System.currentTimeMillis() : Instant.parse(w[1]).toEpochMilli());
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

    private static PackageHeader packageOf(String[] command) {
        PackageHeader message = new PackageHeader();
        message.setSymbol(command[1]);
        message.setPackageType(command[0].equals("book") ? PackageType.VERTICAL_SNAPSHOT : PackageType.INCREMENTAL_UPDATE);
        message.setEntries(command[0].equals("book") ? AlgorithmHost.book(command) : command[0].equals("trade")
                ? AlgorithmHost.trade(command) : null);
        if (!message.hasEntries())
            throw new IllegalArgumentException("expected book, trade or message");
        return message;
    }

    /**
     * {@code message <class> <property>=<value>...}: a message of that class, the values set through its setters;
     * {@code <property>:=<json>} sets a JSON value (e.g. a list of objects). Fields of schema type ALPHANUMERIC or
     * DECIMAL64 take text (e.g. "KRAKEN", "0.5").
     */
    private static InstrumentMessage message(String[] command) {
        ObjectMapper mapper = new ObjectMapper().setAnnotationIntrospector(new SchemaTypes());
        Map<String, Object> properties = new HashMap<>();
        for (int i = 2; i < command.length; i++) {
            String[] property = command[i].split("=", 2);
            try {
                properties.put(property[0].replaceFirst(":$", ""), property[0].endsWith(":") ? mapper.readTree(property[1]) : property[1]);
            } catch (IOException e) {
                throw new IllegalArgumentException("not JSON: " + property[1]);
            }
        }
        try {
            return (InstrumentMessage) mapper.convertValue(properties, Class.forName(command[1]));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + command[1]);
        }
    }

    /** Reads the fields that the schema encodes as ALPHANUMERIC or DECIMAL64 from their text. */
    private static final class SchemaTypes extends JacksonAnnotationIntrospector {
        @Override
        public Object findDeserializer(Annotated member) {
            SchemaType type = member.getAnnotation(SchemaType.class);
            String encoding = type == null ? "" : type.encoding();
            return encoding.startsWith("ALPHANUMERIC") || encoding.startsWith("DECIMAL64") ? new JsonDeserializer<Long>() {
                @Override
                public Long deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                    String text = parser.getValueAsString();
                    return encoding.startsWith("DECIMAL64") ? Decimal64Utils.parse(text) : AlphanumericCodec.encode(text);
                }
            } : super.findDeserializer(member);
        }
    }
}
