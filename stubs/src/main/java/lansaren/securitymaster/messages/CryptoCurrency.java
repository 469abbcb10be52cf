// Stand-in for the central security master's instrument model: a crypto currency pair at one venue.
package lansaren.securitymaster.messages;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.timebase.api.messages.securities.GenericInstrument;

public class CryptoCurrency extends GenericInstrument {
    private @Decimal long minOrderSize = Decimal64Utils.NULL;
    private @Decimal long orderSizePrecision = Decimal64Utils.NULL;
    private @Decimal long orderPricePrecision = Decimal64Utils.NULL;
    private @Decimal long takerCommission = Decimal64Utils.NULL;
    private double tick = Double.NaN;

    public @Decimal long getMinOrderSize() {
        return minOrderSize;
    }

    public void setMinOrderSize(@Decimal long minOrderSize) {
        this.minOrderSize = minOrderSize;
    }

    public @Decimal long getOrderSizePrecision() {
        return orderSizePrecision;
    }

    public void setOrderSizePrecision(@Decimal long orderSizePrecision) {
        this.orderSizePrecision = orderSizePrecision;
    }

    public @Decimal long getOrderPricePrecision() {
        return orderPricePrecision;
    }

    public @Decimal long getTakerCommission() {
        return takerCommission;
    }

    public void setTakerCommission(@Decimal long takerCommission) {
        this.takerCommission = takerCommission;
    }

    public boolean hasTick() {
        return !Double.isNaN(tick);
    }

    public double getTick() {
        return tick;
    }

    public void setTick(double tick) {
        this.tick = tick;
    }
}
