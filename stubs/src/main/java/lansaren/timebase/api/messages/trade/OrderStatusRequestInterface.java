// Stand-in for the tick database's trade model: the writable view of an order status request.
package lansaren.timebase.api.messages.trade;

public interface OrderStatusRequestInterface extends OrderStatusRequestInfo, TradeApiRequestInterface {
}
