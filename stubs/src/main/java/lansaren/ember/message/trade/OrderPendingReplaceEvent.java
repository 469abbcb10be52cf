// Stand-in for the execution server's trade message API: a pending-replace event.
package lansaren.ember.message.trade;

public interface OrderPendingReplaceEvent extends OrderEvent {

    CharSequence getOriginalOrderId();
}
