// Stand-in for the execution server's trade message API: the common part of new and replace requests.
package lansaren.ember.message.trade;

import com.epam.deltix.dfp.Decimal;

public interface OrderEntryRequest extends OrderRequest {

    @Decimal long getQuantity();

    boolean hasQuantity();

    @Decimal long getDisplayQuantity();

    boolean hasDisplayQuantity();

    @Decimal long getMinQuantity();

    OrderType getOrderType();

    boolean hasOrderType();

    @Decimal long getLimitPrice();

    boolean hasLimitPrice();

    @Decimal long getStopPrice();

    boolean hasStopPrice();

    TimeInForce getTimeInForce();

    boolean hasTimeInForce();

    long getExpireTime();

    boolean hasExpireTime();

    long getExchangeId();

    boolean hasExchangeId();

    CharSequence getQuoteId();

    boolean hasQuoteId();

    CharSequence getAccount();

    boolean hasAccount();

    CharSequence getTraderId();

    boolean hasTraderId();

    long getCurrency();

    long getParentSourceId();

    CharSequence getParentOrderId();

    boolean hasParentOrderId();
}
