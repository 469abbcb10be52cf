// Stand-in for the execution server's algorithm API: what parent and child orders share (the id, account and terms they own).
package lansaren.ember.service.algorithm;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderStatus;
import lansaren.ember.service.data.OrderEntryReq;

/** The working and the last order are the order's own, updated in place. */
abstract class OrderBase extends AbstractOrder {
    private static final OrderEntryReq EMPTY = new OrderEntryReq();

    final AsciiStringBuilder orderId = new AsciiStringBuilder(32);
    final OrderEntryReq workingOrder = new OrderEntryReq();
    final OrderEntryReq lastOrder = new OrderEntryReq();
    String account;
    boolean replacePending;

    /** Takes the identity and the terms of the order from its new request. */
    public void copyFrom(OrderNewRequest request) {
        copyIdentity(request);
        orderId.clear().append(request.getOrderId());
        account = request.hasAccount() ? request.getAccount().toString() : null;
        workingOrder.update(request);
        lastOrder.copyFrom(workingOrder);
    }

    @Override
    public void clear() {
        super.clear();
        orderId.clear();
        workingOrder.copyFrom(EMPTY);
        lastOrder.copyFrom(EMPTY);
        account = null;
        replacePending = false;
    }

    @Override
    protected CharSequence currentOrderId() {
        return orderId;
    }

    public AsciiStringBuilder getOrderId() {
        return orderId;
    }

    public CharSequence getAccount() {
        return account;
    }

    @Override
    public OrderEntryReq getWorkingOrder() {
        return workingOrder;
    }

    @Override
    public OrderEntryReq getLastOrder() {
        return lastOrder;
    }

    @Override
    public boolean isReplacePending() {
        return replacePending;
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
}
