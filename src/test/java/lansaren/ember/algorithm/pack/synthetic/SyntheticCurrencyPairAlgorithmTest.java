/*
 * Tests of the synthetic cross-pair algorithm that run scripts through AlgorithmHost.run and check
 * the messages it sends: the two leg requests, the parent's reports and its rejects. CONFIG
 * defines four outright pairs and three crosses, each naming a base and a term symbol, with a flag
 * where a leg is inverted. BOOKS puts ECN quotes on the outrights, giving EURJPY 1.1 × 150 = 165
 * at the asks. Each test's script follows BOOKS, so a later book line replaces the default one for
 * that symbol and exchange.
 */
package lansaren.ember.algorithm.pack.synthetic;

import lansaren.ember.host.AlgorithmHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;

import static lansaren.ember.host.HostLines.check;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs SyntheticCurrencyPairAlgorithm in the runner; the lines are the messages it sends. */
class SyntheticCurrencyPairAlgorithmTest {
    /**
     * GBPUSD and GBPUSD#ECN have different minimum sizes, 50000 and 100000. Tests use them to
     * check which minimum a leg gets, with and without 7002.
     */
    private static final String CONFIG = """
            {"algorithms": [{"name": "SYNTH", "factory": "lansaren.ember.algorithm.pack.synthetic.SyntheticCurrencyPairAlgorithmFactory",
                             "settings": {"defaultOrderDestination": "ECN"}}],
             "instruments": [
              {"symbol": "EURUSD", "type": "FX", "baseCurrency": "EUR", "currency": "USD"},
              {"symbol": "USDJPY", "type": "FX", "baseCurrency": "USD", "currency": "JPY"},
              {"symbol": "GBPUSD", "type": "FX", "baseCurrency": "GBP", "currency": "USD", "minOrderSize": "50000"},
              {"symbol": "GBPUSD#ECN", "type": "FX", "baseCurrency": "GBP", "currency": "USD", "minOrderSize": "100000"},
              {"symbol": "USDCHF", "type": "FX", "baseCurrency": "USD", "currency": "CHF"},
              {"symbol": "EURJPY", "type": "FX", "baseCurrency": "EUR", "currency": "JPY", "currencyType": "CROSS",
               "attributes": {"baseSymbol": "EURUSD", "termSymbol": "USDJPY"}},
              {"symbol": "EURGBP", "type": "FX", "baseCurrency": "EUR", "currency": "GBP", "currencyType": "CROSS",
               "attributes": {"baseSymbol": "EURUSD", "termSymbol": "GBPUSD", "termInverseFlag": "true"}},
              {"symbol": "CHFJPY", "type": "FX", "baseCurrency": "CHF", "currency": "JPY", "currencyType": "CROSS",
               "attributes": {"baseSymbol": "USDCHF", "baseInverseFlag": "true", "termSymbol": "USDJPY"}}]}""";
    private static final String BOOKS = """
            time 2024-01-02T09:00:00Z
            book EURUSD ECN bid 1.0998@500000 ask 1.1@500000,1.1002@1000000
            book USDJPY ECN bid 149.98@1000000 ask 150@2000000
            book GBPUSD ECN bid 1.25@1000000 ask 1.2502@1000000
            book USDCHF ECN bid 0.8@1000000 ask 0.8002@1000000
            """;

    /**
     * Unlike the SOR test's helper this does not turn ';' into newlines. Callers that pack
     * commands into one cell replace "; " themselves.
     */
    private static List<String> run(String script) {
        return AlgorithmHost.run(CONFIG, BOOKS + script);
    }

