// Stand-in for the tick database's universal market data format: an L2EntryNew entry, writable.
package lansaren.timebase.api.messages.universal;

public interface L2EntryNewInterface extends L2EntryNewInfo, BasePriceEntryInterface {
}
