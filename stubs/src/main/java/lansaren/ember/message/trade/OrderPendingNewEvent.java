// Stand-in for the execution server's trade message API: a pending-new event.
package lansaren.ember.message.trade;

public interface OrderPendingNewEvent extends OrderEvent {
}
