// Stand-in for the tick database's universal market data format: the read-only view of a trade entry.
package lansaren.timebase.api.messages.universal;

public interface TradeEntryInfo extends BaseEntryInfo {
    long getSize();
}
