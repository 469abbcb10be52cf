// Stand-in for the tick database's market data model: the side of the aggressor of a trade.
package lansaren.timebase.api.messages;

public enum AggressorSide {
    BUY, SELL
}
