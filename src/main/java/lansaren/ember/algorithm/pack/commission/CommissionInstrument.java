/*
 * Holds the per-symbol settings the commission conversions need: the symbol, the rounding steps
 * for incoming and outgoing prices, and the rate. All fields are final and set once in the
 * constructor. The constructor also precomputes 1 + rate and 1 - rate, so each price conversion is
 * a single multiply or divide.
 */
package lansaren.ember.algorithm.pack.commission;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiString;
import lansaren.anvil.util.AsciiStringBuilder;

final class CommissionInstrument {

    private final AsciiString symbol;
    @Decimal
    private final long pricePrecisionIncoming;
    @Decimal
    private final long pricePrecisionOutgoing;

    @Decimal
    private final long commissionRate;

    @Decimal
    private final long commissionMultiplierUp;
    @Decimal
    private final long commissionMultiplierDown;

    public CommissionInstrument(CharSequence symbol, @Decimal long pricePrecisionIncoming, @Decimal long pricePrecisionOutgoing, @Decimal long commissionRate) {
        // Stored as an AsciiString, the key type of the factory's symbol map.
        this.symbol = new AsciiString(symbol);
        this.pricePrecisionIncoming = pricePrecisionIncoming;
        this.pricePrecisionOutgoing = pricePrecisionOutgoing;
        this.commissionRate = commissionRate;
        // With rate 0.02 the up multiplier is 1.02 and the down one is 0.98; a negative rate swaps
        // which of the two is larger.
        this.commissionMultiplierUp = Decimal64Utils.add(Decimal64Utils.ONE, commissionRate);
        this.commissionMultiplierDown = Decimal64Utils.subtract(Decimal64Utils.ONE, commissionRate);
    }

    public AsciiString getSymbol() {
        return symbol;
    }

    @Decimal
    public long getPricePrecisionIncoming() {
        return pricePrecisionIncoming;
    }

    @Decimal
    public long getPricePrecisionOutgoing() {
        return pricePrecisionOutgoing;
    }

    public long getCommissionRate() {
        return commissionRate;
    }

    public long getCommissionMultiplierUp() {
        return commissionMultiplierUp;
    }

    public long getCommissionMultiplierDown() {
        return commissionMultiplierDown;
    }

    /**
     * Shown in the factory's duplicate-symbol error; the multipliers are left out since they
     * follow from the rate.
     */
    @Override
    public String toString() {
        return new AsciiStringBuilder(128)
                .append("Instrument: ")
                .append("symbol=").append(symbol)
                .append(", pricePrecisionIncoming=").appendDecimal64(pricePrecisionIncoming)
                .append(", pricePrecisionOutgoing=").appendDecimal64(pricePrecisionOutgoing)
                .append(", commissionRate=").appendDecimal64(commissionRate)
                .toString();
    }
}
