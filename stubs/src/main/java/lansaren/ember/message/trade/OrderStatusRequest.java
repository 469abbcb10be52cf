// Stand-in for the execution server's trade message API: an order status request.
package lansaren.ember.message.trade;

public interface OrderStatusRequest extends OrderRequest {
}
