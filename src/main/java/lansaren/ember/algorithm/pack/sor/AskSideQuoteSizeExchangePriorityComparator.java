/*
 * Sorts ask-side quotes so the lowest commission-adjusted price comes first. Equal prices fall
 * back to the inherited QuoteSizeExchangePriorityComparator ordering.
 */
package lansaren.ember.algorithm.pack.sor;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Alphanumeric;

final class AskSideQuoteSizeExchangePriorityComparator extends QuoteSizeExchangePriorityComparator {

    AskSideQuoteSizeExchangePriorityComparator(@Alphanumeric long[] prioritizedExchanges) {
        super(prioritizedExchanges);
    }

    @Override
    public int compare(OrderBookQuoteWithCommission quote1, OrderBookQuoteWithCommission quote2) {

        // Ascending comparison: a negative result puts quote1 first when its adjusted price is
        // lower.
        int result = Decimal64Utils.compareTo(quote1.getQuotePriceWithCommission(), quote2.getQuotePriceWithCommission());
        if (result == 0) {
            result = super.compare(quote1, quote2);
        }

        return result;
    }
}
