// Stand-in for the execution server's pricing service: rates of currencies to the main currency.
package lansaren.ember.service.price.api;

import lansaren.anvil.util.annotation.Alphanumeric;

@FunctionalInterface
public interface CurrencyConversionService {
    /** The currency's rate, or null when it has none. */
    CurrencyRate getCurrencyRate(@Alphanumeric long currency);
}
