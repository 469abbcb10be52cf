/*
 * Exercises the XOR algorithm, which crosses its clients' orders against each other and sends the
 * rest as IOC children to quotes on venues EXA and EXB. Each run builds the host config with both
 * venues connected and an EXA book of bid 99 / ask 101; each test appends its own settings and
 * script lines. The tests cover internal crosses and the published book, order validation, stop
 * triggers, expiry, balance warnings on standard error, the trading schedule, the kill switch,
 * skipping a quote after a rejected child and self-trade cancels.
 */
package lansaren.ember.algorithm.pack.xor;

import lansaren.ember.host.AlgorithmHost;
import lansaren.ember.host.HostLines;
import lansaren.ember.host.StreamLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import static lansaren.ember.host.HostLines.check;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Runs XORAlgorithm in the runner on a temporary database folder from 13:00Z (08:00 in New York). */
@ExtendWith(HostLines.class)
class XORAlgorithmTest {
    /**
     * The settings text is inserted after bookSnapshotInterval, so a caller's extra settings must
     * start with a comma, as the balance and schedule tests show. EXA is set to accept quote ids
     * and EXB is not.
     */
    private static List<String> run(String settings, String script) {
        return AlgorithmHost.run("""
                {"subscription": {"symbols": ["BTCUSD"]},
                 "algorithms": [{"name": "XOR", "factory": "lansaren.ember.algorithm.pack.xor.XORAlgorithmFactory",
                   "settings": {"exchangeConstraints": [{"exchangeName": "EXA", "acceptsQuoteId": true}, {"exchangeName": "EXB"}],
                                "feedStreamKey": "book", "bookSnapshotInterval": "PT1H" %s}}],
                 "instruments": [{"symbol": "BTCUSD", "type": "FX", "tick": "0.01", "minOrderSize": "0.01", "orderSizePrecision": 2,
                                  "currency": "USD", "baseCurrency": "BTC"}]}""".formatted(settings),
                "time 2024-01-02T13:00:00Z\nsession EXA CONNECTED\nsession EXB CONNECTED\nbook BTCUSD EXA bid 99@1 ask 101@2\n" + script);
    }

