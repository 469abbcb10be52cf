// Stand-in for the maker's order book library (quoteflow): one quote of one exchange.
package lansaren.quoteflow.orderbook.interfaces;

import lansaren.timebase.api.messages.QuoteSide;

public interface OrderBookQuote {
    /** Alphanumeric id of the exchange. */
    long getExchangeId();

    QuoteSide getQuoteSide();

    long getPrice();

    long getSize();

    /** Timestamp (ms) of the message that last set the quote. */
    long getTime();

    CharSequence getQuoteId();

    CharSequence getParticipantId();
}
