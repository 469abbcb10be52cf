/*
 * Checks the inverse-futures algorithm, which presents USD-quoted exchange contracts as a
 * synthetic FX instrument sized in base units. Each run first loads a fixed XBTUSD book on stream
 * bitmex and optional balance messages, then runs the script. The algorithm republishes the book
 * and the margin balances under its own exchange id INVERSE. It converts client quantities in base
 * units to contracts at book prices for BITMEX and converts fills back. The tables cover the
 * conversion on both sides with and without limits, the rejects it answers instead of relaying,
 * and which balances count.
 */
package lansaren.ember.algorithm.pack.inverse;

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

/**
 * Runs InverseFuturesAlgorithm in the runner: BTCUSD is XBTUSD at BITMEX, quoted in 1-USD contracts. The book comes
 * from stream bitmex before the script's start; balances from stream balances.
 */
@ExtendWith(HostLines.class)
class InverseFuturesAlgorithmTest {
    /**
     * Maps BTCUSD to XBTUSD and ETHUSD to ETHUSD_PERP on BITMEX; only bitmex is subscribed and
     * only an XBTUSD book is loaded, so ETHUSD has no market. initialMargin 10 and maxMarginRatio
     * 80 feed the balance worked out in the first test.
     */
    private static final String CONFIG = """
            {"algorithms": [{"name": "INVERSE", "factory": "lansaren.ember.algorithm.pack.inverse.InverseFuturesAlgorithmFactory",
                             "settings": {"instruments": [{"syntheticSymbol": "BTCUSD", "exchangeSymbol": "XBTUSD"},
                                                          {"syntheticSymbol": "ETHUSD", "exchangeSymbol": "ETHUSD_PERP"}],
                                          "destination": "BITMEX", "initialMargin": 10, "maxMarginRatio": 80,
                                          "balancesStream": "balances", "marketStream": "synthetic"},
                             "subscription": {"streams": ["bitmex"]}}]}""";
    /**
     * Sizes are in 1-USD contracts: 120000 at 60000 is 2 BTC and 60000 at 60010 is 0.99983336 BTC,
     * the sizes the republished header shows.
     */
    private static final String BOOK = "bitmex 2024-05-01T09:59:00Z book XBTUSD BITMEX bid 60000@120000,59990@300000 ask 60010@60000,60020@180000\n";
    /** Loads the book and the balances (exchange account symbol amount available, ';' between them), runs the script. */
    private static List<String> run(String balances, String script) {
        // The book line is always written first and is stamped before the script's start, so the
        // book exists before the first order.
        StringBuilder streams = new StringBuilder(BOOK);
        // An empty balances string splits into one blank entry, which the isBlank check drops,
        // leaving only the book.
        for (String balance : balances.split(";"))
            if (!balance.isBlank()) {
                // Words must come as exchange, account, symbol, amount, available; an entry with
                // fewer than five words throws.
                String[] w = balance.trim().split(" ");
                streams.append("balances 2024-05-01T09:59:30Z message lansaren.timebase.api.messages.balance.BalanceMessage exchangeId=")
                        .append(w[0]).append(" account=").append(w[1]).append(" symbol=").append(w[2])
                        .append(" amount=").append(w[3]).append(" available=").append(w[4]).append('\n');
            }
        StreamLoader.load(streams.toString());
        // Semicolons become line breaks, so one table cell can hold several commands.
        return AlgorithmHost.run(CONFIG, "time 2024-05-01T10:00:00Z\n" + script.replace(';', '\n'));
    }

    @Test
    void relaysAnOrderInContractsItsFillInBaseUnitsAndMarginAsAvailableBalance() {
        List<String> out = run("BITMEX MARGIN BTC 10 4", """
                new 1 BUY 1.5 BTCUSD
                fill last 30000 60015
                """);
        assertEquals(6, out.size(), String.join("\n", out));
        // The first message is the republished book as BTCUSD under exchange INVERSE, in base
        // units.
        check(out.get(0), "PackageHeader", "symbol=BTCUSD,", "instrumentType=FX,", "exchangeId=INVERSE, side=BID, price=60000, size=2,",
                "side=ASK, price=60010, size=0.99983336,");
        // (10 x 80% - (10 - 4)) / 10% = 20 BTC, at the best bid 60000 USD each
        check(out.get(1), "BalanceMessage", "symbol=BTC,", "exchangeId=INVERSE,", "account=MARGIN,", "amount=20,");
        // The USD balance is the same 20 BTC valued at the best bid: 20 x 60000 = 1200000.
        check(out.get(2), "BalanceMessage", "symbol=USD,", "exchangeId=INVERSE,", "amount=1200000,");
        // 1.5 BTC cost 90020 USD on the asks (0.99983336 at 60010, the rest at 60020)
        check(out.get(3), "OrderNewRequest", "orderId=1,", "destinationId=BITMEX,", "symbol=XBTUSD,", "instrumentType=FUTURE,",
                "quantity=90020,", "parentSourceId=CLIENT,", "attributes=[453=1, 448=CLIENT, 452=3]");
        check(out.get(4), "OrderNewEvent", "orderId=1,", "destinationId=CLIENT,", "symbol=BTCUSD,", "instrumentType=FX,");
        // A fill of 30000 contracts at 60015 is reported to the client as 30000 / 60015 =
        // 0.49987503 BTC.
        check(out.get(5), "OrderTradeReportEvent", "orderId=1,", "symbol=BTCUSD,", "tradeQuantity=0.49987503,", "tradePrice=60015,");
    }

