/*
 * Keeps a level-two order book for one symbol and works out a mid market price from it. Each
 * incoming message first goes through preprocess, which rewrites package entries in place, and
 * then goes to the base class, which applies it. getMidMarketPrice takes the volume-weighted
 * average price over the same quantity on each side of the book and averages the two. The quantity
 * is fixed at construction: it comes from the matching MidpointParameter, or from the default of
 * 50 when no parameter matches. When the two averages cross, calculateMidpoint nets the crossed
 * levels against each other to find the first uncrossed pair.
 */
package lansaren.ember.algorithm.pack.auction;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.service.algorithm.util.LogProcessorAdapter;
import lansaren.gflog.Log;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.quoteflow.orderbook.ParticipantIdDecisionMode;
import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.quoteflow.orderbook.interfaces.L2QuoteIdMode;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.List;

public class MarketOrderBook extends FullOrderBook {
    /**
     * Exchange id that preprocess compares against each package entry's exchange id before
     * rewriting that entry.
     */
    @Alphanumeric
    private static final long XBTO_EXCHANGE_ID = AlphanumericCodec.encode("XBTO");
    // default size is 50 contracts
    @Decimal
    private static final long DEFAULT_MIDPOINT_VWAP_QTY = Decimal64Utils.fromInt(50);
    /**
     * Kept apart from the adapter given to the base class so this class can log its own warnings.
     * It must be assigned before findMidpointVwapQuantity runs, because that method may log.
     */
    private final Log logger;

    // quantity sampled on each side of the book for the VWAP midpoint
    @Decimal
    private final long midpointVwapQuantity;

    /**
     * Throws IllegalArgumentException when the parameter for this symbol has a non-positive
     * quantity. A null list, or a list with no matching symbol, falls back to the default and logs
     * a warning.
     */
    public MarketOrderBook(
            CharSequence symbol,
            List<MidpointParameter> midPointParameters,
            Log logger
    ) {
        // The symbol is passed on as a String, and the cast in getSymbol relies on that.
        super(CharSequenceUtil.toString(symbol), OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT, DataModelType.LEVEL_TWO);
        this.setDisconnectBehaviour(DisconnectBehaviour.CLEAR_EXCHANGE);
        this.setL2QuoteIdMode(L2QuoteIdMode.NO_REWRITE_IF_EXIST);
        this.setLogger(new LogProcessorAdapter(logger));
        this.setParticipantIdSavingMode(ParticipantIdDecisionMode.SAVE_FROM_SNAPSHOT);

        // for log
        this.logger = logger;

        // load midpoint parameters
        this.midpointVwapQuantity = findMidpointVwapQuantity(symbol, midPointParameters);
    }

    @Override
    public String getSymbol() {
        return (String) super.getSymbol();
    }

    /**
     * Scans the list in order and the first parameter with a matching symbol decides the result.
     * Later duplicates are never read, and a match with a non-positive quantity throws rather than
     * falling through to the default.
     */
    @Decimal
    private long findMidpointVwapQuantity(
            CharSequence symbol,
            List<MidpointParameter> params
    ) {
        if (params != null) {
            for (MidpointParameter param : params) {
                if (CharSequenceUtil.equals(symbol, param.getSymbol())) {
                    long midpointVwapQty = param.getVwapQuantity();
                    if (Decimal64Utils.isPositive(midpointVwapQty)) {
                        return midpointVwapQty;
                    } else {
                        // throwing exception if vwap quantity is not positive
                        throw new IllegalArgumentException("Invalid midpoint VWAP quantity parameter " +
                                Decimal64Utils.toString(midpointVwapQty));
                    }
                }
            }
        }

        // log warn if cannot find symbol and use default value
        logger.warn("Can't find midpoint price calculation parameter for %s, will use default %s")
                .with(symbol).withDecimal64(DEFAULT_MIDPOINT_VWAP_QTY);
        return DEFAULT_MIDPOINT_VWAP_QTY;
    }

    /**
     * Entries are rewritten before the base class sees them, so it stores quotes under
     * side-suffixed ids and meets a book reset ahead of the price levels in the same package.
     */
    @Override
    public void update(MarketMessageInfo message) {
        preprocess(message);
        super.update(message);
    }

