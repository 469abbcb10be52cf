/*
 * Drives CommissionAlgorithm, which relays client orders to COINBASE with prices adjusted by the
 * 1% commission and publishes the venue's book with the commission applied. The tests check these
 * prices and their rounding to each side's step. They also check rejects of orders it does not
 * relay, shutdown handling and validation of the settings.
 */
package lansaren.ember.algorithm.pack.commission;

import lansaren.ember.host.AlgorithmHost;
import lansaren.ember.host.HostLines;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;

import static lansaren.ember.host.HostLines.check;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs CommissionAlgorithm in the runner at a 1% rate: the venue's prices step 0.01, the client's 0.05. */
@ExtendWith(HostLines.class)
class CommissionAlgorithmTest {
    /**
     * Venue prices step 0.01 and client prices 0.05; allowStopOrders enables STOP but not
     * STOP_LIMIT.
     */
    private static final String SETTINGS = """
            "instruments": [{"symbol": "BTCUSD", "pricePrecisionIncoming": "0.01", "pricePrecisionOutgoing": 0.05}],
            "destination": "COINBASE", "commissionRate": "0.01", "stream": "commission", "allowStopOrders": true""";
    /**
     * Each ';' becomes a line break, so one CSV cell can hold several script lines.
     */
    private static List<String> run(String settings, String script) {
        return AlgorithmHost.run("""
                {"algorithms": [{"name": "COMM", "factory": "lansaren.ember.algorithm.pack.commission.CommissionAlgorithmFactory",
                                 "settings": {%s}}],
                 "instruments": [{"symbol": "BTCUSD", "type": "FX", "tick": "0.01"}]}""".formatted(settings),
                "time 2024-05-01T10:00:00Z\n" + script.replace(';', '\n'));
    }

    @Test
    void relaysABuyMarkedDownItsFillMarkedUpAndTheBookMarkedOut() {
        List<String> out = run(SETTINGS, """
                book BTCUSD COINBASE bid 100@2,99.5@5 ask 100.5@1,101@3
                new 1 BUY 1 BTCUSD price=102
                fill last 1 100.99
                """);
        assertEquals(4, out.size(), String.join("\n", out));
        // Bids drop and asks rise by about 1%, rounded to the 0.05 step against the client: bid
        // 100 gives 99, ask 100.5 gives 101.505 raised to 101.55, and ask 101 gives 102.05.
        check(out.get(0), "PackageHeader", "side=BID, price=99, size=2", "side=BID, price=98.5, size=5",
                "side=ASK, price=101.55, size=1", "side=ASK, price=102.05, size=3");
        // The BUY limit 102 / 1.01 = 100.990… is rounded to the venue's 0.01 step, giving 100.99.
        // The attributes are the FIX party group: count 1, party id CLIENT, role 3.
        check(out.get(1), "OrderNewRequest", "orderId=1,", "sourceId=COMM,", "destinationId=COINBASE,", "limitPrice=100.99,",
                "parentSourceId=CLIENT,", "parentOrderId=1,", "attributes=[453=1, 448=CLIENT, 452=3]");
        check(out.get(2), "OrderNewEvent", "orderId=1,", "destinationId=CLIENT,");
        // The fill 100.99 × 1.01 = 101.9999 is raised to the client's 0.05 step, giving 102.
        check(out.get(3), "OrderTradeReportEvent", "orderId=1,", "destinationId=CLIENT,", "tradeQuantity=1,", "tradePrice=102,");
    }

