// Stand-in for the tick database's trade model: an order status event, as stored in a stream.
package lansaren.timebase.api.messages.trade;

public class OrderStatusEvent extends OrderEvent implements OrderStatusEventInterface {
    private OrderStatus orderStatus;
    private Boolean orderUnknown;

    @Override
    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    @Override
    public boolean isOrderUnknown() {
        return orderUnknown != null && orderUnknown;
    }

    @Override
    public boolean hasOrderUnknown() {
        return orderUnknown != null;
    }

    public void setOrderUnknown(boolean orderUnknown) {
        this.orderUnknown = orderUnknown;
    }

    @Override
    protected void appendFields(StringBuilder str) {
        super.appendFields(str);
        append(str, "orderStatus", orderStatus);
        append(str, "orderUnknown", orderUnknown);
    }
}