    /**
     * Works through entries in order and returns at the first entry whose exchange id differs,
     * which leaves that entry and all later ones unchanged. For example, quote id 7 becomes 7,
     * then a colon, then the name of the side.
     */
    private static void preprocess(MarketMessageInfo message) {
        // only process packages and packages from xbto exchange
        if (!(message instanceof PackageHeader)) {
            return;
        }

        ObjectArrayList<BaseEntryInfo> entries = ((PackageHeader) message).getEntries();
        if (entries == null) {
            return;
        }

        for (int i = 0; i < entries.size(); i++) {
            BaseEntryInfo entry = entries.get(i);

            if (entry.getExchangeId() != XBTO_EXCHANGE_ID) {
                return;
            }

            // bids and asks may share quote ids - we make them different by adding the side as suffix
            if (entry instanceof L2EntryNew) {
                L2EntryNew priceEntry = (L2EntryNew) entry;
                priceEntry.setQuoteId(priceEntry.getQuoteId() + ":" + priceEntry.getSide().name());
            } else if (entry instanceof L2EntryUpdate) {
                L2EntryUpdate priceEntry = (L2EntryUpdate) entry;
                priceEntry.setQuoteId(priceEntry.getQuoteId() + ":" + priceEntry.getSide().name());
            } else if (entry instanceof BookResetEntry) {
                // move the book reset entry to the first position
                entries.remove(i);
                // Removing at i and inserting at 0 shifts the earlier entries up by one. Slot i
                // then holds an entry already processed, and the next index still lands on an
                // unvisited entry.
                entries.add(0, entry);
            }
        }
    }

    /**
     * Calculates Mid Market Price for <b>this</b> order book
     *
     * <note>
     *     Mid can be null if order book is not ready
     * </note>
     *
     * @return mid market price for <b>this</b> order book or {@link Decimal64Utils#NULL} if error occurred
     */
    @Decimal
    public long getMidMarketPrice() {
        OrderBookList<OrderBookQuote> asks = getAllAskQuotes();
        OrderBookList<OrderBookQuote> bids = getAllBidQuotes();

        // Both sides are sampled over one shared quantity so that the two averages can be
        // compared. It starts at the configured amount and can only shrink.
        long sampleQuantity = midpointVwapQuantity;
        long sampleRemainder = sampleQuantity;

        long askMoney = Decimal64Utils.ZERO;
        for (OrderBookQuote askQuote : asks) {
            if (Decimal64Utils.isNonPositive(sampleRemainder)) {
                break;
            }
            askMoney = Decimal64Utils.add(askMoney,
                Decimal64Utils.multiply(askQuote.getPrice(), Decimal64Utils.min(askQuote.getSize(),
                    sampleRemainder)));
            // A level larger than the remainder drives the remainder below zero, and the
            // isNonPositive check then ends the loop at the next level.
            sampleRemainder = Decimal64Utils.subtract(sampleRemainder, askQuote.getSize());
        }
        if (Decimal64Utils.isPositive(sampleRemainder)) {
            // not enough ask quantity - shrink the sample to what is available
            sampleQuantity = Decimal64Utils.subtract(sampleQuantity, sampleRemainder);
            // Zero here means the ask side held no quantity at all.
            if (Decimal64Utils.isZero(sampleQuantity)) {
                logger.warn("Cannot calculate midpoint. No ask quotes for %s").with(getSymbol());
                return Decimal64Utils.NULL;
            }
        }

        // The bid side samples the quantity that may already have been shrunk to match the asks.
        sampleRemainder = sampleQuantity;
        long bidMoney = Decimal64Utils.ZERO;
        for (OrderBookQuote bidQuote : bids) {
            if (Decimal64Utils.isNonPositive(sampleRemainder)) {
                break;
            }
            bidMoney = Decimal64Utils.add(bidMoney, Decimal64Utils.multiply(bidQuote.getPrice(), Decimal64Utils.min(bidQuote.getSize(),
                    sampleRemainder)));
            sampleRemainder = Decimal64Utils.subtract(sampleRemainder, bidQuote.getSize());
        }

        if (Decimal64Utils.isPositive(sampleRemainder)) {
            // not enough bid quantity - shrink the sample and recompute the ask side
            sampleQuantity = Decimal64Utils.subtract(sampleQuantity, sampleRemainder);
            if (Decimal64Utils.isZero(sampleQuantity)) {
                logger.warn("Cannot calculate midpoint. No bids for %s").with(getSymbol());
                return Decimal64Utils.NULL;
            }

            // askMoney was summed for a larger quantity, so it is rebuilt. The asks held at least
            // the new amount, so the remainder ends at zero or below.
            sampleRemainder = sampleQuantity;
            askMoney = Decimal64Utils.ZERO;
            for (OrderBookQuote askQuote : asks) {
                if (Decimal64Utils.isNonPositive(sampleRemainder)) {
                    break;
                }
                askMoney = Decimal64Utils.add(askMoney, Decimal64Utils.multiply(askQuote.getPrice(), Decimal64Utils.min(askQuote.getSize(),
                        sampleRemainder)));
                sampleRemainder = Decimal64Utils.subtract(sampleRemainder, askQuote.getSize());
            }

            assert Decimal64Utils.isNonPositive(sampleRemainder) : "Must have no quantity remaining";
        }

        // Worked example with quantity 50. Asks 100x30 and 101x40 give askMoney 3000+2020=5020. A
        // single bid 99x10 leaves a remainder of 40, so the sample shrinks to 10. The asks are
        // redone as 100x10=1000, which makes the ask average 100, the bid average 99 and the
        // midpoint 99.5.
        long averageBid = Decimal64Utils.divide(bidMoney, sampleQuantity);
        long averageAsk = Decimal64Utils.divide(askMoney, sampleQuantity);
        long midpointVal;
        // A bid average above the ask average means the sampled book is crossed, so the plain
        // average gives way to the first uncrossed pair of levels.
        if (Decimal64Utils.isGreater(averageBid, averageAsk)) {
            logger.warn("Bid VWAP %s is greater then ask VWAP %s for %s contracts of %s")
                    .withDecimal64(averageBid).withDecimal64(averageAsk)
                    .withDecimal64(sampleQuantity).with(getSymbol());
            midpointVal = calculateMidpoint(asks, bids);
            if (Decimal64Utils.isNull(midpointVal)) {
                // we cannot find midpoint price - all levels are crossed
                logger.warn("Cannot calculate midpoint. All quotes are crossed for %s").with(getSymbol());
                return Decimal64Utils.NULL;
            }
        } else {
            midpointVal = Decimal64Utils.average(averageBid, averageAsk);
        }

        return midpointVal;
    }

