// Stand-in for the maker's order book library (quoteflow): turns one source's L3 packages (quotes by id) into L2 packages (levels).
package lansaren.quoteflow.l3l2converter;

import lansaren.dfp.Decimal64Utils;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.quoteflow.l3l2converter.interfaces.L3ReduceType;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.universal.*;
import lansaren.util.collections.generated.ObjectArrayList;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.LogProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the quotes by id and the levels they make (best first). Each L3 package becomes one incremental L2 package
 * of the levels it changed (new, update, delete, at the level's index) and its other entries (trades) as they are;
 * a package that changes nothing sends nothing.
 */
public class L3L2ConverterExchange {
    private final String symbol;
    private final long sourceId;
    private final int snapshotDepth;
    private final Map<String, BasePriceEntry> quotes = new HashMap<>();
    private final List<Level> bids = new ArrayList<>();
    private final List<Level> asks = new ArrayList<>();
    private final List<Consumer<MarketMessageInfo>> listeners = new ArrayList<>();
    private LogProcessor logger = (error, message) -> { };

    /** Snapshots hold up to maxDepth levels a side when enabled, none otherwise. */
    public L3L2ConverterExchange(CharSequence symbol, long sourceId, boolean snapshots, int maxDepth, L3ReduceType reduceType,
                                 L3L2ConverterPools pools) {
        this.symbol = symbol.toString();
        this.sourceId = sourceId;
        this.snapshotDepth = snapshots ? maxDepth : 0;
    }

    public void addOnEndTransformationListener(Consumer<MarketMessageInfo> listener) {
        listeners.add(listener);
    }

    public void setLogger(LogProcessor logger) {
        this.logger = logger;
    }

    public void sendPackage(PackageHeader l3) {
        ObjectArrayList<BaseEntryInfo> out = new ObjectArrayList<>();
        for (BaseEntryInfo entry : l3.getEntries()) {
            if (!(entry instanceof L3EntryNew) && !(entry instanceof L3EntryUpdate)) {
                out.add(entry);
                continue;
            }
            BasePriceEntry e = (BasePriceEntry) entry;
            String id = e.getQuoteId().toString();
            BasePriceEntry quote = quotes.get(id);
            if ((quote == null) != (entry instanceof L3EntryNew)) {
                logger.log(true, symbol + ": " + (quote == null ? "unknown" : "duplicate") + " quote id " + id);
            } else if (quote == null) {
                quotes.put(id, (BasePriceEntry) e.clone());
                change(e.getSide(), e.getPrice(), e.getSize(), 1, e.getExchangeId(), out);
            } else if (((L3EntryUpdate) e).getAction() == QuoteUpdateAction.CANCEL) {
                quotes.remove(id);
                change(quote.getSide(), quote.getPrice(), Decimal64Utils.negate(quote.getSize()), -1, e.getExchangeId(), out);
            } else if (quote.getSide() == e.getSide() && Decimal64Utils.isEqual(quote.getPrice(), e.getPrice())) {
                change(e.getSide(), e.getPrice(), Decimal64Utils.subtract(e.getSize(), quote.getSize()), 0, e.getExchangeId(), out);
                quote.setSize(e.getSize());
            } else {
                change(quote.getSide(), quote.getPrice(), Decimal64Utils.negate(quote.getSize()), -1, e.getExchangeId(), out);
                change(e.getSide(), e.getPrice(), e.getSize(), 1, e.getExchangeId(), out);
                quotes.put(id, (BasePriceEntry) e.clone());
            }
        }
        if (!out.isEmpty())
            send(header(PackageType.INCREMENTAL_UPDATE, l3.getInstrumentType(), l3.getTimeStampMs(), out));
    }

    /** Changes the level at the price by the size and number of quotes, and records what became of it. */
    private void change(QuoteSide side, long price, long size, int quotes, long exchangeId, ObjectArrayList<BaseEntryInfo> out) {
        List<Level> levels = side == QuoteSide.BID ? bids : asks;
        int index = 0;
        while (index < levels.size() && (side == QuoteSide.BID ? Decimal64Utils.isGreater(levels.get(index).price, price)
                : Decimal64Utils.isLess(levels.get(index).price, price)))
            index++;
        Level level = index < levels.size() && Decimal64Utils.isEqual(levels.get(index).price, price) ? levels.get(index) : null;
        if (level == null) {
            levels.add(index, level = new Level(side, price, size, quotes));
            out.add(level.entry(new L2EntryNew(), index, exchangeId));
            return;
        }
        level.size = Decimal64Utils.add(level.size, size);
        level.quotes += quotes;
        L2EntryUpdate update = level.entry(new L2EntryUpdate(), index, exchangeId);
        update.setAction(level.quotes > 0 ? BookUpdateAction.UPDATE : BookUpdateAction.DELETE);
        if (level.quotes <= 0)
            levels.remove(index);
        out.add(update);
    }

    /** The levels now, best first, as a package of that type (its time unset). */
    public PackageHeaderInfo getL2Snapshot(PackageType type, InstrumentType instrumentType) {
        ObjectArrayList<BaseEntryInfo> entries = new ObjectArrayList<>();
        for (List<Level> levels : List.of(bids, asks))
            for (int i = 0; i < levels.size() && i < snapshotDepth; i++) {
                entries.add(levels.get(i).entry(new L2EntryNew(), i, sourceId));
            }
        return header(type, instrumentType, Long.MIN_VALUE, entries);
    }

    private PackageHeader header(PackageType type, InstrumentType instrumentType, long time, ObjectArrayList<BaseEntryInfo> entries) {
        PackageHeader header = new PackageHeader();
        header.setSymbol(symbol);
        header.setSourceId(sourceId);
        header.setInstrumentType(instrumentType);
        header.setTimeStampMs(time);
        header.setPackageType(type);
        header.setEntries(entries);
        return header;
    }

    private void send(PackageHeader l2) {
        for (Consumer<MarketMessageInfo> listener : listeners)
            listener.accept(l2);
    }

    private static final class Level {
        final QuoteSide side;
        final long price;
        long size;
        int quotes;

        Level(QuoteSide side, long price, long size, int quotes) {
            this.side = side;
            this.price = price;
            this.size = size;
            this.quotes = quotes;
        }

        <E extends BasePriceEntry> E entry(E entry, int index, long exchangeId) {
            entry.setExchangeId(exchangeId);
            entry.setSide(side);
            entry.setPrice(price);
            entry.setSize(size);
            entry.setNumberOfOrders(quotes);
            if (entry instanceof L2EntryNew e)
                e.setLevel(index);
            else
                ((L2EntryUpdate) entry).setLevel(index);
            return entry;
        }
    }
}
