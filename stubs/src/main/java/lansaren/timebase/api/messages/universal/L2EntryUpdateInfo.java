// Stand-in for the tick database's universal market data format: the read-only view of an L2 entry that changes or deletes a level.
package lansaren.timebase.api.messages.universal;

public interface L2EntryUpdateInfo extends BasePriceEntryInfo {
    /** Index of the level on its side, 0 = best. */
    int getLevel();

    BookUpdateAction getAction();
}
