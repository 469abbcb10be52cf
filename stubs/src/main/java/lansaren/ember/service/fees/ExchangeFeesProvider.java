// Stand-in for the execution server's fee service: the fee schedule of each exchange.
package lansaren.ember.service.fees;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.annotation.Alphanumeric;

public interface ExchangeFeesProvider extends Disposable {
    /** The exchange's schedule, or null when it has none. */
    FeeScheduleLookup getFeeSchedule(@Alphanumeric long exchangeId);

    @Override
    default void open() {
    }

    @Override
    default void close() {
    }
}
