// Stand-in for the execution server's trade message API: the common part of order events.
package lansaren.ember.message.trade;

import com.epam.deltix.dfp.Decimal;

public interface OrderEvent extends TradeApiMessage {

    CharSequence getOrderId();

    boolean hasOrderId();

    Side getSide();

    boolean hasSide();

    OrderType getOrderType();

    boolean hasOrderType();

    @Decimal long getQuantity();

    boolean hasQuantity();

    @Decimal long getDisplayQuantity();

    boolean hasDisplayQuantity();

    @Decimal long getMinQuantity();

    boolean hasMinQuantity();

    @Decimal long getLimitPrice();

    boolean hasLimitPrice();

    @Decimal long getStopPrice();

    boolean hasStopPrice();

    @Decimal long getCumulativeQuantity();

    boolean hasCumulativeQuantity();

    @Decimal long getAveragePrice();

    boolean hasAveragePrice();

    @Decimal long getRemainingQuantity();

    boolean hasRemainingQuantity();

    long getExchangeId();

    boolean hasExchangeId();

    CharSequence getExternalOrderId();

    boolean hasExternalOrderId();

    CharSequence getCorrelationOrderId();

    boolean hasCorrelationOrderId();

    long getParentSourceId();

    boolean hasParentSourceId();

    CharSequence getParentOrderId();

    boolean hasParentOrderId();
}
