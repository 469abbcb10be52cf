// Stand-in for the tick database's trade model: the read-only view of an order status event.
package lansaren.timebase.api.messages.trade;

public interface OrderStatusEventInfo extends OrderEventInfo {
    OrderStatus getOrderStatus();

    boolean isOrderUnknown();

    boolean hasOrderUnknown();
}
