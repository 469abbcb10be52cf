/*
 * Drives the TWAP algorithm through the host and checks the messages it sends. The tests cover
 * each child's clip size and its passive or active price, repricing when the book moves, how the
 * order window's start and stop follow from the parent's attributes, which parents are rejected
 * and which replaces are refused. Every script starts from the book set in run, so the prices
 * below are all worked from ask 42001 and bid 41999.
 */
package lansaren.ember.algorithm.pack.twap;

import lansaren.ember.host.AlgorithmHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;

import static lansaren.ember.host.HostLines.check;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs TWAPAlgorithm in the runner at 09:00 with a book of ask 42001 / bid 41999 (tick 0.5); the lines are the messages it sends. */
class TWAPAlgorithmTest {
    /**
     * One algorithm and one instrument, BTC. The tick 0.5 is the passive offset seen in the
     * prices, as in 42001 − 0.5 = 42000.5, and orderSizePrecision 2 gives two-decimal child sizes.
     */
    private static final String CONFIG = """
            {"algorithms": [{"name": "TWAP", "factory": "lansaren.ember.algorithm.pack.twap.TWAPAlgorithmFactory"}],
             "instruments": [{"symbol": "BTC", "tick": "0.5", "minOrderSize": "0.01", "orderSizePrecision": 2}]}""";

    private static List<String> run(String script) {
        // Each script starts with the clock at 09:00Z and the book on venue EX, so the first clip
        // is priced off ask 42001.
        return AlgorithmHost.run(CONFIG, "time 2024-01-02T09:00:00Z\nbook BTC EX bid 41999@2 ask 42001@1.5\n" + script);
    }

