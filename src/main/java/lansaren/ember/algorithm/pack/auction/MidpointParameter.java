/*
 * Pairs a symbol with the quantity that MarketOrderBook samples on each side of its book for the
 * VWAP midpoint. The quantity starts as Decimal64Utils.NULL, and MarketOrderBook rejects any
 * matched value that is not positive.
 */
package lansaren.ember.algorithm.pack.auction;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

public class MidpointParameter {
    private String symbol;
    @Decimal
    private long vwapQuantity = Decimal64Utils.NULL;

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    @Decimal
    public long getVwapQuantity() {
        return vwapQuantity;
    }

    public void setVwapQuantity(@Decimal long vwapQuantity) {
        this.vwapQuantity = vwapQuantity;
    }
}
