// Stand-in for the execution server's trade message API: an order status request.
package lansaren.ember.message.trade;

public class MutableOrderStatusRequest extends MutableOrderRequest implements OrderStatusRequest {
    public void copyFrom(OrderStatusRequest source) {
        super.copyFrom(source);
    }
}