    @Test
    void sendsBothLegsAndFillsTheParentAtTheProductOfTheirPrices() {
        // The term leg's quantity is the USD cost of the base leg: 100000 × 1.1 = 110000. The
        // parent's price is the product 1.1 × 150 = 165.
        List<String> out = run("""
                new P1 BUY 100000 EURJPY tif=IMMEDIATE_OR_CANCEL
                fill P1-1 100000 1.1
                fill P1-2 110000 150
                """);
        // The four lines are the new event, the two legs and one trade report for the whole
        // 100000.
        assertEquals(4, out.size(), String.join("\n", out));
        check(out.get(0), "OrderNewEvent", "orderId=P1,");
        check(out.get(1), "OrderNewRequest", "orderId=P1-1,", "destinationId=ECN,", "symbol=EURUSD,", "side=BUY,",
                "quantity=100000,", "orderType=MARKET,", "timeInForce=IMMEDIATE_OR_CANCEL,");
        check(out.get(2), "OrderNewRequest", "orderId=P1-2,", "symbol=USDJPY,", "side=BUY,", "quantity=110000,", "orderType=MARKET,");
        check(out.get(3), "OrderTradeReportEvent", "orderId=P1,", "tradeQuantity=100000,", "tradePrice=165,", "remainingQuantity=0,");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            MARKET IOC  | tif=IMMEDIATE_OR_CANCEL                        | 3
            LIMIT IOC   | price=165 tif=IMMEDIATE_OR_CANCEL              | 3
            LIMIT GTC   | price=165 tif=GOOD_TILL_CANCEL                 | 1
            STOP GTC    | type=STOP stop=165 tif=GOOD_TILL_CANCEL        | 1
            """)
    void acceptsTheSupportedTypeAndTimeInForce(String rule, String options, int lines) {
        // IOC orders send both legs at once; the others wait for the EURJPY book to reach their price
        List<String> out = run("new P1 BUY 100000 EURJPY " + options);
        assertEquals(lines, out.size(), String.join("\n", out));
        check(out.get(0), "OrderNewEvent", "orderId=P1,");
    }

    /**
     * Each row must produce only the reject line, with the reason followed by a comma.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            market with a price  | type=MARKET price=165 tif=IMMEDIATE_OR_CANCEL   | Market order cannot not have neither limit price nor stop price.
            market GTC           | tif=GOOD_TILL_CANCEL                            | Market orders with TimeInForce = GOOD_TILL_CANCEL are not supported.
            limit without price  | type=LIMIT tif=GOOD_TILL_CANCEL                 | Limit order must have limit price.
            limit with a stop    | price=165 stop=166 tif=GOOD_TILL_CANCEL         | Limit order cannot have stop price.
            limit DAY            | price=165 tif=DAY                               | orders with TimeInForce = DAY are not supported.
            stop without stop    | type=STOP tif=GOOD_TILL_CANCEL                  | Stop order must have stop price.
            stop with a price    | type=STOP stop=165 price=166 tif=GOOD_TILL_CANCEL | Stop order cannot have limit price.
            stop IOC             | type=STOP stop=165 tif=IMMEDIATE_OR_CANCEL      | Stop orders with TimeInForce = IMMEDIATE_OR_CANCEL are not supported.
            stop limit           | type=STOP_LIMIT stop=165 price=166 tif=GOOD_TILL_CANCEL | Order type STOP_LIMIT are not supported.
            """)
    void rejectsOtherTypesAndTimesInForce(String rule, String options, String reason) {
        List<String> out = run("new P1 BUY 100000 EURJPY " + options);
        assertEquals(1, out.size(), String.join("\n", out));
        check(out.get(0), "OrderRejectEvent", "orderId=P1,", reason + ",");
    }

