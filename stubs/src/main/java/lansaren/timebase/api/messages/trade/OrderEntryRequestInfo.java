// Stand-in for the tick database's trade model: the read-only view of the common part of new and replace requests.
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;

public interface OrderEntryRequestInfo extends OrderRequestInfo {
    @Decimal long getQuantity();

    @Decimal long getDisplayQuantity();

    @Decimal long getMinQuantity();

    OrderType getOrderType();

    @Decimal long getLimitPrice();

    @Decimal long getStopPrice();

    TimeInForce getTimeInForce();

    @Timestamp long getExpireTime();

    @Alphanumeric long getExchangeId();

    CharSequence getQuoteId();

    CharSequence getAccount();

    CharSequence getTraderId();

    @Alphanumeric long getCurrency();

    @Alphanumeric long getParentSourceId();

    CharSequence getParentOrderId();
}
