// Stand-in for the tick database's trade model: whether a trade's order was the aggressor (the same names as the server's).
package lansaren.timebase.api.messages.trade;

public enum AggressorIndicator {
    ORDER_INITIATOR_IS_PASSIVE, ORDER_INITIATOR_IS_AGGRESSOR
}
