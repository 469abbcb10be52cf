// Stand-in for the tick database's universal market data format: the read-only view of a package entry.
package lansaren.timebase.api.messages.universal;

public interface BaseEntryInfo {
    /** Alphanumeric id of the exchange; Long.MIN_VALUE when unset. */
    long getExchangeId();

    boolean hasExchangeId();
}
