package lansaren.ember.algorithm.samples.orderbook;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.ember.timebase.util.ParentIgnoringTypeLoader;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.MarketMessage;

import java.text.ParseException;

/**
 * This example demonstrate usage of {@link FullOrderBook} from quoteflow library.
 * It opens live Level 2 data for a provided symbol and creates an order book for it.
 * During processing incoming data order book will be updated with every market message.
 * A separate thread prints the current Best Bid and Best Ask every 500 ms.
 */
public class LiveLevel2AsBBOSample {

    /**
     * Volatile because the cursor thread writes these and the display thread reads them.
     * Decimal64Utils.NULL means that side currently has no quote.
     */
    private static volatile long bestAsk = Decimal64Utils.NULL;
    private static volatile long bestBid = Decimal64Utils.NULL;

    public static void main(String[] args) throws ParseException {
        //Configuration
        final String timebaseUrl = "dxtick://localhost:8011";
        // Expects the stream key then the symbol; fewer arguments end in
        // ArrayIndexOutOfBoundsException.
        final String streamKey = args[0];
        final String symbol = args[1];

        // Started before the cursor opens, so early lines show NULL prices until the first market
        // message arrives.
        // A daemon, so the program ends with main once the cursor is closed.
        final Thread display = new Thread(LiveLevel2AsBBOSample::displayBBO);
        display.setDaemon(true);
        display.start();

        //Start sample
        try (DXTickDB timebase = TickDBFactory.openFromUrl(timebaseUrl, true)) {
            final SelectionOptions options = new SelectionOptions(false, true);
            options.typeLoader = ParentIgnoringTypeLoader.INSTANCE;

            final DXTickStream stream = timebase.getStream(streamKey);
            // Selection starts at the current time, so only data arriving from now on is read.
            try (TickCursor cursor = stream.select(System.currentTimeMillis(), options, null, new CharSequence[]{symbol})) {
                processMarketData(cursor, symbol);
            }
        }
    }

    private static void processMarketData(TickCursor cursor, String symbol) {
        FullOrderBook orderBook = new FullOrderBook(symbol, OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT, DataModelType.LEVEL_TWO);

        while (cursor.next()) {
            InstrumentMessage message = cursor.getMessage();

            if (message instanceof MarketMessage) {
                orderBook.update(((MarketMessage) message));

                //Remember Best Bid and Best Ask for the display thread
                final OrderBookQuote bestBidQuote = orderBook.getBestBidQuote();
                // Bid and ask are stored separately, so a printed pair may mix states from two
                // consecutive updates.
                bestBid = bestBidQuote != null ? bestBidQuote.getPrice() : Decimal64Utils.NULL;
                final OrderBookQuote bestAskQuote = orderBook.getBestAskQuote();
                bestAsk = bestAskQuote != null ? bestAskQuote.getPrice() : Decimal64Utils.NULL;
            }
        }
    }

    /**
     * Prints every 500 ms regardless of book changes. An interrupt prints the stack trace and ends
     * the thread.
     */
    private static void displayBBO() {
        final AsciiStringBuilder builder = new AsciiStringBuilder(256);
        try {

            while(true) {
                builder.clear()
                        .append("Best Bid: ").appendDecimal64(bestBid)
                        .append("\t Ask: ").appendDecimal64(bestAsk);
                System.out.println(builder);

                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
