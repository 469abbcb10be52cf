// Stand-in for the tick database's trade model: the read-only view of the common part of order events.
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal;
import lansaren.anvil.util.annotation.Alphanumeric;

public interface OrderEventInfo extends TradeApiMessageInfo {
    CharSequence getOrderId();

    boolean hasOrderId();

    Side getSide();

    OrderType getOrderType();

    @Decimal long getQuantity();

    @Decimal long getDisplayQuantity();

    @Decimal long getMinQuantity();

    @Decimal long getLimitPrice();

    @Decimal long getStopPrice();

    @Decimal long getCumulativeQuantity();

    @Decimal long getAveragePrice();

    @Decimal long getRemainingQuantity();

    @Alphanumeric long getExchangeId();

    CharSequence getExternalOrderId();

    CharSequence getCorrelationOrderId();

    @Alphanumeric long getParentSourceId();

    CharSequence getParentOrderId();
}
