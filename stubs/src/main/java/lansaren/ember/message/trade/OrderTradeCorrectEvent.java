// Stand-in for the execution server's trade message API: a trade correct event.
package lansaren.ember.message.trade;

public interface OrderTradeCorrectEvent extends OrderEvent {
}
