// Stand-in for the execution server's trade message API: an order status event.
package lansaren.ember.message.trade;

public class MutableOrderStatusEvent extends MutableOrderEvent implements OrderStatusEvent {
    private OrderStatus orderStatus;
    private boolean orderUnknown;
    private boolean hasOrderUnknown;

    @Override
    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    @Override
    public boolean isOrderUnknown() {
        return orderUnknown;
    }

    @Override
    public boolean hasOrderUnknown() {
        return hasOrderUnknown;
    }

    public void setOrderUnknown(boolean orderUnknown) {
        this.orderUnknown = orderUnknown;
        this.hasOrderUnknown = true;
    }

    public void copyFrom(OrderStatusEvent source) {
        super.copyFrom(source);
        this.orderStatus = source.getOrderStatus();
        this.orderUnknown = source.isOrderUnknown();
        this.hasOrderUnknown = source.hasOrderUnknown();
    }

    @Override
    protected void appendFields(StringBuilder sb) {
        super.appendFields(sb);
        MessageText.text(sb, "orderStatus", orderStatus);
        MessageText.text(sb, "orderUnknown", hasOrderUnknown ? orderUnknown : null);
    }
}
