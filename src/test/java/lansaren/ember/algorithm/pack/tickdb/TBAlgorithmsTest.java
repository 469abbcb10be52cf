/*
 * Wires the connector and gateway bridges, once with an iceberg algorithm in front, into the host
 * and checks the printed messages. A client order enters the connector and crosses stream REQ to
 * the gateway. The gateway forwards it to EXCH under an id prefixed with its source. Each venue
 * event crosses EVT back to the original sender with the prefix removed. The leader flags decide
 * which bridge writes to its stream, and an order sent straight to the gateway is refused.
 */
package lansaren.ember.algorithm.pack.tickdb;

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

/**
 * Runs the connector TBCONN and the gateway TBGATE (destination EXCH, the simulated venue) over the streams REQ and
 * EVT of a temporary database. Each message crossing a stream prints twice: as written to the stream (the tick
 * database's message, fields from symbol on), then as the reading bridge hands it on (fields from orderId on).
 */
@ExtendWith(HostLines.class)
class TBAlgorithmsTest {
    /**
     * The two %s slots take the connector's leader flag and then the gateway's, in that order;
     * every test fills them through formatted.
     */
    private static final String BRIDGES = """
            {"name": "TBCONN", "leader": %s, "factory": "lansaren.ember.algorithm.pack.tickdb.TBConnectorAlgorithmFactory",
             "settings": {"requestsStream": "REQ", "eventsStream": "EVT"}},
            {"name": "TBGATE", "leader": %s, "factory": "lansaren.ember.algorithm.pack.tickdb.TBGatewayAlgorithmFactory",
             "settings": {"requestsStream": "REQ", "eventsStream": "EVT", "destination": "EXCH"}}""";

    /**
     * Wraps the given algorithm entries into the host's JSON with the single instrument AAA, and
     * prepends a time line so every script starts at 09:00Z.
     */
    private static List<String> run(String algorithms, String script) {
        return AlgorithmHost.run("{\"algorithms\": [" + algorithms + "], \"instruments\": [{\"symbol\": \"AAA\"}]}",
                "time 2024-01-02T09:00:00Z\n" + script);
    }

    @Test
    void takesTheClientsOrderAcrossBothStreamsToTheVenueAndItsEventsBack() {
        List<String> out = run(BRIDGES.formatted(true, true), """
                new O1 BUY 2 AAA price=100 attr.7002=X
                fill last 0.5 100
                cancel O1
                """);
        // Five messages cross a stream (new request, new event, trade, cancel request, cancel
        // event) and each prints twice, so there are 10 lines.
        assertEquals(10, out.size(), String.join("\n", out));
        check(out.get(0), "OrderNewRequest{symbol=AAA", "sourceId=CLIENT, destinationId=TBCONN, attributes=[7002=X], orderId=O1,",
                "quantity=2,", "limitPrice=100");
        // The gateway's copy to EXCH carries the orderId as source:id, here CLIENT:O1, and keeps
        // the attribute 7002=X.
        check(out.get(1), "OrderNewRequest{orderId=CLIENT:O1, sourceId=TBGATE, destinationId=EXCH,", "quantity=2,",
                "limitPrice=100,", "attributes=[7002=X]");
        check(out.get(2), "OrderNewEvent{symbol=AAA, instrumentType=CUSTOM", "sourceId=TBGATE, destinationId=CLIENT, orderId=O1,");
        check(out.get(3), "OrderNewEvent{orderId=O1, sourceId=TBGATE, destinationId=CLIENT,");
        check(out.get(4), "OrderTradeReportEvent{symbol=AAA", "orderId=O1,", "tradeQuantity=0.5, tradePrice=100");
        check(out.get(5), "OrderTradeReportEvent{orderId=O1, sourceId=TBGATE, destinationId=CLIENT,", "tradeQuantity=0.5,");
        check(out.get(6), "OrderCancelRequest{symbol=AAA", "sourceId=CLIENT, destinationId=TBCONN, orderId=O1");
        check(out.get(7), "OrderCancelRequest{orderId=CLIENT:O1, sourceId=TBGATE, destinationId=EXCH,");
        check(out.get(8), "OrderCancelEvent{symbol=AAA", "destinationId=CLIENT, orderId=O1");
        check(out.get(9), "OrderCancelEvent{orderId=O1, sourceId=TBGATE, destinationId=CLIENT,");
    }

