// Stand-in for the tick database's universal market data format: an L3EntryNew entry, writable.
package lansaren.timebase.api.messages.universal;

public interface L3EntryNewInterface extends L3EntryNewInfo, BasePriceEntryInterface {
}
