// Stand-in for the execution server's trade message API: order type.
package lansaren.ember.message.trade;

public enum OrderType {
    MARKET, LIMIT, STOP, STOP_LIMIT, CUSTOM
}
