/*
 * Checks the NOR algorithm, which keeps client orders in an internal book and crosses them against
 * each other. It also routes children to external destinations chosen by attribute, by routing
 * rules, or by a default. run fills the shared configuration with each case's settings, a
 * trader-group map placing T3 in DESK1, and BTCUSD with tick and minimum size 0.01, then runs the
 * script from 14:00Z. Routing rules and an instrument owner are loaded as stream messages, in the
 * routing cases only. The check form with a number passes how many lines must match, and 0 marks a
 * message that must not be sent.
 */
package lansaren.ember.algorithm.pack.nor;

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

/** Runs NORAlgorithm in the runner on a temporary database folder; the lines are the messages it sends. */
@ExtendWith(HostLines.class)
class NORAlgorithmTest {
    /**
     * Three BTCUSD rules: trader T9 to KRAKEN, group DESK1 to LMAX, and anyone to BINANCE for buys
     * up to 10. The owner DESK is the instrument's owner.
     */
    private static final String RULES = """
            rules 2024-01-02T00:00:00Z message lansaren.ember.algorithm.pack.nor.RoutingRulesMessage symbol=BTCUSD \
            rules:=[{"trader":"T9","exchangeId":"KRAKEN"},{"traderGroup":"DESK1","exchangeId":"LMAX"},\
            {"exchangeId":"BINANCE","maxBuyQuantity":"10"}]
            owners 2024-01-02T00:00:00Z message lansaren.ember.algorithm.pack.nor.InstrumentOwnerMessage symbol=BTCUSD owner=DESK
            """;

    /**
     * The %s must be JSON members without a leading comma, since it is placed after
     * externalFeedStream.
     */
    private static List<String> run(String settings, String script) {
        return AlgorithmHost.run("""
                {"subscription": {"symbols": ["BTCUSD"]}, "traderGroups": {"T3": "DESK1"},
                 "algorithms": [{"name": "NOR", "factory": "lansaren.ember.algorithm.pack.nor.NORAlgorithmFactory",
                   "settings": {"destination": "COINBASE", "feedStreamKey": "book", "externalFeedStream": "quotes", %s}}],
                 "instruments": [{"symbol": "BTCUSD", "tick": "0.01", "minOrderSize": "0.01", "orderSizePrecision": 2}]}"""
                .formatted(settings), "time 2024-01-02T14:00:00Z\n" + script.replace(';', '\n'));
    }

