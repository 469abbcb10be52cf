/*
 * Tests of the SOR algorithm that feed a JSON config and a line script to AlgorithmHost.run and
 * assert on the messages it prints. Every run starts at the same time with the same two books,
 * then the test's own commands. children reduces the output to the venue and quantity of each
 * child request, so most cases compare one short string. Some tests first write balance or
 * market-data messages into the tick database at localhost:8011 and add the stream to the config.
 * One test runs SORPreview with System.out captured.
 */
package lansaren.ember.algorithm.pack.sor;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.host.AlgorithmHost;
import lansaren.ember.host.HostLines;
import lansaren.ember.host.SORPreview;
import lansaren.ember.host.StreamLoader;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamScope;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.qsrv.hf.pub.InstrumentMessageInfo;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.balance.BalanceMessage;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.ObjectArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import static lansaren.ember.host.HostLines.check;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs SORAlgorithm in the runner on EXA (taker fee 0.2%, tick 0.5, min 0.1, step 0.01) and EXB (0.05%, tick 0.1,
 * min 0.01, step 0.001); the lines are the messages it sends. The tick database is a temporary folder.
 */
@ExtendWith(HostLines.class)
class SORAlgorithmTest {
    /**
     * Tests build variants of this text with String.replace on exact fragments such as "venues",
     * "fees", "exchangeConstraints", "symbols" and the baseCurrency pair, so those fragments must
     * keep their exact spelling and spacing.
     */
    private static final String CONFIG = """
            {"algorithms": [{"name": "SOR", "factory": "lansaren.ember.algorithm.pack.sor.SORAlgorithmFactory",
                             "settings": {"exchangeConstraints": [{"exchangeName": "EXA"}, {"exchangeName": "EXB"}]}}],
             "subscription": {"symbols": ["BTCUSD"]},
             "instruments": [{"symbol": "BTCUSD", "type": "FX", "currency": "USD", "baseCurrency": "BTC"}],
             "venues": {"EXA": {"BTCUSD": {"minOrderSize": "0.1", "orderSizePrecision": "0.01", "tick": "0.5"}},
                        "EXB": {"BTCUSD": {"minOrderSize": "0.01", "orderSizePrecision": "0.001", "tick": "0.1"}}},
             "fees": {"EXA": {"taker": "0.002"}, "EXB": {"taker": "0.0005"}}}""";
    /**
     * With taker fees the buy levels cost EXB 100.1 × 1.0005 = 100.15005, EXA 100 × 1.002 = 100.2,
     * EXB 100.5 × 1.0005 = 100.55025 and EXA 101 × 1.002 = 101.202, which is the order the buy
     * cases expect.
     */
    private static final String BOOKS = """
            book BTCUSD EXA bid 99@1 ask 100@1,101@2
            book BTCUSD EXB bid 99.8@2 ask 100.1@1.5,100.5@2
            """;
    /**
     * The same instant as the "time" line in run; it stamps the messages written to the tick
     * database so they fall at the run's start.
     */
    private static final long START = Instant.parse("2024-01-02T14:00:00Z").toEpochMilli();

    /**
     * Holds the sor.json that the preview test writes, because SORPreview takes a config file
     * path, not the text.
     */
    @TempDir
    Path folder;

    /**
     * Turning ';' into newlines lets a single CSV cell hold several script commands; BOOKS always
     * come first, so any book in the script replaces the default one for that symbol and venue.
     */
    private static List<String> run(String config, String script) {
        return AlgorithmHost.run(config, "time 2024-01-02T14:00:00Z\n" + BOOKS + script.replace(';', '\n'));
    }

    /** The quantity of each child the venue received, as "EXCHANGE quantity" in order. */
    private static String children(List<String> out) {
        // Requires quantity= before exchangeId=, each ending with a comma; for example
        // "quantity=2, … exchangeId=EXB," becomes "EXB 2". A request line that does not match is
        // kept whole.
        return String.join("; ", out.stream().filter(line -> line.startsWith("OrderNewRequest{"))
                .map(line -> line.replaceAll(".*quantity=([^,]+),.*exchangeId=([^,]+),.*", "$2 $1")).toList());
    }

