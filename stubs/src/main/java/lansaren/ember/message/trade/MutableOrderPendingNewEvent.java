// Stand-in for the execution server's trade message API: a pending-new event.
package lansaren.ember.message.trade;

public class MutableOrderPendingNewEvent extends MutableOrderEvent implements OrderPendingNewEvent {
    public void copyFrom(OrderPendingNewEvent source) {
        super.copyFrom(source);
    }
}
