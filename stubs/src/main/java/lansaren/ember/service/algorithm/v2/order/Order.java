// Stand-in for the execution server's algorithm API (v2): what inbound parent and outbound child orders share.
package lansaren.ember.service.algorithm.v2.order;

import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.service.algorithm.AbstractOrder;

/** The working and the last order are entries held by reference: the same one unless a replace is pending. */
public abstract class Order extends AbstractOrder {
    private OrderEntryReq workingOrder;
    private OrderEntryReq lastOrder;

    /** Takes the identity of the order from its new request, and its terms as the entry holds them. */
    public void copyFrom(OrderNewRequest request, OrderEntryReq entry) {
        copyIdentity(request);
        workingOrder = lastOrder = entry;
    }

    @Override
    public void clear() {
        super.clear();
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

    public String getWorkingOrderId() {
        return workingOrder.getOrderId();
    }

    @Override
    protected CharSequence currentOrderId() {
        return getWorkingOrderId();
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
        return lastOrder != workingOrder;
    }
}
