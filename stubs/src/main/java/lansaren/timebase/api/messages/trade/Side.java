// Stand-in for the tick database's trade model: the order sides (the same names as the server's).
package lansaren.timebase.api.messages.trade;

public enum Side {
    BUY, SELL
}
