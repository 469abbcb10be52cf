// Stand-in for the tick database's universal market data format: an L2EntryUpdate entry, writable.
package lansaren.timebase.api.messages.universal;

public interface L2EntryUpdateInterface extends L2EntryUpdateInfo, BasePriceEntryInterface {
}
