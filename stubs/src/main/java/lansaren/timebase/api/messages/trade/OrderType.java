// Stand-in for the tick database's trade model: the order types (the same names as the server's).
package lansaren.timebase.api.messages.trade;

public enum OrderType {
    MARKET, LIMIT, STOP, STOP_LIMIT, CUSTOM
}
