// Stand-in for the execution server's algorithm API (v2): what inbound parent and outbound child orders share.
package lansaren.ember.service.algorithm.v2.order;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.data.OrderState;

/**
 * The working order holds the acknowledged terms and id; the last order those of the latest request, which differ
 * while a replace is pending. The public setters are the host's.
 */
public abstract class Order {
    private long sourceId = Long.MIN_VALUE;
    private long destinationId = Long.MIN_VALUE;
    private long exchangeId = Long.MIN_VALUE;
    private String symbol;
    private Side side;
    private InstrumentType instrumentType;
    private String trader;
    private OrderState state = OrderState.UNACKNOWLEDGED;
    @Decimal private long executedQuantity = Decimal64Utils.ZERO;
    @Decimal private long executedValue = Decimal64Utils.ZERO;
    private boolean cancelPending;
    private OrderEntryReq workingOrder;
    private OrderEntryReq lastOrder;

    /** Takes the identity of the order from its new request, and its terms as the entry holds them. */
    public void copyFrom(OrderNewRequest request, OrderEntryReq entry) {
        sourceId = request.getSourceId();
        destinationId = request.getDestinationId();
        exchangeId = request.getExchangeId();
        symbol = request.hasSymbol() ? request.getSymbol().toString() : null;
        side = request.getSide();
        instrumentType = request.getInstrumentType();
        trader = request.hasTraderId() ? request.getTraderId().toString() : null;
        workingOrder = lastOrder = entry;
    }

    public void clear() {
        sourceId = destinationId = exchangeId = Long.MIN_VALUE;
        symbol = trader = null;
        side = null;
        instrumentType = null;
        state = OrderState.UNACKNOWLEDGED;
        executedQuantity = executedValue = Decimal64Utils.ZERO;
        cancelPending = false;
        workingOrder = lastOrder = null;
    }

    /** A replace was accepted: the entry becomes the working and the last order. */
    public void setWorkingOrder(OrderEntryReq entry) {
        workingOrder = lastOrder = entry;
    }

    /** A replace is pending with these terms (the working order again: none is). */
    public void setLastOrder(OrderEntryReq entry) {
        lastOrder = entry;
    }

    public void setState(OrderState state) {
        this.state = state;
    }

    public void setCancelPending(boolean cancelPending) {
        this.cancelPending = cancelPending;
    }

    void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void onTrade(@Decimal long quantity, @Decimal long price) {
        executedQuantity = Decimal64Utils.add(executedQuantity, quantity);
        executedValue = Decimal64Utils.add(executedValue, Decimal64Utils.multiply(quantity, price));
        state = Decimal64Utils.isPositive(getRemainingQuantity()) ? OrderState.PARTIALLY_FILLED : OrderState.COMPLETELY_FILLED;
    }

    public String getWorkingOrderId() {
        return workingOrder.getOrderId();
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

    public CharSequence getTrader() {
        return trader;
    }

    public OrderType getOrderType() {
        return workingOrder.getOrderType();
    }

    public OrderEntryReq getWorkingOrder() {
        return workingOrder;
    }

    public OrderEntryReq getLastOrder() {
        return lastOrder;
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

    public boolean isReplacePending() {
        return lastOrder != workingOrder;
    }

    @Decimal
    public long getWorkingQuantity() {
        return workingOrder.getQuantity();
    }

    @Decimal
    public long getTotalExecutedQuantity() {
        return executedQuantity;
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
        long quantity = Decimal64Utils.max(getWorkingQuantity(), lastOrder.getQuantity());
        return Decimal64Utils.max(Decimal64Utils.ZERO, Decimal64Utils.subtract(quantity, executedQuantity));
    }

    /** "#id SIDE quantity symbol @ price STATE", e.g. "#P1-1 BUY 3 BTCUSD @ 100.5 ACKNOWLEDGED". */
    public AsciiStringBuilder appendTo(AsciiStringBuilder sb) {
        sb.append('#').append(getWorkingOrderId()).append(' ').append(side).append(' ').appendDecimal64(getWorkingQuantity())
                .append(' ').append(symbol);
        if (!Decimal64Utils.isNull(workingOrder.getLimitPrice()))
            sb.append(" @ ").appendDecimal64(workingOrder.getLimitPrice());
        return sb.append(' ').append(state);
    }

    @Override
    public String toString() {
        return appendTo(new AsciiStringBuilder()).toString();
    }
}
