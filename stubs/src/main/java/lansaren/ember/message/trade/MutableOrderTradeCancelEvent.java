// Stand-in for the execution server's trade message API: a trade cancel event.
package lansaren.ember.message.trade;

public class MutableOrderTradeCancelEvent extends MutableOrderEvent implements OrderTradeCancelEvent {
    public void copyFrom(OrderTradeCancelEvent source) {
        super.copyFrom(source);
    }
}
