// Stand-in for the execution server's pricing service: the value of one unit of a currency in the main currency.
package lansaren.ember.service.price.api;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

public final class CurrencyRate {
    @Decimal
    private final long rate;

    public CurrencyRate(@Decimal long rate) {
        this.rate = rate;
    }

    /** E.g. 10 EUR at a rate of 1.1 is 11 in the main currency. */
    @Decimal
    public long toMainCurrency(@Decimal long amount) {
        return Decimal64Utils.multiply(amount, rate);
    }

    @Decimal
    public long fromMainCurrency(@Decimal long amount) {
        return Decimal64Utils.divide(amount, rate);
    }
}
