// Stand-in for the tick database's universal market data format: an L1Entry entry, writable.
package lansaren.timebase.api.messages.universal;

public interface L1EntryInterface extends L1EntryInfo, BasePriceEntryInterface {
}
