// Stand-in for the execution server's trade message API: the common part of new and replace requests.
package lansaren.ember.message.trade;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

public abstract class MutableOrderEntryRequest extends MutableOrderRequest implements OrderEntryRequest {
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
    public @Decimal long getQuantity() {
        return quantity;
    }

    @Override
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

    @Override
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
    public OrderType getOrderType() {
        return orderType;
    }

    @Override
    public boolean hasOrderType() {
        return orderType != null;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    @Override
    public @Decimal long getLimitPrice() {
        return limitPrice;
    }

    @Override
    public boolean hasLimitPrice() {
        return limitPrice != Decimal64Utils.NULL;
    }

    public void setLimitPrice(@Decimal long limitPrice) {
        this.limitPrice = limitPrice;
    }

    @Override
    public @Decimal long getStopPrice() {
        return stopPrice;
    }

    @Override
    public boolean hasStopPrice() {
        return stopPrice != Decimal64Utils.NULL;
    }

    public void setStopPrice(@Decimal long stopPrice) {
        this.stopPrice = stopPrice;
    }

    @Override
    public TimeInForce getTimeInForce() {
        return timeInForce;
    }

    @Override
    public boolean hasTimeInForce() {
        return timeInForce != null;
    }

    public void setTimeInForce(TimeInForce timeInForce) {
        this.timeInForce = timeInForce;
    }

    @Override
    public long getExpireTime() {
        return expireTime;
    }

    @Override
    public boolean hasExpireTime() {
        return expireTime != Long.MIN_VALUE;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    @Override
    public long getExchangeId() {
        return exchangeId;
    }

    @Override
    public boolean hasExchangeId() {
        return exchangeId != Long.MIN_VALUE;
    }

    public void setExchangeId(long exchangeId) {
        this.exchangeId = exchangeId;
    }

    @Override
    public CharSequence getQuoteId() {
        return quoteId;
    }

    @Override
    public boolean hasQuoteId() {
        return quoteId != null;
    }

    public void setQuoteId(CharSequence quoteId) {
        this.quoteId = quoteId == null ? null : quoteId.toString();
    }

    @Override
    public CharSequence getAccount() {
        return account;
    }

    @Override
    public boolean hasAccount() {
        return account != null;
    }

    public void setAccount(CharSequence account) {
        this.account = account == null ? null : account.toString();
    }

    @Override
    public CharSequence getTraderId() {
        return traderId;
    }

    @Override
    public boolean hasTraderId() {
        return traderId != null;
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

    @Override
    public boolean hasParentOrderId() {
        return parentOrderId != null;
    }

    public void setParentOrderId(CharSequence parentOrderId) {
        this.parentOrderId = parentOrderId == null ? null : parentOrderId.toString();
    }

    public void copyFrom(OrderEntryRequest source) {
        super.copyFrom(source);
        this.quantity = source.getQuantity();
        this.displayQuantity = source.getDisplayQuantity();
        this.minQuantity = source.getMinQuantity();
        this.orderType = source.getOrderType();
        this.limitPrice = source.getLimitPrice();
        this.stopPrice = source.getStopPrice();
        this.timeInForce = source.getTimeInForce();
        this.expireTime = source.getExpireTime();
        this.exchangeId = source.getExchangeId();
        setQuoteId(source.getQuoteId());
        setAccount(source.getAccount());
        setTraderId(source.getTraderId());
        this.currency = source.getCurrency();
        this.parentSourceId = source.getParentSourceId();
        setParentOrderId(source.getParentOrderId());
    }

    @Override
    protected void appendFields(StringBuilder sb) {
        super.appendFields(sb);
        MessageText.decimal(sb, "quantity", quantity);
        MessageText.decimal(sb, "displayQuantity", displayQuantity);
        MessageText.decimal(sb, "minQuantity", minQuantity);
        MessageText.text(sb, "orderType", orderType);
        MessageText.decimal(sb, "limitPrice", limitPrice);
        MessageText.decimal(sb, "stopPrice", stopPrice);
        MessageText.text(sb, "timeInForce", timeInForce);
        MessageText.time(sb, "expireTime", expireTime);
        MessageText.alphanumeric(sb, "exchangeId", exchangeId);
        MessageText.text(sb, "quoteId", quoteId);
        MessageText.text(sb, "account", account);
        MessageText.text(sb, "traderId", traderId);
        MessageText.alphanumeric(sb, "currency", currency);
        MessageText.alphanumeric(sb, "parentSourceId", parentSourceId);
        MessageText.text(sb, "parentOrderId", parentOrderId);
    }
}
