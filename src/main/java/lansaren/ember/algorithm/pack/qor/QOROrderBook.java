/*
 * Extends the full level-two order book with bookkeeping for smart order routing children.
 * reserveQuote adds a child's working quantity to a per-quote state keyed by exchange id and quote
 * id, unreserveQuote takes it back, and excludeQuote marks the quote after a reject.
 * getAvailableQuantity reads those states to report what is still takeable. On each update while
 * any quote is excluded, the book checks which excluded quotes it still shows and lifts the
 * exclusion of the rest. States holding neither a reservation nor an exclusion go to a free list,
 * and later lookups reuse them.
 */
package lansaren.ember.algorithm.pack.qor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.ember.service.algorithm.util.LogProcessorAdapter;
import lansaren.gflog.Log;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.util.collections.generated.ObjectArrayList;

/**
 * Full order book that also keeps, per quote (exchange and quote id), the quantity reserved by the children in
 * flight, and the quotes excluded after a child sent to them was rejected. An excluded quote stays excluded while
 * the book still shows it. XOROrderBook builds on it.
 */
public class QOROrderBook extends FullOrderBook {

    /** A quote with a reservation or an exclusion. States are reused once both are gone. */
    private static final class QuoteState {
        @Alphanumeric
        private long exchangeId;
        private final AsciiStringBuilder quoteId = new AsciiStringBuilder();
        @Decimal
        private long reservedQuantity;
        /**
         * Set only by excludeQuote, and cleared only in update once the book no longer shows the
         * quote.
         */
        private boolean excluded;
        /**
         * Scratch flag, meaningful only inside update: true when some bid or ask in the book
         * matches this state.
         */
        private boolean shown;
    }

    /**
     * Live states, searched linearly by find; released states move to freeQuoteStates, so repeated
     * reserve and release cycles do not allocate.
     */
    private final ObjectArrayList<QuoteState> quoteStates = new ObjectArrayList<>();
    private final ObjectArrayList<QuoteState> freeQuoteStates = new ObjectArrayList<>();
    /**
     * Number of states with excluded set: excludeQuote counts a quote once however often it is
     * excluded, and update lowers the count as exclusions lapse.
     */
    private int excludedCount;

    public QOROrderBook(CharSequence symbol, Log logger) {
        this(symbol, OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT, logger);
    }

    protected QOROrderBook(CharSequence symbol, OrderBookWaitingSnapshotMode waitingSnapshotMode, Log logger) {
        super(symbol, waitingSnapshotMode, null, DataModelType.LEVEL_TWO);

        setDisconnectBehaviour(DisconnectBehaviour.CLEAR_EXCHANGE);
        setLogger(new LogProcessorAdapter(logger));
    }

    @Override
    public void update(MarketMessageInfo message) {
        super.update(message);

        // Skipped while nothing is excluded, so reservations alone never cost a scan of the book.
        if (excludedCount > 0) {
            // Flags are reset first because a state marked in an earlier update may have left the
            // book since.
            for (int i = 0; i < quoteStates.size(); i++)
                quoteStates.get(i).shown = false;

            markShown(getAllBidQuotes());
            markShown(getAllAskQuotes());

            // Walks backwards because releaseIfUnused removes the state from quoteStates, which
            // would shift the states not yet visited in a forward walk.
            for (int i = quoteStates.size() - 1; i >= 0; i--) {
                QuoteState state = quoteStates.get(i);
                if (state.excluded && !state.shown) {
                    state.excluded = false;
                    excludedCount--;
                    // A state that still holds a reservation stays live after its exclusion
                    // lapses.
                    releaseIfUnused(state);
                }
            }
        }
    }

    private void markShown(OrderBookList<OrderBookQuote> quotes) {
        for (int i = 0; i < quotes.size(); i++) {
            OrderBookQuote quote = quotes.getObjectAt(i);
            QuoteState state = find(quote.getExchangeId(), quote.getQuoteId());
            if (state != null)
                state.shown = true;
        }
    }

    public CharSequence getQuoteId(OrderBookQuote quote) {
        return quote.getQuoteId();
    }

