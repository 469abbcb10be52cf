// Stand-in for the maker's order book library (quoteflow): whether a book ignores an exchange's increments until a snapshot of it arrives.
package lansaren.quoteflow.orderbook;

public enum OrderBookWaitingSnapshotMode {
    WAITING_FOR_SNAPSHOT, NOT_WAITING_FOR_SNAPSHOT
}
