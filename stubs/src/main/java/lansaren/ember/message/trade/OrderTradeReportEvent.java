// Stand-in for the execution server's trade message API: a trade report (fill) event.
package lansaren.ember.message.trade;

import com.epam.deltix.dfp.Decimal;

public interface OrderTradeReportEvent extends OrderEvent {

    CharSequence getEventId();

    @Decimal long getTradeQuantity();

    @Decimal long getTradePrice();

    AggressorIndicator getAggressorSide();

    @Decimal long getCommission();

    long getCommissionCurrency();

    long getCounterPartySourceId();

    CharSequence getCounterPartyOrderId();
}