    /** The quote's size less what children in flight reserved of it, not below 0; 0 for an excluded quote. */
    @Decimal
    public long getAvailableQuantity(OrderBookQuote quote) {
        QuoteState state = find(quote.getExchangeId(), quote.getQuoteId());
        if (state == null)
            return quote.getSize();

        // Example: size 5 with 2 reserved gives 3; with 7 reserved the difference is negative, so
        // 0 is returned.
        return state.excluded ? Decimal64Utils.ZERO : Decimal64Utils.max(Decimal64Utils.ZERO, Decimal64Utils.subtract(quote.getSize(), state.reservedQuantity));
    }

    void reserveQuote(QORChildOrder child) {
        reserveQuote(child.getExchangeId(), child.getQuoteId(), child.getWorkingQuantity());
    }

    void unreserveQuote(QORChildOrder child) {
        unreserveQuote(child.getExchangeId(), child.getQuoteId(), child.getWorkingQuantity());
    }

    void excludeQuote(QORChildOrder child) {
        excludeQuote(child.getExchangeId(), child.getQuoteId());
    }

    protected void reserveQuote(@Alphanumeric long exchangeId, CharSequence quoteId, @Decimal long quantity) {
        QuoteState state = findOrAdd(exchangeId, quoteId);
        // Reservations on one quote add up, one per child in flight.
        state.reservedQuantity = Decimal64Utils.add(state.reservedQuantity, quantity);
    }

    protected void unreserveQuote(@Alphanumeric long exchangeId, CharSequence quoteId, @Decimal long quantity) {
        // An unknown quote is ignored, and so is a second unreserve after the state was released.
        QuoteState state = find(exchangeId, quoteId);
        if (state != null) {
            state.reservedQuantity = Decimal64Utils.subtract(state.reservedQuantity, quantity);
            // Unreserving more than was reserved is clamped to zero, not left negative; the state
            // is released unless the quote is also excluded.
            if (!Decimal64Utils.isPositive(state.reservedQuantity)) {
                state.reservedQuantity = Decimal64Utils.ZERO;
                releaseIfUnused(state);
            }
        }
    }

    protected void excludeQuote(@Alphanumeric long exchangeId, CharSequence quoteId) {
        QuoteState state = findOrAdd(exchangeId, quoteId);
        if (!state.excluded) {
            state.excluded = true;
            excludedCount++;
        }
    }

    /** A null quote id is kept as an empty one. */
    private QuoteState find(@Alphanumeric long exchangeId, CharSequence quoteId) {
        for (int i = 0; i < quoteStates.size(); i++) {
            QuoteState state = quoteStates.get(i);
            // Stored ids never hold null, because findOrAdd appends nothing for a null id, so a
            // null lookup is compared with the empty string.
            if (state.exchangeId == exchangeId && CharSequenceUtil.equals(state.quoteId, quoteId == null ? "" : quoteId))
                return state;
        }
        return null;
    }

    private QuoteState findOrAdd(@Alphanumeric long exchangeId, CharSequence quoteId) {
        QuoteState state = find(exchangeId, quoteId);
        if (state == null) {
            // Takes the most recently freed state; its excluded flag is already false, since
            // releaseIfUnused frees only states that are not excluded.
            state = freeQuoteStates.isEmpty() ? new QuoteState() : freeQuoteStates.remove(freeQuoteStates.size() - 1);
            state.exchangeId = exchangeId;
            state.quoteId.clear();
            if (quoteId != null)
                state.quoteId.append(quoteId);
            state.reservedQuantity = Decimal64Utils.ZERO;
            quoteStates.add(state);
        }
        return state;
    }

    private void releaseIfUnused(QuoteState state) {
        // QuoteState has no equals of its own, so remove takes out this very object, which is kept
        // on the free list for findOrAdd to reuse.
        if (!state.excluded && Decimal64Utils.isZero(state.reservedQuantity)) {
            quoteStates.remove(state);
            freeQuoteStates.add(state);
        }
    }
}
