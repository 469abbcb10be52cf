package lansaren.ember.algorithm.pack.xor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.ember.algorithm.pack.qor.QOROrderBook;
import lansaren.ember.message.trade.Side;
import lansaren.gflog.Log;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.QuoteSide;

/**
 * The external market for one symbol: QOR's book of quotes with the quantity reserved by the children in flight
 * and the quotes excluded after a reject, plus stops. Stops are judged on the opposite best quote, the price a
 * triggered order would take: a BUY stop triggers once the best ask reaches the stop price, a SELL stop once the
 * best bid falls to it.
 */
public class XOROrderBook extends QOROrderBook {

    public XOROrderBook(CharSequence symbol, OrderBookWaitingSnapshotMode waitingSnapshotMode, Log logger) {
        super(symbol, waitingSnapshotMode, logger);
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

    void reserveQuote(XORChildOrder child) {
        reserveQuote(child.getExchangeId(), child.getQuoteId(), child.getWorkingQuantity());
    }

    void unreserveQuote(XORChildOrder child) {
        unreserveQuote(child.getExchangeId(), child.getQuoteId(), child.getWorkingQuantity());
    }

    void excludeQuote(XORChildOrder child) {
        excludeQuote(child.getExchangeId(), child.getQuoteId());
    }
}
