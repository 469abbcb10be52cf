// Stand-in for the tick database's trade model: the common part of order events.
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;

public abstract class OrderEvent extends TradeApiMessage implements OrderEventInterface {
    private String orderId;
    private Side side;
    private OrderType orderType;
    private long quantity = Decimal64Utils.NULL;
    private long displayQuantity = Decimal64Utils.NULL;
    private long minQuantity = Decimal64Utils.NULL;
    private long limitPrice = Decimal64Utils.NULL;
    private long stopPrice = Decimal64Utils.NULL;
    private long cumulativeQuantity = Decimal64Utils.NULL;
    private long averagePrice = Decimal64Utils.NULL;
    private long remainingQuantity = Decimal64Utils.NULL;
    private long exchangeId = Long.MIN_VALUE;
    private String externalOrderId;
    private String correlationOrderId;
    private long parentSourceId = Long.MIN_VALUE;
    private String parentOrderId;

    @Override
    public CharSequence getOrderId() {
        return orderId;
    }

    @Override
    public boolean hasOrderId() {
        return orderId != null;
    }

    public void setOrderId(CharSequence orderId) {
        this.orderId = orderId == null ? null : orderId.toString();
    }

    @Override
    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    @Override
    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    @Override
    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    @Override
    public long getDisplayQuantity() {
        return displayQuantity;
    }

    public void setDisplayQuantity(long displayQuantity) {
        this.displayQuantity = displayQuantity;
    }

    @Override
    public long getMinQuantity() {
        return minQuantity;
    }

    public void setMinQuantity(long minQuantity) {
        this.minQuantity = minQuantity;
    }

    @Override
    public long getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice(long limitPrice) {
        this.limitPrice = limitPrice;
    }

    @Override
    public long getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(long stopPrice) {
        this.stopPrice = stopPrice;
    }

    @Override
    public long getCumulativeQuantity() {
        return cumulativeQuantity;
    }

    public void setCumulativeQuantity(long cumulativeQuantity) {
        this.cumulativeQuantity = cumulativeQuantity;
    }

    @Override
    public long getAveragePrice() {
        return averagePrice;
    }

    public void setAveragePrice(long averagePrice) {
        this.averagePrice = averagePrice;
    }

    @Override
    public long getRemainingQuantity() {
        return remainingQuantity;
    }

    public void setRemainingQuantity(long remainingQuantity) {
        this.remainingQuantity = remainingQuantity;
    }

    @Override
    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long exchangeId) {
        this.exchangeId = exchangeId;
    }

    @Override
    public CharSequence getExternalOrderId() {
        return externalOrderId;
    }

    public void setExternalOrderId(CharSequence externalOrderId) {
        this.externalOrderId = externalOrderId == null ? null : externalOrderId.toString();
    }

    @Override
    public CharSequence getCorrelationOrderId() {
        return correlationOrderId;
    }

    public void setCorrelationOrderId(CharSequence correlationOrderId) {
        this.correlationOrderId = correlationOrderId == null ? null : correlationOrderId.toString();
    }

    @Override
    public long getParentSourceId() {
        return parentSourceId;
    }

    public void setParentSourceId(long parentSourceId) {
        this.parentSourceId = parentSourceId;
    }

    @Override
    public CharSequence getParentOrderId() {
        return parentOrderId;
    }

    public void setParentOrderId(CharSequence parentOrderId) {
        this.parentOrderId = parentOrderId == null ? null : parentOrderId.toString();
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "orderId", orderId);
        append(str, "side", side);
        append(str, "orderType", orderType);
        append(str, "quantity", decimal(quantity));
        append(str, "displayQuantity", decimal(displayQuantity));
        append(str, "minQuantity", decimal(minQuantity));
        append(str, "limitPrice", decimal(limitPrice));
        append(str, "stopPrice", decimal(stopPrice));
        append(str, "cumulativeQuantity", decimal(cumulativeQuantity));
        append(str, "averagePrice", decimal(averagePrice));
        append(str, "remainingQuantity", decimal(remainingQuantity));
        append(str, "exchangeId", AlphanumericCodec.decode(exchangeId));
        append(str, "externalOrderId", externalOrderId);
        append(str, "correlationOrderId", correlationOrderId);
        append(str, "parentSourceId", AlphanumericCodec.decode(parentSourceId));
        append(str, "parentOrderId", parentOrderId);
    }
}
