// Stand-in for the execution server's algorithm API: instrument data with the trading rules a slicing algorithm needs.
package lansaren.ember.service.algorithm.md;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.ember.message.smd.InstrumentAttribute;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.smd.InstrumentUpdate;

/**
 * Tick size from the update's tick; the minimum order size and the order size precision (a number of decimal
 * places) from its attributes "minOrderSize" and "orderSizePrecision". Unset: tick NaN, minimum 0, no rounding.
 */
public class AlgoInstrumentData extends AbstractInstrumentData {
    @Decimal private long tickSize = Decimal64Utils.NaN;
    @Decimal private long minOrderSize = Decimal64Utils.ZERO;
    @Decimal private long sizeStep = Decimal64Utils.NULL;

    public AlgoInstrumentData(CharSequence symbol, InstrumentType instrumentType) {
        super(symbol, instrumentType);
    }

    @Override
    public void onInstrumentUpdate(InstrumentUpdate update) {
        if (update.hasTick())
            tickSize = update.getTick();
        for (int i = 0; update.hasAttributes() && i < update.getAttributes().size(); i++) {
            InstrumentAttribute attribute = update.getAttributes().get(i);
            if (!attribute.hasKey() || !attribute.hasValue())
                continue;
            String key = attribute.getKey().toString();
            if (key.equals("minOrderSize"))
                minOrderSize = Decimal64Utils.parse(attribute.getValue());
            else if (key.equals("orderSizePrecision"))
                sizeStep = Decimal64Utils.fromFixedPoint(1, Integer.parseInt(attribute.getValue().toString()));
        }
    }

    @Decimal
    public long getTickSize() {
        return tickSize;
    }

    @Decimal
    public long getMinOrderSize() {
        return minOrderSize;
    }

    /** Rounds down to the order size precision, e.g. 1.237 with 2 places gives 1.23. */
    @Decimal
    public long roundQuantity(@Decimal long quantity) {
        if (Decimal64Utils.isNull(sizeStep) || Decimal64Utils.isNaN(quantity))
            return quantity;
        return Decimal64Utils.roundTowardsNegativeInfinity(quantity, sizeStep);
    }

    /** Rounded as roundQuantity; a result below the minimum order size gives 0. */
    @Decimal
    public long roundAndCheckOrderQuantity(@Decimal long quantity) {
        long rounded = roundQuantity(quantity);
        return Decimal64Utils.isLess(rounded, minOrderSize) ? Decimal64Utils.ZERO : rounded;
    }
}
