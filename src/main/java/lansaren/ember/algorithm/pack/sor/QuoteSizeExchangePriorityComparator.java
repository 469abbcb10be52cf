/*
 * Orders quotes for allocation so that larger sizes come first. Only when two sizes are equal does
 * membership in the exchange list given at construction break the tie. The subclasses keep that
 * list and compare reads it without changing it.
 */
package lansaren.ember.algorithm.pack.sor;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Alphanumeric;

import java.util.Comparator;

abstract class QuoteSizeExchangePriorityComparator implements Comparator<OrderBookQuoteWithCommission> {
    @Alphanumeric
    private final long[] prioritizedExchanges;

    QuoteSizeExchangePriorityComparator(@Alphanumeric long[] prioritizedExchanges) {
        this.prioritizedExchanges = prioritizedExchanges;
    }

    /**
     * the comparator is used for allocation valid SOR algo orders -> size/filled qty has priority <br>
     * only if size is the same -> prioritized exchanges has priority
     */
    @Override
    public int compare(OrderBookQuoteWithCommission quote1, OrderBookQuoteWithCommission quote2) {
        // The arguments are swapped so that sizes sort in descending order: a quote of size 10
        // compared with one of size 5 gives a negative result and comes first.
        int result = Decimal64Utils.compareTo(quote2.getSize(), quote1.getSize());
        // A null list turns off the tie-break, so equal sizes simply compare as 0.
        if (result == 0 && prioritizedExchanges != null) {
            boolean firstExchangeIsInPriorityList = isPrioritizedExchange(quote1.getExchangeId());
            boolean secondExchangeIsInPriorityList = isPrioritizedExchange(quote2.getExchangeId());
            // When both exchanges are listed, or neither is, the result stays 0. Only membership
            // matters, not position within the list.
            if (firstExchangeIsInPriorityList && !secondExchangeIsInPriorityList) {
                return -1;
            } else if (!firstExchangeIsInPriorityList && secondExchangeIsInPriorityList) {
                return 1;
            }
        }
        return result;
    }

    private boolean isPrioritizedExchange(@Alphanumeric long exchangeId) {
        // A linear scan of the list, where a null list counts as having no prioritized exchanges.
        int cnt = prioritizedExchanges != null ? prioritizedExchanges.length : 0;
        for (int i = 0; i < cnt; i++) {
            if (prioritizedExchanges[i] == exchangeId)
                return true;
        }
        return false;
    }
}
