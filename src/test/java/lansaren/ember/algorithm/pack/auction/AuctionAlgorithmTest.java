/*
 * Drives AuctionAlgorithm through scripted times, a COINBASE book and client orders, and checks
 * the printed events. These cover the auction message with its mid when an auction opens, and
 * acceptance or rejection of orders by band, size and increment. They also cover the single-price
 * match and the cancels when the auction stops, and the scheduling of the next start.
 */
package lansaren.ember.algorithm.pack.auction;

import lansaren.ember.host.AlgorithmHost;
import lansaren.ember.host.HostLines;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;

import static lansaren.ember.host.HostLines.check;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs AuctionAlgorithm in the runner: a BTCUSD auction every day at 10:00 New York time (15:00Z in January) for
 * 5 minutes. The book's midpoint (VWAP of 2 a side) is 42000, so the 250 bp band is 40950 to 43050.
 */
@ExtendWith(HostLines.class)
class AuctionAlgorithmTest {
    /**
     * With minOrderSize 0.1, priceIncrement 0.5 and offMarketLimit 250 bp, a mid of 42000 gives a
     * band of 42000 ± 1050, that is 40950 to 43050.
     */
    private static final String CONFIG = """
            {"algorithms": [{"name": "AUCTION", "factory": "lansaren.ember.algorithm.pack.auction.AuctionAlgorithmFactory",
               "settings": {"auctionStreamKey": "auctions", "midpointParameters": [{"symbol": "BTCUSD", "vwapQuantity": "2"}],
                 "auctionSchedule": {"zoneId": "America/New_York", "auctions": [{"symbol": "BTCUSD", "startTime": "10:00",
                   "duration": "PT5M", "minOrderSize": 0.1, "priceIncrement": "0.5", "offMarketLimit": 250}]}}}],
             "instruments": [{"symbol": "BTCUSD", "type": "FX", "tick": "0.01"}]}""";
    /**
     * VWAP of 2 on each side: bids give (41990 + 41980) / 2 = 41985, asks give (42010 + 42020) / 2
     * = 42015, and their midpoint is 42000.
     */
    private static final String BOOK = "book BTCUSD COINBASE bid 41990@1,41980@1 ask 42010@1,42020@1\n";

    /** From 14:55Z with the book; the auction runs from 15:00Z to 15:05Z. */
    private static List<String> run(String script) {
        return AlgorithmHost.run(CONFIG, "time 2024-01-02T14:55:00Z\n" + BOOK + script);
    }

    @Test
    void matchesABuyAndASellAtOnePriceWhenTheAuctionStops() {
        // The outputs are the auction message, three OrderNewEvents in the order B1, S1, S2, then
        // the cancel and the two trade reports when the auction stops.
        List<String> out = run("""
                time 2024-01-02T15:00:00Z
                new B1 BUY 1 BTCUSD price=42010 tif=GOOD_TILL_CANCEL
                new S1 SELL 1 BTCUSD price=41990 tif=GOOD_TILL_CANCEL
                new S2 SELL 1 BTCUSD price=42020 tif=GOOD_TILL_CANCEL
                time 2024-01-02T15:05:00Z
                """);
        assertEquals(7, out.size(), String.join("\n", out));
        assertEquals("AuctionMessage{symbol=BTCUSD, timestamp=2024-01-02T15:00:00Z}, midMarketPrice: 42000", out.get(0));
        check(out.get(1), "OrderNewEvent", "orderId=B1,");
        check(out.get(3), "OrderNewEvent", "orderId=S2,");
        // the volumes balance between 41990 and 42010; S2 above the last bid is not filled
        check(out.get(4), "OrderCancelEvent", "orderId=S2,", "reason=Not filled,", "timestamp=2024-01-02T15:05:00Z");
        // 42000 lies halfway between S1's 41990 and B1's 42010; the sell's report comes before the
        // buy's.
        check(out.get(5), "OrderTradeReportEvent", "orderId=S1,", "tradeQuantity=1,", "tradePrice=42000,");
        check(out.get(6), "OrderTradeReportEvent", "orderId=B1,", "tradeQuantity=1,", "tradePrice=42000,");
    }

    @Test
    void aLargerBuyAtTheSellsPriceTakesTheWholeSell() {
        // Both orders are at 42000: the trade is capped by the 3 offered, and F1's unfilled 2 are
        // cancelled when the auction stops.
        List<String> out = run("""
                time 2024-01-02T15:00:00Z
                new F1 BUY 5 BTCUSD price=42000 tif=GOOD_TILL_CANCEL
                new F2 SELL 3 BTCUSD price=42000 tif=GOOD_TILL_CANCEL
                time 2024-01-02T15:05:00Z
                """);
        assertEquals(6, out.size(), String.join("\n", out));
        check(out.get(3), "OrderTradeReportEvent", "orderId=F2,", "tradeQuantity=3,", "tradePrice=42000,");
        check(out.get(4), "OrderTradeReportEvent", "orderId=F1,", "tradeQuantity=3,", "tradePrice=42000,", "remainingQuantity=2,");
        check(out.get(5), "OrderCancelEvent", "orderId=F1,", "reason=Partially filled,");
    }

