// Stand-in for the tick database's market data model: the side of a quote.
package lansaren.timebase.api.messages;

public enum QuoteSide {
    BID, ASK
}
