/*
 * Answers smart-order-routing preview queries against market data kept in memory. Market messages
 * are routed by symbol to per-instrument data that holds each symbol's per-exchange order books,
 * and balance messages go to an optional balance processor. A preview validates the symbol and
 * computes bitmasks of exchanges to exclude. It then asks ExecutionPlanProcessor for a plan and
 * expands each plan entry into priced entries from that exchange's book, sorted best price first.
 * listExchanges and exchangeInfo report the LP configuration held by LiquidityProviderManager,
 * indexed the same way as the bitmasks.
 */
package lansaren.ember.algorithm.pack.sor.preview;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.service.AbstractService;
import lansaren.anvil.service.ServiceWorkerAware;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.OpenHelper;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.algorithm.pack.sor.ExecutionPlan;
import lansaren.ember.algorithm.pack.sor.ExecutionPlanEntry;
import lansaren.ember.algorithm.pack.sor.ExecutionPlanProcessor;
import lansaren.ember.algorithm.pack.sor.LiquidityProviderInfo;
import lansaren.ember.algorithm.pack.sor.LiquidityProviderManager;
import lansaren.ember.algorithm.pack.sor.SORExchangeInfo;
import lansaren.ember.algorithm.pack.sor.SORInstrumentData;
import lansaren.ember.algorithm.pack.sor.SORPerExchangeAlgoInstrumentData;
import lansaren.ember.algorithm.pack.sor.balance.BalanceProcessor;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.MarketMessageHandler;
import lansaren.ember.algorithm.util.EligibleLPsInfo;
import lansaren.ember.service.algorithm.md.PerExchangeMarketDataProcessor;
import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.ember.service.price.api.CurrencyConversionService;
import lansaren.gflog.Log;
import lansaren.gflog.LogLevel;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook;
import lansaren.quoteflow.orderbook.interfaces.FullBook;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.securitymaster.InstrumentMetadataProvider;
import lansaren.timebase.api.messages.QuoteSide;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rtmath.containers.generated.DecimalLongDecimalLongPair;

