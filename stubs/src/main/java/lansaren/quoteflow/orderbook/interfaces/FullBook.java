// Stand-in for the maker's order book library (quoteflow): a book consolidated over exchanges; consolidated queries leave out hidden exchanges.
package lansaren.quoteflow.orderbook.interfaces;

import lansaren.timebase.api.messages.QuoteSide;
import rtmath.containers.generated.DecimalLongDecimalLongPair;

public interface FullBook {
    CharSequence getSymbol();

    /** Number of exchanges that have a book. */
    int size();

    ExchangeOrderBook get(int index);

    /** Null when the exchange has no book. */
    ExchangeOrderBook getExchange(long exchangeId);

    /** Null when the side is empty; likewise the other best queries. */
    OrderBookQuote getBestQuote(QuoteSide side);

    OrderBookQuote getBestBidQuote();

    OrderBookQuote getBestAskQuote();

    OrderBookLevel getBestLevel(QuoteSide side);

    OrderBookLevel getBestBidLevel();

    OrderBookLevel getBestAskLevel();

    /** Levels of all exchanges by price, best first; a level holds every exchange's quotes at its price. */
    OrderBookList<OrderBookLevel> getAllLevels(QuoteSide side);

    /** Quotes of all exchanges by price, best first. */
    OrderBookList<OrderBookQuote> getAllQuotes(QuoteSide side);

    /** Fills (money, volume) for taking up to the volume from the side, best level first. */
    DecimalLongDecimalLongPair getMoneyForVolume(long volume, QuoteSide side, DecimalLongDecimalLongPair result);

    /** Fills (money, volume) for spending up to the money on the side, best level first. */
    DecimalLongDecimalLongPair getVolumeForMoney(long money, QuoteSide side, DecimalLongDecimalLongPair result);
}
