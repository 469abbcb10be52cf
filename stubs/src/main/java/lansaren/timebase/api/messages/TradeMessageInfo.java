// Stand-in for the tick database's market data model: the read-only view of a single trade message.
package lansaren.timebase.api.messages;

public interface TradeMessageInfo extends MarketMessageInfo {
    double getSize();
}