public final class SORPreviewServiceImpl
        extends AbstractService implements SORPreviewService, ServiceWorkerAware {
    private static final Log LOG = SORPreviewService.LOG;

    private final boolean                           allowOrderTransformation;
    private final ExecutionPlanProcessor            executionPlanProcessor;
    private final LiquidityProviderManager           liquidityProviderManager;
    private final ExchangeFeesProvider              exchangeFeesProvider;
    /**
     * Source of per-preview ids; it starts at 0, so the first preview gets id "1".
     */
    private long fakeOrderIdSequence;
    private final BalanceProcessor                  balanceProcessor;
    /**
     * Method references are stored once, so the getters below return the same handler instance on
     * every call.
     */
    private final MarketMessageHandler marketMessageHandler = this::onMarketMessage;
    private final MarketMessageHandler balanceMessageHandler = this::onBalanceMessage;
    /**
     * Per-symbol instrument state looked up by every query; each SORInstrumentData exposes the
     * symbol's order book with one book per exchange and its per-exchange instrument data.
     */
    private final PerExchangeMarketDataProcessor<SORPerExchangeAlgoInstrumentData, SORInstrumentData> instrumentDatas;


    public SORPreviewServiceImpl(String serviceName,
                                 InstrumentMetadataProvider securityMasterService,
                                 InstrumentSnapshot instrumentsSnapshot,
                                 ExchangeFeesProvider exchangeFeesProvider,
                                 String prioritizedExchanges,
                                 List<SORExchangeInfo> exchangeInfos,
                                 List<String> subscriptionSymbols,
                                 boolean enableBalanceProcessor,
                                 Duration stateMarketDataTimeout,
                                 boolean allowOrderTransformation,
                                 CurrencyConversionService conversionService) {
        // The service id is the alphanumeric encoding of the service name.
        super(AlphanumericCodec.encode(serviceName), serviceName);
        this.liquidityProviderManager = new LiquidityProviderManager(exchangeInfos, prioritizedExchanges);
        // Each SORInstrumentData is created through this factory and shares the one
        // LiquidityProviderManager, so instrument data and this class read exchange indexes from
        // the same manager.
        this.instrumentDatas = new PerExchangeMarketDataProcessor<>(
                null,
                64,
                (symbol, instrumentType) -> new SORInstrumentData(symbol, instrumentType, this.liquidityProviderManager),
                null);
        // Receives the manager's index-to-exchange-ID table and the stale market data timeout
        // converted to milliseconds.
        this.executionPlanProcessor = new ExecutionPlanProcessor(
                liquidityProviderManager.getExchangeIdByExchangeIndex(),
                stateMarketDataTimeout.toMillis(),
                SystemEpochClock.INSTANCE,
                LOG,
                conversionService);
        this.allowOrderTransformation = allowOrderTransformation;
        this.exchangeFeesProvider = exchangeFeesProvider;
        // Instruments from the snapshot are fed to the processor before initializeSymbols sets up
        // symbols for the configured exchanges, fees and subscription list.
        instrumentsSnapshot.forEach(instrumentDatas);
        instrumentDatas.initializeSymbols(liquidityProviderManager.getExchangeInfos(), securityMasterService, exchangeFeesProvider, subscriptionSymbols, true);
        // Null when disabled; onBalanceMessage then drops balance messages, and buildPlan is
        // handed null.
        balanceProcessor = enableBalanceProcessor ? new BalanceProcessor(LOG) : null;
    }

    /**
     * Opening and closing affect only the fees provider.
     */
    public void open() {
        OpenHelper.open(exchangeFeesProvider);
    }

    @Override
    public void close() {
        CloseHelper.close(exchangeFeesProvider);
    }

    MarketMessageHandler getMarketMessageHandler() {
        return marketMessageHandler;
    }

    MarketMessageHandler getBalanceMessageHandler() {
        return balanceMessageHandler;
    }

    /**
     * The exception fills the message placeholder.
     */
    public void onException(Throwable e) {
        LOG.error("Error in SOR Preview Service: %s").with(e);
    }

    /**
     * Messages without a symbol, or for a symbol with no instrument data, are dropped; others
     * update that instrument's data and book.
     */
    private void onMarketMessage(InstrumentMessage message) {
        if (message.getSymbol() != null) {
            SORInstrumentData instrumentData = instrumentDatas.get(message.getSymbol());
            if (instrumentData != null) {
                instrumentData.onMarketMessage(message);
            }
        }
    }

    private void onBalanceMessage(InstrumentMessage message) {
        if (balanceProcessor != null) {
            balanceProcessor.accept(message);
        }
    }

    @Override
    @Alphanumeric
    public long[] listExchanges() {
        // Entry i is the exchange ID of the LP at index i, so array order matches the exchange
        // indexes used in the bitmasks.
        int cnt = liquidityProviderManager.getLPCount();
        long[] result = new long[cnt];
        for (int i = 0; i < cnt; i++) {
            LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByIndex(i);
            result[i] = lpInfo.getExchangeId();
        }

        return result;
    }

    @Override
    public SORPreviewLPInfo[] exchangeInfo(String symbol) {
        // An unknown symbol gives an empty array, not null; an LP is listed only if it has
        // per-exchange data for the symbol, in LP index order.
        List<SORPreviewLPInfo> result = new ArrayList<>();
        SORInstrumentData instrument = instrumentDatas.get(symbol);
        if (instrument != null) {
            for (int i = 0; i < liquidityProviderManager.getLPCount(); i++) {
                LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByIndex(i);
                long exchangeId = lpInfo.getExchangeId();
                SORPerExchangeAlgoInstrumentData perExchangeInstrument = instrument.getPerExchangeInstrument(exchangeId);
                if (perExchangeInstrument != null) {
                    result.add(new SORPreviewLPInfo(exchangeId, perExchangeInstrument));
                }
            }
        }
        return result.toArray(new SORPreviewLPInfo[0]);
    }

    @Override
    public ExecutionPlan preview(SORPreviewRequest request) {
        // Throws instead of returning a plan for an empty symbol, a symbol without instrument
        // data, or a non-FX instrument.
        return buildSORPreview(
                request.side, request.quantity, request.symbol,
                request.limitPrice, request.timeInForce,
                request.eligibleLPs, request.reportIndividualExecutions);
    }

    private ExecutionPlan buildSORPreview(
            Side side,
            @Decimal long quantity,
            String symbol,
            @Decimal long limitPrice,
            TimeInForce timeInForce,
            EligibleLPsInfo eligibleLPs,
            boolean reportIndividualExecutions) {
        // These checks run before the id counter advances, so rejected symbols consume no id.
        if (CharSequenceUtil.isEmptyOrNull(symbol))
            throw new IllegalArgumentException("Missing Symbol");

        SORInstrumentData instrumentData = instrumentDatas.get(symbol);
        if (instrumentData == null)
            throw new IllegalStateException("No market data for " + symbol);

        LOG.info("SOR Preview %s %s %s @ %s %s (LPs:%s)")
                .with(side)
                .withDecimal64(quantity)
                .with(symbol)
                .withDecimal64(limitPrice)
                .with(timeInForce)
                .with(eligibleLPs);

        // A new id per call, used to tag log lines and passed to the plan.
        String fakeOrderId = Long.toString(++fakeOrderIdSequence);

        // Each mask holds one bit per exchange index (1L << index), so indexes are expected in
        // 0..63; a set bit marks that exchange for exclusion.
        long staleMarketDataBitmask = executionPlanProcessor.getStaleExchangeDataBitmask(instrumentData);

        final long missingSecurityMetadataBitmask = calcMissingSecurityMetadataBitmask(instrumentData, fakeOrderId);
        // A NaN limit price selects MARKET and any other value LIMIT, and each exchange is then
        // checked for that order type with the given time in force.
        final long incompatibleOrderTypeBitmask =
                calcIncompatibleOrderTypeBitmask(instrumentData, fakeOrderId,
                        Decimal64Utils.isNaN(limitPrice) ? OrderType.MARKET : OrderType.LIMIT,
                        timeInForce);

        long missingMarketDataBitmask = calcMissingMarketDataBitmask(instrumentData.getOrderBook());

        // getBalancingCurrency is evaluated as an argument before buildPlan runs, so a non-FX
        // instrument throws before any plan is built.
        ExecutionPlan plan = executionPlanProcessor.buildPlan(
                instrumentData.getOrderBook(),
                liquidityProviderManager,
                balanceProcessor,
                instrumentData,
                eligibleLPs,
                missingSecurityMetadataBitmask,
                incompatibleOrderTypeBitmask,
                0,
                missingMarketDataBitmask,
                staleMarketDataBitmask,
                fakeOrderId,
                quantity,
                limitPrice,
                side,
                true,
                getBalancingCurrency(side, symbol));

        // Enrichment reads the same order book object that the masks were computed from.
        return enrich(instrumentData, side, limitPrice, plan, instrumentData.getOrderBook(), reportIndividualExecutions);
    }

    private ExecutionPlan enrich(SORInstrumentData instrument, Side side, @Decimal long limitPrice, ExecutionPlan plan, FullOrderBook fullBook, boolean reportIndividualExecutions) {
        List<ExecutionPlanEntry> result = new ArrayList<>();
        // An entry whose exchange has no book in the full book is logged and dropped, so the
        // result can cover fewer exchanges than the plan.
        for (ExecutionPlanEntry entry : plan.getEntries()) {
            long exchangeId = entry.getExchangeId();
            ExchangeOrderBook exchangeBook = fullBook.getExchange(exchangeId);
            if (exchangeBook != null) {
                appendEnrichedPlan(instrument, side, limitPrice, entry, exchangeBook, result, reportIndividualExecutions);

            } else {
                LOG.error("Can't find book of exchange %s that is a part of execution plan")
                        .withAlphanumeric(exchangeId);
            }
        }
        // BUY sorts by ascending price and any other side by descending price, so the best price
        // for the side comes first; buy entries at 101, 99, 100 come out as 99, 100, 101.
        result.sort((e1, e2) -> side == Side.BUY ? Decimal64Utils.compareTo(e1.getPrice(), e2.getPrice()) :
                Decimal64Utils.compareTo(e2.getPrice(), e1.getPrice()));
        // The returned plan combines the original plan with the enriched entries.
        return new ExecutionPlan(plan, result);
    }


    private void appendEnrichedPlan(SORInstrumentData instrument,
                                    Side side,
                                    @Decimal long limitPrice,
                                    ExecutionPlanEntry entry,
                                    ExchangeOrderBook exchangeBook,
                                    List<ExecutionPlanEntry> result,
                                    boolean reportIndividualExecutions) {

        LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByIndex(entry.getExchangeIndex());
        assert lpInfo != null;

        // The instrument's taker commission for this exchange is applied to every entry produced
        // below.
        long commission = instrument.getTakerCommission(exchangeBook.getExchangeId());

        // Only the quantity the plan assigned to this exchange is filled against its book.
        long remainingQuantity = entry.getQuantity();

        if (reportIndividualExecutions) {
            // A buy fills against ask levels and a sell against bid levels, starting at index 0.
            OrderBookList<OrderBookLevel> levels = side == Side.BUY ? exchangeBook.getAllAskLevels() : exchangeBook.getAllBidLevels();
            // The walk stops when the levels run out or the remaining quantity is no longer
            // positive.
            for (int i = 0; i < levels.size() && Decimal64Utils.isPositive(remainingQuantity); i++) {
                OrderBookLevel level = levels.getObjectAt(i);
                long levelPrice = level.getPrice();
                // When limitPrice is not the Decimal64 null value, the first level beyond it ends
                // the walk; a BUY limited at 100 against asks 99, 100, 101 takes 99 and 100 and
                // stops at 101.
                if (!Decimal64Utils.isNull(limitPrice) &&
                        (side == Side.BUY ? Decimal64Utils.isGreater(levelPrice, limitPrice) :
                                Decimal64Utils.isLess(levelPrice, limitPrice))) {
                    break;
                }

                // Each entry takes the lesser of what remains and the level size: with 5 remaining
                // and levels 3@99 and 4@100, the entries are 3@99 and then 2@100.
                long qty = Decimal64Utils.min(remainingQuantity, level.getSize());
                ExecutionPlanEntry e = new ExecutionPlanEntry();
                e.setPrice(levelPrice);
                e.setQuantity(qty);
                e.setExchangeId(entry.getExchangeId());
                e.setExchangeIndex(entry.getExchangeIndex());
                e.setDestinationId(entry.getDestinationId());
                // Commission is quantity times price times the commission value; 2 @ 100 with
                // 0.001 gives 0.2.
                e.setCommission(Decimal64Utils.multiply(qty, levelPrice, commission));
                result.add(e);

                // The whole level size is subtracted, so in the example above remaining goes 5, 2,
                // then -2, and a non-positive remainder ends the loop.
                remainingQuantity = Decimal64Utils.subtract(remainingQuantity, level.getSize());
            }
        } else {
            // Without individual executions one aggregate entry is made; the pair's first value
            // divided by its second gives the price, so first acts as total notional and second as
            // filled volume, e.g. 500 / 5 = 100.
            DecimalLongDecimalLongPair pair = exchangeBook.getMoneyForVolume(remainingQuantity, side == Side.BUY ? QuoteSide.ASK : QuoteSide.BID, new DecimalLongDecimalLongPair());
            // No entry is made when nothing fills, which also keeps the division off a zero
            // volume.
            if (Decimal64Utils.isPositive(pair.getSecond())) {
                ExecutionPlanEntry e = new ExecutionPlanEntry();
                e.setQuantity(pair.getSecond());
                e.setPrice(Decimal64Utils.divide(pair.getFirst(), pair.getSecond()));
                e.setExchangeId(entry.getExchangeId());
                e.setExchangeIndex(entry.getExchangeIndex());
                e.setDestinationId(entry.getDestinationId());
                // Commission is computed on total notional: 500 × 0.001 = 0.5.
                e.setCommission(Decimal64Utils.multiply(pair.getFirst(), commission));
                result.add(e);

            }
        }
    }


    @Alphanumeric
    private long getBalancingCurrency(Side side, CharSequence symbol) {
        SORInstrumentData instrumentInfo = getInstrument(symbol);
        if (instrumentInfo != null) {
            // Only FX instruments are accepted: a buy balances in the term currency and any other
            // side in the base currency; non-FX or unknown symbols throw.
            if (instrumentInfo.getInstrumentType() == InstrumentType.FX) {
                if (side == Side.BUY) {
                    return instrumentInfo.getTermCurrency();
                } else {
                    return instrumentInfo.getBaseCurrency();
                }
            } else {
                throw new IllegalArgumentException("Non FX/Crypto instrument " + symbol);
            }
        } else {
            throw new IllegalArgumentException("No Security Metadata for " + symbol);
        }
    }

    private SORInstrumentData getInstrument(CharSequence symbol) {
        return instrumentDatas.get(symbol);
    }

    /**
     * Sets a bit for each LP index that has no exchange book in the full book.
     */
    private long calcMissingMarketDataBitmask(FullBook fullBook) {

        long result = 0;
        for (int i = 0; i < fullBook.size(); i++) {
            long exchangeId = fullBook.get(i).getExchangeId();
            LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByExchangeId(exchangeId);
            if (lpInfo != null) {
                // Exchanges in the book with no LP configuration have no index and add no bit.
                result |= 1L << lpInfo.getExchangeIndex();
            }
        }

        // The complement also sets every bit above the LP count: with LPs 0..2 and books for 0 and
        // 2, result is 0b101 and the return has bit 1 and all bits from 3 upward set.
        return ~result;
    }

    /**
     * Marks configured exchanges that have a book for this instrument but no per-exchange
     * instrument data; exchanges in the book without LP configuration are only logged, since they
     * have no index to mark.
     */
    private long calcMissingSecurityMetadataBitmask(SORInstrumentData instrument, CharSequence orderId) {

        long result = 0;

        FullBook fullBook = instrument.getOrderBook();
        for (int i = 0; i < fullBook.size(); i++) {
            long exchangeId = fullBook.get(i).getExchangeId();
            LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByExchangeId(exchangeId);
            if (lpInfo != null) {

                SORPerExchangeAlgoInstrumentData tickerInfo = instrument.getPerExchangeInstrument(exchangeId);
                if (tickerInfo == null) {
                    result |= 1L << lpInfo.getExchangeIndex();

                    // The level check skips building the log entry when INFO is disabled.
                    if (LOG.isEnabled(LogLevel.INFO))
                        LOG.info("[%s] Excluding exchange %s - Missing instrument metadata for %s")
                                .with(orderId)
                                .withAlphanumeric(exchangeId)
                                .with(fullBook.getSymbol());
                }
            } else {
                if (LOG.isEnabled(LogLevel.INFO))
                    LOG.info("[%s] Excluding exchange %s - Missing SOR constraints for this exchange")
                            .with(orderId)
                            .withAlphanumeric(exchangeId);
            }
        }
        return result;
    }

    /**
     * Marks configured exchanges with metadata that cannot take the order type and time in force,
     * either directly or, when transformation is allowed, for execution.
     */
    private long calcIncompatibleOrderTypeBitmask(SORInstrumentData instrument, CharSequence orderId, OrderType orderType, TimeInForce timeInForce) {

        long result = 0;

        FullBook fullBook = instrument.getOrderBook();
        for (int i = 0; i < fullBook.size(); i++) {
            long exchangeId = fullBook.get(i).getExchangeId();
            LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByExchangeId(exchangeId);
            if (lpInfo != null) {
                SORPerExchangeAlgoInstrumentData tickerInfo = instrument.getPerExchangeInstrument(exchangeId);
                if (tickerInfo == null) {
                    continue;   //this will be excluded by calcMissingSecurityMetadataBitmask
                }
                // Worked cases: directly supported keeps the exchange; unsupported directly but
                // supported for execution with transformation allowed also keeps it; the same with
                // transformation disallowed excludes it.
                if (!lpInfo.isOrderSupported(orderType, timeInForce) &&
                        (!allowOrderTransformation || !lpInfo.isSupportForExecution(orderType, timeInForce))
                ) {
                    result |= 1L << lpInfo.getExchangeIndex();
                    if (LOG.isEnabled(LogLevel.INFO))
                        LOG.info("[%s] Excluding exchange %s - OrderType or TIF are not compatible")
                                .with(orderId)
                                .with(lpInfo.getExchangeName());
                }
            }
        }

        return result;
    }

}
