// Stand-in for the execution server's algorithm API (v2): the terms of an order as one request set them, with its order id.
package lansaren.ember.service.algorithm.v2.order;

import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;

/** Algorithms extend it to keep more of the request (e.g. parsed custom attributes). */
public class OrderEntryReq extends lansaren.ember.service.data.OrderEntryReq {
    private static final lansaren.ember.service.data.OrderEntryReq EMPTY = new lansaren.ember.service.data.OrderEntryReq();
    private String orderId;

    /** The terms of a new request; the order is the one the request creates. */
    public OrderEntryReq copyFrom(OrderNewRequest request, Order order) {
        clear();
        update(request);
        orderId = request.getOrderId().toString();
        return this;
    }

    /** The terms of a replace request, which carries the whole order (its expire time too, when it has one). */
    public OrderEntryReq copyFrom(OrderReplaceRequest request, Order order) {
        clear();
        update(request);
        orderId = request.getOrderId().toString();
        return this;
    }

    public void clear() {
        copyFrom(EMPTY);
        orderId = null;
    }

    /** The id of the request that set these terms. */
    public String getOrderId() {
        return orderId;
    }
}
