// Stand-in for the execution server's algorithm API: what the orders of both APIs (v1 and v2) share: identity, state, fills.
package lansaren.ember.service.algorithm;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.data.OrderEntryReq;
import lansaren.ember.service.data.OrderState;

/**
 * The working order holds the acknowledged terms; the last order the terms of the latest request, which differ
 * while a replace is pending. The public setters are the host's.
 */
public abstract class AbstractOrder {
    long sourceId = Long.MIN_VALUE;
    long destinationId = Long.MIN_VALUE;
    long exchangeId = Long.MIN_VALUE;
    String symbol;
    Side side;
    InstrumentType instrumentType;
    String trader;
    OrderState state = OrderState.UNACKNOWLEDGED;
    @Decimal long executedQuantity = Decimal64Utils.ZERO;
    @Decimal long executedValue = Decimal64Utils.ZERO;
    boolean cancelPending;

    /** The id of the order's latest accepted request. */
    protected abstract CharSequence currentOrderId();

    public abstract OrderEntryReq getWorkingOrder();

    public abstract OrderEntryReq getLastOrder();

    public abstract boolean isReplacePending();

    /** Takes the identity of the order from its new request. */
    protected void copyIdentity(OrderNewRequest request) {
        sourceId = request.getSourceId();
        destinationId = request.getDestinationId();
        exchangeId = request.getExchangeId();
        symbol = request.hasSymbol() ? request.getSymbol().toString() : null;
        side = request.getSide();
        instrumentType = request.getInstrumentType();
        trader = request.hasTraderId() ? request.getTraderId().toString() : null;
    }

    public void clear() {
        sourceId = destinationId = exchangeId = Long.MIN_VALUE;
        symbol = trader = null;
        side = null;
        instrumentType = null;
        state = OrderState.UNACKNOWLEDGED;
        executedQuantity = executedValue = Decimal64Utils.ZERO;
        cancelPending = false;
    }

    public void setState(OrderState state) {
        this.state = state;
    }

    public void setCancelPending(boolean cancelPending) {
        this.cancelPending = cancelPending;
    }

    protected void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void onTrade(@Decimal long quantity, @Decimal long price) {
        executedQuantity = Decimal64Utils.add(executedQuantity, quantity);
        executedValue = Decimal64Utils.add(executedValue, Decimal64Utils.multiply(quantity, price));
        state = Decimal64Utils.isPositive(getRemainingQuantity()) ? OrderState.PARTIALLY_FILLED : OrderState.COMPLETELY_FILLED;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getDestinationId() {
        return destinationId;
    }

    public long getExchangeId() {
        return exchangeId;
    }

    public String getSymbol() {
        return symbol;
    }

    public Side getSide() {
        return side;
    }

    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    public OrderType getOrderType() {
        return getWorkingOrder().getOrderType();
    }

    public CharSequence getTrader() {
        return trader;
    }

    public OrderState getState() {
        return state;
    }

    public boolean isFinal() {
        return state.isFinal();
    }

    public boolean isActive() {
        return !state.isFinal();
    }

    public boolean isCancelPending() {
        return cancelPending;
    }

    @Decimal
    public long getWorkingQuantity() {
        return getWorkingOrder().getQuantity();
    }

    @Decimal
    public long getTotalExecutedQuantity() {
        return executedQuantity;
    }

    @Decimal
    public long getTotalExecutedValue() {
        return executedValue;
    }

    /** NaN before the first fill. */
    @Decimal
    public long getAvgExecutedPrice() {
        return Decimal64Utils.isPositive(executedQuantity) ? Decimal64Utils.divide(executedValue, executedQuantity) : Decimal64Utils.NaN;
    }

    /** The working quantity less the executed quantity, not below 0. */
    @Decimal
    public long getRemainingQuantity() {
        return Decimal64Utils.max(Decimal64Utils.ZERO, Decimal64Utils.subtract(getWorkingQuantity(), executedQuantity));
    }

    /** As getRemainingQuantity, from the larger of the working and the last (pending) quantity. */
    @Decimal
    public long getMaxRemainingQuantity() {
        long quantity = Decimal64Utils.max(getWorkingQuantity(), getLastOrder().getQuantity());
        return Decimal64Utils.max(Decimal64Utils.ZERO, Decimal64Utils.subtract(quantity, executedQuantity));
    }

    /** "#id SIDE quantity symbol @ price STATE", e.g. "#P1-1 BUY 3 AAPL @ 100.5 ACKNOWLEDGED". */
    public AsciiStringBuilder appendTo(AsciiStringBuilder sb) {
        sb.append('#').append(currentOrderId()).append(' ').append(side).append(' ').appendDecimal64(getWorkingQuantity())
                .append(' ').append(symbol);
        if (!Decimal64Utils.isNull(getWorkingOrder().getLimitPrice()))
            sb.append(" @ ").appendDecimal64(getWorkingOrder().getLimitPrice());
        return sb.append(' ').append(state);
    }

    @Override
    public String toString() {
        return appendTo(new AsciiStringBuilder()).toString();
    }
}