    @Test
    void splitsABuyAcrossVenuesInCommissionAdjustedOrder() {
        // A buy of 3 at 101 takes EXB's 1.5 at 100.1, EXA's 1 at 100 and 0.5 of EXB's 100.5, so
        // EXB gets one child of 2 and EXA one of 1.
        List<String> out = run(CONFIG, """
                new P1 BUY 3 BTCUSD price=101 tif=IMMEDIATE_OR_CANCEL
                fill P1-1 2 100.3;fill P1-2 1 100
                """);
        // The five lines are the new event, two child requests and the reports. Only the last is
        // checked, and after fills of 2 and 1 it must show the whole 3.
        assertEquals(5, out.size(), String.join("\n", out));
        check(out.get(0), "OrderNewEvent", "orderId=P1,");
        // EXB's 100.1 costs 100.15 with its fee, EXA's 100 costs 100.2: EXB first, then EXA, then EXB's 100.5
        check(out.get(1), "OrderNewRequest", "orderId=P1-1,", "destinationId=EXB,", "quantity=2,", "orderType=LIMIT,",
                "limitPrice=101,", "timeInForce=IMMEDIATE_OR_CANCEL,", "exchangeId=EXB,");
        // EXA's child is exactly its one level of 1 at 100.
        check(out.get(2), "OrderNewRequest", "orderId=P1-2,", "destinationId=EXA,", "quantity=1,", "exchangeId=EXA,");
        check(out.get(4), "OrderTradeReportEvent", "orderId=P1,", "cumulativeQuantity=3,", "remainingQuantity=0,");
    }

