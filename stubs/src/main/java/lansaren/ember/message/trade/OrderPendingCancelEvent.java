// Stand-in for the execution server's trade message API: a pending-cancel event.
package lansaren.ember.message.trade;

public interface OrderPendingCancelEvent extends OrderEvent {
}