    @Test
    void replacedAndCancelledOrdersTakePartAsChanged() {
        // The first replace asks 43100, above the 43050 top of the band, and is rejected; the
        // second, for 2 at 42010, is accepted, so B1a is the buy in the match.
        List<String> out = run("""
                time 2024-01-02T15:00:00Z
                new B1 BUY 1 BTCUSD price=42000 tif=GOOD_TILL_CANCEL
                new S1 SELL 1 BTCUSD price=42005 tif=GOOD_TILL_CANCEL
                new S2 SELL 1 BTCUSD price=42005 tif=GOOD_TILL_CANCEL
                replace B1 B1a 2 price=43100
                replace B1 B1a 2 price=42010
                cancel S2
                time 2024-01-02T15:05:00Z
                """);
        assertEquals(10, out.size(), String.join("\n", out));
        check(out.get(4), "OrderReplaceRejectEvent", "orderId=B1a,", "reason=Order price exceeds auction off market maximum: 43050,");
        check(out.get(5), "OrderReplaceEvent", "orderId=B1a,", "quantity=2,", "limitPrice=42010,");
        check(out.get(6), "OrderCancelEvent", "orderId=S2,", "reason=Canceled by user,");
        // no offer is left within the bid, so the fill is at the bid's price; the bid's rest is cancelled
        check(out.get(7), "OrderTradeReportEvent", "orderId=S1,", "tradeQuantity=1,", "tradePrice=42010,");
        // Only S1's 1 is offered against B1a's 2, so 1 is left.
        check(out.get(8), "OrderTradeReportEvent", "orderId=B1a,", "tradeQuantity=1,", "remainingQuantity=1,");
        check(out.get(9), "OrderCancelEvent", "orderId=B1a,", "cumulativeQuantity=1,", "reason=Partially filled,");
    }

    /**
     * Each row gives the rule, the time, the order fields, the type of the last output and a part
     * that output must contain. 43050.5 and 40949.5 lie 0.5 outside the band, 42000.3 is 0.3 from
     * mid and so not a multiple of 0.5, and 14:59:59Z is one second before the 15:00Z start.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            before the auction      | 14:59:59 | BUY 1 BTCUSD price=42000                  | OrderRejectEvent | reason=No auction at this time,
            below the minimum size  | 15:00:00 | BUY 0.09 BTCUSD price=42000               | OrderRejectEvent | reason=Order quantity is below the minimum order size: 0.1,
            the minimum size        | 15:00:00 | BUY 0.1 BTCUSD price=42000                | OrderNewEvent    | orderId=O1,
            above the band          | 15:00:00 | SELL 1 BTCUSD price=43050.5               | OrderRejectEvent | reason=Order price exceeds auction off market maximum: 43050,
            top of the band         | 15:00:00 | SELL 1 BTCUSD price=43050                 | OrderNewEvent    | orderId=O1,
            below the band          | 15:00:00 | BUY 1 BTCUSD price=40949.5                | OrderRejectEvent | reason=Order price is below the auction off market minimum: 40950,
            off the increment       | 15:00:00 | BUY 1 BTCUSD price=42000.3                | OrderRejectEvent | reason=Order price must be in price increments of 0.5 from mid price 42000,
            market with a price     | 15:00:00 | BUY 1 BTCUSD type=MARKET price=42000      | OrderRejectEvent | reason=Invalid MARKET order with limit price,
            not GTC                 | 15:00:00 | BUY 1 BTCUSD price=42000 tif=DAY          | OrderRejectEvent | reason=Unsupported time in force: DAY,
            """)
    void acceptsOnlyValidOrdersWhileAnAuctionRuns(String rule, String time, String order, String type, String part) {
        // Adds GOOD_TILL_CANCEL unless the row sets its own tif, so only the DAY row tests the
        // time in force.
        List<String> out = run("time 2024-01-02T" + time + "Z\nnew O1 " + order + (order.contains("tif=") ? "" : " tif=GOOD_TILL_CANCEL"));
        check(out.get(out.size() - 1), type, part);
    }

    /**
     * Row three has no book at its 14:55Z start, so there is no mid at 15:00Z and the auction
     * opens a day later; the book given after advance 3h supplies the mid by then. Row two starts
     * at 15:01Z, after today's start time.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            winter: 10:00 is 15:00Z             | 2024-01-02T14:55:00Z | true  | 2024-01-02T15:00:00Z
            started after 10:00: the next day   | 2024-01-02T15:01:00Z | true  | 2024-01-03T15:00:00Z
            no market price at 10:00: next day  | 2024-01-02T14:55:00Z | false | 2024-01-03T15:00:00Z
            """)
    void opensAtTheNextStartTimeInTheScheduleZone(String rule, String start, boolean book, String opens) {
        List<String> out = AlgorithmHost.run(CONFIG, "time " + start + "\n" + (book ? BOOK : "")
                + "advance 3h\n" + BOOK + "advance 2d");
        // Only the first output is checked: it must be the auction message carrying the expected
        // start time.
        assertTrue(out.get(0).startsWith("AuctionMessage{symbol=BTCUSD, timestamp=" + opens + "}"), String.join("\n", out));
    }

    @Test
    void eachAuctionRunsOnceWhateverStatusEventsCome() {
        // Status changes come both before and during the auction; five outputs mean one auction
        // message, two new events and two trades.
        List<String> out = run("""
                status FOLLOWER
                status LEADER
                time 2024-01-02T15:00:00Z
                new B1 BUY 1 BTCUSD price=42010 tif=GOOD_TILL_CANCEL
                status LEADER
                new S1 SELL 1 BTCUSD price=41990 tif=GOOD_TILL_CANCEL
                time 2024-01-02T15:05:00Z
                """);
        // one auction, not one per status event; the repeated status keeps the orders in it
        assertEquals(5, out.size(), String.join("\n", out));
        check(out.get(0), "AuctionMessage");
        check(out.get(3), "OrderTradeReportEvent", "orderId=S1,", "tradePrice=42000,");
        check(out.get(4), "OrderTradeReportEvent", "orderId=B1,", "tradePrice=42000,");
    }
}
