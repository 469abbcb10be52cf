// Stand-in for the execution server's fee service: the fees of one exchange by symbol.
package lansaren.ember.service.fees;

import com.epam.deltix.dfp.Decimal;

public interface FeeScheduleLookup {
    /** The taker fee rate for the symbol, or Decimal64Utils.NULL when the schedule has none. */
    @Decimal
    long getTakerFee(CharSequence symbol);

    /** The maker fee rate for the symbol, or Decimal64Utils.NULL when the schedule has none. */
    @Decimal
    long getMakerFee(CharSequence symbol);
}
