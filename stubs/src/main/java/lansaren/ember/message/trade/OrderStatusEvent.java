// Stand-in for the execution server's trade message API: an order status event.
package lansaren.ember.message.trade;

public interface OrderStatusEvent extends OrderEvent {

    OrderStatus getOrderStatus();

    boolean isOrderUnknown();

    boolean hasOrderUnknown();
}
