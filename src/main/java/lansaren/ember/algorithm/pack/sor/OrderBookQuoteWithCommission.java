/*
 * Wraps an order book quote with a commission-adjusted price used for sorting. Size, exchange id
 * and the unadjusted price still come from the wrapped quote.
 */
package lansaren.ember.algorithm.pack.sor;

import com.epam.deltix.dfp.Decimal;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;

final class OrderBookQuoteWithCommission {
    @Decimal
    private long            quotePriceWithCommission;
    private OrderBookQuote  quote;

    /**
     * Mutable so that instances can be reinitialised. The caller supplies the adjusted price; it
     * is not computed here.
     */
    void init (OrderBookQuote orderBookQuote, @Decimal long adjustedQuotePrice) {
        this.quote                      = orderBookQuote;
        this.quotePriceWithCommission   = adjustedQuotePrice;
    }

    @Decimal
    long getQuotePriceWithCommission () {
        return this.quotePriceWithCommission;
    }

    @Decimal
    long getQuotePriceWithoutCommission () {
        return this.quote.getPrice ();
    }

    @Alphanumeric
    long getExchangeId () {
        return this.quote.getExchangeId ();
    }

    @Decimal
    long  getSize () {
        return this.quote.getSize();
    }

    /**
     * Shows the adjusted price, so size 2 at raw price 100 with adjusted price 100.1 on exchange A
     * prints "2 @ 100.1 : A".
     */
    @Override
    public String toString() {
        AsciiStringBuilder result = new AsciiStringBuilder();

        result.appendDecimal64(this.quote.getSize());
        result.append(" @ ");
        result.appendDecimal64(this.quotePriceWithCommission);
        result.append(" : ");
        result.appendAlphanumeric(this.quote.getExchangeId());

        return result.toString();
    }
}
