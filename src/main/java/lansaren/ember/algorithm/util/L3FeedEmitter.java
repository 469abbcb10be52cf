/*
 * Collects order-book changes and trades for one symbol as pooled L3 entries in a single
 * incremental package, then turns that package into L2 output. The record methods append entries
 * to a list that the package header shares. flush stamps the clock time and passes the package to
 * the optional validator and to the L3-to-L2 converter, whose end-of-transformation listener is
 * the L2 consumer. It then returns each entry to its pool. publishSnapshot skips the pending
 * package and sends the converter's current L2 book straight to the same consumer.
 */
package lansaren.ember.algorithm.util;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.ObjectPool;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.util.LogProcessorAdapter;
import lansaren.ember.service.data.InstrumentInfo;
import lansaren.ember.service.oms.TradingUtils;
import lansaren.gflog.Log;
import lansaren.gflog.LogLevel;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.quoteflow.l3l2converter.L3L2ConverterExchange;
import lansaren.quoteflow.l3l2converter.L3L2ConverterPools;
import lansaren.quoteflow.l3l2converter.interfaces.L3ReduceType;
import lansaren.quoteflow.utils.validators.DataValidator;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.L3EntryNew;
import lansaren.timebase.api.messages.universal.L3EntryUpdate;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.ObjectArrayList;

import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.LogProcessor;

public class L3FeedEmitter {
    private final Log logger;

    /**
     * Each entry kind has its own pool; reset uses the runtime type of each pending entry to pick
     * which pool it goes back to.
     */
    private final ObjectPool<L3EntryNew> inserts;
    private final ObjectPool<L3EntryUpdate> updates;
    private final ObjectPool<TradeEntry> trades;

    private final PackageHeader packageHeader;
    /**
     * Holds the entries pending since the last flush or reset; the header holds this same list, so
     * adding here changes the package that flush sends.
     */
    private final ObjectArrayList<BaseEntryInfo> packageEntries = new ObjectArrayList<>();

    private final EpochClock clock;
    private final Consumer<MarketMessageInfo> l2consumer;
    private final L3L2ConverterExchange l3tol2;
    private DataValidator validator = null;
    private InstrumentType instrumentType = null;


    public L3FeedEmitter (@Alphanumeric long sourceId, InstrumentInfo instrument, Consumer<MarketMessageInfo> l2consumer,
                          EpochClock clock, Log logger, int maxSnapshotDepth, boolean validateFeed, L3L2ConverterPools sharedConverterPool) {
        this(sourceId, instrument.getSymbol(), instrument.getInstrumentType(), l2consumer, clock, logger, maxSnapshotDepth, validateFeed, sharedConverterPool);
    }

    public L3FeedEmitter (@Alphanumeric long sourceId, String symbol, lansaren.ember.message.smd.InstrumentType type, Consumer<MarketMessageInfo> l2consumer,
                          EpochClock clock, Log logger, int maxSnapshotDepth, boolean validateFeed, L3L2ConverterPools sharedConverterPool) {
        LogProcessor logProcessor = new LogProcessorAdapter(logger);
        this.l2consumer = l2consumer;
        // A positive maxSnapshotDepth turns snapshot support on in the converter; zero or negative
        // turns it off.
        this.l3tol2 = new L3L2ConverterExchange(symbol, sourceId, maxSnapshotDepth > 0, maxSnapshotDepth, L3ReduceType.L2, sharedConverterPool);
        // Converted L2 output from sent packages reaches l2consumer through this listener.
        this.l3tol2.addOnEndTransformationListener(l2consumer);
        this.l3tol2.setLogger(logProcessor);

        if (validateFeed)
            validator = new DataValidator(symbol, logProcessor, Decimal64Utils.NaN, Decimal64Utils.NaN, true);

        PackageEntryPool objectPool = new PackageEntryPool(sourceId, 32);
        this.inserts = objectPool.inserts;
        this.updates = objectPool.updates;
        this.trades = objectPool.trades;

        this.clock = clock;
        // The logger is kept only when trace logging is enabled at construction, so flush can skip
        // formatting the package with a null check; enabling trace later has no effect here.
        this.logger = logger.isEnabled(LogLevel.TRACE) ? logger : null;

        this.instrumentType = TradingUtils.convert(type);
        packageHeader = new PackageHeader();
        packageHeader.setSymbol(symbol);
        packageHeader.setInstrumentType(instrumentType);
        packageHeader.setPackageType(PackageType.INCREMENTAL_UPDATE);
        packageHeader.setEntries(packageEntries);
        packageHeader.setSourceId(sourceId);
    }

