/*
 * Snapshot of one exchange's trading constraints for an instrument, taken from
 * SORPerExchangeAlgoInstrumentData when constructed. The values are copied into primitive fields,
 * so the object does not follow later changes to the source. toString renders the encoded values
 * for reading.
 */
package lansaren.ember.algorithm.pack.sor.preview;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.algorithm.pack.sor.SORPerExchangeAlgoInstrumentData;

public class SORPreviewLPInfo {
    /**
     * Alphanumeric-encoded exchange ID; toString decodes it.
     */
    @Alphanumeric
    private final long exchangeId;
    /**
     * Each decimal field holds a raw Decimal64 value in a long, so compare and print it through
     * Decimal64Utils, not as a plain number.
     */
    @Decimal
    private final long minOrderSize;
    @Decimal
    private final long tickSize;
    @Decimal
    private final long makerCommission;
    @Decimal
    private final long takerCommission;
    @Decimal
    private final long orderSizePrecision;

    /**
     * tickerInfo is dereferenced and so must be non-null; exchangeInfo only builds these for
     * exchanges that have per-exchange data.
     */
    public SORPreviewLPInfo(@Alphanumeric long exchangeId, SORPerExchangeAlgoInstrumentData tickerInfo) {
        this.exchangeId = exchangeId;
        this.makerCommission = tickerInfo.getMakerCommission();
        this.takerCommission = tickerInfo.getTakerCommission();
        this.minOrderSize = tickerInfo.getMinOrderSize();
        this.orderSizePrecision = tickerInfo.getOrderSizePrecision();
        this.tickSize = tickerInfo.getTickSize();
    }

    public long getExchangeId() {
        return exchangeId;
    }

    public long getMinOrderSize() {
        return minOrderSize;
    }

    public long getTickSize() {
        return tickSize;
    }

    public long getMakerCommission() {
        return makerCommission;
    }

    public long getTakerCommission() {
        return takerCommission;
    }

    public long getOrderSizePrecision() {
        return orderSizePrecision;
    }

    @Override
    public String toString() {
        // Decoding is needed because the raw longs would print as unrelated integers.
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
