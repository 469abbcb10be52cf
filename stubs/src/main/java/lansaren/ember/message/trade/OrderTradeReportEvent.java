// Stand-in for the execution server's trade message API: a trade report (fill) event.
package lansaren.ember.message.trade;

import com.epam.deltix.dfp.Decimal;

public interface OrderTradeReportEvent extends OrderEvent {

    CharSequence getEventId();

    boolean hasEventId();

    @Decimal long getTradeQuantity();

    boolean hasTradeQuantity();

    @Decimal long getTradePrice();

    boolean hasTradePrice();

    AggressorIndicator getAggressorSide();

    boolean hasAggressorSide();

    @Decimal long getCommission();

    boolean hasCommission();

    long getCommissionCurrency();

    boolean hasCommissionCurrency();

    long getCounterPartySourceId();

    boolean hasCounterPartySourceId();

    CharSequence getCounterPartyOrderId();

    boolean hasCounterPartyOrderId();
}
