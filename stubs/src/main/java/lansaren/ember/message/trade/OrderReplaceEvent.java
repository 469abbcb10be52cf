// Stand-in for the execution server's trade message API: a replace event.
package lansaren.ember.message.trade;

public interface OrderReplaceEvent extends OrderEvent {

    CharSequence getOriginalOrderId();
}