    /**
     * Walks asks and bids from index 0 like a matching engine: it nets the overlapping size of the
     * current two levels and moves past each level whose size reaches zero, until an ask price
     * exceeds the bid price. For example, with asks 100x5 and 102x10 and bids 101x3 and 99x4, 3 is
     * netted, the ask keeps 2, the bid moves to 99, and since 100 > 99 it returns 99.5.
     */
    @Decimal
    private long calculateMidpoint(
            OrderBookList<OrderBookQuote> asks,
            OrderBookList<OrderBookQuote> bids
    ) {
        OrderBookQuote bestAsk = null;
        OrderBookQuote bestBid = null;

        // NaN until a level is loaded. Each pass loads any missing level before comparing prices.
        long askSize = Decimal64Utils.NaN;
        long bidSize = Decimal64Utils.NaN;
        int askIndex = 0;
        int bidIndex = 0;

        while (askIndex < asks.size() && bidIndex < bids.size()) {
            if (bestAsk == null) {
                bestAsk = asks.getObjectAt(askIndex);
                askSize = bestAsk.getSize();
            }
            if (bestBid == null) {
                bestBid = bids.getObjectAt(bidIndex);
                bidSize = bestBid.getSize();
            }

            if (Decimal64Utils.isGreater(bestAsk.getPrice(), bestBid.getPrice())) {
                return (Decimal64Utils.average(bestAsk.getPrice(), bestBid.getPrice()));
            }

            // match crossed quantity and move past exhausted levels
            if (Decimal64Utils.isGreater(bidSize, askSize)) {
                bidSize = Decimal64Utils.subtract(bidSize, askSize);
                askSize = Decimal64Utils.ZERO;
            } else {
                askSize = Decimal64Utils.subtract(askSize, bidSize);
                bidSize = Decimal64Utils.ZERO;
            }

            if (Decimal64Utils.isZero(askSize)) {
                askIndex++;
                bestAsk = null;
            }
            if (Decimal64Utils.isZero(bidSize)) {
                bidIndex++;
                bestBid = null;
            }
        }

        // one side ran out before the book uncrossed
        return Decimal64Utils.NULL;
    }
}
