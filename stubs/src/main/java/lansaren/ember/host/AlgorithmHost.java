// Stand-in for the execution server: runs the configured algorithms on a script of client orders and venue events.
package lansaren.ember.host;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import lansaren.anvil.message.MutableNodeStatusEvent;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.service.AbstractService;
import lansaren.anvil.service.ShutdownResponseHandler;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.anvil.util.timer.Timer;
import lansaren.ember.message.smd.CurrencyType;
import lansaren.ember.message.smd.CurrencyUpdate;
import lansaren.ember.message.smd.CustomInstrumentUpdate;
import lansaren.ember.message.smd.FutureUpdate;
import lansaren.ember.message.smd.InstrumentAttribute;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.smd.MutableCurrencyUpdate;
import lansaren.ember.message.smd.MutableCustomInstrumentUpdate;
import lansaren.ember.message.smd.MutableFutureUpdate;
import lansaren.ember.message.smd.MutableInstrumentAttribute;
import lansaren.ember.message.smd.MutableInstrumentUpdate;
import lansaren.ember.message.risk.KillSwitchAction;
import lansaren.ember.message.risk.MutableKillSwitchEvent;
import lansaren.ember.message.trade.*;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.InstrumentUpdateHandler;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.SessionEventHandler;
import lansaren.ember.service.algorithm.AbstractAlgorithmBase;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.AlgorithmFactory;
import lansaren.ember.service.algorithm.ErrorThrottlerManager;
import lansaren.ember.service.algorithm.MarketSubscription;
import lansaren.ember.service.algorithm.util.OrderAttributesParser;
import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.ember.service.price.api.CurrencyConversionService;
import lansaren.ember.util.CustomAttributeListBuilder;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.data.stream.MessageChannel;
import lansaren.data.stream.MessageSource;
import lansaren.ember.service.algorithm.SourcePoller;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.LoadingOptions;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamScope;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.qsrv.hf.tickdb.pub.topic.settings.TopicSettings;
import lansaren.securitymaster.InstrumentMetadataProvider;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.ObjectArrayList;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * {@code AlgorithmHost <config.json> <script.txt>} prints one line per message an algorithm sends (to a venue,
 * another algorithm or a client): the message's toString. Logs go to standard error.
 * <p>
 * Routing: a request whose destination is a configured algorithm goes to it, any other to the simulated venue,
 * which acknowledges new, cancel and replace requests at once and fills only on the script's {@code fill}; an
 * event goes to the algorithm it is addressed to, or to a client (printed only). Messages are delivered in the
 * order sent, after the sender's callback returns. Timers fire in time order; the clock stands at each job's time.
 * Script orders come from source {@code CLIENT}; the first algorithm receives them unless {@code dest=} says
 * otherwise. Child orders are named by the algorithms ("parentOrderId-n"); {@code last} is the latest child
 * request the venue received.
 */
public final class AlgorithmHost {
    /**
     * Source id stamped on every script request by options and cancelOrder. Context's constructor
     * refuses an algorithm with this id, so events an algorithm addresses back to CLIENT match no
     * algorithm in deliver and are only printed by Oms.
     */
    static final long CLIENT = AlphanumericCodec.encode("CLIENT");
    /**
     * Source id the venue puts on its events when the order it answers carries no destination id;
     * otherwise the event comes from the destination the order was sent to.
     */
    static final long VENUE = AlphanumericCodec.encode("VENUE");
    /**
     * Used only for debug traces of market packages and venue events; algorithms get their own
     * named loggers from Context.getLogger.
     */
    private static final Log LOG = LogFactory.getLog(AlgorithmHost.class);

