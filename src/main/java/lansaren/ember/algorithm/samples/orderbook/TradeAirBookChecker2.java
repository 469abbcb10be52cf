/*
 * Replays every message in the tradeair stream from the earliest time and keeps one level-two
 * order book per symbol. Each package header goes from processMarketData to processLevel2Message.
 * Once both sides of a symbol's book have a level, each price entry is compared with the book
 * midpoint before the package is applied. A package with any price more than 50% away from the
 * midpoint is logged and dropped, so it never reaches the book. Status changes are ignored, and
 * any other message is printed.
 */
package lansaren.ember.algorithm.samples.orderbook;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.ember.timebase.util.ParentIgnoringTypeLoader;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.TickStream;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.service.ConnectionStatusChangeMessage;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BasePriceEntry;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.util.collections.CharSequenceToObjectMapQuick;
import lansaren.util.collections.generated.ObjectArrayList;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class TradeAirBookChecker2 {

    /**
     * Abnormal prices are reported through this logger, while unrecognised messages go to standard
     * output.
     */
    private static final Log                        LOG = LogFactory.getLog(TradeAirBookChecker2.class);

    /**
     * Books are keyed by symbol and created lazily on the first package for that symbol; they live
     * for the whole replay.
     */
    private final CharSequenceToObjectMapQuick<FullOrderBook>   orderBooks = new CharSequenceToObjectMapQuick<>();

    private boolean                                 connectionLost;

    public static void          main(String[] args) throws ParseException {

        final String            timebaseUrl = "dxtick://localhost:8011";
        final String            streams = "tradeair";
        final long              startTime = Long.MIN_VALUE;

        // Try-with-resources closes the cursor before the database, because the cursor is opened
        // inside the database block.
        try (final DXTickDB     timebase = TickDBFactory.openFromUrl(timebaseUrl, true)) {
            SelectionOptions        options = new SelectionOptions(false, false);

            options.typeLoader = ParentIgnoringTypeLoader.INSTANCE;

            try (TickCursor cursor = timebase.select(startTime, options, null, (CharSequence[]) null, getStreams(timebase, streams))) {
                final TradeAirBookChecker2           sample = new TradeAirBookChecker2();

                sample.processMarketData(cursor);
            }
        }
    }

    private void                    processMarketData(TickCursor cursor) {
        while (cursor.next()) {
            final InstrumentMessage     message = cursor.getMessage();

            // Only package headers carry book data; other message types never touch the books.
            if (message instanceof PackageHeader) {

                processLevel2Message((PackageHeader) message);
            } else if (
                    message instanceof ConnectionStatusChangeMessage
            ) {
                // connection status changes are ignored
            } else {
                System.out.println("Special message: " + message);
            }
        }
    }

    private void                        processLevel2Message(PackageHeader dataPackage) {

        final CharSequence      symbol = dataPackage.getSymbol();

        // Returns null when the symbol has no book yet, which selects the creation branch.
        FullOrderBook           orderBook = orderBooks.get(symbol, null);

        if (orderBook == null) {
            // The first package for a symbol only creates the book and then falls through to the
            // unconditional update below, so it is never price-checked.
            orderBook = new FullOrderBook(symbol.toString(), OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT, DataModelType.LEVEL_TWO);

            // The key is the String held by the book rather than the message's CharSequence.
            orderBooks.put(orderBook.getSymbol(), orderBook);
        } else {
            // No midpoint exists until both sides have a level, so a package that arrives while
            // either side is empty is applied to the book unchecked.
            if (
                orderBook.getBestAskLevel() == null ||
                orderBook.getBestBidLevel() == null
            ) {
                orderBook.update(dataPackage);
                return;
            }

            // Both prices are Decimal64-encoded longs, so they are combined only with
            // Decimal64Utils and never with plain arithmetic.
            final long      bestAsk = orderBook.getBestAskLevel().getPrice();
            final long      bestBid = orderBook.getBestBidLevel().getPrice();

            // With an ask of 101 and a bid of 99, the sum 200 divided by 2 gives a midpoint of
            // 100.
            final @Decimal long     midpointPrice = Decimal64Utils.divideByInteger(Decimal64Utils.add(bestAsk, bestBid), 2);

            // A NaN midpoint skips the check, and the package is applied as usual.
            if (
                !Decimal64Utils.isNaN(midpointPrice) &&
                checkBadPrices(dataPackage, midpointPrice)
            ) {
                return;
            }
        }

        orderBook.update(dataPackage);
    }

    private boolean                     checkBadPrices(PackageHeader dataPackage, @Decimal long midpointPrice) {
        // A package with no entries list has nothing to check and returns false, so it is applied.
        final ObjectArrayList<BaseEntryInfo>      entries = dataPackage.getEntries();

        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {

                final BaseEntryInfo entry = entries.get(i);

                // Only price-bearing entries are tested; other entry kinds never cause rejection.
                if (entry instanceof BasePriceEntry) {
                    final @Decimal long price = ((BasePriceEntry) entry).getPrice();

                    // The scan stops at the first abnormal price, so at most one error is logged
                    // per package.
                    if (checkBadPrice(midpointPrice, price, dataPackage))
                        return true;
                }
            }
        }

        return false;
    }

    private boolean                 checkBadPrice(@Decimal long goodPrice, @Decimal long messagePrice, PackageHeader dataPackage) {
        final double    goodPriceDouble = Decimal64Utils.toDouble(goodPrice);
        final double    messagePriceDouble = Decimal64Utils.toDouble(messagePrice);

        // The deviation is measured as a ratio in double precision. With a midpoint of 100, a
        // price of 160 gives 1.6, which is rejected, and a price of 60 gives 0.6, which passes.
        final double    ratio = messagePriceDouble / goodPriceDouble;

        // Both bounds are exclusive, so exactly 150 or 50 against a midpoint of 100 is accepted. A
        // NaN ratio fails both comparisons and counts as normal.
        if (ratio > 1.5 || ratio < 0.5) {
            // The placeholders are filled in order by timestamp, abnormal price, symbol and
            // midpoint.
            LOG.error("\t\t%s: Abnormal price %s detected for %s (normal price %s)")
                    .withTimestamp(dataPackage.getTimeStampMs())
                    .withDecimal64(messagePrice)
                    .with(dataPackage.getSymbol())
                    .withDecimal64(goodPrice);

            return true;
        }

        return false;
    }

    /**
     * Takes a comma-separated list of stream keys and resolves each one against the database,
     * keeping the input order.
     */
    private static DXTickStream[]   getStreams(DXTickDB timebase, String streams) {
        final List<DXTickStream>    result = new ArrayList<>();
        final String[]              streamKeys = streams.split(",");

        for (final String streamKey : streamKeys) {
            final DXTickStream  stream = timebase.getStream(streamKey);

            // A key that does not name a stream aborts the run before any cursor is opened.
            if (stream == null)
                throw new IllegalArgumentException("Stream does not exist: \"" + streamKey + '\"');

            result.add(stream);
        }

        // Every key is either added or causes a throw, so the array sized to the key count is
        // filled exactly.
        return result.toArray(new DXTickStream[streamKeys.length]);
    }

}
