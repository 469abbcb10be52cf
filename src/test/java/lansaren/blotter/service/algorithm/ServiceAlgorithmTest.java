/*
 * Runs the BLOTTER algorithm in the host with trading and market-data securities taken from its
 * settings, and checks the security_response lines it prints. One response goes out when the
 * algorithm opens, and one more for each security_request on the requests stream. Each response
 * lists every symbol, with destinations from trading and exchanges from market data.
 */
package lansaren.blotter.service.algorithm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.blotter.messages.service.BlotterSystemMessage;
import lansaren.ember.host.AlgorithmHost;
import lansaren.ember.host.HostLines;
import lansaren.ember.host.StreamLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Runs the blotter service in the runner on a stream loaded into a temporary database folder. */
@ExtendWith(HostLines.class)
class ServiceAlgorithmTest {
    /**
     * Prefix of a stream line that carries a BlotterSystemMessage; the JSON payload is appended
     * after value=.
     */
    private static final String MESSAGE = "requests 2024-01-02T09:00:00Z message lansaren.blotter.messages.service.BlotterSystemMessage symbol=SYSTEM value=";

    /**
     * Both arguments are pasted in as JSON array elements, so each is a comma-separated list of
     * objects, or empty.
     */
    private static List<String> run(String trading, String marketData, String stream) {
        StreamLoader.load(stream);
        return AlgorithmHost.run("""
                {"algorithms": [{"name": "BLOTTER", "factory": "lansaren.blotter.service.algorithm.ServiceAlgorithmFactory",
                  "settings": {"serviceStreamName": "service", "trading": [%s], "marketData": [%s]},
                  "subscription": {"streams": ["requests"]}}]}""".formatted(trading, marketData), "time 2024-01-02T09:00:00Z");
    }

    /** Each security of a printed response as {@code symbol destinations exchanges}, the ids decoded. */
    private static List<String> securities(String line) throws Exception {
        JsonNode value = new ObjectMapper().readTree(line).get("value");
        assertEquals("security_response", value.get("type").asText(), line);
        List<String> securities = new ArrayList<>();
        for (JsonNode security : value.get("securities"))
            securities.add(security.get("symbol").asText() + " " + names(security.get("available_destinations"))
                    + " " + names(security.get("available_exchanges")));
        return securities;
    }

    private static List<String> names(JsonNode ids) {
        List<String> names = new ArrayList<>();
        // Ids arrive as encoded longs and are decoded back to names, so expectations read like the
        // configuration.
        ids.forEach(id -> names.add(AlphanumericCodec.decode(id.asLong())));
        return names;
    }

    @Test
    void sendsTheSnapshotOnOpenAndAnswersARequest() throws Exception {
        // The first line is the snapshot sent on open and the second is the answer to the request;
        // both must be the same. EURUSD appears only in market data, so its destinations are
        // empty.
        List<String> out = run("""
                {"symbol": "BTCUSD", "exchanges": ["COINBASE", "KRAKEN"]}""", """
                {"symbol": "BTCUSD", "exchanges": ["BINANCE"]}, {"symbol": "EURUSD", "exchanges": ["XTX"]}""",
                MESSAGE + "{\"type\":\"security_request\"}");
        assertEquals(2, out.size(), String.join("\n", out));
        List<String> expected = List.of("BTCUSD [COINBASE, KRAKEN] [BINANCE]", "EURUSD [] [XTX]");
        assertEquals(expected, securities(out.get(0)));
        assertEquals(out.get(0), out.get(1));
    }

    @ParameterizedTest
    @ValueSource(strings = {MESSAGE + "{\"type\":\"security_response\"}", "requests 2024-01-02T09:00:00Z trade BTCUSD COINBASE 100 1"})
    void ignoresOtherMessages(String line) {
        // Only the opening snapshot is printed: neither a security_response nor a trade line gets
        // an answer.
        assertEquals(1, run("", "", line).size());
    }

    @Test
    void tradingFillsDestinationsAndMarketDataExchangesTheLastEntryOfASymbolWinning() throws Exception {
        // A appears twice in trading, and the later entry [Y, Z] replaces [X]; B keeps an empty
        // list; C appears only in market data, so it gets exchanges but no destinations.
        List<String> out = run("""
                {"symbol": "A", "exchanges": ["X"]}, {"symbol": "A", "exchanges": ["Y", "Z"]}, {"symbol": "B", "exchanges": []}""", """
                {"symbol": "C", "exchanges": ["X"]}, {"symbol": "A", "exchanges": ["X"]}""", "requests");
        assertEquals(List.of("A [Y, Z] [X]", "B [] []", "C [] [X]"), securities(out.get(0)));
    }

    @Test
    void aMessageAndItsCloneHaveTheSameHashCode() {
        BlotterSystemMessage message = new BlotterSystemMessage();
        message.setValue("{\"type\":\"security_request\"}");
        // A clone of a message holding a value must be equal to it and hash the same.
        assertEquals(message, message.clone());
        assertEquals(message.hashCode(), message.clone().hashCode());
    }
}
