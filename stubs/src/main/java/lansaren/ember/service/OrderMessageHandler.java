// Stand-in for the execution server's service API: receives order requests and order events (the OMS side of a service).
package lansaren.ember.service;

import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderStatusRequest;

public interface OrderMessageHandler extends OrderEventHandler {
    void onNewOrderRequest(OrderNewRequest request);

    void onReplaceOrderRequest(OrderReplaceRequest request);

    void onCancelOrderRequest(OrderCancelRequest request);

    void onOrderStatusRequest(OrderStatusRequest request);
}
