// Stand-in for the tick database's trade model: the writable view of an order status event.
package lansaren.timebase.api.messages.trade;

public interface OrderStatusEventInterface extends OrderStatusEventInfo, OrderEventInterface {
}
