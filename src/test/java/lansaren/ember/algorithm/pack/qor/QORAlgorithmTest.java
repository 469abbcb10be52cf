/*
 * Checks the QOR algorithm, which works a parent by sending one immediate-or-cancel child per book
 * quote it can take, sized to the quote and priced at it. run starts every script at 14:00Z with
 * the market close at 16:00 and turns semicolons into line breaks. Quotes are keyed by side and
 * price. A quote whose child was rejected is skipped while the book still shows it, and children
 * in flight reserve quote quantity across parents. The cases also cover parent and replace
 * validation, what a replace re-sends, and each way the parent is cancelled.
 */
package lansaren.ember.algorithm.pack.qor;

import lansaren.ember.host.AlgorithmHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;

import static lansaren.ember.host.HostLines.check;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Runs QORAlgorithm in the runner; the lines are the messages it sends. 14:00Z is 09:00 in New York. */
class QORAlgorithmTest {
    /**
     * A close of 16:00 in New York is 21:00Z in January, the DAY expiry time seen in
     * cancelsTheParent.
     */
    private static final String CONFIG = """
            {"algorithms": [{"name": "QOR", "factory": "lansaren.ember.algorithm.pack.qor.QORAlgorithmFactory",
                             "settings": {"marketClosingTime": "16:00:00"}}],
             "instruments": [{"symbol": "AAA", "minOrderSize": "1", "orderSizePrecision": 0}]}""";

    private static List<String> run(String script) {
        return AlgorithmHost.run(CONFIG, "time 2024-01-02T14:00:00Z\n" + script.replace(';', '\n'));
    }

