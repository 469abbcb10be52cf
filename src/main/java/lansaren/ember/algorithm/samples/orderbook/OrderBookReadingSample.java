/*
 * Replays one or more historical streams from a fixed start time into one order book per symbol,
 * then prints the top levels of each book. main opens the database and a cursor, and
 * processMarketData feeds each PackageHeader to processLevel2Message, which finds or creates the
 * symbol's book and applies the package to it. Only after the cursor is exhausted does
 * printFinalOrderBooks walk every book and print asks above a separator and bids below it. Books
 * are created in waiting-for-snapshot mode and hold all state between messages and the final
 * print.
 */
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
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.util.collections.CharSequenceToObjectMapQuick;
import lansaren.util.collections.ElementsEnumeration;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * This example demonstrate usage of {@link FullOrderBook} from quoteflow library.
 * It can be pointed at a historical stream which contains universal package stream entries (L2 data for example).
 * After processing all data in the stream, the final state of the order books will be printed.
 */
public class OrderBookReadingSample {

    private final AsciiStringBuilder   buffer = new AsciiStringBuilder(256);
    /**
     * One book per symbol, added the first time a package for that symbol arrives and never
     * removed.
     */
    private final CharSequenceToObjectMapQuick<FullOrderBook> orderBooks = new CharSequenceToObjectMapQuick<>();
    /**
     * Upper limit per side; a side with fewer levels prints only what it has.
     */
    private static final int NUMBER_OF_LEVELS_TO_PRINT = 5;

    public static void main(String[] args) throws ParseException {
        //Configuration
        final String timebaseUrl = "dxtick://localhost:8011";
        final String streams = "XTX";
        // Parsed in the JVM's default time zone with a 12-hour hour field, so the start instant
        // depends on the machine's zone.
        final long startTime = parseTimestamp("2021-01-04 22:18:34.370");

        //Start sample
        try (DXTickDB timebase = TickDBFactory.openFromUrl(timebaseUrl, true)) {
            final SelectionOptions options = new SelectionOptions(false, false);
            // The cursor decodes messages with this type loader rather than the default one.
            options.typeLoader = ParentIgnoringTypeLoader.INSTANCE;

            try (TickCursor cursor = timebase.select(startTime, options, null, (CharSequence[])null,
                    getStreams(timebase, streams))) {
                final OrderBookReadingSample sample = new OrderBookReadingSample();
                sample.processMarketData(cursor);
            }
        }
    }

    private void processMarketData(TickCursor cursor) {
        while (cursor.next()) {
            InstrumentMessage message = cursor.getMessage();
            if (message instanceof PackageHeader) {
                processLevel2Message((PackageHeader)message);
            }
        }
        // Printing happens only once, after the last message, so the output is the end state of
        // each book rather than anything in between.
        printFinalOrderBooks();
    }


    private void printFinalOrderBooks() {
        final ElementsEnumeration<FullOrderBook> elements = orderBooks.elements();
        while (elements.hasMoreElements()) {
            printFinalOrderBook(elements.nextElement());
        }
    }

    private void printFinalOrderBook(FullOrderBook orderBook) {
        System.out.println("Order book for " + orderBook.getSymbol());
        // Fetches up to five ask levels from the book.
        final OrderBookList<OrderBookQuote> asks = orderBook.getTopQuotes(NUMBER_OF_LEVELS_TO_PRINT, QuoteSide.ASK);
        for (int i = 0; i < asks.size(); i++) {
            // Index size - i - 1 walks the list backwards, so with 5 levels i = 0 prints index 4
            // and i = 4 prints index 0, putting the list's first ask just above the separator.
            printOrderBookQuote(asks.getObjectAt(asks.size() - i - 1));
        }
        System.out.println("----------------");
        final OrderBookList<OrderBookQuote> bids = orderBook.getTopQuotes(NUMBER_OF_LEVELS_TO_PRINT, QuoteSide.BID);
        for (int i = 0; i < bids.size(); i++) {
            // Bids print in list order, so the first bid sits just below the separator, next to
            // the first ask.
            printOrderBookQuote(bids.getObjectAt(i));
        }
    }

    private void printOrderBookQuote(OrderBookQuote quote) {
        // Each line shows side, size, price and the participant in parentheses, with size and
        // price turned from Decimal64 into text.
        System.out.println(quote.getQuoteSide() + " " + Decimal64Utils.toString(quote.getSize()) + " @ "
                + Decimal64Utils.toString(quote.getPrice()) + " (" + quote.getParticipantId() + ')');
    }

    private void processLevel2Message(PackageHeader dataPackage) {
        CharSequence symbol = dataPackage.getSymbol();
        // Lookup uses the message's own symbol, and null means no book exists yet for it.
        FullOrderBook orderBook = orderBooks.get(symbol, null);
        if (orderBook == null) {
            orderBook = new FullOrderBook(symbol.toString(),
                    OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT,
                    DataModelType.LEVEL_TWO);
            // Keyed by the book's own symbol string rather than the message's CharSequence, so the
            // key does not depend on the message object.
            orderBooks.put(orderBook.getSymbol(), orderBook);
        }
        // The whole package, with all of its entries, goes to the book in one call.
        orderBook.update(dataPackage);
    }

    private static long parseTimestamp(String timestamp) throws ParseException {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS");
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.parse(timestamp).getTime();
    }

    private static DXTickStream[] getStreams(DXTickDB timebase, String streams) {
        List<DXTickStream> result = new ArrayList<>();
        // Split on commas without trimming, so spaces around names become part of the stream key.
        String[] streamKeys = streams.split(",");

        for (String streamKey : streamKeys) {
            DXTickStream stream = timebase.getStream(streamKey);

            // The first unknown key aborts the run with its name in the message.
            if (stream == null)
                throw new IllegalArgumentException("Stream does not exist: \"" + streamKey + '\"');

            result.add(stream);
        }

        // Sized to the key count, which equals the list size because any missing stream throws
        // earlier.
        return result.toArray(new DXTickStream[streamKeys.length]);
    }
}
