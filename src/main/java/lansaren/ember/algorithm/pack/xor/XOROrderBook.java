package lansaren.ember.algorithm.pack.xor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.ember.message.trade.Side;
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
 * The external market for one symbol: a full order book that also keeps, per quote (exchange and quote id), the
 * quantity reserved by the children in flight, and the quotes excluded after a child sent to them was rejected.
 * An excluded quote stays excluded while the book still shows it. Stops are judged on the opposite best quote, the
 * price a triggered order would take: a BUY stop triggers once the best ask reaches the stop price, a SELL stop once
 * the best bid falls to it.
 */
public class XOROrderBook extends FullOrderBook {

    private final Map<String, Long> reservedQuantities = new HashMap<>();
    private final Set<String> excludedQuotes = new HashSet<>();

    public XOROrderBook(CharSequence symbol, OrderBookWaitingSnapshotMode waitingSnapshotMode, Log logger) {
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

    /** True when the stop would not trigger at once (no opposite quote: any positive stop price). */
    public boolean isValidStopPrice(Side side, @Decimal long stopPrice) {
        return Decimal64Utils.isPositive(stopPrice) && !isStopCondition(side, stopPrice);
    }

    public boolean isStopCondition(Side side, @Decimal long stopPrice) {
        OrderBookQuote quote = getBestQuote(side == Side.BUY ? QuoteSide.ASK : QuoteSide.BID);
        if (quote == null)
            return false;
        return side == Side.BUY ? !Decimal64Utils.isLess(quote.getPrice(), stopPrice) : !Decimal64Utils.isGreater(quote.getPrice(), stopPrice);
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

    void reserveQuote(XORChildOrder child) {
        reservedQuantities.merge(key(child), child.getWorkingQuantity(), Decimal64Utils::add);
    }

    void unreserveQuote(XORChildOrder child) {
        String key = key(child);
        Long reserved = reservedQuantities.get(key);
        if (reserved != null) {
            long left = Decimal64Utils.subtract(reserved, child.getWorkingQuantity());
            if (Decimal64Utils.isPositive(left))
                reservedQuantities.put(key, left);
            else
                reservedQuantities.remove(key);
        }
    }

    void excludeQuote(XORChildOrder child) {
        excludedQuotes.add(key(child));
    }

    private static String key(XORChildOrder child) {
        return key(child.getExchangeId(), child.getQuoteId());
    }

    private static String key(long exchangeId, CharSequence quoteId) {
        return exchangeId + ":" + quoteId;
    }
}
