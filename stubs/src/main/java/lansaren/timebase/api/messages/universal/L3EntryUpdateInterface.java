// Stand-in for the tick database's universal market data format: an L3EntryUpdate entry, writable.
package lansaren.timebase.api.messages.universal;

public interface L3EntryUpdateInterface extends L3EntryUpdateInfo, BasePriceEntryInterface {
}
