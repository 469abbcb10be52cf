// Stand-in for the tick database's market data model: the kind of a trade.
package lansaren.timebase.api.messages;

public enum TradeType {
    REGULAR_TRADE
}
