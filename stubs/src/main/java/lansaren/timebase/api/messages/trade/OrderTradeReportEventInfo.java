// Stand-in for the tick database's trade model: the read-only view of a trade report (fill) event.
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal;
import lansaren.anvil.util.annotation.Alphanumeric;

public interface OrderTradeReportEventInfo extends OrderEventInfo {
    CharSequence getEventId();

    @Decimal long getTradeQuantity();

    @Decimal long getTradePrice();

    AggressorIndicator getAggressorSide();

    @Decimal long getCommission();

    @Alphanumeric long getCommissionCurrency();

    @Alphanumeric long getCounterPartySourceId();

    CharSequence getCounterPartyOrderId();
}
