// Stand-in for the execution server's trade message API: a trade cancel event.
package lansaren.ember.message.trade;

public interface OrderTradeCancelEvent extends OrderEvent {
}
