/*
 * Checks the percent-of-volume algorithm, which waits out each slice of its duration and then
 * releases a child sized from the market volume traded in that slice. run starts every script at
 * 09:00Z with a BTC book of bid 41999 and ask 42001. Trades come either as script lines or as
 * messages on a subscribed stream. The cases cover the slice arithmetic, passive pricing and its
 * timeout, parent validation, and replace checks.
 */
package lansaren.ember.algorithm.pack.pvol;

import lansaren.ember.host.AlgorithmHost;
import lansaren.ember.host.HostLines;
import lansaren.ember.host.StreamLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;

import static lansaren.ember.host.HostLines.check;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs PVOLAlgorithm in the runner at 09:00 with a book of bid 41999 / ask 42001; the lines are the messages it sends. */
class PVOLAlgorithmTest {
    /**
     * BTC has tick 0.5, minimum size 0.01 and two decimals, so 0.001 is rejected while a child of
     * 0.34 is kept as is.
     */
    private static final String CONFIG = """
            {"algorithms": [{"name": "PVOL", "factory": "lansaren.ember.algorithm.pack.pvol.PVOLAlgorithmFactory"}],
             "instruments": [{"symbol": "BTC", "tick": "0.5", "minOrderSize": "0.01", "orderSizePrecision": 2}]}""";

    private static List<String> run(String script) {
        return AlgorithmHost.run(CONFIG, "time 2024-01-02T09:00:00Z\nbook BTC EX bid 41999@2 ask 42001@1.5\n" + script);
    }

    @Test
    void releasesItsPercentageOfTheVolumeTradedInEachSliceLessItsOwnFills() {
        // slices of 1 minute (10% of 10m), 20% participation
        List<String> out = run("""
                new P1 BUY 10 BTC price=42010 attr.6002=10m attr.6023=10 attr.6024=20
                trade BTC EX 42001 1.5 BUY
                trade BTC EX 42002 2.5 BUY
                advance 1m
                fill last 0.3 42010
                trade BTC EX 42010 2 SELL
                advance 1m
                """);
        assertEquals(4, out.size(), String.join("\n", out));
        check(out.get(0), "OrderNewEvent", "orderId=P1,");
        // The first slice saw 1.5 + 2.5 = 4 traded; 20% of that is 0.8, sent at the slice end
        // 09:01:00Z at the parent's limit.
        check(out.get(1), "OrderNewRequest", "orderId=P1-1,", "quantity=0.8,", "limitPrice=42010,", "timestamp=2024-01-02T09:01:00Z");
        check(out.get(2), "OrderTradeReportEvent", "cumulativeQuantity=0.3,");
        // 20% of the 2 traded less our 0.3
        check(out.get(3), "OrderNewRequest", "orderId=P1-2,", "quantity=0.34,", "timestamp=2024-01-02T09:02:00Z");
    }

    @Test
    @ExtendWith(HostLines.class)
    void countsTradeMessagesOfASubscribedStream() {
        // Both trade messages fall inside the first minute and total 4, the same volume as the
        // script trades in the first test, so the first child is again 0.8.
        StreamLoader.load("""
                trades 2024-01-02T09:00:10Z message lansaren.timebase.api.messages.TradeMessage symbol=BTC size=1.5
                trades 2024-01-02T09:00:20Z message lansaren.timebase.api.messages.TradeMessage symbol=BTC size=2.5
                """);
        // The subscription is added by inserting it before the instruments key of the shared
        // configuration.
        List<String> out = AlgorithmHost.run(CONFIG.replace("\"instruments\"", "\"subscription\": {\"streams\": [\"trades\"]}, \"instruments\""),
                "time 2024-01-02T09:00:00Z\nbook BTC EX bid 41999@2 ask 42001@1.5\n"
                + "new P1 BUY 10 BTC price=42010 attr.6002=10m attr.6023=10 attr.6024=20\nadvance 1m\n");
        check(out.get(1), "OrderNewRequest", "orderId=P1-1,", "quantity=0.8,", "timestamp=2024-01-02T09:01:00Z");
    }