    /**
     * Receives every output line: messages printed by Oms, channel sends, session events raised by
     * algorithms, shutdown responses and the counters command.
     */
    private final Consumer<String> out;
    // settings go through public setters only (util.ExchangeInfo has a private setter overload)
    private final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules().setAnnotationIntrospector(new Settings())
            .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY);
    /**
     * One timer shared by all contexts through getTimer. advanceTo reads its earliest due time
     * with nextTime, and settle calls fireNext(now) once per cycle, counting a true result as
     * work.
     */
    private final HostTimer timer = new HostTimer();
    /**
     * Simulated time read from the now field, so it moves only when run sets the starting time,
     * when advanceTo steps through timers, or when a time or advance command ends.
     */
    private final EpochClock clock = () -> this.now;
    /**
     * FIFO of pending callbacks. Senders only enqueue and settle drains, which keeps the order of
     * sending and makes every delivery run after the sender's own callback has returned, so no
     * handler is re-entered from inside itself.
     */
    private final ArrayDeque<Runnable> deliveries = new ArrayDeque<>();
    /**
     * Keyed by the AlphanumericCodec id of the name; insertion order is config order, and the
     * first key is the default target of new orders, status and shutdown.
     */
    private final Map<Long, Algorithm> algorithms = new LinkedHashMap<>();
    /**
     * Symbol text to type, used to stamp new script orders; a symbol not in the config gives a
     * null type.
     */
    private final Map<String, InstrumentType> instrumentTypes = new HashMap<>();
    /**
     * Every configured instrument update in config order, replayed by each context's instrument
     * snapshot.
     */
    private final List<InstrumentUpdate> instruments = new ArrayList<>();
    /**
     * Script orders by id, replacements under their new id; entries are not removed, so cancel and
     * replace still find an id after it was replaced or cancelled and copy its destination, symbol
     * and side.
     */
    private final Map<String, MutableOrderNewRequest> clientOrders = new HashMap<>();
    private final Venue venue = new Venue();
    /**
     * Same order as algorithms; settle polls each context's market subscription.
     */
    private final List<Context> contexts = new ArrayList<>();
    /**
     * Keyed by counter name in creation order, which is the order the counters command prints them
     * in.
     */
    private final Map<String, Counter> counters = new LinkedHashMap<>();
    private ExchangeFeesProvider fees;
    private InstrumentMetadataProvider securityMaster;
    private CurrencyConversionService pricing;
    /**
     * A missing key gives a missing node here, and path on that gives another missing node whose
     * textValue is null, so getTraderGroup then answers null for every trader.
     */
    private JsonNode traderGroups;
    /**
     * Epoch milliseconds; 0 unless the script's first meaningful line is a time command.
     */
    private long now;

    /**
     * Instances are made only by run, one per script, so all state belongs to a single run.
     */
    private AlgorithmHost(Consumer<String> out) {
        this.out = out;
    }

    /**
     * Exits with status 2 on a wrong argument count; otherwise each output line goes to standard
     * output as soon as it is produced.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: AlgorithmHost <config.json> <script.txt>");
            System.exit(2);
        }
        run(Files.readString(Path.of(args[0])), Files.readString(Path.of(args[1])), System.out::println);
    }

    /** Runs the script on the configuration; returns the output lines. */
    public static List<String> run(String config, String script) {
        List<String> lines = new ArrayList<>();
        run(config, script, lines::add);
        return lines;
    }

    public static void run(String config, String script, Consumer<String> out) {
        AlgorithmHost host = new AlgorithmHost(out);
        // \R matches any line break, so scripts with \n or \r\n endings split the same way.
        String[] lines = script.split("\\R");
        // a script that begins with "time" starts the clock there, so what the algorithms schedule as they start falls in it
        for (String line : lines) {
            // An empty line splits to a single empty word, which is why the first word is tested
            // for emptiness rather than the array's length.
            String[] words = line.trim().split("\\s+");
            // Only the first line that is neither blank nor a comment is looked at: the loop
            // breaks there whether or not it is a time command. A later time command instead moves
            // the clock through advanceTo, firing timers on the way.
            if (!words[0].isEmpty() && !words[0].startsWith("#")) {
                if (words[0].equals("time"))
                    host.now = Instant.parse(words[1]).toEpochMilli();
                break;
            }
        }
        // Any failure while reading the JSON, loading factory classes, or creating or opening
        // algorithms surfaces as IllegalArgumentException carrying the cause's message.
        try {
            host.start(host.mapper.readTree(config));
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad configuration: " + e.getMessage(), e);
        }
        // Lines are counted from 1 with blank and comment lines included, so the number in an
        // error message matches the script file.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            try {
                // The raw trimmed line is passed along so commands such as reject and cancelled
                // can take their free-text reason with its inner spaces.
                host.execute(line.split("\\s+"), line);
            } catch (RuntimeException e) {
                // Only runtime failures are wrapped; the first failing line ends the run, and
                // output produced so far stays with the consumer.
                throw new IllegalArgumentException("Script line " + (i + 1) + " (" + line + "): " + e.getMessage(), e);
            }
        }
    }

    // ---- configuration

    private void start(JsonNode config) throws Exception {
        // Default subscription for algorithms whose own entry has none; null when the config has
        // neither.
        MarketSubscription subscription = config.has("subscription")
                ? mapper.treeToValue(config.get("subscription"), MarketSubscription.class) : null;
        fees = HostConfig.fees(config);
        securityMaster = HostConfig.venues(config);
        pricing = HostConfig.rates(config);
        traderGroups = config.path("traderGroups");
        List<Algorithm> leaders = new ArrayList<>();
        // A config without "algorithms" iterates nothing here and then fails with "no algorithms".
        for (JsonNode node : config.path("algorithms")) {
            // A missing name gives a NullPointerException, reported as a bad configuration.
            String name = node.get("name").asText();
            // The factory class needs a no-argument constructor; it is configured before the
            // algorithm is created from it.
            AlgorithmFactory factory = (AlgorithmFactory) Class.forName(node.get("factory").asText())
                    .getDeclaredConstructor().newInstance();
            // Settings are written onto the factory through its public setters only, with Settings
            // deciding which values are decoded as decimals or alphanumerics.
            if (node.has("settings"))
                mapper.readerForUpdating(factory).readValue(node.get("settings"));
            // The Context constructor validates the name before create runs, but context.algorithm
            // is set only after create returns; handlers that read it, such as the session event
            // handler, do so when called, not when obtained.
            Context context = new Context(name, node.has("subscription")
                    ? mapper.treeToValue(node.get("subscription"), MarketSubscription.class) : subscription);
            Algorithm algorithm = factory.create(context);
            context.algorithm = algorithm;
            contexts.add(context);
            // asBoolean(default) gives the default when "leader" is absent, and algorithms is
            // still empty only for the first entry, because put comes later. So with three entries
            // and no leader keys only the first gets LEADER; "leader": true on the others adds
            // them.
            if (node.path("leader").asBoolean(algorithms.isEmpty()))
                leaders.add(algorithm);
            // Put after the Context check, so a repeated name fails in that constructor instead of
            // replacing the earlier algorithm.
            algorithms.put(context.id, algorithm);
        }
        if (algorithms.isEmpty())
            throw new IllegalArgumentException("no algorithms");
        // Every algorithm is opened before any instrument or status reaches it.
        for (Algorithm algorithm : algorithms.values())
            algorithm.open();
        // Instruments go straight to the handlers, not through deliveries, in config order.
        for (JsonNode node : config.path("instruments"))
            addInstrument(node);
        // One event object is shared by all leaders.
        MutableNodeStatusEvent leader = new MutableNodeStatusEvent();
        leader.setNodeStatus(NodeStatus.LEADER);
        for (Algorithm algorithm : leaders)
            algorithm.onNodeStatusEvent(leader);
        // Runs everything the start-up queued or scheduled at the starting time before the first
        // script command.
        settle();
    }

    /** Sends the instrument's security metadata to every algorithm, as the update of its type. */
    private void addInstrument(JsonNode node) {
        InstrumentUpdate update = instrument(node);
        // A repeated symbol overwrites the type here while both updates stay in instruments and
        // both reach the algorithms.
        instrumentTypes.put(update.getSymbol().toString(), update.getInstrumentType());
        instruments.add(update);
        // Called directly, so each algorithm has seen the update before addInstrument returns.
        for (Algorithm algorithm : algorithms.values())
            send(update, algorithm);
    }

    /** An entry of the config's "instruments". */
    static InstrumentUpdate instrument(JsonNode node) {
        // A missing symbol gives a NullPointerException, reported as a bad configuration.
        String symbol = node.get("symbol").asText();
        // The type defaults to CUSTOM; a name not in InstrumentType throws from valueOf.
        InstrumentType type = InstrumentType.valueOf(node.path("type").asText("CUSTOM"));
        // FX gives a currency update, FUTURE a future update and any other type a custom
        // instrument update; send picks the handler method by this class.
        MutableInstrumentUpdate update = type == InstrumentType.FX ? new MutableCurrencyUpdate()
                : type == InstrumentType.FUTURE ? new MutableFutureUpdate() : new MutableCustomInstrumentUpdate();
        update.setSymbol(symbol);
        update.setInstrumentType(type);
        // asText turns a JSON number into its text, so "0.01" and 0.01 parse the same.
        if (node.has("tick"))
            update.setTick(Decimal64Utils.parse(node.get("tick").asText()));
        // Encoded with AlphanumericCodec; "USD" takes the 6-bit form since it is short and upper
        // case.
        if (node.has("currency"))
            update.setCurrency(AlphanumericCodec.encode(node.get("currency").asText()));
        // baseCurrency and currencyType are ignored for types other than FX, whose updates are not
        // currency updates.
        if (node.has("baseCurrency") && update instanceof MutableCurrencyUpdate)
            ((MutableCurrencyUpdate) update).setBaseCurrency(AlphanumericCodec.encode(node.get("baseCurrency").asText()));
        if (node.has("currencyType") && update instanceof MutableCurrencyUpdate)
            ((MutableCurrencyUpdate) update).setCurrencyType(CurrencyType.valueOf(node.get("currencyType").asText()));
        if (node.has("exchange"))
            update.setExchange(node.get("exchange").asText());
        ObjectArrayList<InstrumentAttribute> attributes = new ObjectArrayList<>();
        // These two top-level keys become attributes ahead of the entries of "attributes", each
        // value as text.
        for (String key : new String[]{"minOrderSize", "orderSizePrecision"})
            if (node.has(key))
                attributes.add(attribute(key, node.get(key).asText()));
        // Entries of "attributes" follow in JSON order; a missing object iterates nothing and
        // non-text values are stored as their text.
        for (Iterator<Map.Entry<String, JsonNode>> it = node.path("attributes").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            attributes.add(attribute(entry.getKey(), entry.getValue().asText()));
        }
        // With no attributes the update keeps none instead of an empty list.
        if (!attributes.isEmpty())
            update.setAttributes(attributes);
        return update;
    }

    /**
     * Mirrors the classes made by instrument; an update of any other class is cast to
     * CustomInstrumentUpdate and fails with ClassCastException unless it is one.
     */
    static void send(InstrumentUpdate update, InstrumentUpdateHandler handler) {
        if (update instanceof CurrencyUpdate)
            handler.onCurrencyUpdate((CurrencyUpdate) update);
        else if (update instanceof FutureUpdate)
            handler.onFutureUpdate((FutureUpdate) update);
        else
            handler.onCustomInstrumentUpdate((CustomInstrumentUpdate) update);
    }

    /**
     * Settings marked @Decimal are read as decimals from text or numbers ("0.05" or 0.05), those marked @Alphanumeric
     * as text encoded with AlphanumericCodec ("ECN"). The mark may be on the setter or on the field it sets.
     */
    private static final class Settings extends JacksonAnnotationIntrospector {
        /**
         * Jackson asks this for each member it binds; a non-null answer replaces the default
         * deserializer for that member.
         */
        @Override
        public Object findDeserializer(Annotated member) {
            // Tested first, so a member marked both ways is read as a decimal.
            boolean decimal = marked(member, Decimal.class);
            // getValueAsString gives the text of a string and the textual form of a number, so
            // 0.05 and "0.05" yield the same decimal. Text AlphanumericCodec cannot encode, such
            // as nine or more characters including lower case, becomes Long.MIN_VALUE instead of
            // failing.
            return decimal || marked(member, Alphanumeric.class) ? new JsonDeserializer<Long>() {
                @Override
                public Long deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                    String text = parser.getValueAsString();
                    return decimal ? Decimal64Utils.parse(text) : AlphanumericCodec.encode(text);
                }
            } : super.findDeserializer(member);
        }

        /**
         * Besides the member's own annotation, the field named after a setter is checked, so a
         * mark on either is enough.
         */
        private static boolean marked(Annotated member, Class<? extends Annotation> mark) {
            if (member.hasAnnotation(mark))
                return true;
            // Only one-argument methods named set... qualify; anything else without its own mark
            // is unmarked.
            if (!(member instanceof AnnotatedMethod setter) || setter.getParameterCount() != 1 || !setter.getName().startsWith("set"))
                return false;
            // "setMinSize" becomes "minSize": the fourth character is lower-cased and the rest
            // kept.
            String field = Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4);
            try {
                // getDeclaredField looks only in the setter's declaring class, so a field of that
                // name declared in a superclass is not found and counts as unmarked.
                return setter.getDeclaringClass().getDeclaredField(field).isAnnotationPresent(mark);
            } catch (NoSuchFieldException e) {
                return false;
            }
        }
    }

    private static InstrumentAttribute attribute(String key, String value) {
        MutableInstrumentAttribute attribute = new MutableInstrumentAttribute();
        attribute.setKey(key);
        attribute.setValue(value);
        return attribute;
    }

    // ---- the script

    private void execute(String[] words, String line) {
        // Each branch only builds and queues or routes messages; settle below runs their effects
        // before the next script line.
        switch (words[0]) {
            case "time":
                // A time earlier than now moves the clock back without firing anything; see
                // advanceTo.
                advanceTo(Instant.parse(words[1]).toEpochMilli());
                break;
            case "advance":
                // The duration text is parsed by OrderAttributesParser and added to now, so timers
                // due within the step fire in order.
                advanceTo(now + OrderAttributesParser.parseDuration(0, words[1]));
                break;
            case "new":
                newOrder(words);
                break;
            case "cancel":
                cancelOrder(words);
                break;
            case "replace":
                replaceOrder(words);
                break;
            case "fill":
                // fill id quantity price: the third word is the quantity and the fourth the price,
                // matching Venue.fill's parameters; "last" names the latest venue order.
                venue.fill(words[1], Decimal64Utils.parse(words[2]), Decimal64Utils.parse(words[3]));
                break;
            case "reject":
                // The reason is the rest of the line after "reject id", or null when the line ends
                // there; the same holds for cancelled.
                venue.end(words[1], new MutableOrderRejectEvent(), rest(line, 2));
                break;
            case "cancelled":
                venue.end(words[1], new MutableOrderCancelEvent(), rest(line, 2));
                break;
            case "shutdown":
                shutdown(words);
                break;
            case "book":
                // A book line becomes a vertical snapshot package, a trade line an incremental
                // update.
                market(words[1], PackageType.VERTICAL_SNAPSHOT, book(words));
                break;
            case "trade":
                market(words[1], PackageType.INCREMENTAL_UPDATE, trade(words));
                break;
            case "status":
                status(words);
                break;
            case "session":
                session(words);
                break;
            case "killswitch":
                killSwitch(words);
                break;
            case "counters":
                // Printed at once rather than queued, so they show values as of the end of the
                // previous line's settle.
                counters.values().forEach(counter -> out.accept(counter.toString()));
                break;
            default:
                // Reported by run together with the script line.
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
        // Drains queued deliveries and due timers so each command's effects are complete before
        // the next line.
        settle();
    }

    /** status LEADER|FOLLOWER|BOOTSTRAP [algorithm]: a node status event to the algorithm, by default the first. */
    private void status(String[] w) {
        // status is called directly rather than queued, so it runs before anything already waiting
        // in deliveries, and only the named algorithm receives it.
        MutableNodeStatusEvent event = new MutableNodeStatusEvent();
        event.setNodeStatus(NodeStatus.valueOf(w[1]));
        // A given name is encoded to look up its id; without one the first configured algorithm is
        // used.
        algorithms.get(w.length > 2 ? AlphanumericCodec.encode(w[2]) : algorithms.keySet().iterator().next()).onNodeStatusEvent(event);
    }

    /** session exchange CONNECTED|DISCONNECTED: the session status of a venue, from that venue, to every algorithm. */
    private void session(String[] w) {
        // One event object is queued for every algorithm; its source is the encoded venue name and
        // it is stamped with the current clock.
        MutableSessionStatusEvent event = new MutableSessionStatusEvent();
        event.setSourceId(AlphanumericCodec.encode(w[1]));
        event.setStatus(SessionStatus.valueOf(w[2]));
        event.setTimestamp(now);
        for (Algorithm algorithm : algorithms.values())
            deliveries.add(() -> algorithm.onSessionStatusEvent(event));
    }

    /** killswitch HALT|RESUME [projectionPath]: a kill switch event (empty path: everything) to every algorithm. */
    private void killSwitch(String[] w) {
        // One shared event is queued for all algorithms, in config order.
        MutableKillSwitchEvent event = new MutableKillSwitchEvent();
        event.setAction(KillSwitchAction.valueOf(w[1]));
        event.setProjectionPath(w.length > 2 ? w[2] : "");
        for (Algorithm algorithm : algorithms.values())
            deliveries.add(() -> algorithm.onKillSwitchEvent(event));
    }

    /** book symbol exchange bid price@size[,...] ask price@size[,...]: the exchange's levels, best first (none: a reset). */
    static ObjectArrayList<BaseEntryInfo> book(String[] w) {
        // Words from the fourth on are parsed: "book XYZ ECN bid 10@5,9.9@3 ask 10.1@2" gives bid
        // 10 size 5 at level 0, bid 9.9 size 3 at level 1 and ask 10.1 size 2 at level 0, all with
        // exchange ECN.
        ObjectArrayList<BaseEntryInfo> entries = new ObjectArrayList<>();
        QuoteSide side = null;
        int level = 0;
        for (int i = 3; i < w.length; i++) {
            // Side words are case-insensitive and restart the level count, so each side numbers
            // its levels from 0.
            if (w[i].equalsIgnoreCase("bid") || w[i].equalsIgnoreCase("ask")) {
                side = QuoteSide.valueOf(w[i].toUpperCase());
                level = 0;
                continue;
            }
            for (String quote : w[i].split(",")) {
                String[] ps = quote.split("@");
                // A quote before any side word, or one without exactly one '@' such as "10" or
                // "10@5@1", is rejected.
                if (side == null || ps.length != 2)
                    throw new IllegalArgumentException("expected bid|ask price@size[,...]: " + w[i]);
                L2EntryNew entry = new L2EntryNew();
                entry.setExchangeId(AlphanumericCodec.encode(w[2]));
                entry.setLevel(level++);
                entry.setSide(side);
                entry.setPrice(Decimal64Utils.parse(ps[0]));
                entry.setSize(Decimal64Utils.parse(ps[1]));
                entries.add(entry);
            }
        }
        // A line with no quotes, "book XYZ ECN", yields a single reset entry for the exchange
        // instead of an empty package.
        if (entries.isEmpty()) {
            BookResetEntry reset = new BookResetEntry();
            reset.setExchangeId(AlphanumericCodec.encode(w[2]));
            entries.add(reset);
        }
        return entries;
    }

    /** trade symbol exchange price size [BUY|SELL] (the aggressor's side). */
    static ObjectArrayList<BaseEntryInfo> trade(String[] w) {
        // trade symbol exchange price size: the price is the fourth word and the size the fifth.
        TradeEntry entry = new TradeEntry();
        entry.setExchangeId(AlphanumericCodec.encode(w[2]));
        entry.setPrice(Decimal64Utils.parse(w[3]));
        entry.setSize(Decimal64Utils.parse(w[4]));
        // Without a side the entry leaves it unset; valueOf is case-sensitive, so "buy" throws.
        if (w.length > 5)
            entry.setSide(AggressorSide.valueOf(w[5]));
        ObjectArrayList<BaseEntryInfo> entries = new ObjectArrayList<>();
        entries.add(entry);
        return entries;
    }

    /** Queues a package of the entries for the symbol, stamped now, to every algorithm's onMarketMessage. */
    private void market(String symbol, PackageType type, ObjectArrayList<BaseEntryInfo> entries) {
        // One package object is shared by every algorithm it is queued for.
        PackageHeader message = new PackageHeader();
        message.setSymbol(symbol);
        message.setTimeStampMs(now);
        message.setPackageType(type);
        message.setEntries(entries);
        LOG.debug("market: %s").with(message);
        for (Algorithm algorithm : algorithms.values())
            deliveries.add(() -> algorithm.onMarketMessage(message));
    }

    /** shutdown [algorithm]: a shutdown request to the algorithm (the first one by default). */
    private void shutdown(String[] w) {
        // An unknown name gives null from the map and is reported as an unknown algorithm.
        Algorithm algorithm = algorithms.get(w.length > 1 ? AlphanumericCodec.encode(w[1]) : algorithms.keySet().iterator().next());
        if (algorithm == null)
            throw new IllegalArgumentException("unknown algorithm " + w[1]);
        // The request carries no data; an empty anonymous class is enough to satisfy the
        // interface.
        ShutdownRequest request = new ShutdownRequest() {
        };
        // Queued, so the algorithm sees the request only once settle runs; its response is printed
        // by the context's shutdown response handler.
        deliveries.add(() -> algorithm.onShutdownRequest(request));
    }

    /** The text after the first n words, or null. */
    private static String rest(String line, int n) {
        // The limit of n + 1 keeps the remainder whole: rest("reject last too big", 2) gives "too
        // big", and rest("reject last", 2) gives null.
        String[] parts = line.split("\\s+", n + 1);
        return parts.length > n ? parts[n] : null;
    }

    /**
     * Moving back only resets the clock; moving forward steps through each due timer in time order
     * and settles at its time, so the algorithms see the clock at the job's time, not at the
     * target.
     */
    private void advanceTo(long time) {
        if (time < now) {
            now = time;
            return;
        }
        // Example: now 1000, jobs at 1500 and 2500, advanceTo(2000): the clock goes to 1500 and
        // settles, which fires that job; the next due time 2500 is past 2000, so the loop ends and
        // the clock becomes 2000. The loop depends on settle firing the due job so nextTime moves
        // on.
        for (long next; (next = timer.nextTime()) <= time; ) {
            // Max keeps the clock from going back: a job whose time is already past fires at the
            // current time.
            now = Math.max(now, next);
            settle();
        }
        now = time;
    }

    /** new id BUY|SELL qty symbol [type=] [price=] [stop=] [tif=] [expire=<ISO instant>] [display=] [dest=] [trader=] [attr.tag=value]... */
    private void newOrder(String[] w) {
        // new id side quantity symbol: options start at the sixth word.
        MutableOrderNewRequest request = new MutableOrderNewRequest();
        request.setOrderId(w[1]);
        // Side and order type names are case-sensitive enum names.
        request.setSide(Side.valueOf(w[2]));
        request.setQuantity(Decimal64Utils.parse(w[3]));
        request.setSymbol(w[4]);
        request.setInstrumentType(instrumentTypes.get(w[4]));
        // Set before options so dest= can override it; a dest that is not an algorithm sends the
        // order to the venue.
        request.setDestinationId(algorithms.keySet().iterator().next());
        options(request, w, 5);
        // Example: "new o1 BUY 100 XYZ price=10" becomes LIMIT, "new o2 SELL 5 XYZ" MARKET; an
        // explicit type= is kept as given.
        if (!request.hasOrderType())
            request.setOrderType(request.hasLimitPrice() ? OrderType.LIMIT : OrderType.MARKET);
        // Stored before delivery under the script's id, so a reused id replaces the earlier entry.
        clientOrders.put(w[1], request);
        deliver(request.getDestinationId(), a -> a.onNewOrderRequest(request), () -> venue.onNewOrderRequest(request));
    }

    /** cancel id [reason] */
    private void cancelOrder(String[] w) {
        // The order must be in clientOrders, which keeps every id the script used, open or not.
        MutableOrderNewRequest order = clientOrder(w[1]);
        MutableOrderCancelRequest request = new MutableOrderCancelRequest();
        request.setOrderId(w[1]);
        request.setSourceId(CLIENT);
        // Sent to wherever the original went, an algorithm or the venue.
        request.setDestinationId(order.getDestinationId());
        request.setSymbol(order.getSymbol());
        request.setSide(order.getSide());
        // The reason is every word after the id joined by single spaces, so runs of whitespace
        // collapse.
        if (w.length > 2)
            request.setReason(String.join(" ", List.of(w).subList(2, w.length)));
        request.setTimestamp(now);
        deliver(request.getDestinationId(), a -> a.onCancelOrderRequest(request), () -> venue.onCancelOrderRequest(request));
    }

    /**
     * replace id newId qty [type=] [price=] [stop=] [tif=] [expire=<ISO instant>] [display=] [trader=] [attr.tag=value]...:
     * the fields the line does not give keep the replaced order's values (a new tif= drops the expire time); the
     * attributes are the line's.
     */
    private void replaceOrder(String[] w) {
        // Works on a copy so the replaced order's entry keeps its own values.
        MutableOrderNewRequest order = new MutableOrderNewRequest();
        order.copyFrom(clientOrder(w[1]));
        order.setOrderId(w[2]);
        order.setQuantity(Decimal64Utils.parse(w[3]));
        // Attributes come only from this line; a line without attr. options leaves the replacement
        // without attributes, since options sets them only when present.
        order.setAttributes(null);
        // The expire time is cleared before options run, so a tif= with an expire= on the same
        // line still sets the new expire time.
        if (Stream.of(w).anyMatch(word -> word.startsWith("tif=")))
            order.setExpireTime(Long.MIN_VALUE);
        // options also restamps the source as CLIENT and the timestamp as now, and accepts dest=,
        // which would redirect the replace.
        options(order, w, 4);
        // The new id is stored for later cancel or replace lines; the old id stays too.
        clientOrders.put(w[2], order);
        MutableOrderReplaceRequest request = new MutableOrderReplaceRequest();
        // Copies every field of the new order, destination included, so the replace follows the
        // original unless dest= changed it.
        request.copyFrom(order);
        request.setOriginalOrderId(w[1]);
        deliver(request.getDestinationId(), a -> a.onReplaceOrderRequest(request), () -> venue.onReplaceOrderRequest(request));
    }

    private MutableOrderNewRequest clientOrder(String orderId) {
        MutableOrderNewRequest order = clientOrders.get(orderId);
        if (order == null)
            throw new IllegalArgumentException("unknown order " + orderId);
        return order;
    }

    /**
     * Stamps every script request with the CLIENT source and current time, then applies the
     * key=value words from index from on.
     */
    private void options(MutableOrderEntryRequest request, String[] w, int from) {
        request.setSourceId(CLIENT);
        request.setTimestamp(now);
        CustomAttributeListBuilder attributes = new CustomAttributeListBuilder();
        for (int i = from; i < w.length; i++) {
            // The split is at the first '=', so "attr.58=a=b" gives tag 58 with value "a=b"; a
            // word with no '=' is rejected.
            int eq = w[i].indexOf('=');
            if (eq < 0)
                throw new IllegalArgumentException("expected key=value: " + w[i]);
            String key = w[i].substring(0, eq);
            String value = w[i].substring(eq + 1);
            // The tag after "attr." must be an integer; "attr.x" throws NumberFormatException.
            if (key.startsWith("attr."))
                attributes.addText(Integer.parseInt(key.substring(5)), value);
            else if (key.equals("type"))
                request.setOrderType(OrderType.valueOf(value));
            else if (key.equals("price"))
                request.setLimitPrice(Decimal64Utils.parse(value));
            else if (key.equals("stop"))
                request.setStopPrice(Decimal64Utils.parse(value));
            else if (key.equals("tif"))
                request.setTimeInForce(TimeInForce.valueOf(value));
            else if (key.equals("expire"))
                request.setExpireTime(Instant.parse(value).toEpochMilli());
            else if (key.equals("display"))
                request.setDisplayQuantity(Decimal64Utils.parse(value));
            else if (key.equals("dest"))
                request.setDestinationId(AlphanumericCodec.encode(value));
            else if (key.equals("trader"))
                request.setTraderId(value);
            else
                throw new IllegalArgumentException("unknown option " + key);
        }
        // An empty builder leaves the attributes as they were, null after replaceOrder cleared
        // them.
        if (!attributes.isEmpty())
            request.setAttributes(attributes.build());
    }

    // ---- delivery

    /** Queues the message for the algorithm with that id, or else for the fallback (the venue, or nobody). */
    private void deliver(long destination, Consumer<Algorithm> toAlgorithm, Runnable fallback) {
        // The target is chosen when the message is sent, but the call runs later when settle
        // drains the queue.
        Algorithm algorithm = algorithms.get(destination);
        if (algorithm != null)
            deliveries.add(() -> toAlgorithm.accept(algorithm));
        else if (fallback != null)
            deliveries.add(fallback);
    }

    /** Runs work cycles (doFirst, deliveries, due timers, doLast) until nothing is left to do. */
    private void settle() {
        // work starts at 1 so the first cycle runs; the loop ends on the first cycle with no work,
        // and 10,000 cycles that all had work throw.
        for (int cycle = 0, work = 1; work > 0; cycle++) {
            if (cycle == 10_000)
                throw new IllegalStateException("the algorithms keep working without end");
            work = 0;
            // Each cycle: doFirst of every algorithm, market polls, then the queue drained to
            // empty, including messages queued by the deliveries themselves, then one timer call
            // and doLast.
            for (Algorithm algorithm : algorithms.values())
                work += cycle(algorithm, true);
            for (Context context : contexts)
                work += context.pollMarket();
            for (Runnable delivery; (delivery = deliveries.poll()) != null; work++)
                delivery.run();
            if (timer.fireNext(now))
                work++;
            for (Algorithm algorithm : algorithms.values())
                work += cycle(algorithm, false);
            // Messages queued by the timer or by doLast are still waiting; counting them forces
            // one more cycle to deliver them.
            work += deliveries.size();
        }
    }

    /** The algorithm's doFirst or doLast, if it has them (the base classes or the service framework's AbstractService). */
    private static int cycle(Algorithm algorithm, boolean first) {
        // AbstractAlgorithmBase is tested first; an algorithm of neither kind contributes no work
        // here and only reacts to deliveries.
        if (algorithm instanceof AbstractAlgorithmBase<?> base)
            return first ? base.doFirst(0) : base.doLast(0);
        if (algorithm instanceof AbstractService service)
            return first ? service.doFirst(0) : service.doLast(0);
        return 0;
    }

    // ---- the context of one algorithm

    private final class Context implements AlgorithmContext {
        /**
         * The encoded name; also the key in algorithms and the destination id of messages meant
         * for this algorithm.
         */
        final long id;
        final String name;
        final MarketSubscription subscription;
        final Oms oms = new Oms();

        Context(String name, MarketSubscription subscription) {
            this.id = AlphanumericCodec.encode(name);
            this.name = name;
            this.subscription = subscription;
            // Rejects names AlphanumericCodec cannot encode, such as "MyAlgorithm1" (12
            // characters, over both length limits), names already taken and the name CLIENT. The
            // duplicate check works because start puts the algorithm into algorithms only after
            // this constructor runs.
            if (id == Long.MIN_VALUE || algorithms.containsKey(id) || id == CLIENT)
                throw new IllegalArgumentException("bad or duplicate algorithm name " + name);
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public EpochClock getClock() {
            return clock;
        }

        @Override
        public Timer getTimer() {
            return timer;
        }

        @Override
        public Log getLogger() {
            // A logger looked up by the algorithm's name on each call.
            return LogFactory.getLog(name);
        }

        @Override
        public OrderMessageHandler getOMS() {
            return oms;
        }

        /** Prints the response. */
        @Override
        public ShutdownResponseHandler getShutdownResponseHandler() {
            // String.valueOf prints "null" for a null response instead of failing.
            return response -> out.accept(String.valueOf(response));
        }

        @Override
        public MarketSubscription getMarketSubscription() {
            return subscription;
        }

        @Override
        public InstrumentSnapshot getInstrumentSnapshot() {
            // Replays every configured instrument synchronously into the handler, in config order,
            // each through send.
            return handler -> instruments.forEach(update -> send(update, handler));
        }

        /** Prints the status and passes it to every other algorithm. */
        @Override
        public SessionEventHandler getSessionEventHandler() {
            // Prints a copy and queues that copy, so the deliveries do not depend on the caller's
            // event object after the call returns.
            return event -> {
                MutableSessionStatusEvent m = new MutableSessionStatusEvent();
                m.copyFrom(event);
                out.accept(m.toString());
                // algorithm is this context's own, so the raising algorithm does not receive its
                // own event.
                algorithms.values().stream().filter(a -> a != algorithm).forEach(a -> deliveries.add(() -> a.onSessionStatusEvent(m)));
            };
        }

        @Override
        public InstrumentMetadataProvider getRemoteSecurityMetadataProvider() {
            return securityMaster;
        }

        @Override
        public ExchangeFeesProvider getExchangeFeesProvider() {
            return fees;
        }

        @Override
        public CurrencyConversionService getPricingService() {
            return pricing;
        }

        @Override
        public CharSequence getTraderGroup(CharSequence trader) {
            // null for a null trader, a trader absent from traderGroups or a group value that is
            // not text.
            return trader == null ? null : traderGroups.path(trader.toString()).textValue();
        }

        /** The script's "counters" prints them (name=value). */
        @Override
        public CounterFactory getCounterFactory() {
            // computeIfAbsent returns the same counter for a repeated name, even across
            // algorithms.
            return counterName -> counters.computeIfAbsent(counterName, Counter::new);
        }

        @Override
        public ErrorThrottlerManager getErrorThrottlerManager() {
            // Always null here; algorithms get no error throttler from this host.
            return null;
        }

        // ---- the tick database: streams absent when asked for are created empty

        Algorithm algorithm;
        /**
         * Opened on first use only, so a run without streams never connects; each context keeps
         * its own.
         */
        private DXTickDB timebase;
        /**
         * Created on the first poll and reused for the rest of the run.
         */
        private TickCursor market;

        /** Passes the subscribed streams' messages whose time has come (timestamp <= now) to the algorithm, in time order. */
        int pollMarket() {
            // Without streams this returns before any connection is made.
            if (subscription == null || subscription.getStreams().isEmpty())
                return 0;
            if (market == null) {
                SelectionOptions options = new SelectionOptions(false, false);
                options.setAllowLateOutOfOrder(true);
                List<String> symbols = subscription.getSymbols();
                // Reads from Long.MIN_VALUE, the whole history; an empty symbol list is passed as
                // null, and subscribed streams that do not exist are created empty by stream.
                market = _getTimeBase().select(Long.MIN_VALUE, options, null, symbols.isEmpty() ? null : symbols.toArray(new CharSequence[0]),
                        subscription.getStreams().stream().map(this::stream).toArray(DXTickStream[]::new));
            }
            int count = 0;
            // Messages go straight to onMarketMessage, not through deliveries; each counts as work
            // in settle.
            for (; market.poll(now); count++)
                algorithm.onMarketMessage(market.getMessage());
            return count;
        }

        @Override
        public DXTickDB _getTimeBase() {
            // The connection target is fixed in code, not read from the config.
            if (timebase == null)
                timebase = TickDBFactory.openFromUrl("dxtick://localhost:8011", false);
            return timebase;
        }

        private DXTickStream stream(String key) {
            DXTickStream stream = _getTimeBase().getStream(key);
            // The timebase field is set here because _getTimeBase ran first in this method.
            return stream != null ? stream : timebase.createStream(key, new StreamOptions(StreamScope.DURABLE, key, null, 1));
        }

        @Override
        public <T> MessageChannel<T> createOutputChannel(String stream, Class<?>... types) {
            // No-op settings, so the stream is created with default options when missing.
            return createOutputChannel(stream, (options, loading) -> { }, types);
        }

        @Override
        public <T> MessageChannel<T> createOutputChannel(String stream, BiConsumer<StreamOptions, LoadingOptions> settings, Class<?>... types) {
            // The caller's settings take effect only when the stream does not exist yet; the
            // loading options object is discarded afterwards.
            StreamOptions options = new StreamOptions(StreamScope.DURABLE, stream, null, 1);
            settings.accept(options, new LoadingOptions());
            DXTickStream existing = _getTimeBase().getStream(stream);
            // clock::time supplies the simulated time for unstamped messages.
            return channel(new TickLoader<>(existing != null ? existing : timebase.createStream(stream, options), clock::time));
        }

        @Override
        public <T> MessageChannel<T> createOutputTopic(String topic, BiConsumer<TopicSettings, LoadingOptions> settings, Class<?>... types) {
            TopicSettings topicSettings = new TopicSettings();
            settings.accept(topicSettings, new LoadingOptions());
            // Without a copy-to stream the topic only prints what is sent; with one, messages are
            // also written to that stream, created if missing.
            String copy = topicSettings.getCopyToStream();
            return channel(copy == null ? null : new TickLoader<>(stream(copy), clock::time));
        }

        /** Prints each message sent (its toString), then stores it if there is a loader; unstamped ones take the clock's time. */
        private <T> MessageChannel<T> channel(TickLoader<T> loader) {
            return new MessageChannel<>() {
                @Override
                public void send(T message) {
                    // Printed before it is stored, so the output line appears even if the loader
                    // throws.
                    out.accept(String.valueOf(message));
                    if (loader != null)
                        loader.send(message);
                }

                @Override
                public void close() {
                    if (loader != null)
                        loader.close();
                }
            };
        }

        @Override
        public SourcePoller createInputPoller(String stream, Consumer<InstrumentMessage> consumer) {
            // Reads the whole stream from its start, with all types and symbols.
            return createInputPoller(stream, Long.MIN_VALUE, new SelectionOptions(false, true), null, null, consumer);
        }

        @Override
        public SourcePoller createInputPoller(String stream, long time, SelectionOptions options, String[] types, CharSequence[] symbols,
                                              Consumer<InstrumentMessage> consumer) {
            TickCursor cursor = stream(stream).select(time, options, types, symbols);
            return new SourcePoller() {
                @Override
                public int poll(int limit) {
                    int count = 0;
                    // Unlike the market cursor, this one is polled up to Long.MAX_VALUE, so it is
                    // not held back by the clock; at most limit messages per call, none for a
                    // limit of 0.
                    for (; count < limit && cursor.poll(Long.MAX_VALUE); count++)
                        consumer.accept(cursor.getMessage());
                    return count;
                }

                @Override
                public void close() {
                    cursor.close();
                }
            };
        }

        @Override
        public MessageSource<InstrumentMessage> createInputChannel(String stream, long time, SelectionOptions options) {
            // The cursor itself is the source, over all types and symbols from time on; a missing
            // stream is created empty.
            return stream(stream).select(time, options, null, null);
        }
    }

    /** Prints each message an algorithm sends and delivers a copy of it. */
    private final class Oms implements OrderMessageHandler {
        /**
         * Returns its argument so a handler can print and route in one expression.
         */
        private <M extends TradeApiMessage> M print(M copy) {
            out.accept(copy.toString());
            return copy;
        }

        @Override
        public void onNewOrderRequest(OrderNewRequest request) {
            // Each handler copies the message before printing and queuing, so the queued copy does
            // not depend on the sender's object. A request whose destination is no algorithm goes
            // to the venue.
            MutableOrderNewRequest m = new MutableOrderNewRequest();
            m.copyFrom(request);
            deliver(print(m).getDestinationId(), a -> a.onNewOrderRequest(m), () -> venue.onNewOrderRequest(m));
        }

        @Override
        public void onReplaceOrderRequest(OrderReplaceRequest request) {
            MutableOrderReplaceRequest m = new MutableOrderReplaceRequest();
            m.copyFrom(request);
            deliver(print(m).getDestinationId(), a -> a.onReplaceOrderRequest(m), () -> venue.onReplaceOrderRequest(m));
        }

        @Override
        public void onCancelOrderRequest(OrderCancelRequest request) {
            MutableOrderCancelRequest m = new MutableOrderCancelRequest();
            m.copyFrom(request);
            deliver(print(m).getDestinationId(), a -> a.onCancelOrderRequest(m), () -> venue.onCancelOrderRequest(m));
        }

        @Override
        public void onOrderStatusRequest(OrderStatusRequest request) {
            MutableOrderStatusRequest m = new MutableOrderStatusRequest();
            m.copyFrom(request);
            // Status requests to a destination that is no algorithm are printed but go nowhere;
            // the venue does not answer them.
            deliver(print(m).getDestinationId(), a -> a.onOrderStatusRequest(m), null);
        }

        @Override
        public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
            MutableOrderPendingNewEvent m = new MutableOrderPendingNewEvent();
            m.copyFrom(event);
            // Events reach only algorithms; one addressed to CLIENT or to an unknown id is just
            // printed.
            deliver(print(m).getDestinationId(), a -> a.onOrderPendingNewEvent(m), null);
        }

        @Override
        public void onOrderNewEvent(OrderNewEvent event) {
            MutableOrderNewEvent m = new MutableOrderNewEvent();
            m.copyFrom(event);
            deliver(print(m).getDestinationId(), a -> a.onOrderNewEvent(m), null);
        }

        @Override
        public void onOrderRejectEvent(OrderRejectEvent event) {
            MutableOrderRejectEvent m = new MutableOrderRejectEvent();
            m.copyFrom(event);
            deliver(print(m).getDestinationId(), a -> a.onOrderRejectEvent(m), null);
        }

        @Override
        public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
            MutableOrderPendingCancelEvent m = new MutableOrderPendingCancelEvent();
            m.copyFrom(event);
            deliver(print(m).getDestinationId(), a -> a.onOrderPendingCancelEvent(m), null);
        }

        @Override
        public void onOrderCancelEvent(OrderCancelEvent event) {
            MutableOrderCancelEvent m = new MutableOrderCancelEvent();
            m.copyFrom(event);
            deliver(print(m).getDestinationId(), a -> a.onOrderCancelEvent(m), null);
        }

        @Override
        public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
            MutableOrderCancelRejectEvent m = new MutableOrderCancelRejectEvent();
            m.copyFrom(event);
            deliver(print(m).getDestinationId(), a -> a.onOrderCancelRejectEvent(m), null);
        }

        @Override
        public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
            MutableOrderPendingReplaceEvent m = new MutableOrderPendingReplaceEvent();
            m.copyFrom(event);
            deliver(print(m).getDestinationId(), a -> a.onOrderPendingReplaceEvent(m), null);
        }

        @Override
        public void onOrderReplaceEvent(OrderReplaceEvent event) {
            MutableOrderReplaceEvent m = new MutableOrderReplaceEvent();
            m.copyFrom(event);
            deliver(print(m).getDestinationId(), a -> a.onOrderReplaceEvent(m), null);
        }

        @Override
        public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
            MutableOrderReplaceRejectEvent m = new MutableOrderReplaceRejectEvent();
            m.copyFrom(event);
            deliver(print(m).getDestinationId(), a -> a.onOrderReplaceRejectEvent(m), null);
        }

        @Override
        public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
            MutableOrderTradeReportEvent m = new MutableOrderTradeReportEvent();
            m.copyFrom(event);
            deliver(print(m).getDestinationId(), a -> a.onOrderTradeReportEvent(m), null);
        }

        @Override
        public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
            MutableOrderTradeCancelEvent m = new MutableOrderTradeCancelEvent();
            m.copyFrom(event);
            deliver(print(m).getDestinationId(), a -> a.onOrderTradeCancelEvent(m), null);
        }

        @Override
        public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
            MutableOrderTradeCorrectEvent m = new MutableOrderTradeCorrectEvent();
            m.copyFrom(event);
            deliver(print(m).getDestinationId(), a -> a.onOrderTradeCorrectEvent(m), null);
        }

        @Override
        public void onOrderStatusEvent(OrderStatusEvent event) {
            MutableOrderStatusEvent m = new MutableOrderStatusEvent();
            m.copyFrom(event);
            deliver(print(m).getDestinationId(), a -> a.onOrderStatusEvent(m), null);
        }

        @Override
        public void onOrderRestateEvent(OrderRestateEvent event) {
            MutableOrderRestateEvent m = new MutableOrderRestateEvent();
            m.copyFrom(event);
            deliver(print(m).getDestinationId(), a -> a.onOrderRestateEvent(m), null);
        }
    }

    // ---- the simulated venue

    /** Acknowledges requests at once; fills, rejects and cancels open orders when the script says. */
    private final class Venue {
        /**
         * Open venue orders keyed by current id; a replace re-keys the same object under the new
         * id, and fills, rejects and cancels remove it.
         */
        private final Map<String, MutableOrderNewRequest> open = new HashMap<>();
        /**
         * Cumulative filled quantity per venue order, starting at zero; it carries over replaces
         * because the same order object is kept.
         */
        private final Map<MutableOrderNewRequest, Long> filled = new HashMap<>();
        /**
         * Id of the last order the venue accepted or replaced; "last" keeps naming it after it
         * closes, and then fails as no open order.
         */
        private String last;
        /**
         * Numbers trade event ids T1, T2, ... across all orders of the run.
         */
        private int trades;

        /** The open order (by id, or "last"). */
        private MutableOrderNewRequest order(String orderId) {
            MutableOrderNewRequest order = open.get("last".equals(orderId) ? last : orderId);
            if (order == null)
                throw new IllegalArgumentException("no open venue order " + orderId);
            return order;
        }

        /** Addresses the event from the venue to the order's sender and queues it. */
        private void send(MutableOrderEvent event, OrderRequest order, Consumer<Algorithm> toAlgorithm) {
            event.setOrderId(order.getOrderId());
            // The event comes from the order's destination, such as the exchange a child was sent
            // to, and goes back to its source, so the sending algorithm receives it.
            event.setSourceId(order.hasDestinationId() ? order.getDestinationId() : VENUE);
            event.setDestinationId(order.getSourceId());
            event.setSymbol(order.getSymbol());
            event.setSide(order.getSide());
            // Exchange and parent ids are copied only from entry requests; cancel requests carry
            // none.
            if (order instanceof OrderEntryRequest entry && entry.hasExchangeId())
                event.setExchangeId(entry.getExchangeId());
            if (order instanceof OrderEntryRequest entry && entry.hasParentOrderId()) {
                event.setParentSourceId(entry.getParentSourceId());
                event.setParentOrderId(entry.getParentOrderId());
            }
            event.setTimestamp(now);
            LOG.debug("venue: %s").with(event);
            // Venue events are not printed; they reach the sending algorithm, whose resulting
            // messages are. An order from a source that is no algorithm, such as a script order
            // with a venue dest=, gets no event at all.
            deliver(order.getSourceId(), toAlgorithm, null);
        }

        void onNewOrderRequest(OrderNewRequest request) {
            // A copy is kept, so later changes to the request do not touch the venue's order.
            MutableOrderNewRequest order = new MutableOrderNewRequest();
            order.copyFrom(request);
            // A repeated id replaces the earlier open order under it, and the new order starts at
            // zero filled.
            open.put(last = request.getOrderId().toString(), order);
            filled.put(order, Decimal64Utils.ZERO);
            MutableOrderNewEvent event = new MutableOrderNewEvent();
            send(event, order, a -> a.onOrderNewEvent(event));
        }

        void onReplaceOrderRequest(OrderReplaceRequest request) {
            // The original id is removed at once; an unknown original gets a replace reject
            // addressed from the request itself.
            MutableOrderNewRequest order = open.remove(request.getOriginalOrderId().toString());
            if (order == null) {
                MutableOrderReplaceRejectEvent event = new MutableOrderReplaceRejectEvent();
                event.setOriginalOrderId(request.getOriginalOrderId());
                event.setReason("Unknown order");
                send(event, request, a -> a.onOrderReplaceRejectEvent(event));
                return;
            }
            // The open order is changed in place: new id and quantity, the limit price only when
            // the request has one; other fields and the filled total stay.
            order.setOrderId(request.getOrderId());
            order.setQuantity(request.getQuantity());
            if (request.hasLimitPrice())
                order.setLimitPrice(request.getLimitPrice());
            open.put(last = request.getOrderId().toString(), order);
            MutableOrderReplaceEvent event = new MutableOrderReplaceEvent();
            event.setOriginalOrderId(request.getOriginalOrderId());
            send(event, order, a -> a.onOrderReplaceEvent(event));
        }

        void onCancelOrderRequest(OrderCancelRequest request) {
            // An id that is not open, whether filled, cancelled or never seen, gets a cancel
            // reject.
            MutableOrderNewRequest order = open.remove(request.getOrderId().toString());
            if (order == null) {
                MutableOrderCancelRejectEvent event = new MutableOrderCancelRejectEvent();
                event.setReason("Unknown order");
                send(event, request, a -> a.onOrderCancelRejectEvent(event));
                return;
            }
            MutableOrderCancelEvent event = new MutableOrderCancelEvent();
            // The cancel event carries the request's reason.
            event.setReason(request.getReason());
            send(event, order, a -> a.onOrderCancelEvent(event));
        }

        void fill(String orderId, long quantity, long price) {
            // Example: quantity 100, a fill of 60 leaves it open with 60 filled; a fill of 40
            // makes 100, not less than 100, so it closes, and a further fill on it fails as no
            // open order. A fill above the remaining quantity is accepted and closes the order
            // too.
            MutableOrderNewRequest order = order(orderId);
            long total = Decimal64Utils.add(filled.get(order), quantity);
            filled.put(order, total);
            if (!Decimal64Utils.isLess(total, order.getQuantity()))
                open.remove(order.getOrderId().toString());
            MutableOrderTradeReportEvent event = new MutableOrderTradeReportEvent();
            // Prefix increment, so the first fill of the run is T1.
            event.setEventId("T" + ++trades);
            event.setTradeQuantity(quantity);
            event.setTradePrice(price);
            // send() stamps the child's exchange id; a fill of a child without one names its destination
            if (!order.hasExchangeId())
                event.setExchangeId(order.getDestinationId());
            // Carries the instrument type the order was sent with, which may be null.
            event.setInstrumentType(order.getInstrumentType());
            send(event, order, a -> a.onOrderTradeReportEvent(event));
        }

        /** A reject or an unrequested cancel of an open order. */
        void end(String orderId, MutableOrderEvent event, String reason) {
            // Both kinds close the order whether or not it was partly filled; the reason may be
            // null.
            MutableOrderNewRequest order = order(orderId);
            open.remove(order.getOrderId().toString());
            // The callers pass only reject and cancel events, so anything that is not a reject is
            // treated as a cancel.
            if (event instanceof MutableOrderRejectEvent) {
                ((MutableOrderRejectEvent) event).setReason(reason);
                send(event, order, a -> a.onOrderRejectEvent((MutableOrderRejectEvent) event));
            } else {
                ((MutableOrderCancelEvent) event).setReason(reason);
                send(event, order, a -> a.onOrderCancelEvent((MutableOrderCancelEvent) event));
            }
        }
    }
}
