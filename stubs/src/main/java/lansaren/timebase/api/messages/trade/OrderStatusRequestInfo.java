// Stand-in for the tick database's trade model: the read-only view of an order status request.
package lansaren.timebase.api.messages.trade;

public interface OrderStatusRequestInfo extends OrderRequestInfo {
}
