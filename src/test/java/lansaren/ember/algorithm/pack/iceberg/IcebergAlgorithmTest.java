/*
 * Drives the iceberg algorithm through the host runner with a script of client actions and checks
 * the messages it sends, in order. Every script goes through run, which puts a fixed start time
 * first, so the timestamps the tests expect count from 09:00:00Z. The cases cover showing the
 * parent as display-sized children, rejecting invalid parents and replaces, pacing children by
 * interval, and expiry at the end of the duration.
 */
package lansaren.ember.algorithm.pack.iceberg;

import lansaren.ember.host.AlgorithmHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;

import static lansaren.ember.host.HostLines.check;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Runs IcebergAlgorithm in the runner; the lines are the messages it sends. */
class IcebergAlgorithmTest {
    /**
     * Registers the algorithm as ICEBERG with a single instrument AAA whose minimum order size is
     * 1 with no decimals, which is why a display of 0.5 is rejected below.
     */
    private static final String CONFIG = """
            {"algorithms": [{"name": "ICEBERG", "factory": "lansaren.ember.algorithm.pack.iceberg.IcebergAlgorithmFactory"}],
             "instruments": [{"symbol": "AAA", "minOrderSize": "1", "orderSizePrecision": 0}]}""";

    private static List<String> run(String script) {
        // Each returned string is one message the algorithm sent, and the tests address them by
        // position.
        return AlgorithmHost.run(CONFIG, "time 2024-01-02T09:00:00Z\n" + script);
    }

    @Test
    void showsTheParentAsDisplaySizedChildrenAndCancelsChildThenParent() {
        List<String> out = run("""
                new P1 BUY 10 AAA price=100 display=3
                fill last 3 100
                cancel P1
                """);
        // Passing the joined output as the assertion message prints every line when the count is
        // off.
        assertEquals(6, out.size(), String.join("\n", out));
        check(out.get(0), "OrderNewEvent", "orderId=P1,");
        check(out.get(1), "OrderNewRequest", "orderId=P1-1,", "quantity=3,", "orderType=LIMIT,", "limitPrice=100,");
        check(out.get(2), "OrderTradeReportEvent", "orderId=P1,", "cumulativeQuantity=3,", "remainingQuantity=7,");
        // The first child of 3 fills and a second child of 3 follows at once, because no interval
        // is set; 10 - 3 leaves 7, still more than one display.
        check(out.get(3), "OrderNewRequest", "orderId=P1-2,", "quantity=3,");
        // The cancel goes to the open child P1-2 first, and the parent's cancel event follows it
        // and keeps the 3 already filled.
        check(out.get(4), "OrderCancelRequest", "orderId=P1-2,");
        check(out.get(5), "OrderCancelEvent", "orderId=P1,", "cumulativeQuantity=3,");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            no limit price                       | type=LIMIT display=3                          | Limit price must be provided.
            display quantity below the min size  | price=100 display=0.5                         | Invalid display quantity (< minimum order size).
            max interval below min interval      | price=100 display=3 attr.6030=5s attr.6031=2s | Maximum interval parameter cannot be less than minimum interval
            non-positive duration                | price=100 display=3 attr.6002=0               | Duration must be positive.
            """)
    void rejectsAnInvalidParent(String rule, String options, String reason) {
        // Each row appends its options to the same buy of 10, so only the option under test
        // differs between rows.
        List<String> out = run("new P1 BUY 10 AAA " + options);
        assertEquals(1, out.size(), String.join("\n", out));
        check(out.get(0), "OrderRejectEvent", "orderId=P1,", "reason=" + reason + ",");
    }

    @Test
    void waitsTheIntervalBeforeTheNextChild() {
        List<String> out = run("""
                new P1 BUY 10 AAA price=100 display=3 attr.6030=2s attr.6031=2s
                fill last 3 100
                advance 1999
                advance 1
                """);
        assertEquals(4, out.size(), String.join("\n", out));
        // With both interval bounds at 2s the next child is due two seconds after the fill: the
        // first 1999 ms send nothing, and the final 1 ms reaches 09:00:02Z.
        check(out.get(3), "OrderNewRequest", "orderId=P1-2,", "timestamp=2024-01-02T09:00:02Z");
    }

    @Test
    void rejectsAReplaceWhoseMaxIntervalIsBelowTheOrdersMinInterval() {
        List<String> out = run("""
                new P1 BUY 10 AAA price=100 display=3 attr.6030=5s attr.6031=5s
                replace P1 P2 10 attr.6031=2s
                """);
        // Only the last line is checked; the reject carries the replacement id P2, and the 5s
        // minimum comes from the original order because the replace sets only the maximum.
        check(out.get(out.size() - 1), "OrderReplaceRejectEvent", "orderId=P2,",
                "reason=Maximum interval parameter cannot be less than minimum interval,");
    }

    @Test
    void cancelsTheChildThenTheParentWhenTheDurationEnds() {
        List<String> out = run("""
                new P1 BUY 10 AAA price=100 display=3 attr.6002=10s
                advance 20s
                """);
        assertEquals(4, out.size(), String.join("\n", out));
        // Expiry happens at 09:00:10Z, ten seconds in, not at the end of the 20s advance, and the
        // working child is cancelled before the parent.
        check(out.get(2), "OrderCancelRequest", "orderId=P1-1,", "reason=Order expired,", "timestamp=2024-01-02T09:00:10Z");
        check(out.get(3), "OrderCancelEvent", "orderId=P1,", "reason=Order expired,");
    }
}
