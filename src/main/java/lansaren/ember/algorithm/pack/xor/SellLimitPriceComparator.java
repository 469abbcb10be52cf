/*
 * Orders sell orders by the last order's limit price, cheapest first, then by earlier effective
 * timestamp; 10.4 sorts before 10.5, and two 10.4 orders keep time priority.
 */
package lansaren.ember.algorithm.pack.xor;

import com.epam.deltix.dfp.Decimal64Utils;

import java.util.Comparator;

class SellLimitPriceComparator implements Comparator<XOROrder> {
    static final SellLimitPriceComparator INSTANCE = new SellLimitPriceComparator();

    @Override
    public int compare(XOROrder o1, XOROrder o2) {
        int result = Decimal64Utils.compareTo(o1.getLastOrder().getLimitPrice(), o2.getLastOrder().getLimitPrice());
        return result != 0 ? result : Long.compare(o1.getEffectiveTimestamp(), o2.getEffectiveTimestamp());
    }

}
