// Stand-in for the tick database's universal market data format: an entry that quotes a price, writable.
package lansaren.timebase.api.messages.universal;

public interface BasePriceEntryInterface extends BasePriceEntryInfo {
    void setPrice(long price);

    void setSize(long size);

    void setExchangeId(long exchangeId);
}
