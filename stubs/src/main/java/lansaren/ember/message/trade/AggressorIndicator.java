// Stand-in for the execution server's trade message API: whether the order's side was the aggressor of a trade.
package lansaren.ember.message.trade;

public enum AggressorIndicator {
    ORDER_INITIATOR_IS_PASSIVE, ORDER_INITIATOR_IS_AGGRESSOR
}
