// Stand-in for the execution server's trade message API: the common part of order events.
package lansaren.ember.message.trade;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

public abstract class MutableOrderEvent extends MutableTradeApiMessage implements OrderEvent {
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
    public @Decimal long getQuantity() {
        return quantity;
    }

    public boolean hasQuantity() {
        return quantity != Decimal64Utils.NULL;
    }

    public void setQuantity(@Decimal long quantity) {
        this.quantity = quantity;
    }

    @Override
    public @Decimal long getDisplayQuantity() {
        return displayQuantity;
    }

    public boolean hasDisplayQuantity() {
        return displayQuantity != Decimal64Utils.NULL;
    }

    public void setDisplayQuantity(@Decimal long displayQuantity) {
        this.displayQuantity = displayQuantity;
    }

    @Override
    public @Decimal long getMinQuantity() {
        return minQuantity;
    }

    public boolean hasMinQuantity() {
        return minQuantity != Decimal64Utils.NULL;
    }

    public void setMinQuantity(@Decimal long minQuantity) {
        this.minQuantity = minQuantity;
    }

    @Override
    public @Decimal long getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice(@Decimal long limitPrice) {
        this.limitPrice = limitPrice;
    }

    @Override
    public @Decimal long getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(@Decimal long stopPrice) {
        this.stopPrice = stopPrice;
    }

    @Override
    public @Decimal long getCumulativeQuantity() {
        return cumulativeQuantity;
    }

    public boolean hasCumulativeQuantity() {
        return cumulativeQuantity != Decimal64Utils.NULL;
    }

    public void setCumulativeQuantity(@Decimal long cumulativeQuantity) {
        this.cumulativeQuantity = cumulativeQuantity;
    }

    @Override
    public @Decimal long getAveragePrice() {
        return averagePrice;
    }

    public void setAveragePrice(@Decimal long averagePrice) {
        this.averagePrice = averagePrice;
    }

    @Override
    public @Decimal long getRemainingQuantity() {
        return remainingQuantity;
    }

    public boolean hasRemainingQuantity() {
        return remainingQuantity != Decimal64Utils.NULL;
    }

    public void setRemainingQuantity(@Decimal long remainingQuantity) {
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

    @Override
    public boolean hasExternalOrderId() {
        return externalOrderId != null;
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

    protected void copyFrom(OrderEvent source) {
        super.copyFrom(source);
        setOrderId(source.getOrderId());
        this.side = source.getSide();
        this.orderType = source.getOrderType();
        this.quantity = source.getQuantity();
        this.displayQuantity = source.getDisplayQuantity();
        this.minQuantity = source.getMinQuantity();
        this.limitPrice = source.getLimitPrice();
        this.stopPrice = source.getStopPrice();
        this.cumulativeQuantity = source.getCumulativeQuantity();
        this.averagePrice = source.getAveragePrice();
        this.remainingQuantity = source.getRemainingQuantity();
        this.exchangeId = source.getExchangeId();
        setExternalOrderId(source.getExternalOrderId());
        setCorrelationOrderId(source.getCorrelationOrderId());
        this.parentSourceId = source.getParentSourceId();
        setParentOrderId(source.getParentOrderId());
    }

    @Override
    public void reuse() {
        super.reuse();
        orderId = null;
        side = null;
        orderType = null;
        quantity = Decimal64Utils.NULL;
        displayQuantity = Decimal64Utils.NULL;
        minQuantity = Decimal64Utils.NULL;
        limitPrice = Decimal64Utils.NULL;
        stopPrice = Decimal64Utils.NULL;
        cumulativeQuantity = Decimal64Utils.NULL;
        averagePrice = Decimal64Utils.NULL;
        remainingQuantity = Decimal64Utils.NULL;
        exchangeId = Long.MIN_VALUE;
        externalOrderId = null;
        correlationOrderId = null;
        parentSourceId = Long.MIN_VALUE;
        parentOrderId = null;
    }

    @Override
    protected void appendIds(StringBuilder sb) {
        super.appendIds(sb);
        MessageText.text(sb, "orderId", orderId);
    }

    @Override
    protected void appendFields(StringBuilder sb) {
        super.appendFields(sb);
        MessageText.text(sb, "side", side);
        MessageText.text(sb, "orderType", orderType);
        MessageText.decimal(sb, "quantity", quantity);
        MessageText.decimal(sb, "displayQuantity", displayQuantity);
        MessageText.decimal(sb, "minQuantity", minQuantity);
        MessageText.decimal(sb, "limitPrice", limitPrice);
        MessageText.decimal(sb, "stopPrice", stopPrice);
        MessageText.decimal(sb, "cumulativeQuantity", cumulativeQuantity);
        MessageText.decimal(sb, "averagePrice", averagePrice);
        MessageText.decimal(sb, "remainingQuantity", remainingQuantity);
        MessageText.alphanumeric(sb, "exchangeId", exchangeId);
        MessageText.text(sb, "externalOrderId", externalOrderId);
        MessageText.text(sb, "correlationOrderId", correlationOrderId);
        MessageText.alphanumeric(sb, "parentSourceId", parentSourceId);
        MessageText.text(sb, "parentOrderId", parentOrderId);
    }
}