    @Test
    void sendsClipsAtTheBookPricesAndRepricesWhenTheBookMoves() {
        List<String> out = run("""
                new P1 BUY 1 BTC price=42010 attr.6002=5m attr.6023=20
                book BTC EX bid 42001@2 ask 42003@1
                advance 1m
                book BTC EX bid 42008@1 ask 42015@1
                """);
        // 1 BTC at 20% a clip gives 0.2 per clip, one clip a minute over 5 minutes. The script
        // reaches only clips 0 and 1, which makes seven lines.
        assertEquals(7, out.size(), String.join("\n", out));
        check(out.get(0), "OrderPendingNewEvent", "orderId=P1,");
        check(out.get(1), "OrderNewEvent", "orderId=P1,");
        // clip 0: passive, one tick under the best ask, then under the new ask
        check(out.get(2), "OrderNewRequest", "orderId=P1-1,", "quantity=0.2,", "orderType=LIMIT,", "limitPrice=42000.5,");
        // The reprice takes a new child id P1-2 and moves the price to 42003 − 0.5 = 42002.5 once
        // the ask rises to 42003.
        check(out.get(3), "OrderReplaceRequest", "orderId=P1-2,", "originalOrderId=P1-1,", "quantity=0.2,", "limitPrice=42002.5,");
        // clip 1: active at the best ask, as clip 0's child still holds the passive share
        check(out.get(4), "OrderNewRequest", "orderId=P1-3,", "quantity=0.2,", "limitPrice=42003,", "timestamp=2024-01-02T09:01:00Z");
        // the ask runs past the limit: the oldest child takes all that was released, at the limit
        check(out.get(5), "OrderCancelRequest", "orderId=P1-3,");
        // Clips 0 and 1 released 0.2 each, so the replace of P1-2 carries their 0.4 at the parent
        // limit 42010 while the ask stands at 42015.
        check(out.get(6), "OrderReplaceRequest", "originalOrderId=P1-2,", "quantity=0.4,", "limitPrice=42010,");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            duration from now                | attr.6002=10m                                                     | 09:00 | 09:10
            stop, start now                  | attr.6022=2024-01-02T09:10:00Z                                    | 09:00 | 09:10
            start and duration               | attr.6021=2024-01-02T09:02:00Z attr.6002=10m                      | 09:02 | 09:12
            stop and duration                | attr.6022=2024-01-02T09:12:00Z attr.6002=10m                      | 09:02 | 09:12
            start and stop                   | attr.6021=2024-01-02T09:02:00Z attr.6022=2024-01-02T09:12:00Z     | 09:02 | 09:12
            past start moves to now          | attr.6021=2024-01-02T08:50:00Z attr.6022=2024-01-02T09:10:00Z     | 09:00 | 09:10
            """)
    void derivesStartAndStop(String rule, String attributes, String start, String stop) {
        // two clips (50%): at the start and half way; the stop cancels the rest
        List<String> out = run("new P1 BUY 1 BTC price=42010 attr.6023=50 " + attributes + "\nadvance 30m");
        // With attr.6023=50 each clip is half the order, so the first child is 0.5 at the derived
        // start. In the last row, a start before 09:00 is moved to the current time.
        check(out.get(2), "OrderNewRequest", "orderId=P1-1,", "quantity=0.5,", "timestamp=2024-01-02T" + start + ":00Z");
        // advance 30m runs past every stop in the table, so the last line is the parent's cancel
        // at the derived stop time.
        check(out.get(out.size() - 1), "OrderCancelEvent", "reason=Order time span ended,", "timestamp=2024-01-02T" + stop + ":00Z");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            unknown symbol             | XYZ price=42010 attr.6002=5m attr.6023=20                                            | Unknown instrument
            zero duration              | BTC price=42010 attr.6002=0 attr.6023=20                                             | Duration must be positive
            contradictory times        | BTC price=42010 attr.6002=5m attr.6022=2024-01-02T09:10:00Z attr.6021=2024-01-02T09:00:00Z attr.6023=20 | Contradictory Duration, StartTime, and StopTime
            no duration nor stop       | BTC price=42010 attr.6021=2024-01-02T09:10:00Z attr.6023=20                          | Either Duration or StopTime must be specified
            stop in the past           | BTC price=42010 attr.6022=2024-01-02T08:59:00Z attr.6023=20                          | StopTime in the past
            stop now                   | BTC price=42010 attr.6022=2024-01-02T09:00:00Z attr.6023=20                          | StopTime must be after StartTime
            no limit price             | BTC type=MARKET attr.6002=5m attr.6023=20                                            | Must specify LimitPrice
            no percent                 | BTC price=42010 attr.6002=5m                                                         | DripPercentage parameter is required.
            interval variance above 50 | BTC price=42010 attr.6002=5m attr.6023=20 attr.6027=51                               | Interval variance must be a number between 0 and 50%
            negative quantity variance | BTC price=42010 attr.6002=5m attr.6023=20 attr.6028=-1                               | Quantity variance must be a number between 0 and 50%
            zero clip duration         | BTC price=42010 attr.6002=10 attr.6023=1                                             | Resulting clip duration is zero.
            """)
    void rejectsAnInvalidParent(String rule, String order, String reason) {
        // Each row completes a BUY of 1 for P1. The reject must be the last line, and no child may
        // have been sent before it.
        List<String> out = run("new P1 BUY 1 " + order);
        check(out.get(out.size() - 1), "OrderRejectEvent", "orderId=P1,", "reason=" + reason + ",");
        assertTrue(out.stream().noneMatch(line -> line.startsWith("OrderNewRequest")), String.join("\n", out));
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            without attributes     | 2 price=42010              | OrderReplaceEvent{orderId=P1a, originalOrderId=P1,
            other duration         | 2 attr.6002=9m             | OrderReplaceRejectEvent{orderId=P1a, originalOrderId=P1, sourceId=TWAP, destinationId=CLIENT, symbol=BTC, side=BUY, reason=Order duration cannot be modified
            below released quantity| 0.1                        | reason=Order size is less than quantity already distributed
            """)
    void checksAReplace(String rule, String replace, String expected) {
        // P1 is replaced by P1a after the first 0.2 clip has gone out at 09:00. A new quantity of
        // 2 with no attributes is accepted, a changed duration is refused, and 0.1 is below the
        // 0.2 already distributed.
        List<String> out = run("new P1 BUY 1 BTC price=42010 attr.6002=5m attr.6023=20\nreplace P1 P1a " + replace);
        assertTrue(out.get(out.size() - 1).contains(expected), String.join("\n", out));
    }
}