    @Test
    void sendsAnIocChildPerQuoteAndExcludesARejectedQuote() {
        // P1 of 10 with limit 102 takes both asks, 100@2 as P1-1 and 101@3 as P1-2. After P1-2 is
        // rejected, repeating the same book sends nothing.
        List<String> out = run("""
                book AAA EXA ask 100@2,101@3
                new P1 BUY 10 AAA price=102 tif=DAY
                reject P1-2 stale quote
                book AAA EXA ask 100@2,101@3
                book AAA EXA ask 101.5@3
                fill P1-1 2 100
                """);
        assertEquals(5, out.size(), String.join("\n", out));
        check(out.get(0), "OrderNewEvent", "orderId=P1,");
        check(out.get(1), "OrderNewRequest", "orderId=P1-1,", "destinationId=EXA,", "quantity=2,", "orderType=LIMIT,",
                "limitPrice=100,", "timeInForce=IMMEDIATE_OR_CANCEL,", "exchangeId=EXA,", "quoteId=ASK@100,");
        check(out.get(2), "OrderNewRequest", "orderId=P1-2,", "quantity=3,", "limitPrice=101,", "quoteId=ASK@101,");
        // the rejected quote is left alone while the book shows it; a new quote is taken
        check(out.get(3), "OrderNewRequest", "orderId=P1-3,", "quantity=3,", "limitPrice=101.5,", "quoteId=ASK@101.5,");
        // Only P1-1's fill reaches the client: 10 - 2 leaves 8.
        check(out.get(4), "OrderTradeReportEvent", "orderId=P1,", "cumulativeQuantity=2,", "remainingQuantity=8,");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            market with a price       | type=MARKET price=100 tif=IMMEDIATE_OR_CANCEL         | Unexpected Limit Price
            market not IOC            | type=MARKET tif=DAY                                   | Unsupported TIF
            unsupported TIF           | price=100 tif=FILL_OR_KILL                            | Unsupported TIF
            no TIF                    | price=100                                             | Missing TIF
            unsupported type          | type=CUSTOM price=100 tif=DAY                         | Unsupported Order Type
            limit without price       | type=LIMIT tif=DAY                                    | Missing Limit Price
            stop without stop price   | type=STOP tif=DAY                                     | Missing Stop Price
            IOC stop                  | type=STOP stop=99 tif=IMMEDIATE_OR_CANCEL             | Unexpected Stop Order TIF
            expire time on a DAY order| price=100 tif=DAY expire=2024-01-03T00:00:00Z         | Expiration Time cannot be specified for DAY order
            """)
    void rejectsAnInvalidParent(String rule, String options, String reason) {
        List<String> out = run("new P1 BUY 5 AAA " + options);
        assertEquals(1, out.size(), String.join("\n", out));
        check(out.get(0), "OrderRejectEvent", "orderId=P1,", "reason=" + reason + ",");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            below the filled quantity | 1 type=LIMIT price=100 tif=DAY                         | OrderReplaceRejectEvent | reason=Quantity is less than already filled amount,
            another order type        | 5 type=MARKET tif=IMMEDIATE_OR_CANCEL                  | OrderReplaceRejectEvent | reason=Order type cannot be changed.,
            zero expire time          | 5 type=LIMIT price=100 tif=GOOD_TILL_DATE expire=1970-01-01T00:00:00Z | OrderReplaceRejectEvent | reason=Expiration Time cannot be negative or zero,
            GTD to DAY                | 5 type=LIMIT price=100 tif=DAY                         | OrderReplaceEvent       | quantity=5,
            price and quantity only   | 4 price=100                                            | OrderReplaceEvent       | quantity=4,
            """)
    void checksTheReplaceRequestItself(String rule, String replace, String type, String part) {
        // The parent is GTD, and its child of 2 at 100 fills before the replace; the bid-only book
        // update sends nothing. The \s keeps the space that separates P1a from the appended
        // replace arguments, because a text block drops trailing spaces. Replacing to 1 is below
        // the 2 filled, and moving from LIMIT to MARKET changes the type, so both are rejected.
        List<String> out = run("""
                book AAA EXA ask 100@2
                new P1 BUY 5 AAA price=100 tif=GOOD_TILL_DATE expire=2024-01-03T14:00:00Z
                book AAA EXA bid 99@1
                fill P1-1 2 100
                replace P1 P1a\s""" + replace);
        assertEquals(4, out.size(), String.join("\n", out));
        check(out.get(3), type, "orderId=P1a,", part);
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            new price cancels the child       | 4 type=LIMIT price=101 tif=DAY | 1 | quantity=2,
            same price keeps a child that fits | 6 type=LIMIT price=100 tif=DAY | 0 | quantity=1,
            """)
    void replaceSendsOnlyTheNewRemainder(String rule, String replace, long cancels, String quantity) {
        // P1 of 5 takes EXA's 5, and a fill of 2 leaves 3 on P1-1. A new price cancels P1-1 and
        // sends 4 - 2 = 2. At the same price P1-1 is kept, and 6 - 2 - 3 = 1 is sent.
        List<String> out = run("""
                book AAA EXA ask 100@5
                book AAA EXB ask 100@1
                new P1 BUY 5 AAA price=100 tif=DAY
                fill P1-1 2 100
                replace P1 P1a\s""" + replace);
        assertEquals(cancels, out.stream().filter(line -> line.startsWith("OrderCancelRequest{orderId=P1-1,")).count(), String.join("\n", out));
        check(out.get(out.size() - 2), "OrderReplaceEvent", "orderId=P1a,");
        check(out.get(out.size() - 1), "OrderNewRequest", "orderId=P1a-2,", quantity);
    }

    @Test
    void childrenInFlightReserveTheQuoteQuantity() {
        // EXA shows 4, so P1 takes 3 and P2 only the 1 left. Repeating ask 100@4 sends nothing
        // while both children are in flight.
        List<String> out = run("""
                book AAA EXA ask 100@4
                new P1 BUY 3 AAA price=100 tif=DAY
                new P2 BUY 3 AAA price=100 tif=DAY
                book AAA EXA ask 100@4
                cancelled P1-1
                """);
        assertEquals(5, out.size(), String.join("\n", out));
        check(out.get(1), "OrderNewRequest", "orderId=P1-1,", "quantity=3,");
        check(out.get(3), "OrderNewRequest", "orderId=P2-1,", "quantity=1,");
        // P1's cancelled child frees 3; P2-1 still holds 1
        check(out.get(4), "OrderNewRequest", "orderId=P1-2,", "quantity=3,");
    }

    /**
     * Each row ends in one parent cancel at a known time. DAY expires at the 21:00Z close of the
     * same day, or of the next day when placed after it. GTD expires at its expire time. GTC
     * expires 90 days on, 2024-01-02 plus 90 days being 2024-04-01. The IOC and below-minimum rows
     * cancel at once after the only quote fills.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            DAY before the close   | new P1 BUY 5 AAA price=100 tif=DAY; advance 400d                                | Order Expired | 2024-01-02T21:00:00Z
            DAY after the close    | time 2024-01-02T22:00:00Z; new P1 BUY 5 AAA price=100 tif=DAY; advance 400d     | Order Expired | 2024-01-03T21:00:00Z
            GTD                    | new P1 BUY 5 AAA price=100 tif=GOOD_TILL_DATE expire=2024-01-02T15:30:00Z; advance 400d | Order Expired | 2024-01-02T15:30:00Z
            GTC after 90 days      | new P1 BUY 5 AAA price=100 tif=GOOD_TILL_CANCEL; advance 400d                   | Order Expired | 2024-04-01T14:00:00Z
            IOC without more quotes| book AAA EXA ask 100@2; new P1 BUY 5 AAA price=100 tif=IMMEDIATE_OR_CANCEL; fill P1-1 2 100 | No more market | 2024-01-02T14:00:00Z
            remainder below min size | book AAA EXA ask 100@2; new P1 BUY 2.5 AAA price=100 tif=DAY; fill P1-1 2 100 | Remaining quantity less than minimum order size | 2024-01-02T14:00:00Z
            """)
    void cancelsTheParent(String rule, String script, String reason, String time) {
        List<String> out = run(script);
        check(out.get(out.size() - 1), "OrderCancelEvent", "orderId=P1,", "reason=" + reason + ",", "timestamp=" + time + "}");
        // Exactly one parent cancel is sent, even though the 400-day advance runs far past every
        // expiry time.
        assertEquals(1, out.stream().filter(line -> line.startsWith("OrderCancelEvent")).count(), String.join("\n", out));
    }
}
