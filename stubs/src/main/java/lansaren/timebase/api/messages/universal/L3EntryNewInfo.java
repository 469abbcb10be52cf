// Stand-in for the tick database's universal market data format: the read-only view of an L3 entry that adds a quote (also a snapshot quote).
package lansaren.timebase.api.messages.universal;

public interface L3EntryNewInfo extends BasePriceEntryInfo {
    InsertType getInsertType();
}
