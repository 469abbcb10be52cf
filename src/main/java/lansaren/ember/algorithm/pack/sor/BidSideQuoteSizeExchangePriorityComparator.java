/*
 * Sorts bid-side quotes so the highest commission-adjusted price comes first. The inherited
 * QuoteSizeExchangePriorityComparator ordering is used only to break price ties.
 */
package lansaren.ember.algorithm.pack.sor;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Alphanumeric;

final class BidSideQuoteSizeExchangePriorityComparator extends QuoteSizeExchangePriorityComparator {

    BidSideQuoteSizeExchangePriorityComparator(@Alphanumeric long[] prioritizedExchanges) {
        super(prioritizedExchanges);
    }

    @Override
    public int compare(OrderBookQuoteWithCommission quote1, OrderBookQuoteWithCommission quote2) {

        // The arguments are swapped relative to the ask comparator, which turns the ascending
        // Decimal64 comparison into descending order.
        int result = Decimal64Utils.compareTo(quote2.getQuotePriceWithCommission(), quote1.getQuotePriceWithCommission());
        if (result == 0) {
            result = super.compare(quote1, quote2);
        }

        return result;
    }
}