    @Test
    void crossesInternallyAfterTheIocAndRestsARoutedOrderAtItsDestination() {
        // S1's child rests at KRAKEN, and B1's limit of 42010 crosses S1's 42000.
        List<String> out = run("\"tradesStream\": \"trades\"", """
                new S1 SELL 5 BTCUSD price=42000 tif=GOOD_TILL_CANCEL trader=T1 attr.6041=KRAKEN
                new B1 BUY 2 BTCUSD price=42010 tif=GOOD_TILL_CANCEL trader=T2
                cancelled last
                """);
        check(out, 1, "OrderNewRequest", "orderId=S1-1,", "destinationId=KRAKEN,", "quantity=5,", "limitPrice=42000,");
        // The resting order is published in two books: the whole internal book under NOR, and a
        // per-destination book under NOR-KRAKEN.
        check(out, 1, "PackageHeader", "sourceId=NOR,", "L2EntryNew{exchangeId=NOR, side=ASK, price=42000, size=5,");
        check(out, 1, "PackageHeader", "sourceId=NOR-KRAKEN,", "L2EntryNew{exchangeId=NOR-KRAKEN, side=ASK, price=42000, size=5,");
        // the better external price is tried first, at the default destination, one tick inside the resting price
        check(out, 1, "OrderNewRequest", "orderId=B1-1,", "destinationId=COINBASE,", "limitPrice=41999.99,",
                "timeInForce=IMMEDIATE_OR_CANCEL,");
        // Once the IOC is cancelled, B1 matches S1 internally for 2, and S1's resting child is
        // shrunk from 5 to 3 by a replace.
        check(out, 1, "OrderReplaceRequest", "orderId=S1-2,", "originalOrderId=S1-1,", "quantity=3,");
        // Each side's report names the other order and that order's trader in its attributes, and
        // S1, the resting side, is marked passive.
        check(out, 1, "OrderTradeReportEvent", "orderId=S1,", "remainingQuantity=3,", "exchangeId=NOR,", "tradeQuantity=2,",
                "tradePrice=42000,", "aggressorSide=ORDER_INITIATOR_IS_PASSIVE,", "counterPartyOrderId=B1,", "attributes=[7225=T2]");
        check(out, 1, "OrderTradeReportEvent", "orderId=B1,", "remainingQuantity=0,", "tradeQuantity=2,", "tradePrice=42000,",
                "aggressorSide=ORDER_INITIATOR_IS_AGGRESSOR,", "counterPartyOrderId=S1,", "attributes=[7225=T1]");
        // the trades stream and the internal book get the taker's trade
        check(out, 2, "PackageHeader", "TradeEntry{exchangeId=NOR, price=42000, size=2, side=BUY,", "buyerOrderId=B1, sellerOrderId=S1}");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            attribute beats the rules | true  | 1  | trader=T9 attr.6041=LMAX | LMAX
            rule of the trader        | true  | 1  | trader=T9                | KRAKEN
            rule of the trader group  | true  | 1  | trader=T3                | LMAX
            rule of all traders       | true  | 1  | trader=T2                | BINANCE
            over the rule's limit     | true  | 11 | trader=T2                |
            internal only             | true  | 1  | trader=T9 attr.6040=true |
            internal only, no rules   | false | 1  | attr.6040=true           |
            default destination       | false | 1  | trader=T9                | COINBASE
            """)
    void routesByAttributeThenRulesThenDefault(String rule, boolean rules, String quantity, String options, String destination) {
        // Only rows marked true load the rules, and only those rows name the rule and owner
        // streams; the others set bookSnapshotInterval to PT0S instead.
        if (rules)
            StreamLoader.load(RULES);
        List<String> out = run(rules ? "\"routingRulesStream\": \"rules\", \"ownerStream\": \"owners\"" : "\"bookSnapshotInterval\": \"PT0S\"",
                "new B1 BUY " + quantity + " BTCUSD price=41000 tif=GOOD_TILL_CANCEL " + options);
        check(out, 1, "OrderNewEvent", "orderId=B1,");
        check(out, 1, "PackageHeader", "sourceId=NOR,", "L2EntryNew{exchangeId=NOR, side=BID, price=41000,");
        // an owner of the instrument becomes the children's trader
        check(out, destination == null ? 0 : 1, "OrderNewRequest", "destinationId=" + destination + ",",
                "timeInForce=GOOD_TILL_CANCEL,", rules ? "traderId=DESK," : "orderId=B1-1,");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            resting child shrunk   | attr.6041=KRAKEN | 2 | OrderReplaceRequest{orderId=S1-2, originalOrderId=S1-1 | 2 | 0
            resting child canceled | attr.6041=KRAKEN | 5 | OrderCancelRequest{orderId=S1-1                        | 5 | 0
            rest of the buy routed | attr.6041=KRAKEN | 7 | OrderCancelRequest{orderId=S1-1                        | 5 | 1
            internal resting order | attr.6040=true   | 2 | -                                                      | 2 | 0
            """)
    void pullsTheRestingChildBeforeTheInternalTrade(String rule, String resting, String quantity, String pull, String traded, int buyChildren) {
        // S1 rests either through a KRAKEN child or internally only, and B1 at the same price is
        // also routed to KRAKEN, with internal matching first. Buying 2 shrinks S1-1 to 3 and
        // buying 5 cancels it. Buying 7 cancels it, trades 5, and routes the remaining 2.
        List<String> out = run("\"internalMatchPriority\": true", """
                new S1 SELL 5 BTCUSD price=42000 tif=GOOD_TILL_CANCEL %s
                new B1 BUY %s BTCUSD price=42000 tif=GOOD_TILL_CANCEL attr.6041=KRAKEN
                """.formatted(resting, quantity));
        // Appending a comma makes the prefix end at a field boundary; '-' can never match a
        // message, so that row expects no pull at all.
        assertEquals(pull.equals("-") ? 0 : 1, out.stream().filter(line -> line.startsWith(pull + ",")).count(), String.join("\n", out));
        check(out, 1, "OrderTradeReportEvent", "orderId=S1,", "tradeQuantity=" + traded + ",", "tradePrice=42000,");
        check(out, 1, "OrderTradeReportEvent", "orderId=B1,", "tradeQuantity=" + traded + ",", "tradePrice=42000,");
        // Only the buy of 7 leaves 2 to route as B1-1; the other rows expect no such child.
        check(out, buyChildren, "OrderNewRequest", "orderId=B1-1,", "destinationId=KRAKEN,", "quantity=2,");
    }

    @Test
    void cancelsAnOrderTooSmallForTheIocOnce() {
        // B1 of 0.005 is below the 0.01 minimum, so it is cancelled once instead of being sent as
        // an IOC, and no child is created.
        List<String> out = run("\"bookSnapshotInterval\": \"PT0S\"", """
                new S1 SELL 5 BTCUSD price=42000 tif=GOOD_TILL_CANCEL attr.6041=KRAKEN
                new B1 BUY 0.005 BTCUSD price=42010 tif=GOOD_TILL_CANCEL attr.6041=BINANCE
                """);
        check(out, 1, "OrderCancelEvent", "orderId=B1,", "reason=Remaining quantity is too small,");
        check(out, 0, "OrderNewRequest", "orderId=B1-1,");
    }

    @Test
    void checksTheExpireTimeOfTheReplaceRequestItself() {
        // The first replace turns the GTD order into GTC, and its new child carries GTC. The
        // second asks for DAY with an expire time and is rejected on its own fields, not on the
        // order's earlier GTD expiry.
        List<String> out = run("\"bookSnapshotInterval\": \"PT0S\"", """
                new B1 BUY 1 BTCUSD price=41000 tif=GOOD_TILL_DATE expire=2024-01-03T00:00:00Z
                replace B1 B2 1 price=41001 tif=GOOD_TILL_CANCEL
                replace B2 B3 1 price=41002 tif=DAY expire=2024-01-03T00:00:00Z
                """);
        check(out, 1, "OrderReplaceEvent", "orderId=B2,", "limitPrice=41001,");
        check(out, 1, "OrderNewRequest", "orderId=B2-2,", "timeInForce=GOOD_TILL_CANCEL, parentSourceId=");
        check(out, 1, "OrderReplaceRejectEvent", "orderId=B3,", "reason=Expiration Time cannot be specified for DAY order,");
    }
}