    @Test
    void prefixesBothIdsOfAReplaceWithTheSourceAndGivesTheEventsIdsBackUnprefixed() {
        List<String> out = run(BRIDGES.formatted(true, true), """
                new O1 BUY 2 AAA price=100
                replace O1 O2 3 price=101
                """);
        assertEquals(8, out.size(), String.join("\n", out));
        check(out.get(5), "OrderReplaceRequest{orderId=CLIENT:O2, originalOrderId=CLIENT:O1, sourceId=TBGATE, destinationId=EXCH,",
                "quantity=3,", "limitPrice=101,");
        check(out.get(7), "OrderReplaceEvent{orderId=O2, originalOrderId=O1, sourceId=TBGATE, destinationId=CLIENT,");
    }

    @Test
    void givesAnAlgorithmsChildEventsBackToThatAlgorithmUnderItsOwnIds() {
        List<String> out = run("""
                {"name": "ICEBERG", "factory": "lansaren.ember.algorithm.pack.iceberg.IcebergAlgorithmFactory",
                 "settings": {"defaultOrderDestination": "TBCONN"}},""" + BRIDGES.formatted(true, true), """
                new P1 BUY 4 AAA price=100 display=3
                fill last 3 100
                """);
        // ICEBERG shows 3 of the 4, so its first child is P1-1 of 3. The fill of 3 comes back
        // under P1-1 to ICEBERG, which reports cumulativeQuantity 3 to the client and releases
        // P1-2 for the remaining 4 − 3 = 1.
        assertEquals(14, out.size(), String.join("\n", out));
        check(out.get(0), "OrderNewEvent{orderId=P1, sourceId=ICEBERG, destinationId=CLIENT,");
        check(out.get(1), "OrderNewRequest{orderId=P1-1, sourceId=ICEBERG, destinationId=TBCONN,");
        check(out.get(3), "OrderNewRequest{orderId=ICEBERG:P1-1, sourceId=TBGATE, destinationId=EXCH,");
        check(out.get(7), "OrderTradeReportEvent{orderId=P1-1, sourceId=TBGATE, destinationId=ICEBERG,", "tradeQuantity=3,");
        check(out.get(8), "OrderTradeReportEvent{orderId=P1, sourceId=ICEBERG, destinationId=CLIENT,", "cumulativeQuantity=3,");
        check(out.get(9), "OrderNewRequest{orderId=P1-2, sourceId=ICEBERG, destinationId=TBCONN,", "quantity=1,");
    }

    @ParameterizedTest(name = "connector leader {0}, gateway leader {1}")
    @CsvSource(delimiter = '|', textBlock = """
            false | true  | ''
            true  | false | OrderNewRequest{symbol=AAA OrderNewRequest{orderId=CLIENT:O1
            """)
    void onlyALeaderWritesToItsStream(boolean connectorLeader, boolean gatewayLeader, String expected) {
        List<String> out = run(BRIDGES.formatted(connectorLeader, gatewayLeader), "new O1 BUY 2 AAA price=100");
        // Cuts each line at its first comma, keeping only the type and first field. With the
        // connector not leading, nothing prints and the result is the empty string. With only the
        // connector leading, the request crosses REQ and reaches EXCH, but no event line follows.
        assertEquals(expected, String.join(" ", out.stream().map(line -> line.substring(0, line.indexOf(','))).toList()));
    }

    @Test
    void gatewayRefusesRequestsSentToItThroughTheServer() {
        // An order addressed straight to TBGATE makes the host's run throw
        // IllegalArgumentException, with the gateway's UnsupportedOperationException as its cause.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> run(BRIDGES.formatted(true, true), "new O1 BUY 2 AAA price=100 dest=TBGATE"));
        assertTrue(e.getCause() instanceof UnsupportedOperationException, String.valueOf(e.getCause()));
    }
}
