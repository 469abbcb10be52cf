// Stand-in for the tick database's universal market data format: the read-only view of a top-of-book entry (one side of one exchange).
package lansaren.timebase.api.messages.universal;

public interface L1EntryInfo extends BasePriceEntryInfo {
}