    public void reset() {
        // Only the three entry kinds created by the record methods are ever added, so anything
        // that is neither an insert nor an update is treated as a trade.
        for (BaseEntryInfo entry : packageEntries){
            if (entry instanceof L3EntryNew)
                inserts.release((L3EntryNew) entry);
            else if (entry instanceof L3EntryUpdate)
                updates.release((L3EntryUpdate) entry);
            else
                trades.release((TradeEntry) entry);
        }

        // The list is cleared after releasing, so no entry stays reachable from the header once
        // its pool may hand it out again.
        packageEntries.clear();
        packageHeader.setTimeStampMs(Long.MIN_VALUE);
    }

    public int getNumberOfEntries() {
        return packageEntries.size();
    }


    public void flush() {
        // An empty package sends nothing and leaves the timestamp unchanged.
        if (!packageEntries.isEmpty()) {
            packageHeader.setTimeStampMs(clock.time());
            if (validator != null)
                validator.sendPackage(packageHeader);
            l3tol2.sendPackage(packageHeader);

            if (logger != null)
                logger.trace("L3>%s").with(packageHeader);

            // Entries go back to their pools only after both sends and the trace, so downstream
            // code must not keep them past this call.
            reset();
        }
    }

    public void recordTrade(Side aggressorSide, @Decimal long tradeQuantity, @Decimal long tradePrice,
                            CharSequence tradeId, CharSequence aggressorOrderId, CharSequence passiveOrderId) {
        TradeEntry trade = trades.borrow();
        trade.setPrice(tradePrice);
        trade.setSize(tradeQuantity);
        // Any side other than BUY is reported as a SELL aggressor.
        trade.setSide(aggressorSide == Side.BUY ? AggressorSide.BUY : AggressorSide.SELL);

        ((AsciiStringBuilder) trade.getMatchId()).clear().append(tradeId);
        // Example: a SELL aggressor with aggressor order A and passive order P stores buyer P and
        // seller A.
        if (trade.getSide() == AggressorSide.BUY) {
            ((AsciiStringBuilder) trade.getBuyerOrderId()).clear().append(aggressorOrderId);
            ((AsciiStringBuilder) trade.getSellerOrderId()).clear().append(passiveOrderId);
        } else {
            ((AsciiStringBuilder) trade.getBuyerOrderId()).clear().append(passiveOrderId);
            ((AsciiStringBuilder) trade.getSellerOrderId()).clear().append(aggressorOrderId);
        }

        packageEntries.add(trade);
    }

    public void recordEntryInsert(Side side, @Decimal long quantity, @Decimal long price, long quoteId) {
        L3EntryNew insert = inserts.borrow();
        insert.setPrice(price);
        insert.setSize(quantity);
        insert.setSide (side == Side.BUY ? QuoteSide.BID : QuoteSide.ASK);
        ((AsciiStringBuilder) insert.getQuoteId()).clear().append(quoteId);

        packageEntries.add(insert);
    }

    public void recordEntryUpdate(Side side, @Decimal long quantity, @Decimal long price, long quoteId) {
        L3EntryUpdate update = updates.borrow();
        update.setPrice(price);
        update.setSize(quantity);
        update.setSide(side == Side.BUY ? QuoteSide.BID : QuoteSide.ASK);
        update.setAction(QuoteUpdateAction.MODIFY);
        ((AsciiStringBuilder) update.getQuoteId()).clear().append(quoteId);

        packageEntries.add(update);
    }

    /**
     * A delete is an L3EntryUpdate taken from the update pool with action CANCEL; price and size
     * are still filled in from the arguments.
     */
    public void recordEntryDelete(Side side, @Decimal long quantity, @Decimal long price, long quoteId) {
        L3EntryUpdate delete = updates.borrow();
        delete.setPrice(price);
        delete.setSize(quantity);
        delete.setSide(side == Side.BUY ? QuoteSide.BID : QuoteSide.ASK);
        delete.setAction(QuoteUpdateAction.CANCEL);
        ((AsciiStringBuilder) delete.getQuoteId()).clear().append(quoteId);

        packageEntries.add(delete);
    }

    public void publishSnapshot(){
        // The snapshot comes from the converter's book, which has not seen entries recorded since
        // the last flush, and it goes directly to l2consumer rather than through the package flow.
        PackageHeader header = (PackageHeader) l3tol2.getL2Snapshot(PackageType.PERIODICAL_SNAPSHOT, packageHeader.getInstrumentType());
        header.setTimeStampMs(clock.time());
        l2consumer.accept(header);
    }
}