    /**
     * EURGBP sells the GBP worth 110000 USD at GBPUSD's bid: 110000 / 1.25 = 88000, at a price of
     * 1.1 / 1.25 = 0.88. CHFJPY sells USD for 100000 CHF at USDCHF's bid: 100000 / 0.8 = 125000,
     * and buys the same USD in JPY at a price of 150 / 0.8 = 187.5.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            inverse term EURGBP = EURUSD / GBPUSD | EURGBP | EURUSD | BUY  | 100000 | 1.1 | GBPUSD | SELL | 88000  | 1.25 | 0.88
            inverse base CHFJPY = USDJPY / USDCHF | CHFJPY | USDCHF | SELL | 125000 | 0.8 | USDJPY | BUY  | 125000 | 150  | 187.5
            """)
    void tradesAnInverseLegOnTheOtherSideAndDividesByItsPrice(String rule, String symbol, String base, String baseSide,
            String baseQuantity, String basePrice, String term, String termSide, String termQuantity, String termPrice, String price) {
        List<String> out = run("new P1 BUY 100000 " + symbol + " tif=IMMEDIATE_OR_CANCEL\n"
                + "fill P1-1 " + baseQuantity + " " + basePrice + "\nfill P1-2 " + termQuantity + " " + termPrice);
        assertEquals(4, out.size(), String.join("\n", out));
        check(out.get(1), "OrderNewRequest", "symbol=" + base + ",", "side=" + baseSide + ",", "quantity=" + baseQuantity + ",");
        check(out.get(2), "OrderNewRequest", "symbol=" + term + ",", "side=" + termSide + ",", "quantity=" + termQuantity + ",");
        check(out.get(3), "OrderTradeReportEvent", "tradeQuantity=100000,", "tradePrice=" + price + ",");
    }

    /**
     * An empty options cell arrives as null, which the call below turns into an empty string.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            minimum of GBPUSD#ECN for 7002=ECN | 100000 | attr.7002=ECN | 100000
            GBPUSD's own minimum without 7002  | 40000  |               | 50000
            """)
    void raisesALegToTheMinimumOfItsEligibleExchanges(String rule, String quantity, String options, String termQuantity) {
        // the inverse GBPUSD leg would sell 0.88 GBP per EUR: 88000 and 35200
        List<String> out = run("new P1 BUY " + quantity + " EURGBP tif=IMMEDIATE_OR_CANCEL " + (options == null ? "" : options));
        check(out.get(2), "OrderNewRequest", "symbol=GBPUSD,", "quantity=" + termQuantity + ",");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            base covers less: term leg first | 2000000 | USDJPY | 110000 | 150 | EURUSD | 100000 | 1.1
            term covers less: base leg first | 100000  | EURUSD | 100000 | 1.1 | USDJPY | 110000 | 150
            """)
    void sendsTheLimitLegsOneAfterTheOther(String rule, String termAskSize, String first, String firstQuantity, String firstPrice,
            String second, String secondQuantity, String secondPrice) {
        // At ask 1.1, EURUSD's 500000 covers 500000 EUR, while USDJPY's size in USD covers 2000000
        // / 1.1 ≈ 1818182 EUR or 100000 / 1.1 ≈ 90909 EUR. The cross at 165 triggers the limit
        // order, and each "fill last" fills the leg sent last.
        List<String> out = run("book USDJPY ECN bid 149.98@1000000 ask 150@" + termAskSize + """

                new L1 BUY 100000 EURJPY price=165 tif=GOOD_TILL_CANCEL
                book EURJPY ECN bid 164.9@1000000 ask 165@1000000
                fill last %s %s
                fill last %s %s
                """.formatted(firstQuantity, firstPrice, secondQuantity, secondPrice));
        assertEquals(4, out.size(), String.join("\n", out));
        check(out.get(1), "OrderNewRequest", "orderId=L1-1,", "symbol=" + first + ",", "quantity=" + firstQuantity + ",",
                "orderType=LIMIT,", "limitPrice=" + firstPrice + ",");
        check(out.get(2), "OrderNewRequest", "orderId=L1-2,", "symbol=" + second + ",", "quantity=" + secondQuantity + ",",
                "limitPrice=" + secondPrice + ",");
        check(out.get(3), "OrderTradeReportEvent", "orderId=L1,", "tradeQuantity=100000,", "tradePrice=165,");
    }

    @Test
    void startsASecondRoundOnTheRemainingQuantityAndReportsWhatItsLegsCover() {
        // The first leg is 200000 × 1.1 = 220000 USD, but only 110000 of it fills before the
        // cancel. That covers 100000 EUR, which is reported while 100000 remains. The next ask at
        // 164.99 starts a second round for 110000 USD.
        List<String> out = run("""
                new L1 BUY 200000 EURJPY price=165 tif=GOOD_TILL_CANCEL
                book EURJPY ECN bid 164.9@1000000 ask 165@1000000
                fill L1-1 110000 150
                cancelled L1-1
                fill last 100000 1.1
                book EURJPY ECN bid 164.9@1000000 ask 164.99@1000000
                fill last 110000 150
                fill last 100000 1.1
                book EURJPY ECN bid 164.9@1000000 ask 164.98@1000000
                """);
        // Seven lines: the new event, the first round's two legs and report, then the second
        // round's two legs and report.
        assertEquals(7, out.size(), String.join("\n", out));
        check(out.get(1), "OrderNewRequest", "orderId=L1-1,", "symbol=USDJPY,", "quantity=220000,");
        check(out.get(3), "OrderTradeReportEvent", "tradeQuantity=100000,", "tradePrice=165,", "remainingQuantity=100000,");
        check(out.get(4), "OrderNewRequest", "orderId=L1-3,", "symbol=USDJPY,", "quantity=110000,");
        check(out.get(6), "OrderTradeReportEvent", "tradeQuantity=100000,", "tradePrice=165,", "remainingQuantity=0,");
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            no term quotes on EXB  |                                    | tif=IMMEDIATE_OR_CANCEL           | There are no quotes for term currency pair.
            no prices at the limit | book USDJPY EXB ask 150.01@2000000 | price=100 tif=IMMEDIATE_OR_CANCEL | Cannot determine valid limit prices for underlying instruments.
            """)
    void showsEveryExchangeAgainAfterAnIocReject(String rule, String termBook, String options, String reason) {
        // the IOC order keeps to exchange EXB (7002); the limit order after it may use every exchange
        List<String> out = run("book EURUSD EXB ask 1.1001@500000\n" + (termBook == null ? "" : termBook + "\n")
                + "new R1 BUY 100000 EURJPY attr.7002=EXB " + options + """

                new L1 BUY 100000 EURJPY price=165 tif=GOOD_TILL_CANCEL
                book EURJPY ECN ask 165@1000000
                """);
        // The reject is the second line, and the last line shows that the next order may again
        // price from ECN's 150.
        check(out.get(1), "OrderRejectEvent", "orderId=R1,", reason);
        check(out.get(out.size() - 1), "OrderNewRequest", "orderId=L1-1,", "symbol=USDJPY,", "limitPrice=150,");
    }

    /**
     * An empty "book USDJPY ECN" line gives the term pair no quotes. After every script, EURJPY's
     * ask moves to 164.9, and the expected line count shows that nothing is sent for the finished
     * order.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            rejected IOC                  | book USDJPY ECN; new R1 BUY 100000 EURJPY tif=IMMEDIATE_OR_CANCEL | 2 | OrderRejectEvent{orderId=R1,
            filled GTC limit              | new L1 BUY 100000 EURJPY price=165 tif=GOOD_TILL_CANCEL; book EURJPY ECN ask 165@1; fill last 110000 150; fill last 100000 1.1 | 4 | OrderTradeReportEvent{orderId=L1,
            stop rejected during the walk | book USDJPY ECN; new S1 BUY 100000 EURJPY type=STOP stop=165 tif=GOOD_TILL_CANCEL; new L2 BUY 100000 EURJPY price=165 tif=GOOD_TILL_CANCEL; book EURJPY ECN ask 165@1; book USDJPY ECN ask 150@2000000 | 4 | OrderNewRequest{orderId=L2-1,
            """)
    void forgetsAFinishedOrderAtTheNextPriceOfTheCross(String rule, String script, int lines, String last) {
        // the cross's ask moves to 164.9 after the order is final: nothing more is sent for it
        List<String> out = run(script.replace("; ", "\n") + "\nbook EURJPY ECN ask 164.9@1\n");
        assertEquals(lines, out.size(), String.join("\n", out));
        // The last expected line must begin with the given text, so a line added after it fails
        // the count or this check.
        assertTrue(out.get(lines - 1).startsWith(last), out.get(lines - 1));
    }

    /**
     * In the first row GBPUSD#ECN's minimum becomes 100000, so the 88000 leg is raised to it. In
     * the second row EURJPY loses its points attribute, so the report is the plain 1.1 × 150 =
     * 165.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            GBPUSD#ECN's minimum | {"symbol": "GBPUSD#ECN", "type": "FX", "minOrderSize": "20000"}   | new P1 BUY 100000 EURGBP tif=IMMEDIATE_OR_CANCEL attr.7002=ECN | 2 | OrderNewRequest{orderId=P1-2, | quantity=100000,
            EURJPY's points      | {"symbol": "EURJPY", "type": "FX", "attributes": {"baseAskPoints": "0.01"}} | new P1 BUY 100000 EURJPY tif=IMMEDIATE_OR_CANCEL; fill P1-1 100000 1.1; fill P1-2 110000 150 | 3 | OrderTradeReportEvent{orderId=P1, | tradePrice=165,
            """)
    void readsAnInstrumentAgainOnceItsDefinitionIsReplaced(String rule, String earlier, String script, int line, String type, String part) {
        // the earlier definition comes first; the one of CONFIG replaces it
        List<String> out = AlgorithmHost.run(CONFIG.replace("\"instruments\": [", "\"instruments\": [" + earlier + ","), BOOKS + script.replace("; ", "\n"));
        check(out.get(line), type, part);
    }

    @Test
    void triggersABuyStopWhenTheCrossRisesToTheStopPrice() {
        // Each run starts fresh. An ask of 165 is under the stop of 166, so only the new event
        // appears. The second run reaches 166 and sends both market legs.
        List<String> out = run("""
                new S1 BUY 100000 EURJPY type=STOP stop=166 tif=GOOD_TILL_CANCEL
                book EURJPY ECN bid 164.9@1000000 ask 165@1000000
                """);
        assertEquals(1, out.size(), String.join("\n", out));
        out = run("""
                new S1 BUY 100000 EURJPY type=STOP stop=166 tif=GOOD_TILL_CANCEL
                book EURJPY ECN bid 165.9@1000000 ask 166@1000000
                """);
        assertEquals(3, out.size(), String.join("\n", out));
        check(out.get(1), "OrderNewRequest", "orderId=S1-1,", "symbol=EURUSD,", "orderType=MARKET,");
    }

    @Test
    void pricesAGtcLimitOrderFromItsEligibleExchangesOnly() {
        // EXB offers no USDJPY at or under 165 / 1.1001 at first; the 150 of ECN is not for this order
        List<String> out = run("""
                book EURUSD EXB ask 1.1001@500000
                book USDJPY EXB ask 150.5@2000000
                new L1 BUY 100000 EURJPY price=165 tif=GOOD_TILL_CANCEL attr.7002=EXB
                book EURJPY ECN ask 165@1000000
                book USDJPY EXB ask 149.98@2000000
                book EURJPY ECN ask 164.99@1000000
                """);
        assertEquals(2, out.size(), String.join("\n", out));
        // 165 / 1.1001 ≈ 149.986, so EXB's 149.98 is its first USDJPY ask at or under the limit
        // once the cross trades at 164.99.
        check(out.get(1), "OrderNewRequest", "orderId=L1-1,", "symbol=USDJPY,", "limitPrice=149.98,");
    }
}
