// Stand-in for the tick database's trade model: an order status request, as stored in a stream.
package lansaren.timebase.api.messages.trade;

public class OrderStatusRequest extends OrderRequest implements OrderStatusRequestInterface {
}
