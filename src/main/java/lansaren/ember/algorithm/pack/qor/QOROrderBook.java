package lansaren.ember.algorithm.pack.qor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.ember.service.algorithm.util.LogProcessorAdapter;
import lansaren.gflog.Log;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.quoteflow.orderbook.interfaces.DisconnectBehaviour;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Full order book that also keeps, per quote (exchange and quote id), the quantity reserved by the children in
 * flight, and the quotes excluded after a child sent to them was rejected. An excluded quote stays excluded while
 * the book still shows it. XOROrderBook builds on it.
 */
public class QOROrderBook extends FullOrderBook {

    private final Map<String, Long> reservedQuantities = new HashMap<>();
    private final Set<String> excludedQuotes = new HashSet<>();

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

        if (!excludedQuotes.isEmpty()) {
            Set<String> shownQuotes = new HashSet<>();
            for (QuoteSide side : QuoteSide.values())
                for (OrderBookQuote quote : getAllQuotes(side))
                    shownQuotes.add(key(quote.getExchangeId(), quote.getQuoteId()));
            excludedQuotes.retainAll(shownQuotes);
        }
    }

    public CharSequence getQuoteId(OrderBookQuote quote) {
        return quote.getQuoteId();
    }

    /** The quote's size less what children in flight reserved of it, not below 0; 0 for an excluded quote. */
    @Decimal
    public long getAvailableQuantity(OrderBookQuote quote) {
        String key = key(quote.getExchangeId(), quote.getQuoteId());
        if (excludedQuotes.contains(key))
            return Decimal64Utils.ZERO;

        Long reserved = reservedQuantities.get(key);
        return reserved == null ? quote.getSize() : Decimal64Utils.max(Decimal64Utils.ZERO, Decimal64Utils.subtract(quote.getSize(), reserved));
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

    protected void reserveQuote(long exchangeId, CharSequence quoteId, @Decimal long quantity) {
        reservedQuantities.merge(key(exchangeId, quoteId), quantity, Decimal64Utils::add);
    }

    protected void unreserveQuote(long exchangeId, CharSequence quoteId, @Decimal long quantity) {
        String key = key(exchangeId, quoteId);
        Long reserved = reservedQuantities.get(key);
        if (reserved != null) {
            long left = Decimal64Utils.subtract(reserved, quantity);
            if (Decimal64Utils.isPositive(left))
                reservedQuantities.put(key, left);
            else
                reservedQuantities.remove(key);
        }
    }

    protected void excludeQuote(long exchangeId, CharSequence quoteId) {
        excludedQuotes.add(key(exchangeId, quoteId));
    }

    private static String key(long exchangeId, CharSequence quoteId) {
        return exchangeId + ":" + quoteId;
    }
}
