// Stand-in for the execution server's trade message API: a new (acknowledged) event.
package lansaren.ember.message.trade;

public interface OrderNewEvent extends OrderEvent {
}
