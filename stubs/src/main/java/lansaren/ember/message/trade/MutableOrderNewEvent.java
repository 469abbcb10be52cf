// Stand-in for the execution server's trade message API: a new (acknowledged) event.
package lansaren.ember.message.trade;

public class MutableOrderNewEvent extends MutableOrderEvent implements OrderNewEvent {
    public void copyFrom(OrderNewEvent source) {
        super.copyFrom(source);
    }
}
