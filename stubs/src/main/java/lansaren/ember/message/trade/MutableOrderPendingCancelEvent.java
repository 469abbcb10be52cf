// Stand-in for the execution server's trade message API: a pending-cancel event.
package lansaren.ember.message.trade;

public class MutableOrderPendingCancelEvent extends MutableOrderEvent implements OrderPendingCancelEvent {
    public void copyFrom(OrderPendingCancelEvent source) {
        super.copyFrom(source);
    }
}
