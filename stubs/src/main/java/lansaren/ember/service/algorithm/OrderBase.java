// Stand-in for the execution server's algorithm API: what parent and child orders share (identity, terms, state, fills).
package lansaren.ember.service.algorithm;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderStatus;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.data.OrderEntryReq;
import lansaren.ember.service.data.OrderState;

/**
 * The working order holds the acknowledged terms; the last order the terms of the latest request (a pending
 * replace), otherwise the same.
 */
abstract class OrderBase {
    private static final OrderEntryReq EMPTY = new OrderEntryReq();

    final AsciiStringBuilder orderId = new AsciiStringBuilder(32);
    final OrderEntryReq workingOrder = new OrderEntryReq();
    final OrderEntryReq lastOrder = new OrderEntryReq();
    long sourceId = Long.MIN_VALUE;
    long destinationId = Long.MIN_VALUE;
    long exchangeId = Long.MIN_VALUE;
    String symbol;
    Side side;
    InstrumentType instrumentType;
    String account;
    String trader;
    OrderState state = OrderState.UNACKNOWLEDGED;
    @Decimal long executedQuantity = Decimal64Utils.ZERO;
    @Decimal long executedValue = Decimal64Utils.ZERO;
    boolean cancelPending;
    boolean replacePending;

    /** Takes the identity and the terms of the order from its new request. */
    public void copyFrom(OrderNewRequest request) {
        orderId.clear().append(request.getOrderId());
        sourceId = request.getSourceId();
        destinationId = request.getDestinationId();
        exchangeId = request.getExchangeId();
        symbol = request.hasSymbol() ? request.getSymbol().toString() : null;
        side = request.getSide();
        instrumentType = request.getInstrumentType();
        account = request.hasAccount() ? request.getAccount().toString() : null;
        trader = request.hasTraderId() ? request.getTraderId().toString() : null;
        workingOrder.update(request);
        lastOrder.copyFrom(workingOrder);
    }

    public void clear() {
        orderId.clear();
        workingOrder.copyFrom(EMPTY);
        lastOrder.copyFrom(EMPTY);
        sourceId = destinationId = exchangeId = Long.MIN_VALUE;
        symbol = account = trader = null;
        side = null;
        instrumentType = null;
        state = OrderState.UNACKNOWLEDGED;
        executedQuantity = executedValue = Decimal64Utils.ZERO;
        cancelPending = replacePending = false;
    }

    void onTrade(@Decimal long quantity, @Decimal long price) {
        executedQuantity = Decimal64Utils.add(executedQuantity, quantity);
        executedValue = Decimal64Utils.add(executedValue, Decimal64Utils.multiply(quantity, price));
        state = Decimal64Utils.isPositive(getRemainingQuantity()) ? OrderState.PARTIALLY_FILLED : OrderState.COMPLETELY_FILLED;
    }

    public AsciiStringBuilder getOrderId() {
        return orderId;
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
        return workingOrder.getOrderType();
    }

    public CharSequence getAccount() {
        return account;
    }

    public CharSequence getTrader() {
        return trader;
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

    /** The state as a client sees it (FIX OrdStatus): a pending cancel or replace of an active order comes first. */
    public OrderStatus getGeneralState() {
        if (isActive() && (cancelPending || replacePending))
            return cancelPending ? OrderStatus.PENDING_CANCEL : OrderStatus.PENDING_REPLACE;
        return switch (state) {
            case UNACKNOWLEDGED -> OrderStatus.PENDING_NEW;
            case ACKNOWLEDGED -> OrderStatus.NEW;
            case PARTIALLY_FILLED -> OrderStatus.PARTIALLY_FILLED;
            case COMPLETELY_FILLED -> OrderStatus.FILLED;
            case CANCELED -> OrderStatus.CANCELED;
            case REJECTED -> OrderStatus.REJECTED;
        };
    }

    public OrderStatus getFixOrderStatus() {
        return getGeneralState();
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
        return replacePending;
    }

    @Decimal
    public long getWorkingQuantity() {
        return workingOrder.getQuantity();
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
        long quantity = Decimal64Utils.max(getWorkingQuantity(), lastOrder.getQuantity());
        return Decimal64Utils.max(Decimal64Utils.ZERO, Decimal64Utils.subtract(quantity, executedQuantity));
    }

    /** "#id SIDE quantity symbol @ price STATE", e.g. "#P1-1 BUY 3 AAPL @ 100.5 ACKNOWLEDGED". */
    public AsciiStringBuilder appendTo(AsciiStringBuilder sb) {
        sb.append('#').append(orderId).append(' ').append(side).append(' ').appendDecimal64(getWorkingQuantity())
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
