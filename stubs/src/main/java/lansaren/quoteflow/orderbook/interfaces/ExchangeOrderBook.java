// Stand-in for the maker's order book library (quoteflow): the book of one exchange.
package lansaren.quoteflow.orderbook.interfaces;

import lansaren.timebase.api.messages.QuoteSide;
import rtmath.containers.generated.DecimalLongDecimalLongPair;

public interface ExchangeOrderBook {
    long getExchangeId();

    /** Null when the side is empty; likewise getBestLevel. */
    OrderBookQuote getBestQuote(QuoteSide side);

    OrderBookLevel getBestLevel(QuoteSide side);

    OrderBookList<OrderBookLevel> getAllAskLevels();

    OrderBookList<OrderBookLevel> getAllBidLevels();

    /** Fills (money, volume) for taking up to the volume from the side, best level first. */
    DecimalLongDecimalLongPair getMoneyForVolume(long volume, QuoteSide side, DecimalLongDecimalLongPair result);

    /** A hidden exchange stays in the book but is left out of its consolidated queries. */
    void hideExchange();

    void unhideExchange();
}