    /**
     * Without a limit the book's depth prices the order: selling 3 takes 2 at 60000 and 1 at
     * 59990, 120000 + 59990 = 179990. A limit is used instead when given, as 2 x 60100 = 120200
     * and 1.5 x 60000 = 90000, and the display of 0.5 at 60010 gives 30005.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            buy at the asks' average       | BUY 1.5 BTCUSD                          | quantity=90020,
            buy capped by a lower limit    | BUY 1.5 BTCUSD price=60000              | quantity=90000,
            sell at a higher limit         | SELL 2 BTCUSD price=60100               | quantity=120200,
            sell at the bids' average      | SELL 3 BTCUSD                           | quantity=179990,
            display quantity too           | BUY 1.5 BTCUSD price=60010 display=0.5  | displayQuantity=30005,
            """)
    void convertsBaseUnitsToContractsAtTheBookPrice(String rule, String order, String part) {
        // With no balances there is no BalanceMessage, so the book header is at index 0 and the
        // new order request at index 1.
        List<String> out = run("", "new 1 " + order);
        check(out.get(1), "OrderNewRequest", part);
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            no book for the symbol    | new 1 BUY 1 ETHUSD                                | OrderRejectEvent        | reason=No market. Cannot estimate ETHUSD price
            unknown symbol            | new 1 BUY 1 XRPUSD price=1                        | OrderRejectEvent        | reason=Algorithm doesn't support instrument
            cancel of unknown symbol  | new 1 BUY 1 XRPUSD price=1;cancel 1               | OrderCancelRejectEvent  | reason=Algorithm doesn't support instrument
            replace                   | new 1 BUY 1 BTCUSD price=60000;replace 1 2 2 price=60000 | OrderReplaceRejectEvent | reason=Algorithm doesn't support order replace
            new after shutdown        | shutdown;new 1 BUY 1 BTCUSD price=60000           | OrderRejectEvent        | reason=Algorithm is shutting down
            cancel after shutdown     | new 1 BUY 1 BTCUSD price=60000;shutdown;cancel 1  | OrderCancelRejectEvent  | reason=Algorithm is shutting down
            """)
    void rejectsWhatItDoesNotRelay(String rule, String script, String type, String reason) {
        List<String> out = run("", script);
        // The reject is always the last message, addressed back to CLIENT.
        check(out.get(out.size() - 1), type, "destinationId=CLIENT,", reason);
        // A ShutdownResponse must be present exactly when the script contains shutdown, and absent
        // otherwise.
        assertEquals(script.contains("shutdown"), out.contains("ShutdownResponse{serviceId=INVERSE}"), String.join("\n", out));
    }

    /**
     * With only 1 available, 10 x 80% - (10 - 1) = -1, published as 0 for both currencies. An XRP
     * margin still yields a base balance of 20 but no USD line, and another account or exchange
     * yields none.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            margin used beyond the ratio | BITMEX MARGIN BTC 10 1  | amount=0,      | amount=0,
            a currency of no pair        | BITMEX MARGIN XRP 10 4  | amount=20,     |
            another account              | BITMEX CASH BTC 10 4    |                |
            another exchange             | KRAKEN MARGIN BTC 10 4  |                |
            """)
    void turnsOnlyTheDestinationsMarginIntoAvailableBalance(String rule, String balance, String base, String quote) {
        // Only BalanceMessage lines are kept, so the book header does not count.
        List<String> out = run(balance, "").stream().filter(line -> line.startsWith("BalanceMessage")).toList();
        // An empty CSV cell arrives as null, so every empty column means one balance message
        // fewer.
        assertEquals((base == null ? 0 : 1) + (quote == null ? 0 : 1), out.size(), String.join("\n", out));
        if (base != null)
            check(out.get(0), "BalanceMessage", "symbol=" + balance.split(" ")[2] + ",", base);
        if (quote != null)
            check(out.get(1), "BalanceMessage", "symbol=USD,", quote);
    }
}