    @Test
    void crossesInternallyAtTheRestingPriceAndSendsIocChildrenAtQuotes() {
        List<String> out = run("", """
                new S1 SELL 1 BTCUSD price=100 tif=GOOD_TILL_CANCEL trader=A
                new B1 BUY 0.4 BTCUSD price=100.5 tif=GOOD_TILL_CANCEL trader=B
                new B2 BUY 1 BTCUSD price=101 tif=IMMEDIATE_OR_CANCEL trader=C
                fill last 0.4 101
                """);
        // Each check gives how many lines must match. S1, resting first, shows as a new ask level
        // of 1 at 100 from exchange XOR.
        check(out, 1, "PackageHeader", "L2EntryNew{exchangeId=XOR, side=ASK, price=100, size=1,");
        // B1 crosses at S1's resting price 100, not at its own limit 100.5, and S1 keeps 1 − 0.4 =
        // 0.6.
        check(out, 1, "OrderTradeReportEvent", "orderId=S1,", "remainingQuantity=0.6,", "tradeQuantity=0.4, tradePrice=100,",
                "ORDER_INITIATOR_IS_PASSIVE", "counterPartyOrderId=B1,");
        check(out, 1, "OrderTradeReportEvent", "orderId=B1,", "remainingQuantity=0,", "tradeQuantity=0.4, tradePrice=100,",
                "ORDER_INITIATOR_IS_AGGRESSOR", "counterPartyOrderId=S1,");
        check(out, 1, "PackageHeader", "TradeEntry{exchangeId=XOR, price=100, size=0.4,", "side=ASK, price=100, size=0.6,");
        // B2 takes S1's 0.6 first, then the quote at 101 for the rest
        check(out, 1, "OrderTradeReportEvent", "orderId=B2,", "tradeQuantity=0.6, tradePrice=100,", "counterPartyOrderId=S1,");
        check(out, 1, "OrderNewRequest", "orderId=B2-1,", "destinationId=EXA,", "quantity=0.4,", "orderType=LIMIT, limitPrice=101,",
                "timeInForce=IMMEDIATE_OR_CANCEL,", "quoteId=ASK@101,");
        // B2's average is (0.6 × 100 + 0.4 × 101) / 1 = 100.4 once the 0.4 child fills at 101.
        check(out, 1, "OrderTradeReportEvent", "orderId=B2,", "cumulativeQuantity=1,", "averagePrice=100.4,", "tradePrice=101,");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            market not IOC            | BUY type=MARKET tif=GOOD_TILL_CANCEL                     | Unsupported TIF
            DAY                       | BUY price=100 tif=DAY                                    | Unsupported TIF
            market with a price       | BUY type=MARKET price=100 tif=IMMEDIATE_OR_CANCEL        | Unexpected Limit Price
            limit without a price     | BUY type=LIMIT tif=GOOD_TILL_CANCEL                      | Missing Limit Price
            stop without a stop price | BUY type=STOP tif=GOOD_TILL_CANCEL                       | Missing Stop Price
            IOC stop                  | BUY type=STOP stop=102 tif=IMMEDIATE_OR_CANCEL           | Unexpected TIF
            stop with a price         | BUY type=STOP stop=102 price=103 tif=GOOD_TILL_CANCEL    | Unexpected Limit Price
            buy limit below the stop  | BUY type=STOP_LIMIT stop=102 price=101.5 tif=GOOD_TILL_CANCEL | BUY order limit price cannot be less than stop price
            sell limit above the stop | SELL type=STOP_LIMIT stop=98 price=98.5 tif=GOOD_TILL_CANCEL  | SELL order limit price cannot be greater than stop price
            buy stop at the ask       | BUY type=STOP stop=101 tif=GOOD_TILL_CANCEL              | Invalid stop price
            sell stop above the bid   | SELL type=STOP stop=99.5 tif=GOOD_TILL_CANCEL            | Invalid stop price
            expire time on GTC        | BUY price=100 tif=GOOD_TILL_CANCEL expire=2024-01-03T00:00:00Z | Expiration Time cannot be specified for GOOD_TILL_CANCEL order
            """)
    void rejectsAnInvalidOrder(String rule, String order, String reason) {
        // Splits the row at its first space into side and options, so the quantity 1 and the
        // symbol go between them.
        String[] sideAndOptions = order.split(" ", 2);
        List<String> out = run("", "new P1 " + sideAndOptions[0] + " 1 BTCUSD " + sideAndOptions[1] + " trader=A");
        // The stop rows work against the run's book: a buy stop of 101 equals the ask 101, and a
        // sell stop of 99.5 lies above the bid 99.
        check(out, 1, "OrderRejectEvent", "orderId=P1,", "reason=" + reason + ",");
        check(out, 0, "OrderNewEvent");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            buy stop becomes market       | BUY type=STOP stop=102                  | orderType=MARKET, | limitPrice=102,
            sell stop limit becomes limit | SELL type=STOP_LIMIT stop=98.5 price=98 | orderType=LIMIT,  | limitPrice=98.5,
            """)
    void stopTriggersWhenTheOppositeBestQuoteReachesIt(String rule, String order, String restated, String childPrice) {
        String[] sideAndOptions = order.split(" ", 2);
        // The text block's first line keeps one leading space, so tif is separated from the row's
        // options.
        List<String> out = run("", "new T1 " + sideAndOptions[0] + " 1 BTCUSD " + sideAndOptions[1] + """
                 tif=GOOD_TILL_CANCEL trader=A
                book BTCUSD EXA bid 98.8@1 ask 101.5@2
                advance 1s
                book BTCUSD EXA bid 98.5@1 ask 102@2
                """);
        // The first book reaches neither stop: ask 101.5 is under 102 and bid 98.8 is over 98.5.
        // After advance 1s, ask 102 and bid 98.5 reach them, so the restate and the IOC child are
        // stamped 13:00:01.
        check(out, 1, "OrderRestateEvent", "orderId=T1,", restated, "timestamp=2024-01-02T13:00:01Z");
        check(out, 1, "OrderNewRequest", "orderId=T1-1,", "quantity=1,", childPrice, "timeInForce=IMMEDIATE_OR_CANCEL,");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            GTD at its expire time    | tif=GOOD_TILL_DATE expire=2024-01-02T13:30:00Z |                                 | 2024-01-02T13:30:00Z
            GTC after the timeout     | tif=GOOD_TILL_CANCEL                           | , "orderExpirationTimeout": "PT1H" | 2024-01-02T14:00:00Z
            """)
    void expiresRestingOrders(String rule, String tif, String settings, String expiry) {
        // An empty settings column arrives as null and becomes no settings. The script's leading
        // newline puts the time jump on its own line. 15:00 lies past both expiries: the GTD's own
        // 13:30, and for the GTC order, 13:00 plus the PT1H timeout.
        List<String> out = run(settings == null ? "" : settings, "new E1 SELL 1 BTCUSD price=105 trader=A " + tif + """

                time 2024-01-02T15:00:00Z
                """);
        check(out, 1, "OrderCancelEvent", "orderId=E1,", "reason=Order Expired,", "timestamp=" + expiry);
        // The expired ask at 105 is also deleted from the published book at the same time.
        check(out, 1, "PackageHeader", "side=ASK, price=105, size=0,", "action=DELETE", "timestamp=" + expiry);
    }

    @ParameterizedTest(name = "balance {0}")
    @CsvSource({"1000, 0", "150, 1"})
    void matchesEveryOrderAndWarnsWhenTheBalanceIsShort(String available, long warnings) {
        // USD available on EXA is loaded at 12:00Z, before the run. Each buy child of 1 at 100.5
        // costs 100.5, so 1000 covers both children, while 150 covers only one, which gives one
        // warning.
        StreamLoader.load("balances 2024-01-02T12:00:00Z message lansaren.timebase.api.messages.balance.BalanceMessage "
                + "symbol=USD exchangeId=EXA available=" + available);
        // Standard error is captured for counting the warnings and restored in finally, so a
        // failing run doesn't leave it redirected for later tests.
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        List<String> out;
        try {
            out = run(", \"balancesStream\": \"balances\"", """
                    new B1 BUY 1 BTCUSD price=100.8 tif=GOOD_TILL_CANCEL trader=A
                    new B2 BUY 1 BTCUSD price=100.6 tif=GOOD_TILL_CANCEL trader=B
                    book BTCUSD EXA bid 99@1 ask 100.5@5
                    """);
        } finally {
            System.setErr(stderr);
        }
        // Both children are sent even when the balance is short, so the warning doesn't stop
        // matching.
        check(out, 1, "OrderNewRequest", "orderId=B1-1,", "quantity=1,", "limitPrice=100.5,");
        check(out, 1, "OrderNewRequest", "orderId=B2-1,", "quantity=1,", "limitPrice=100.5,");
        assertEquals(warnings, err.toString().lines().filter(line -> line.contains("Not enough balance for EXA BTCUSD BUY order of 1 @ 100.5")).count(), err::toString);
    }

    @Test
    void tradesOnlyWithinTheSessionSchedule() {
        // The single interval runs 09:00 to 17:00 New York time on a Tuesday, the run's weekday,
        // which is 14:00Z to 22:00Z. At the 13:00Z start, the IOC order is rejected and the GTC
        // order waits.
        List<String> out = run("""
                , "schedule": {"zoneId": "America/New_York",
                               "intervals": [{"startTime": "09:00", "endTime": "17:00", "startDay": "TUESDAY", "endDay": "TUESDAY"}]}""", """
                new I1 BUY 1 BTCUSD price=101 tif=IMMEDIATE_OR_CANCEL trader=A
                new G1 BUY 1 BTCUSD price=101 tif=GOOD_TILL_CANCEL trader=A
                time 2024-01-02T14:00:00Z
                time 2024-01-02T22:00:00Z
                """);
        check(out, 1, "OrderRejectEvent", "orderId=I1,", "reason=Not accepting IOC orders at this time,");
        check(out, 1, "OrderNewRequest", "orderId=G1-1,", "timestamp=2024-01-02T14:00:00Z");
        check(out, 1, "OrderCancelRequest", "orderId=G1-1,", "reason=Switching to maintenance mode,", "timestamp=2024-01-02T22:00:00Z");
    }

    @Test
    void killSwitchHaltsMatchingUntilResumed() {
        // While halted, the IOC order is rejected and the GTC order only rests. The book given
        // during the halt yields no child; the same book after RESUME does.
        List<String> out = run("", """
                killswitch HALT
                new I1 BUY 1 BTCUSD price=101 tif=IMMEDIATE_OR_CANCEL trader=A
                new G1 BUY 1 BTCUSD price=101 tif=GOOD_TILL_CANCEL trader=A
                book BTCUSD EXA bid 99@1 ask 101@2
                killswitch RESUME
                book BTCUSD EXA bid 99@1 ask 101@2
                """);
        check(out, 1, "OrderRejectEvent", "orderId=I1,", "reason=Not accepting IOC orders at this time,");
        // only the book after the resume is matched
        check(out, 1, "OrderNewRequest");
        check(out, 1, "OrderNewRequest", "orderId=G1-1,", "limitPrice=101,");
    }

    @Test
    void rejectedChildExcludesItsQuote() {
        // EXA's ask of 101 from run is the best quote under the 101.5 limit, so the first child
        // goes there. Once that child is rejected, the next child takes EXB's 101.2.
        List<String> out = run("", """
                book BTCUSD EXB bid 99@1 ask 101.2@1
                new G1 BUY 1 BTCUSD price=101.5 tif=GOOD_TILL_CANCEL trader=A
                reject G1-1 Price no longer available
                """);
        check(out, 1, "OrderNewRequest", "orderId=G1-1,", "destinationId=EXA,", "limitPrice=101,");
        check(out, 1, "OrderNewRequest", "orderId=G1-2,", "destinationId=EXB,", "limitPrice=101.2,");
    }

    @Test
    void selfTradeCancelsTheAggressorAndCountersShowTheRestingOrders() {
        // B1 would cross S1 of the same trader A at 100, so B1 is cancelled and no trade prints.
        // S2 of trader B at 100.5 is above B1's limit.
        List<String> out = run("", """
                new S1 SELL 1 BTCUSD price=100 tif=GOOD_TILL_CANCEL trader=A
                new S2 SELL 1 BTCUSD price=100.5 tif=GOOD_TILL_CANCEL trader=B
                new B1 BUY 1 BTCUSD price=100 tif=GOOD_TILL_CANCEL trader=A
                advance 1h
                counters
                """);
        check(out, 1, "OrderCancelEvent", "orderId=B1,", "reason=Self Trading Attempt,");
        check(out, 0, "OrderTradeReportEvent");
        // counters prints the book depth last: no bids, and two asks, since S1 and S2 are both
        // still resting.
        assertEquals(List.of("BTCUSD.#Bids=0", "BTCUSD.#Asks=2"), out.subList(out.size() - 2, out.size()));
    }
}