    @Test
    void previewPlansTheSameBook() throws Exception {
        // Loads the same books with each line prefixed "sor now", the same word later passed to
        // SORPreview as its second argument.
        StreamLoader.load(BOOKS.replace("book", "sor now book"));
        Path config = Files.writeString(folder.resolve("sor.json"), CONFIG);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // SORPreview prints its plan to System.out. The finally block puts the real stream back
        // even if main throws, so later output is not lost.
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            // no lps=: the request names no eligible venues at all
            SORPreview.main(new String[]{config.toString(), "sor", "BUY", "3", "BTCUSD", "price=101"});
        } finally {
            System.setOut(stdout);
        }
        // EXB's price is the average of its two levels: (1.5 × 100.1 + 0.5 × 100.5) / 2 = 100.2.
        // Its fee is 2 × 100.2 × 0.0005 = 0.1002, and EXA's is 1 × 100 × 0.002 = 0.2. Line ends
        // are normalised so the text compares on any platform.
        assertEquals("""
                Plan:
                EXA 1 @ 100 fee: 0.2;
                EXB 2 @ 100.2 fee: 0.1002
                Exchange info of BTCUSD: [LPInfo{exchangeId=EXA, minOrderSize=0.1, tickSize=0.5, makerCommission=0, \
                takerCommission=0.002, orderSizePrecision=0.01}, LPInfo{exchangeId=EXB, minOrderSize=0.01, tickSize=0.1, \
                makerCommission=0, takerCommission=0.0005, orderSizePrecision=0.001}]
                Exchanges: [EXA, EXB]
                """, out.toString().replace("\r\n", "\n"));
    }

    /**
     * Each row runs "new P1 BUY 1" followed by the order cell. In the 7002 row the value ends in a
     * comma with nothing after it.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            market must be IOC       | BTCUSD tif=DAY                                | SOR does not support a combination of MARKET Order Type and DAY Time In Force
            no FOK limit             | BTCUSD price=101 tif=FILL_OR_KILL             | SOR does not support a combination of LIMIT Order Type and FILL_OR_KILL Time In Force
            no stop                  | BTCUSD type=STOP stop=101 tif=GOOD_TILL_CANCEL | SOR does not support a combination of STOP Order Type and GOOD_TILL_CANCEL Time In Force
            unknown symbol           | ETHUSD price=101 tif=DAY                      | Unknown instrument
            no name in 7002          | BTCUSD price=101 tif=GOOD_TILL_CANCEL attr.7002=EXA, | Exchange names must be specified in eligible exchanges attribute
            """)
    void rejectsOrdersItCannotRoute(String rule, String order, String reason) {
        List<String> out = run(CONFIG, "new P1 BUY 1 " + order);
        // A single line means the reject comes without any OrderNewEvent or child request before
        // it.
        assertEquals(1, out.size(), String.join("\n", out));
        check(out.get(0), "OrderRejectEvent", "orderId=P1,", "reason=" + reason + ",");
    }

    /**
     * The rows' numbers follow from the books. Step 0.01 cuts 1.2345 to 1.23, and 0.05 is under
     * EXA's minimum of 0.1. EXB alone holds 1.5 + 2 = 3.5 at or under 101. At 100.1 only EXB 1.5
     * and EXA 1 are within the limit, which gives shares of 0.6 and 0.4, and 6 × 0.6 = 3.6 and 6 ×
     * 0.4 = 2.4.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            market IOC, any price                  | 3 BTCUSD tif=IMMEDIATE_OR_CANCEL                          | EXB 2; EXA 1
            quantity rounded to each venue's step  | 1.2345 BTCUSD price=100 tif=IMMEDIATE_OR_CANCEL attr.7002=EXA | EXA 1.23
            EXA only: below its minimum            | 0.05 BTCUSD price=101 tif=IMMEDIATE_OR_CANCEL attr.7002=EXA | reason=Can't build execution plan. (EXA:128,EXB:4),
            a DAY limit on the eligible EXB only   | 3 BTCUSD price=101 tif=DAY attr.7002=EXB                  | EXB 3
            aggressive only: no passive remainder  | 6 BTCUSD price=100.1 tif=GOOD_TILL_CANCEL attr.7003=Y     | EXB 1.5; EXA 1
            passive remainder spread as the plan   | 6 BTCUSD price=100.1 tif=GOOD_TILL_CANCEL                 | EXB 3.6; EXA 2.4
            """)
    void plansWithinTheVenuesRules(String rule, String order, String expected) {
        List<String> out = run(CONFIG, "new P1 BUY " + order);
        // Reason rows are matched against the last output line and the others against the children
        // string, both as substrings, so expected may be only part of the text.
        String result = expected.startsWith("reason=") ? out.get(out.size() - 1) : children(out);
        assertTrue(result.contains(expected), () -> expected + " not in " + String.join("\n", out));
    }

    /**
     * In the first row each EXA level of 0.04 is below the 0.1 minimum, but together they make
     * 0.12. EXB's ask costs 102 × 1.0005 = 102.051, so EXB takes the other 0.88. In the next two
     * rows 100.4 lies 0.6 above EXB's bid of 99.8, and 99.7 lies 0.8 below EXB's ask of 100.5.
     * Both gaps are more than 0.5, so the remaining 3.5 joins EXA's child: 1 + 3.5 = 4.5. The "#"
     * row keeps the default books and rejects the EXB child of 2, after which EXA's 101 level
     * gives a further child of 2.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            small levels add up to a venue's minimum | book BTCUSD EXA bid 99@1 ask 100@0.04,100.5@0.04,101@0.04;book BTCUSD EXB bid 99.8@2 ask 102@5 | new P1 BUY 1 BTCUSD price=103 tif=IMMEDIATE_OR_CANCEL | EXA 0.12; EXB 0.88
            no passive buy far above a venue's bid   | book BTCUSD EXB bid 99.8@2 ask 100.2@1.5 | new P1 BUY 6 BTCUSD price=100.4 tif=GOOD_TILL_CANCEL | EXA 4.5; EXB 1.5
            no passive sell far below a venue's ask  | book BTCUSD EXA bid 100@1 ask 101@2;book BTCUSD EXB bid 99.75@1.5 ask 100.5@2 | new P1 SELL 6 BTCUSD price=99.7 tif=GOOD_TILL_CANCEL | EXA 4.5; EXB 1.5
            a rejected child goes elsewhere          | # | new P1 BUY 3 BTCUSD price=101 tif=IMMEDIATE_OR_CANCEL;reject P1-1 no liquidity | EXB 2; EXA 1; EXA 2
            """)
    void plansOnTheBooks(String rule, String books, String script, String children) {
        // the tolerance is 5 ticks: 2.5 on EXA, 0.5 on EXB; what a venue may not take passively goes to the first one
        assertEquals(children, children(run(CONFIG, books + ";" + script)));
    }

    /**
     * The rule cell names the expected minimum. Each row passes only because an order of 1 is at
     * least that minimum, so it goes out whole.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            in another currency: 100 EUR is 90 USD, 0.9 at EXA's ask of 100 | "minNotional": "100", "minNotionalCurrency": "EUR"
            multiplier 0 counts as 1: 50 USD is 0.5 at EXA's ask of 100      | "minNotional": "50", "multiplier": "0"
            """)
    void minimumNotionalFromTheInstrumentsMetadata(String rule, String attributes) {
        // without venues the instrument's own attributes are each venue's rules
        String config = CONFIG.replace("\"venues\"", "\"unused\"").replace("\"fees\"", "\"rates\": {\"USD\": \"1\", \"EUR\": \"0.9\"}, \"fees\"")
                .replace("\"baseCurrency\": \"BTC\"", "\"baseCurrency\": \"BTC\", \"attributes\": {" + attributes + "}");
        // The config renames venues so they are not read, adds USD and EUR rates before the fees,
        // and adds the row's attributes to the instrument.
        assertEquals("EXA 1", children(run(config, "new P1 BUY 1 BTCUSD price=100 tif=IMMEDIATE_OR_CANCEL attr.7002=EXA")));
    }

    @Test
    void childrenCarryPostOnlyAndAnAccountOfTheEligibleVenue() {
        // The value of 7002 is split on ':' into exchange EXB, destination GW and account
        // SRC:ACC1. Attribute 18 is carried onto the child as-is. Selling 1 at 99 fits within
        // EXB's bid of 2 at 99.8.
        List<String> out = run(CONFIG, "new P1 SELL 1 BTCUSD price=99 tif=GOOD_TILL_CANCEL attr.18=6 attr.7002=EXB:GW:SRC:ACC1");
        check(out.get(1), "OrderNewRequest", "destinationId=GW,", "quantity=1,", "limitPrice=99,", "account=SRC:ACC1,",
                "exchangeId=EXB,", "attributes=[18=6]");
    }

    @Test
    void balancesLimitEachVenue() {
        // Writes two BTC balances to a durable "balances" stream, which the config below names as
        // balancesStream.
        try (DXTickDB db = TickDBFactory.openFromUrl("dxtick://localhost:8011", false)) {
            TickLoader<InstrumentMessageInfo> loader = db.createStream("balances",
                    new StreamOptions(StreamScope.DURABLE, "balances", null, 1)).createLoader();
            loader.send(balance("EXB", "1.2"));
            loader.send(balance("EXA", "5"));
            loader.close();
        }
        // The sell is aggressive only (7003=Y), so no passive remainder appears. EXA's 1 is the
        // whole size of its bid.
        String config = CONFIG.replace("\"exchangeConstraints\"", "\"balancesStream\": \"balances\", \"exchangeConstraints\"");
        // a sell spends BTC: EXB's bid takes only its balance of 1.2
        assertEquals("EXB 1.2; EXA 1", children(run(config, "new P1 SELL 3 BTCUSD price=99 tif=IMMEDIATE_OR_CANCEL attr.7003=Y")));
        // a buy spends USD, of which there is no balance
        check(run(config, "new P1 BUY 1 BTCUSD price=101 tif=IMMEDIATE_OR_CANCEL").get(1), "OrderCancelEvent",
                "reason=Can't build execution plan. (EXA:64,EXB:64),");
    }

    /**
     * Builds one incremental package for BTCUSD on EXA and writes it to an "md" stream. The config
     * then adds that stream for the run to read.
     */
    @Test
    void passiveRemainderFollowsRecentPassiveFillsOfAPackage() {
        // one package of EXA: a new bid level, then a trade where a seller hit a resting buyer
        L2EntryNew level = new L2EntryNew();
        level.setExchangeId(AlphanumericCodec.encode("EXA"));
        level.setSide(QuoteSide.BID);
        level.setPrice(Decimal64Utils.parse("98"));
        level.setSize(Decimal64Utils.ONE);
        TradeEntry trade = new TradeEntry();
        trade.setExchangeId(AlphanumericCodec.encode("EXA"));
        trade.setPrice(Decimal64Utils.parse("99"));
        trade.setSize(Decimal64Utils.parse("3"));
        trade.setSide(AggressorSide.SELL);
        // The level comes before the trade in the package's entry list, in the order they are
        // added.
        ObjectArrayList<BaseEntryInfo> entries = new ObjectArrayList<>();
        entries.add(level);
        entries.add(trade);
        PackageHeader message = new PackageHeader();
        message.setSymbol("BTCUSD");
        message.setTimeStampMs(START);
        message.setPackageType(PackageType.INCREMENTAL_UPDATE);
        message.setEntries(entries);
        try (DXTickDB db = TickDBFactory.openFromUrl("dxtick://localhost:8011", false)) {
            TickLoader<InstrumentMessageInfo> loader = db.createStream("md", new StreamOptions(StreamScope.DURABLE, "md", null, 1)).createLoader();
            loader.send(message);
            loader.close();
        }
        // Of 6.5, 2.5 fills within the limit (EXB 1.5, EXA 1). The other 4 joins EXA's child: 1 +
        // 4 = 5.
        String config = CONFIG.replace("\"symbols\": [\"BTCUSD\"]", "\"streams\": [\"md\"], \"symbols\": [\"BTCUSD\"]");
        // 2.5 within the limit (EXB 1.5, EXA 1); the other 4 goes where buyers were filled passively: EXA
        assertEquals("EXB 1.5; EXA 5", children(run(config, "new P1 BUY 6.5 BTCUSD price=100.1 tif=GOOD_TILL_CANCEL")));
    }

    /**
     * Builds a BTC balance from source BANK for one exchange at START. Only the available amount
     * is set.
     */
    private static InstrumentMessage balance(String exchange, String available) {
        BalanceMessage message = new BalanceMessage();
        message.setSymbol("BTC");
        message.setSourceId(AlphanumericCodec.encode("BANK"));
        message.setExchangeId(AlphanumericCodec.encode(exchange));
        message.setAvailable(Decimal64Utils.parse(available));
        message.setTimeStampMs(START);
        return message;
    }
}
