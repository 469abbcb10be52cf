/*
 * Runs the sample programs against data written through StreamLoader and checks what they print.
 * capture sends System.out and System.err into per-test byte buffers, and restore puts the saved
 * streams back, so out() sees only the current test's text. Samples that finish on their own are
 * called through main. Live samples go through runLive: it starts the sample on a thread, adds
 * data through a callback, polls the captured output, then interrupts the thread and checks that
 * it stopped. The HostLines extension points timebase.dir at a new temporary folder for each test.
 */
package lansaren.ember.algorithm.samples;

import lansaren.ember.algorithm.samples.orderbook.Level2TradesScannerSample;
import lansaren.ember.algorithm.samples.orderbook.LiveLevel2AsBBOSample;
import lansaren.ember.algorithm.samples.orderbook.OrderBookReadingSample;
import lansaren.ember.algorithm.samples.orderbook.TradeAirBookChecker2;
import lansaren.ember.algorithm.samples.orderbook.TradesPrinterSample;
import lansaren.ember.algorithm.samples.smd.SecurityMetadataAppendSample;
import lansaren.ember.host.HostLines;
import lansaren.ember.host.StreamLoader;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs each sample on streams loaded into a temporary database folder; asserts what it prints. */
@ExtendWith(HostLines.class)
class SamplesTest {
    /**
     * JUnit's default lifecycle creates a new instance for each test, so these buffers start empty
     * every time.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * Taken when the instance is built, before capture swaps the streams, so restore gets the real
     * console streams back.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;

    @BeforeEach
    void capture() {
        // Autoflush pushes each println into the buffer at once, which runLive needs because it
        // reads the buffer while another thread is writing.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    private String out() {
        // Turns CRLF into LF so the expected text blocks, which use \n, also match on Windows.
        return out.toString().replace("\r\n", "\n");
    }

    /** Runs a live sample in a thread until it has printed the text, then interrupts it, which closes its cursor. */
    private void runLive(Main sample, String expected, Runnable whenStarted) throws InterruptedException {
        // Snapshot of the threads alive now, so the check after the run looks only at threads the
        // sample started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Thread main = new Thread(() -> {
            try {
                sample.run();
            } catch (Exception e) {
                // Wraps the checked exception. Thrown here, it ends only the sample thread and
                // does not fail the test by itself.
                throw new IllegalStateException(e);
            }
        });
        main.start();
        // Loads the live data only after the sample thread has started.
        whenStarted.run();
        // Polls up to 500 times every 20 ms, about 10 seconds, and stops as soon as the expected
        // text is in the output.
        for (int i = 0; i < 500 && !out().contains(expected); i++)
            Thread.sleep(20);
        // The interrupt is how the sample is stopped. The sample must then return within the
        // 5-second join, or the next assertion fails.
        main.interrupt();
        main.join(5000);
        assertFalse(main.isAlive(), "the sample goes on after its cursor is closed");
        // New threads with default "Thread-N" names are interrupted so they stop, and each must be
        // a daemon so it cannot keep the JVM alive.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread != main && thread.getName().startsWith("Thread-")) {
                thread.interrupt(); // LiveLevel2AsBBOSample's display
                assertTrue(thread.isDaemon(), "a thread that keeps the program running after main");
            }
        // Uses the whole output as the failure message, to help diagnose a failure.
        assertTrue(out().contains(expected), out());
    }

    /**
     * Like Runnable, but run may throw checked exceptions, so a main method can be passed
     * directly.
     */
    interface Main {
        void run() throws Exception;
    }

    @Test
    void orderBookReadingPrintsTheLastBooksTopLevelsAsDecimals() throws Exception {
        // The USDJPY book is timestamped before the others and must not be printed. For EURUSD
        // only the last book shows: asks are listed from worst to best (1.2254 then 1.2253) and
        // bids from best to worst. Prices lose trailing zeros, so 1.2250 prints as 1.225.
        StreamLoader.load("""
                XTX 2021-01-03T12:00:00Z book USDJPY XTX bid 103@1 ask 104@1
                XTX 2021-01-05T12:00:00Z book EURUSD XTX bid 1.2250@1000000 ask 1.2252@1000000
                XTX 2021-01-05T12:00:01Z book GBPUSD XTX bid 1.36@500000 ask 1.3603@500000
                XTX 2021-01-05T12:00:02Z book EURUSD XTX bid 1.2251@1500000,1.225@2000000 ask 1.2253@1000000,1.2254@2000000
                """);
        OrderBookReadingSample.main(new String[0]);
        assertTrue(out().contains("""
                Order book for EURUSD
                ASK 2000000 @ 1.2254 (null)
                ASK 1000000 @ 1.2253 (null)
                ----------------
                BID 1500000 @ 1.2251 (null)
                BID 2000000 @ 1.225 (null)
                """), out());
        assertTrue(out().contains("Order book for GBPUSD\nASK 500000 @ 1.3603 (null)\n----------------\nBID 500000 @ 1.36 (null)\n"), out());
        assertFalse(out().contains("USDJPY"), "a book before the start time");
    }

    @Test
    void level2TradesScannerPrintsTheTradesOfThreeStreamsInTimeOrder() throws Exception {
        // Each stream's records are loaded on their own, but the output interleaves them by time:
        // COINBASE 12:00:00, KRAKEN 00.5, BINANCE 01, COINBASE 02. The KRAKEN book is skipped
        // because only trades are printed, and each line shows size before price. The ETHUSD trade
        // has no side, so its line ends at the price.
        StreamLoader.load("""
                COINBASE 2021-01-05T12:00:00Z trade BTCUSD COINBASE 31000.5 0.25 BUY
                COINBASE 2021-01-05T12:00:02Z trade ETHUSD COINBASE 1100.1 3
                KRAKEN 2021-01-05T12:00:00.500Z trade BTCUSD KRAKEN 31001 0.1 SELL
                KRAKEN 2021-01-05T12:00:01.500Z book BTCUSD KRAKEN bid 31000@1 ask 31002@1
                BINANCE 2021-01-05T12:00:01Z trade BTCUSD BINANCE 31002.25 1.5 BUY
                """);
        Level2TradesScannerSample.main(new String[0]);
        assertEquals("""
                2021-01-05T12:00:00.000Z BTCUSD COINBASE 0.25 31000.5 BUY
                2021-01-05T12:00:00.500Z BTCUSD KRAKEN 0.1 31001 SELL
                2021-01-05T12:00:01.000Z BTCUSD BINANCE 1.5 31002.25 BUY
                2021-01-05T12:00:02.000Z ETHUSD COINBASE 3 1100.1
                """, out());
    }

    @Test
    void tradesPrinterPrintsStoredTradesFromItsStartTimeThenLiveOnes() throws Exception {
        // The 2020 trade falls before the sample's start time and is not printed. The 14:30:00
        // trade comes from storage, and the 14:30:05 trade is added while the sample runs. 47.60
        // prints as 47.6.
        StreamLoader.load("""
                NYMEX 2020-01-10T00:00:00Z trade CL NYMEX 58 1 BUY
                NYMEX 2021-01-05T14:30:00Z trade CL NYMEX 47.62 10 BUY
                """);
        runLive(() -> TradesPrinterSample.main(new String[0]), "CL NYMEX 5 47.6 SELL\n", () -> StreamLoader.load("NYMEX 2021-01-05T14:30:05Z trade CL NYMEX 47.60 5 SELL"));
        assertEquals("""
                2021-01-05T14:30:00.000Z CL NYMEX 10 47.62 BUY
                2021-01-05T14:30:05.000Z CL NYMEX 5 47.6 SELL
                """, out());
    }

    @Test
    void liveLevel2AsBboPrintsTheBestBidAndAskOfTheSymbolFromNowOn() throws Exception {
        // This stored book is timestamped before the live data and must not show up as "Best Bid:
        // 1".
        StreamLoader.load("COINBASE 2021-01-05T12:00:00Z book BTCUSD COINBASE bid 1@1 ask 2@1");
        // Sixty seconds ahead of the current time, so the live books fall after the sample's start
        // time.
        String later = Instant.now().plusSeconds(60).toString();
        // The best bid is 31001, the higher of 31001 and 31000, and the best ask is 31003. The
        // ETHUSD book on the same stream must be filtered out.
        runLive(() -> LiveLevel2AsBBOSample.main(new String[]{"COINBASE", "BTCUSD"}), "Best Bid: 31001\t Ask: 31003\n",
                () -> StreamLoader.load("COINBASE " + later + " book BTCUSD COINBASE bid 31001@1,31000@2 ask 31003@1\n"
                        + "COINBASE " + later + " book ETHUSD COINBASE bid 1000@1 ask 1001@1"));
        assertFalse(out().contains("Best Bid: 1\t"), "a book before the start time");
        assertFalse(out().contains("Best Bid: 1000"), "another symbol");
    }

    @Test
    void securityMetadataAppendWritesACurrencyToTheSecuritiesStream() throws Exception {
        StreamLoader.load("securities");
        SecurityMetadataAppendSample.main(new String[0]);
        // Reads the securities stream from its earliest time and expects exactly one message: the
        // Currency record the sample appended.
        try (DXTickDB db = TickDBFactory.openFromUrl("dxtick://localhost:8011", true);
             TickCursor cursor = db.getStream("securities").select(Long.MIN_VALUE, new SelectionOptions(false, false), null, null)) {
            assertTrue(cursor.next());
            String currency = cursor.getMessage().toString();
            assertTrue(currency.startsWith("Currency{symbol=USDUSDC, timestamp="), currency);
            assertTrue(currency.endsWith("baseCurrencyAlphanumeric=BTC, currencyCode=22116, currencyAlphanumeric=USD}"), currency);
            assertFalse(cursor.next());
        }
    }

    /** Midpoint 100 (bid 99, ask 101); a package with a price outside 0.5..1.5 times it is reported and not applied. */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            ask above 1.5 times  | bid 99@10 ask 151@10 | Abnormal price 151 detected for EURUSD (normal price 100) | 100
            ask at 1.5 times     | bid 99@10 ask 150@10 |                                                          | 124.5
            bid below 0.5 times  | bid 49@10 ask 101@10 | Abnormal price 49 detected for EURUSD (normal price 100)  | 100
            bid at 0.5 times     | bid 50@10 ask 101@10 |                                                          | 75.5
            """)
    void tradeAirBookCheckerSkipsPackagesWithAbnormalPrices(String rule, String book, String report, String midpoint) throws Exception {
        // The third package always carries an abnormal ask of 1000. Its report quotes the midpoint
        // of the book as it stands at that moment. When the second package was skipped, that is
        // still 100. When it was applied, it is (99+150)/2 = 124.5 or (50+101)/2 = 75.5. So the
        // limits 150 and 50 are accepted as normal.
        StreamLoader.load("""
                tradeair 2021-01-05T12:00:00Z book EURUSD TRADEAIR bid 99@10 ask 101@10
                tradeair 2021-01-05T12:00:01Z book EURUSD TRADEAIR %s
                tradeair 2021-01-05T12:00:02Z book EURUSD TRADEAIR bid 99@10 ask 1000@10
                """.formatted(book));
        TradeAirBookChecker2.main(new String[0]);
        // Splits stderr on any line break and keeps each report from "Abnormal" onwards, dropping
        // whatever prefix the logger adds.
        List<String> reports = Arrays.stream(err.toString().split("\\R"))
                .filter(line -> line.contains("Abnormal")).map(line -> line.substring(line.indexOf("Abnormal"))).toList();
        String last = "Abnormal price 1000 detected for EURUSD (normal price " + midpoint + ")";
        // A blank CSV cell arrives as a null report, and then only the report for the third
        // package is expected.
        assertEquals(report == null ? List.of(last) : List.of(report, last), reports);
        assertEquals("", out());
    }

    @Test
    void tradeAirBookCheckerAppliesPackagesWhileASideIsEmpty() throws Exception {
        // The first package has no ask, so there is no midpoint to check against. The report for
        // 1000 quotes midpoint 100, which shows the second package was applied even though the
        // book had an empty side when it came.
        StreamLoader.load("""
                tradeair 2021-01-05T12:00:00Z book EURUSD TRADEAIR bid 99@10
                tradeair 2021-01-05T12:00:01Z book EURUSD TRADEAIR bid 99@10 ask 101@10
                tradeair 2021-01-05T12:00:02Z book EURUSD TRADEAIR bid 99@10 ask 1000@10
                """);
        TradeAirBookChecker2.main(new String[0]);
        assertTrue(err.toString().contains("Abnormal price 1000 detected for EURUSD (normal price 100)"), err.toString());
    }
}
