// Stand-in for the tick database's universal market data format: an entry that empties the book of its exchange (and counts as a snapshot of it).
package lansaren.timebase.api.messages.universal;

public class BookResetEntry extends BaseEntry {
}
