// Stand-in for the tick database's market data model: what an L3 update does to its quote.
package lansaren.timebase.api.messages;

public enum QuoteUpdateAction {
    MODIFY, CANCEL
}
