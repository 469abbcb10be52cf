// Stand-in for the tick database's trade model: the common part of new and replace requests.
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;

public abstract class OrderEntryRequest extends OrderRequest implements OrderEntryRequestInfo {
    private long quantity = Decimal64Utils.NULL;
    private long displayQuantity = Decimal64Utils.NULL;
    private long minQuantity = Decimal64Utils.NULL;
    private OrderType orderType;
    private long limitPrice = Decimal64Utils.NULL;
    private long stopPrice = Decimal64Utils.NULL;
    private TimeInForce timeInForce;
    private long expireTime = Long.MIN_VALUE;
    private long exchangeId = Long.MIN_VALUE;
    private String quoteId;
    private String account;
    private String traderId;
    private long currency = Long.MIN_VALUE;
    private long parentSourceId = Long.MIN_VALUE;
    private String parentOrderId;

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
    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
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
    public TimeInForce getTimeInForce() {
        return timeInForce;
    }

    public void setTimeInForce(TimeInForce timeInForce) {
        this.timeInForce = timeInForce;
    }

    @Override
    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    @Override
    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long exchangeId) {
        this.exchangeId = exchangeId;
    }

    @Override
    public CharSequence getQuoteId() {
        return quoteId;
    }

    public void setQuoteId(CharSequence quoteId) {
        this.quoteId = quoteId == null ? null : quoteId.toString();
    }

    @Override
    public CharSequence getAccount() {
        return account;
    }

    public void setAccount(CharSequence account) {
        this.account = account == null ? null : account.toString();
    }

    @Override
    public CharSequence getTraderId() {
        return traderId;
    }

    public void setTraderId(CharSequence traderId) {
        this.traderId = traderId == null ? null : traderId.toString();
    }

    @Override
    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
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
        append(str, "quantity", decimal(quantity));
        append(str, "displayQuantity", decimal(displayQuantity));
        append(str, "minQuantity", decimal(minQuantity));
        append(str, "orderType", orderType);
        append(str, "limitPrice", decimal(limitPrice));
        append(str, "stopPrice", decimal(stopPrice));
        append(str, "timeInForce", timeInForce);
        append(str, "expireTime", time(expireTime));
        append(str, "exchangeId", AlphanumericCodec.decode(exchangeId));
        append(str, "quoteId", quoteId);
        append(str, "account", account);
        append(str, "traderId", traderId);
        append(str, "currency", AlphanumericCodec.decode(currency));
        append(str, "parentSourceId", AlphanumericCodec.decode(parentSourceId));
        append(str, "parentOrderId", parentOrderId);
    }
}
