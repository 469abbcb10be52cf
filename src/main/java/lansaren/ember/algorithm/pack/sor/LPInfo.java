/*
 * Holds an immutable snapshot of one ticker's trading parameters on a given exchange, taken from a
 * TickerLPInfo when constructed. Every long field except exchangeId holds a Decimal64 value, and
 * exchangeId holds an AlphanumericCodec-encoded id, which is why toString decodes each of them for
 * display.
 */
package lansaren.ember.algorithm.pack.sor;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;

public class LPInfo {

    @Alphanumeric
    private final long      exchangeId;
    @Decimal
    private final long      minOrderSize;
    @Decimal
    private final long      tickSize;
    @Decimal
    private final long      makerCommission;
    @Decimal
    private final long      takerCommission;
    @Decimal
    private final long      orderSizePrecision;

    /**
     * The exchange id comes from the argument, not from tickerInfo. The other values are read
     * once, so later changes to tickerInfo are not reflected here.
     */
    public LPInfo(@Alphanumeric long exchangeId, TickerLPInfo tickerInfo) {
        this.exchangeId         = exchangeId;
        this.makerCommission    = tickerInfo.getMakerCommission();
        this.takerCommission    = tickerInfo.getTakerCommission();
        this.minOrderSize       = tickerInfo.getMinOrderSize();
        this.orderSizePrecision = tickerInfo.getOrderSizePrecision();
        this.tickSize           = tickerInfo.getTickSize();
    }

    public long getExchangeId() { return exchangeId; }

    public long getMinOrderSize() { return minOrderSize; }

    public long getTickSize() { return tickSize; }

    public long getMakerCommission() { return makerCommission; }

    public long getTakerCommission() { return takerCommission; }

    public long getOrderSizePrecision() { return orderSizePrecision; }

    @Override
    public String toString() {
        return "LPInfo{" +
            "exchangeId=" + AlphanumericCodec.decode(exchangeId) +
            ", minOrderSize=" + Decimal64Utils.toString(minOrderSize) +
            ", tickSize=" + Decimal64Utils.toString(tickSize) +
            ", makerCommission=" + Decimal64Utils.toString(makerCommission) +
            ", takerCommission=" + Decimal64Utils.toString(takerCommission) +
            ", orderSizePrecision=" + Decimal64Utils.toString(orderSizePrecision) +
            '}';
    }


}
