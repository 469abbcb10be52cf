// Stand-in for the execution server's trade message API: the common part of order events.
package lansaren.ember.message.trade;

import com.epam.deltix.dfp.Decimal;

public interface OrderEvent extends TradeApiMessage {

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

    long getExchangeId();

    CharSequence getExternalOrderId();

    boolean hasExternalOrderId();

    CharSequence getCorrelationOrderId();

    long getParentSourceId();

    CharSequence getParentOrderId();
}
