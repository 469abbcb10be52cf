/*
 * Holds three object pools, one each for new L3 entries, L3 updates and trade entries. The factory
 * methods preset each new object with fixed defaults and this pool's exchange id. Text fields get
 * their own preallocated builders, so an entry taken from a pool can be filled without new
 * allocation.
 */
package lansaren.ember.algorithm.util;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.ObjectPool;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.timebase.api.messages.TradeType;
import lansaren.timebase.api.messages.universal.InsertType;
import lansaren.timebase.api.messages.universal.L3EntryNew;
import lansaren.timebase.api.messages.universal.L3EntryUpdate;
import lansaren.timebase.api.messages.universal.TradeEntry;

public class PackageEntryPool {

    /**
     * Stamped on every object these pools create, in the packed alphanumeric form noted by the
     * annotation.
     */
    @Alphanumeric private final long exchangeId;

    public final ObjectPool<L3EntryNew>    inserts;
    public final ObjectPool<L3EntryUpdate> updates;
    public final ObjectPool<TradeEntry>    trades;

    public PackageEntryPool(@Alphanumeric final long exchangeId, final int initialCapacityOfEachPool) {
        this.exchangeId = exchangeId;
        this.inserts = new ObjectPool<>(initialCapacityOfEachPool, this::makeInsert);
        this.updates = new ObjectPool<>(initialCapacityOfEachPool, this::makeUpdate);
        this.trades = new ObjectPool<>(initialCapacityOfEachPool, this::makeTrade);
    }

    /**
     * Called by the pool when it must create an object. Presets add-to-back insertion, a single
     * order and a 20-character quote id buffer.
     */
    protected L3EntryNew makeInsert() {
        final L3EntryNew result = new L3EntryNew();
        result.setInsertType(InsertType.ADD_BACK);
        result.setNumberOfOrders(1);
        result.setQuoteId(new AsciiStringBuilder(20));
        result.setExchangeId(exchangeId);
        return result;
    }

    /**
     * Sets the same defaults as makeInsert, except for the insert type.
     */
    protected L3EntryUpdate makeUpdate() {
        final L3EntryUpdate result = new L3EntryUpdate();
        result.setNumberOfOrders(1);
        result.setQuoteId(new AsciiStringBuilder(20));
        result.setExchangeId(exchangeId);
        return result;
    }

    /**
     * Sets regular trade type, a 20-character match id buffer and 32-character buffers for both
     * order ids.
     */
    protected TradeEntry makeTrade() {
        final TradeEntry result = new TradeEntry();
        result.setTradeType(TradeType.REGULAR_TRADE);
        result.setMatchId(new AsciiStringBuilder(20));
        result.setBuyerOrderId(new AsciiStringBuilder(32));
        result.setSellerOrderId(new AsciiStringBuilder(32));
        result.setExchangeId(exchangeId);
        return result;
    }

}
