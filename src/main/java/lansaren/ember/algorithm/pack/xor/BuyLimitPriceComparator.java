/*
 * Orders buy orders best price first: a higher last-order limit price sorts earlier, and equal
 * prices fall back to the earlier effective timestamp, so for example 101 comes before 100.
 */
package lansaren.ember.algorithm.pack.xor;

import com.epam.deltix.dfp.Decimal64Utils;

import java.util.Comparator;

class BuyLimitPriceComparator implements Comparator<XOROrder> {
    static final BuyLimitPriceComparator INSTANCE = new BuyLimitPriceComparator();

    @Override public int compare(XOROrder o1, XOROrder o2) {
        int result =  Decimal64Utils.compareTo(o2.getLastOrder().getLimitPrice(), o1.getLastOrder().getLimitPrice());
        return  result != 0 ? result : Long.compare(o1.getEffectiveTimestamp(), o2.getEffectiveTimestamp());
    }
}