    @ParameterizedTest(name = "{0} {1}")
    @CsvSource(delimiter = '|', textBlock = """
            SELL | price=101           | limitPrice=102.03 | 102.03 | tradePrice=101,
            BUY  | type=STOP stop=102  | stopPrice=100.99  | 101.50 | tradePrice=102.55,
            SELL | type=STOP stop=99.5 | stopPrice=100.51  | 100.51 | tradePrice=99.5,
            """)
    void dividesTheClientPriceAndMultipliesTheFillRoundingForTheClient(String side, String prices, String child, String fill, String trade) {
        // Worked rows: a SELL limit 101 / 0.99 = 102.0202 goes up to 102.03, and its fill 102.03 ×
        // 0.99 = 101.0097 goes down to 101. A BUY stop 102 / 1.01 gives 100.99, and the fill
        // 101.50 × 1.01 = 102.515 goes up to 102.55.
        List<String> out = run(SETTINGS, "new 1 " + side + " 1 BTCUSD " + prices + ";fill last 1 " + fill);
        assertEquals(3, out.size(), String.join("\n", out));
        check(out.get(0), "OrderNewRequest", child);
        check(out.get(2), "OrderTradeReportEvent", trade);
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            limit off the client's step | new 1 BUY 1 BTCUSD price=102.01                   | OrderRejectEvent        | reason=Limit price is not aligned by tick
            stop off the client's step  | new 1 BUY 1 BTCUSD type=STOP stop=100.03          | OrderRejectEvent        | reason=Stop price is not aligned by tick
            stop limit                  | new 1 BUY 1 BTCUSD type=STOP_LIMIT stop=100 price=101 | OrderRejectEvent    | reason=Stop limit order is not allowed
            unknown symbol              | new 1 BUY 1 ETHUSD price=100                      | OrderRejectEvent        | reason=Instrument is not supported
            replace                     | new 1 BUY 1 BTCUSD price=100;replace 1 2 2 price=100 | OrderReplaceRejectEvent | reason=Order replace is not supported
            new after shutdown          | shutdown;new 1 BUY 1 BTCUSD price=100             | OrderRejectEvent        | reason=Algorithm is shutting down
            cancel after shutdown       | new 1 BUY 1 BTCUSD price=100;shutdown;cancel 1    | OrderCancelRejectEvent  | reason=Algorithm is shutting down
            """)
    void rejectsWhatItDoesNotRelay(String rule, String script, String type, String reason) {
        List<String> out = run(SETTINGS, script);
        // Each reject goes back to CLIENT with the row's reason; 102.01 and 100.03 are not
        // multiples of the client's 0.05 step.
        check(out.get(out.size() - 1), type, "destinationId=CLIENT,", reason);
        // A ShutdownResponse is printed exactly when the script shuts the algorithm down.
        assertEquals(script.contains("shutdown"), out.contains("ShutdownResponse{serviceId=COMM}"), String.join("\n", out));
    }

    @Test
    void stopOrdersAreRejectedUnlessAllowed() {
        // Swapping the flag allows STOP_LIMIT only. The STOP is rejected, and the stop limit goes
        // out with stop 102 / 1.01 = 100.99 and limit 102.5 / 1.01 = 101.485, cut to 101.48.
        List<String> out = run(SETTINGS.replace("\"allowStopOrders\": true", "\"allowStopLimitOrders\": true"),
                "new 1 BUY 1 BTCUSD type=STOP stop=102;new 2 BUY 1 BTCUSD type=STOP_LIMIT stop=102 price=102.5");
        check(out.get(0), "OrderRejectEvent", "orderId=1,", "reason=Stop order is not allowed");
        check(out.get(1), "OrderNewRequest", "orderId=2,", "stopPrice=100.99,", "limitPrice=101.48,");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            rate of 1          | "commissionRate": "0.01" | "commissionRate": "1"     | commissionRate is out of range
            no destination     | "destination": "COINBASE", |                        | destination is not specified
            """)
    void refusesBadSettings(String rule, String from, String to, String message) {
        // An empty CSV cell becomes null, so the from text is removed; this drops the destination
        // setting together with its comma, and the JSON stays valid.
        Exception e = assertThrows(IllegalArgumentException.class, () -> run(SETTINGS.replace(from, to == null ? "" : to), ""));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
