// Stand-in for the execution server's order data: the terms of an order as one request set them.
package lansaren.ember.service.data;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.ember.message.trade.OrderEntryRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.TimeInForce;

/** Unset: decimals Decimal64Utils.NULL, times Long.MIN_VALUE, objects null. */
public class OrderEntryReq {
    @Decimal private long quantity = Decimal64Utils.NULL;
    @Decimal private long displayQuantity = Decimal64Utils.NULL;
    @Decimal private long limitPrice = Decimal64Utils.NULL;
    @Decimal private long stopPrice = Decimal64Utils.NULL;
    private OrderType orderType;
    private TimeInForce timeInForce;
    private long expireTime = Long.MIN_VALUE;
    private long timestamp = Long.MIN_VALUE;
    private String externalId;

    /** Takes the fields the request sets: a replace keeps the terms it leaves out. */
    public void update(OrderEntryRequest request) {
        if (request.hasQuantity())
            quantity = request.getQuantity();
        if (request.hasDisplayQuantity())
            displayQuantity = request.getDisplayQuantity();
        if (request.hasLimitPrice())
            limitPrice = request.getLimitPrice();
        if (request.hasStopPrice())
            stopPrice = request.getStopPrice();
        if (request.hasOrderType())
            orderType = request.getOrderType();
        if (request.hasTimeInForce())
            timeInForce = request.getTimeInForce();
        if (request.hasExpireTime())
            expireTime = request.getExpireTime();
        if (request.hasExternalOrderId())
            externalId = request.getExternalOrderId().toString();
        if (request.hasTimestamp())
            timestamp = request.getTimestamp();
    }

    public void copyFrom(OrderEntryReq other) {
        quantity = other.quantity;
        displayQuantity = other.displayQuantity;
        limitPrice = other.limitPrice;
        stopPrice = other.stopPrice;
        orderType = other.orderType;
        timeInForce = other.timeInForce;
        expireTime = other.expireTime;
        timestamp = other.timestamp;
        externalId = other.externalId;
    }

    @Decimal
    public long getQuantity() {
        return quantity;
    }

    @Decimal
    public long getDisplayQuantity() {
        return displayQuantity;
    }

    @Decimal
    public long getLimitPrice() {
        return limitPrice;
    }

    @Decimal
    public long getStopPrice() {
        return stopPrice;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public TimeInForce getTimeInForce() {
        return timeInForce;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public CharSequence getExternalId() {
        return externalId;
    }
}