    @Test
    void placesAtTheBestBidThenAtTheLimitAfterThePriceTimeout() {
        // 20% of the 5 traded is 1, placed at the best bid 41999; 20 seconds later the child is
        // replaced at the parent's limit 42010, at 09:01:20Z.
        List<String> out = run("""
                new P1 BUY 10 BTC price=42010 attr.6002=10m attr.6023=10 attr.6024=20 attr.6029=20s
                trade BTC EX 42001 5 BUY
                advance 1m
                advance 20s
                """);
        check(out.get(1), "OrderNewRequest", "orderId=P1-1,", "quantity=1,", "limitPrice=41999,");
        check(out.get(2), "OrderReplaceRequest", "originalOrderId=P1-1,", "limitPrice=42010,", "timestamp=2024-01-02T09:01:20Z");
    }

    /**
     * Every row is a buy with one invalid or conflicting parameter. The last row's duration of 10
     * at 1% per slice gives a zero interval.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            below min order size      | 0.001 BTC price=42010 attr.6002=10m attr.6023=10 attr.6024=20             | Invalid order size (< minimum order size).
            zero duration             | 1 BTC price=42010 attr.6002=0 attr.6023=10 attr.6024=20                    | Duration must be positive.
            duration, start and stop  | 1 BTC price=42010 attr.6002=10m attr.6021=2024-01-02T09:00:00Z attr.6022=2024-01-02T09:10:00Z attr.6023=10 attr.6024=20 | Duration, StartTime and StopTime cannot be specified all together.
            no duration nor stop      | 1 BTC price=42010 attr.6023=10 attr.6024=20                                | Either Duration or StopTime must be specified.
            stop in the past          | 1 BTC price=42010 attr.6022=2024-01-02T08:59:00Z attr.6023=10 attr.6024=20 | StopTime must be greater than StartTime and current time.
            no percent                | 1 BTC price=42010 attr.6002=10m attr.6024=20                               | Percent parameter is required.
            zero percent              | 1 BTC price=42010 attr.6002=10m attr.6023=0 attr.6024=20                   | Percent parameter must be a positive number.
            no participation          | 1 BTC price=42010 attr.6002=10m attr.6023=10                               | Participation Volume is required
            negative participation    | 1 BTC price=42010 attr.6002=10m attr.6023=10 attr.6024=-5                  | Participation Volume must be a positive number
            interval variance over 50 | 1 BTC price=42010 attr.6002=10m attr.6023=10 attr.6024=20 attr.6027=50.5   | Interval variance must be a number between 0 and 50%
            negative price timeout    | 1 BTC price=42010 attr.6002=10m attr.6023=10 attr.6024=20 attr.6029=-5     | Passive price duration must be positive.
            price timeout for MARKET  | 1 BTC type=MARKET attr.6002=10m attr.6023=10 attr.6024=20 attr.6029=5s     | Passive price duration does not apply for market orders
            zero slice interval       | 1 BTC price=42010 attr.6002=10 attr.6023=1 attr.6024=20                    | Resulting order interval is zero
            """)
    void rejectsAnInvalidParent(String rule, String order, String reason) {
        List<String> out = run("new P1 BUY " + order);
        assertEquals(1, out.size(), String.join("\n", out));
        check(out.get(0), "OrderRejectEvent", "orderId=P1,", "reason=" + reason + ",");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            without attributes      | 12 price=42020   | OrderReplaceEvent{orderId=P1a, originalOrderId=P1,
            other percent           | 12 attr.6023=20  | reason=Order time interval percent cannot be modified,
            zero participation      | 12 attr.6024=0   | reason=Participation volume percent must be greater than zero,
            """)
    void checksAReplace(String rule, String replace, String expected) {
        // Each row replaces the same parent under id P1a: a price change alone is accepted, while
        // a new slice percent or a participation of 0 is rejected.
        List<String> out = run("new P1 BUY 10 BTC price=42010 attr.6002=10m attr.6023=10 attr.6024=20\nreplace P1 P1a " + replace);
        assertTrue(out.get(out.size() - 1).contains(expected), String.join("\n", out));
    }
}
