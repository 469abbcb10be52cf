/*
 * Builds a smart order routing execution plan that splits an order's quantity across exchanges,
 * using the order book, per-exchange instrument data and optional balance limits. The entry
 * overloads take values from an SOROrder and pass them to the main buildPlan. That method turns
 * problem bitmasks into recorded exchange problems and an exclusion mask, then builds a
 * commission-adjusted, sorted list of quotes. It fills aggressively against those quotes and,
 * unless a limit order is aggressive-only, spreads any leftover as passive quantity. Quote
 * wrappers come from a pool and are held in a reused list, and one ExecutionPlan instance is
 * cleared and returned by every call, so a caller must finish with a plan before the next
 * buildPlan on the same processor.
 */
package lansaren.ember.algorithm.pack.sor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.ObjectPool;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.algorithm.pack.sor.balance.BalanceProcessor;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.algorithm.util.EligibleLPsInfo;
import lansaren.ember.service.price.api.CurrencyConversionService;
import lansaren.ember.service.price.api.CurrencyRate;
import lansaren.gflog.Log;
import lansaren.gflog.LogEntry;
import lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook;
import lansaren.quoteflow.orderbook.interfaces.FullBook;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.QuoteSide;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Create order execution plan
 **/
public class ExecutionPlanProcessor {

    /**
     * Age in milliseconds after which an exchange's market data counts as stale; subtracted from
     * the clock in getStaleExchangeDataBitmask.
     */
    @Timestamp
    private final long stateMarketDataTimeoutMillis;

    private final EpochClock clock;
    private final Log logger;
    /**
     * Used only by convertCurrency, when a min notional value is set in a currency other than the
     * instrument's term currency.
     */
    private final CurrencyConversionService conversionService;

    /**
     * Pool of quote wrappers that pair a book quote with its commission-adjusted price;
     * populateAdjustedOrderBook borrows from it, and buildPlan returns every borrowed wrapper at
     * the start and end of each call.
     */
    private final ObjectPool<OrderBookQuoteWithCommission> quoteWithCommissionObjectPool =
        new ObjectPool<>(128, OrderBookQuoteWithCommission::new);

    /**
     * Scratch list of the borrowed wrappers for the current buildPlan call, sorted best-first for
     * the order side before the aggressive walk.
     */
    private final ArrayList<OrderBookQuoteWithCommission> quotesWithCommission = new ArrayList<>(128);

    /**
     * Scratch buffer for the account of the exchange being handled; it is cleared and refilled
     * before each add or balance query, so its content is valid only for that step.
     */
    private final AsciiStringBuilder exchangeAccount = new AsciiStringBuilder();

    /**
     * The single plan this processor fills; buildPlan clears it and then returns this same object.
     */
    private final ExecutionPlan executionPlan;

    /**
     * Text such as "2 @ 100.5 EXA; 1 @ 100.6 EXB Residual amount: 3" that lists the quotes taken
     * in the aggressive pass; it is written to the debug log and cleared at the end of each call.
     */
    private final AsciiStringBuilder marketDiagnosticSnapshot = new AsciiStringBuilder(128);

    public ExecutionPlanProcessor(@Alphanumeric long[] exchangeIdByExchangeIndex, @Timestamp long stateMarketDataTimeoutMillis,
                                  EpochClock clock, Log logger, CurrencyConversionService conversionService) {
        this.logger = logger;
        this.clock = clock;
        this.conversionService = conversionService;
        this.stateMarketDataTimeoutMillis = stateMarketDataTimeoutMillis;

        // Pool of plan entries handed to ExecutionPlan, so building a plan reuses entry objects
        // rather than allocating new ones.
        ObjectPool<ExecutionPlanEntry> objectPool = new ObjectPool<>(16, ExecutionPlanEntry::new);
        this.executionPlan  = new ExecutionPlan(exchangeIdByExchangeIndex, objectPool);
    }

    /**
     * Returns one bit per supported eligible exchange, at the index the manager gives it; a null
     * or empty list returns -1 (all bits set), which means that no exchange is excluded by the
     * user. Names that fail to encode or map to no exchange index are logged and left out of the
     * mask.
     */
    public long getEligibleLPsBitmask(LiquidityProviderManager lpManager, EligibleLPsInfo eligibleLPs) {
        if (eligibleLPs == null || eligibleLPs.isEmpty()) {
            return -1;
        }

        long exchangeBitmask = 0;

        Iterator<EligibleLPsInfo.EligibleLP> eligibleLPsIterator = eligibleLPs.iterator();
        while (eligibleLPsIterator.hasNext()) {
            EligibleLPsInfo.EligibleLP eligibleLP = eligibleLPsIterator.next();
            long exchangeId = AlphanumericCodec.encode(eligibleLP.getExchangeName());
            // Long.MIN_VALUE is what the code treats as a name the codec could not encode.
            if (exchangeId != Long.MIN_VALUE) {
                int exchangeIndex = lpManager.getExchangeIndex(exchangeId);
                if (exchangeIndex != -1) {
                    // For example, exchange index 3 sets bit 8 (1L << 3).
                    exchangeBitmask |= (1L << exchangeIndex);
                } else {
                    logger.warn("SOR is ignoring unsupported exchange \"%s\"").with(eligibleLP.getExchangeName());
                }
            } else {
                logger.warn("SOR is ignoring bad exchange name \"%s\"").with(eligibleLP.getExchangeName());
            }
        }

        return exchangeBitmask;
    }

    /**
     * Collects information from {@param orderBook} and builds order execution plan
     * @param orderBook - order book of instrument (contains orders from liquidity providers)
     * @param balanceProcessor - object which used for balance checking procedure (can be <code>null</code>)
     * @param order - order
     * @return execution plan
     */
    @Nonnull
    ExecutionPlan buildPlan(FullBook orderBook,
                            LiquidityProviderManager liquidityProviderManager,
                            BalanceProcessor balanceProcessor,
                            SOROrder order) {

        // Children already working reduce what is left to route: 10 remaining with 4 in active
        // children gives 6, and if the children hold 12 the result is clamped to 0 rather than
        // going negative.
        @Decimal long remainingQuantity = order.getMaxRemainingQuantity();
        if (order.hasActiveChildren()) {
            remainingQuantity = Decimal64Utils.max(Decimal64Utils.ZERO,
                Decimal64Utils.subtract(remainingQuantity, order.getMaxRemainingChildrenQuantity()));
        }

        return buildPlan(
            orderBook, liquidityProviderManager, balanceProcessor, order, remainingQuantity);
    }

    @Nonnull
    ExecutionPlan buildPlan(FullBook orderBook,
                                   LiquidityProviderManager liquidityProviderManager,
                                   BalanceProcessor balanceProcessor,
                                   SOROrder order,
                                   @Decimal long quantity) {
        // Stale data is worked out against the current clock on each call, whereas the other masks
        // are read from the order.
        long staleExchangesBitmask = getStaleExchangeDataBitmask(order.getInstrumentData());

        return buildPlan(
            orderBook,
            liquidityProviderManager,
            balanceProcessor,
            order.getInstrumentData(),
            order.getEligibleLPs(),
            order.getMissingExchangeSymbolBitmask(),
            order.getIncompatibleTimeInForceBitmask(),
            order.getExchangeRejectionBitmask(),
            order.getNoMarketDataBitmask(),
            staleExchangesBitmask,
            order.getOrderId(),
            quantity,
            order.getOrderType() == OrderType.LIMIT ? order.getLastOrder().getLimitPrice() : Decimal64Utils.NULL,
            order.getSide(),
            order.getCurrentParameters().isAggressiveOrdersOnly(),
            order.getCurrencyForBalancingL()
        );
    }

    /**
     * Collects information from {@param orderBook} and builds order execution plan.
     *
     * @param orderBook contains orders from liquidity providers
     * @param balanceProcessor used for balance checking procedure
     * @return execution plan
     */
    @Nonnull
    public ExecutionPlan buildPlan(FullBook orderBook,
                                   LiquidityProviderManager liquidityProviderManager,
                                   BalanceProcessor balanceProcessor,
                                   SORInstrumentData instrument,
                                   EligibleLPsInfo eligibleLPs,
                                   long missingSymbolMetadataExchangeBitmask,
                                   long incompatibleOrderTypeExchangeBitmask,
                                   long recentRejectExchangeBitmask,
                                   long noMarketDataExchangeBitmask,
                                   long staleMarketDataExchangeBitmask,
                                   CharSequence orderId,
                                   @Decimal long orderQuantity,
                                   @Decimal long orderLimitPrice,
                                   Side side,
                                   boolean aggressiveOrdersOnly,
                                   @Alphanumeric long currencyForBalancingL) {

        // The eligibility mask is inverted below, so the -1 returned for "no restriction" becomes
        // an exclusion mask of 0.
        long eligibleLPsBitmask = getEligibleLPsBitmask(liquidityProviderManager, eligibleLPs);

        long excludedByUserExchangeBitmask = ~eligibleLPsBitmask;

        // Returns any wrappers left from an earlier call and resets the plan and diagnostics, so
        // nothing from a previous order carries over.
        quoteWithCommissionObjectPool.releaseAndClean(quotesWithCommission);
        executionPlan.clear();
        marketDiagnosticSnapshot.clear();

        @Decimal long remainingSize = orderQuantity;
        // Callers must pass a positive quantity; the walk below stops as soon as the remainder is
        // not positive.
        assert Decimal64Utils.isPositive(remainingSize);

        // Each mask is recorded under its own problem type so an empty plan can later be explained
        // in the diagnostic log.
        executionPlan.recordExchangeProblems(excludedByUserExchangeBitmask, ExchangeProblemType.ExcludedByUser);
        executionPlan.recordExchangeProblems(missingSymbolMetadataExchangeBitmask, ExchangeProblemType.UndefinedSymbol);
        executionPlan.recordExchangeProblems(incompatibleOrderTypeExchangeBitmask, ExchangeProblemType.OrderTypeUnsupportedByExchange);
        executionPlan.recordExchangeProblems(recentRejectExchangeBitmask, ExchangeProblemType.RecentOrderRejection);
        executionPlan.recordExchangeProblems(noMarketDataExchangeBitmask, ExchangeProblemType.NoMarketData);
        executionPlan.recordExchangeProblems(staleMarketDataExchangeBitmask, ExchangeProblemType.StaleMarketData);

        // NoMarketData is recorded as a problem but is not OR-ed into this exclusion mask, so its
        // exchanges still reach the quote and passive passes.
        long excludedExchanges = excludedByUserExchangeBitmask | missingSymbolMetadataExchangeBitmask |
            incompatibleOrderTypeExchangeBitmask | recentRejectExchangeBitmask | staleMarketDataExchangeBitmask;

        // Fills quotesWithCommission with the opposite side's quotes from exchanges that are known
        // and not excluded, each priced with taker commission.
        populateAdjustedOrderBook(orderBook, instrument, liquidityProviderManager, excludedExchanges, side);

        // A buy takes asks and a sell takes bids; the walk below follows the order set by the
        // liquidity provider manager's sort.
        if (side == Side.BUY) {
            liquidityProviderManager.sortAsks(quotesWithCommission);
        } else {
            liquidityProviderManager.sortBids(quotesWithCommission);
        }

        // NaN covers the NULL passed for non-limit orders, so only a real limit price turns on the
        // price test.
        boolean isLimitOrder = !Decimal64Utils.isNaN(orderLimitPrice);

        int cnt = quotesWithCommission.size();
        for (int i = 0; i < cnt; i++) {
            final OrderBookQuoteWithCommission quoteWithCommission = quotesWithCommission.get(i);

            // Stops once the order is covered; later quotes are not read.
            if (Decimal64Utils.isNonPositive(remainingSize)) {
                break;
            }

            // The limit test uses the raw quote price, not the commission-adjusted one used for
            // sorting: a buy with limit 100 takes a 100 ask but skips a 100.5 ask, and a sell with
            // limit 100 skips a 99.5 bid.
            if (!isLimitOrder || (side == Side.BUY ?
                !Decimal64Utils.isLess(orderLimitPrice, quoteWithCommission.getQuotePriceWithoutCommission()) :
                !Decimal64Utils.isGreater(orderLimitPrice, quoteWithCommission.getQuotePriceWithoutCommission()))) {

                final long quoteExchangeId = quoteWithCommission.getExchangeId();

                final LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByExchangeId(quoteExchangeId);
                // Quotes here came only from exchanges the manager knows, since
                // populateAdjustedOrderBook drops quotes with no provider.
                assert lpInfo != null;

                final int exchangeIndex = lpInfo.getExchangeIndex();
                final long exchangeId = lpInfo.getExchangeId();

                // The account, and below the connector name, come from the user's eligible-LP
                // entry for this exchange; with no entry the account stays empty and the
                // destination is null.
                EligibleLPsInfo.EligibleLP eligibleLP = eligibleLPs == null ? null : eligibleLPs.getEligibleLP(lpInfo.getExchangeName());
                exchangeAccount.clear();
                if (eligibleLP != null) {
                    eligibleLP.getAccountID(exchangeAccount);
                }

                // Takes back any quantity parked for this exchange when an earlier quote from it
                // failed the minimum size, so it can be combined with this quote to reach the
                // minimum.
                @Decimal long parkedQuantity = executionPlan.clearUnusedQuantity(exchangeIndex);
                @Decimal long futureOrderQuantity = Decimal64Utils.add(quoteWithCommission.getSize(), parkedQuantity);
                // Example: quote size 3 plus 2 parked gives 5, capped at the 4 still needed, so 4
                // is tried.
                futureOrderQuantity = Decimal64Utils.min(futureOrderQuantity, remainingSize);

                if (balanceProcessor != null && lpInfo.isBalanceCheckingEnabled()) {
                    // Once an exchange has been flagged as short of balance, its later quotes are
                    // skipped without another balance query.
                    if (executionPlan.checkExchangeProblem(exchangeIndex, ExchangeProblemType.NotEnoughBalance)) {
                        continue;
                    }
                    // Quantity already planned on this exchange is passed in, so the balance check
                    // covers all of this exchange's planned quantity and not only this quote.
                    @Decimal long usedLiquidity = executionPlan.getQuantity(quoteExchangeId, Decimal64Utils.ZERO);
                    futureOrderQuantity = balanceProcessor.getAvailableBalance(orderBook, orderLimitPrice, side,
                        currencyForBalancingL, quoteExchangeId, exchangeAccount, usedLiquidity, futureOrderQuantity);

                    if (Decimal64Utils.isLessOrEqual(futureOrderQuantity, Decimal64Utils.ZERO)) {
                        executionPlan.recordExchangeProblem(exchangeIndex, ExchangeProblemType.NotEnoughBalance);
                        continue;
                    } else {
                        // Rounding to the exchange's size step happens after the balance cap so
                        // the result never exceeds what the balance allows; a result rounded down
                        // to zero is skipped without recording a problem.
                        futureOrderQuantity = roundDownQuantity(instrument, futureOrderQuantity, exchangeId);
                        if (Decimal64Utils.isLessOrEqual(futureOrderQuantity, Decimal64Utils.ZERO)) {
                            continue;
                        }
                    }
                } else {
                    // Without a balance check the quantity is only rounded to the exchange's size
                    // step, for example 1.237 with a step of 0.01 becomes 1.23.
                    futureOrderQuantity = roundDownQuantity(instrument, futureOrderQuantity, exchangeId);
                }

                if (!isValidOrderSize(futureOrderQuantity, instrument, orderBook, quoteExchangeId, side, isLimitOrder)) {
                    // The quantity parked below comes back through clearUnusedQuantity when this
                    // exchange's next quote is handled.
                    executionPlan.recordExchangeProblem(exchangeIndex, ExchangeProblemType.MinOrderSize);

                    // We leave opportunity for other exchanges that can have less lot size than this exchange by adding
                    // the full available size from this exchange to the 'unused' quantity.
                    executionPlan.addUnusedQuantity(exchangeIndex, Decimal64Utils.add(parkedQuantity, quoteWithCommission.getSize()));
                    continue;
                }

                CharSequence destination = eligibleLP == null ? null : eligibleLP.getConnectorName();
                // Adds this exchange's quantity to the plan together with the account and
                // connector of its eligible-LP entry.
                executionPlan.add(quoteExchangeId, exchangeIndex, futureOrderQuantity, exchangeAccount, destination);

                // update order quantity
                remainingSize = Decimal64Utils.subtract(remainingSize, futureOrderQuantity);
                assert Decimal64Utils.isNonNegative(remainingSize);

                // Quote for Diagnostics
                if (!marketDiagnosticSnapshot.isEmpty()) {
                    marketDiagnosticSnapshot.append("; ");
                }

                marketDiagnosticSnapshot
                    .appendDecimal64(quoteWithCommission.getSize()).append(" @ ")
                    .appendDecimal64(quoteWithCommission.getQuotePriceWithoutCommission()).append(" ")
                    .appendAlphanumeric(quoteWithCommission.getExchangeId());
            }
        }

        // The residual is the quantity the aggressive pass could not place.
        marketDiagnosticSnapshot.append(" Residual amount: ").appendDecimal64(remainingSize);

        // Market orders always go on to the passive phase; limit orders do so unless they are
        // flagged aggressive-only.
        boolean tryPassivePhase = !isLimitOrder || !aggressiveOrdersOnly;

        if (tryPassivePhase && !Decimal64Utils.isZero(remainingSize)) {
            // Sum of recent passive trade sizes over the exchanges that can take passive orders;
            // it decides how the leftover is split.
            long totalAmountOfPassiveFills = calculateTotalAmountOfPassiveFills(liquidityProviderManager, instrument, side, excludedExchanges);

            // With no passive trade history anywhere, the leftover is split in proportion to what
            // each exchange already received in the aggressive pass; otherwise it is split by each
            // exchange's share of passive trading.
            if (Decimal64Utils.isZero(totalAmountOfPassiveFills)) {
                remainingSize = distributeRemainingPassiveQtyOverExistingPlan(
                    orderBook, instrument, liquidityProviderManager, balanceProcessor,
                    orderQuantity, orderLimitPrice, side, currencyForBalancingL, remainingSize);
            } else {
                remainingSize = distributeRemainingPassiveQtyBasedOnTurnover(
                    orderBook, instrument, liquidityProviderManager, balanceProcessor, eligibleLPs,
                    orderLimitPrice, side, currencyForBalancingL, remainingSize,
                    excludedExchanges, totalAmountOfPassiveFills, isLimitOrder);
            }

            // Whatever the first split could not place, after caps and rounding, goes to passive
            // entries already in the plan, or, if the plan is still empty, to the book's exchanges
            // in book order.
            if (!Decimal64Utils.isZero(remainingSize)) {
                if (!executionPlan.isEmpty()) {
                    distributeRemainingPassiveQtyOverExistingPlan(orderBook, instrument, liquidityProviderManager,
                        balanceProcessor, orderLimitPrice, side, currencyForBalancingL, remainingSize);
                } else {
                    distributeRemainingPassiveQtyAtRandom(orderBook, instrument, liquidityProviderManager,
                        balanceProcessor, eligibleLPs, orderLimitPrice, side, currencyForBalancingL, remainingSize,
                        excludedExchanges, isLimitOrder);
                }
            }
        }

        if (logger.isDebugEnabled()) {
            LogEntry logEntry = logger
                .debug().append("[").append(orderId).append("] ")
                .append("Current Market (adjusted aggressive prices only): ")
                .append(marketDiagnosticSnapshot);

            // An empty plan has no quotes worth showing, so the recorded exchange problems are
            // appended to explain why.
            if (executionPlan.isEmpty()) {
                logEntry = logEntry.append(" Diagnostic: ");
                executionPlan.logDiagnostic(logEntry);
            }

            logEntry.commit();
        }

        // Returns the wrappers to the pool right away; the returned plan does not refer to them.
        quoteWithCommissionObjectPool.releaseAndClean(quotesWithCommission);
        marketDiagnosticSnapshot.clear();

        return executionPlan;
    }

    /**
     * We will buy on the exchanges in the plan with the remaining passive quantity according to (increasing or decreasing)
     * the weight of the exchange in the plan
     *
     * @return still remaining unused size
     */
    private @Decimal long distributeRemainingPassiveQtyOverExistingPlan(
            FullBook orderBook,
            SORInstrumentData instrument,
            LiquidityProviderManager liquidityProviderManager,
            BalanceProcessor balanceProcessor,
            @Decimal long orderQuantity,
            @Decimal long orderLimitPrice,
            Side side,
            @Alphanumeric long currencyForBalancingL,
            @Decimal long remainingSize) {

        // Each share is worked out from the starting leftover, so entries later in the list are
        // not reduced by what earlier ones took, apart from the cap at the current remainder.
        long remainingSizeBeforeReallocation = remainingSize;

        // This difference is the quantity placed so far in the aggressive pass; if nothing was
        // placed there is nothing to weight by and the leftover is returned as it is.
        long quantityProportion = Decimal64Utils.subtract(orderQuantity, remainingSizeBeforeReallocation);
        if (Decimal64Utils.isNonZero(quantityProportion)) {
            List<ExecutionPlanEntry> planEntries = executionPlan.getEntries();
            for (int i = 0; i < planEntries.size() && !Decimal64Utils.isZero(remainingSize); i++) {
                ExecutionPlanEntry planEntry = planEntries.get(i);

                long exchangeId = planEntry.getExchangeId();
                CharSequence account = planEntry.getAccount();
                long quantity = planEntry.getQuantity();

                // TODO: Cache?
                LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByExchangeId(exchangeId);
                assert lpInfo != null;

                // Entries for aggressive-only exchanges, or where the limit price is more than
                // five ticks through the exchange's own best price on the order's side, get no
                // passive top-up.
                if (lpInfo.isAggressiveOrdersOnly()
                    || isLimitPriceOutOfToleranceLevel(orderBook, exchangeId, side, orderLimitPrice, instrument.getTickSize(exchangeId))) {
                    // This exchange not passive
                    continue;
                }

                // Share = entry quantity / placed quantity x leftover; for example an order of 10
                // with 4 left has 6 placed, so an entry of 3 gets 3 / 6 x 4 = 2.
                @Decimal long exchangePassiveAmount = Decimal64Utils.multiply(
                        Decimal64Utils.divide(quantity, quantityProportion), remainingSizeBeforeReallocation);
                // adjust quantity if we have more orders than passive quantity left
                exchangePassiveAmount = Decimal64Utils.min(exchangePassiveAmount, remainingSize);

                if (balanceProcessor != null && lpInfo.isBalanceCheckingEnabled()) {
                    if (executionPlan.checkExchangeProblem(lpInfo.getExchangeIndex(), ExchangeProblemType.NotEnoughBalance)) {
                        continue;
                    }

                    // The balance query uses the account stored on the plan entry, and the entry's
                    // current quantity as the liquidity already used.
                    exchangeAccount.clear().append(account);
                    exchangePassiveAmount = balanceProcessor.getAvailableBalance(orderBook, orderLimitPrice, side,
                        currencyForBalancingL, exchangeId, exchangeAccount, quantity, exchangePassiveAmount);
                    exchangePassiveAmount = roundDownQuantity(instrument, exchangePassiveAmount, exchangeId);
                    if (Decimal64Utils.isLessOrEqual(exchangePassiveAmount, Decimal64Utils.ZERO)) {
                        executionPlan.recordExchangeProblem(lpInfo.getExchangeIndex(), ExchangeProblemType.NotEnoughBalance);
                        continue;
                    }
                } else {
                    exchangePassiveAmount = roundDownQuantity(instrument, exchangePassiveAmount, exchangeId);
                }

                // The passive share is added to the existing entry rather than creating a new one;
                // rounding can bring it to zero, in which case nothing changes.
                planEntry.addQuantity(exchangePassiveAmount);
                remainingSize = Decimal64Utils.subtract(remainingSize, exchangePassiveAmount);
            }
        }

        return remainingSize;
    }

    /**
     * Distributes the remaining passive quantity over the passive exchanges in proportion to the size
     * of their recent passive trades
     *
     * @return still remaining unused size
     */
    private @Decimal long distributeRemainingPassiveQtyBasedOnTurnover(FullBook orderBook,
                                          SORInstrumentData instrument,
                                          LiquidityProviderManager liquidityProviderManager,
                                          BalanceProcessor balanceProcessor,
                                          EligibleLPsInfo eligibleLPs,
                                          @Decimal long orderLimitPrice,
                                          Side side,
                                          @Alphanumeric long currencyForBalancingL,
                                          long remainingSize,
                                          long excludedExchanges,
                                          long totalAmountOfPassiveFills,
                                          boolean isLimitOrder) {

        // Shares are based on the starting leftover; they add up to at most that leftover before
        // rounding, because this loop skips the same exchanges as
        // calculateTotalAmountOfPassiveFills and also skips exchanges out of tolerance.
        long remainingSizeBeforeReallocation = remainingSize;
        // Passed as the default to getQuantity, so an exchange not yet in the plan counts as
        // having used nothing.
        final long reservedLiquidity = Decimal64Utils.ZERO;
        assert Decimal64Utils.isNonZero(totalAmountOfPassiveFills);

        // Exchanges are visited in the manager's index order, and the loop stops once nothing
        // remains.
        for (int exchangeIndex = 0; exchangeIndex < liquidityProviderManager.getLPCount() && !Decimal64Utils.isZero(remainingSize); exchangeIndex++) {
            final LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByIndex(exchangeIndex);
            assert lpInfo != null;

            // Same filter as calculateTotalAmountOfPassiveFills, so the denominator matches the
            // exchanges that can receive a share here.
            if (lpInfo.isAggressiveOrdersOnly() || lpInfo.containsInExchangeBitmask(excludedExchanges)) {
                continue;
            }

            final long exchangeId = lpInfo.getExchangeId();
            final SORPerExchangeAlgoInstrumentData tickerInfo =
                instrument.getPerExchangeInstrument(exchangeId);

            if (tickerInfo == null) {
                continue;
            }

            if (isLimitPriceOutOfToleranceLevel(orderBook, exchangeId, side, orderLimitPrice, tickerInfo.getTickSize())) {
                continue;
            }

            // Passive trade history is read for the side that SORUtils.opposite returns for the
            // order side, both here and when the total is summed.
            if (!tickerInfo.hasPassiveTrades(SORUtils.opposite(side))) {
                continue;
            }

            long amountOfPassiveFills  = tickerInfo.getPassiveTradesSize(SORUtils.opposite(side));

            // Example: 10 left, this exchange's passive trades sum to 30 and the total is 120, so
            // it is offered 10 x 30 / 120 = 2.5 before balance and rounding.
            @Decimal long futureOrderQuantity = Decimal64Utils.divide(
                Decimal64Utils.multiply(remainingSizeBeforeReallocation, amountOfPassiveFills), totalAmountOfPassiveFills);
            if (logger.isDebugEnabled()) {
                logger.debug("Passive size on exchange %s: %s").withAlphanumeric(exchangeId).withDecimal64(futureOrderQuantity);
            }

            EligibleLPsInfo.EligibleLP eligibleLP = eligibleLPs == null ? null : eligibleLPs.getEligibleLP(lpInfo.getExchangeName());
            exchangeAccount.clear();
            if (eligibleLP != null) {
                eligibleLP.getAccountID(exchangeAccount);
            }

            if (balanceProcessor != null && lpInfo.isBalanceCheckingEnabled()) {
                if (executionPlan.checkExchangeProblem(lpInfo.getExchangeIndex(), ExchangeProblemType.NotEnoughBalance)) {
                    continue;
                }

                // Quantity already planned on this exchange, from the aggressive pass, is included
                // so the balance query covers the new passive amount on top of it.
                @Decimal long usedLiquidity = executionPlan.getQuantity(exchangeId, reservedLiquidity);

                futureOrderQuantity = balanceProcessor.getAvailableBalance(orderBook, orderLimitPrice, side,
                    currencyForBalancingL, exchangeId, exchangeAccount, usedLiquidity, futureOrderQuantity);

                futureOrderQuantity = roundDownQuantity(instrument, futureOrderQuantity, exchangeId);
                if (Decimal64Utils.isLessOrEqual(futureOrderQuantity, Decimal64Utils.ZERO)) {
                    executionPlan.recordExchangeProblem(lpInfo.getExchangeIndex(), ExchangeProblemType.NotEnoughBalance);
                    continue;
                }
            } else {
                futureOrderQuantity = roundDownQuantity(instrument, futureOrderQuantity, exchangeId);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Passive size on exchange %s: rounded to %s").withAlphanumeric(exchangeId).withDecimal64(futureOrderQuantity);
            }

            // Unlike the aggressive pass, a share that fails the minimum size is dropped, not
            // parked.
            if (!isValidOrderSize(futureOrderQuantity, instrument, orderBook, exchangeId, side, isLimitOrder)) {
                executionPlan.recordExchangeProblem(lpInfo.getExchangeIndex(), ExchangeProblemType.MinOrderSize);
                continue;
            }

            CharSequence destination = eligibleLP == null ? null : eligibleLP.getConnectorName();
            // Adds a plan entry for this exchange's passive share.
            executionPlan.add(exchangeId, lpInfo.getExchangeIndex(), futureOrderQuantity, exchangeAccount, destination);
            remainingSize = Decimal64Utils.subtract(remainingSize, futureOrderQuantity);
        }

        return remainingSize;
    }

    /**
     * Adds the remaining passive quantity to the passive exchanges already in the plan, in plan order,
     * limited by balance where balance checking is enabled
     */
    private void distributeRemainingPassiveQtyOverExistingPlan(
            FullBook orderBook,
            SORInstrumentData instrument,
            LiquidityProviderManager liquidityProviderManager,
            BalanceProcessor balanceProcessor,
            @Decimal long orderLimitPrice,
            Side side,
            @Alphanumeric long currencyForBalancingL,
            @Decimal long remainingSize) {

        // Each passive entry in turn is offered the whole remainder, limited only by balance and
        // rounding, so the first entry that can take everything gets it; the remainder is tracked
        // locally and not returned.
        List<ExecutionPlanEntry> planEntries = executionPlan.getEntries();
        for (int i = 0; i < planEntries.size() && !Decimal64Utils.isZero(remainingSize); i++) {
            ExecutionPlanEntry planEntry = planEntries.get(i);

            long exchangeId = planEntry.getExchangeId();
            CharSequence account = planEntry.getAccount();

            // TODO: Cache?
            LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByExchangeId(exchangeId);
            assert lpInfo != null;

            // Aggressive-only exchanges never get passive quantity, but no tolerance check is made
            // in this pass.
            if (lpInfo.isAggressiveOrdersOnly()) {
                continue;
            }

            @Decimal long futureOrderQuantity = remainingSize;

            if (balanceProcessor != null && lpInfo.isBalanceCheckingEnabled()) {
                if (executionPlan.checkExchangeProblem(lpInfo.getExchangeIndex(), ExchangeProblemType.NotEnoughBalance)) {
                    continue;
                }

                exchangeAccount.clear().append(account);
                // The entry's planned quantity is passed as used liquidity so the balance check
                // includes it.
                @Decimal long usedLiquidity = executionPlan.getQuantity(exchangeId, Decimal64Utils.ZERO);
                futureOrderQuantity = balanceProcessor.getAvailableBalance(orderBook, orderLimitPrice, side,
                    currencyForBalancingL, exchangeId, exchangeAccount, usedLiquidity, futureOrderQuantity);

                futureOrderQuantity = roundDownQuantity(instrument, futureOrderQuantity, exchangeId);
                if (Decimal64Utils.isLessOrEqual(futureOrderQuantity, Decimal64Utils.ZERO)) {
                    executionPlan.recordExchangeProblem(lpInfo.getExchangeIndex(), ExchangeProblemType.NotEnoughBalance);
                    continue;
                }
            } else {
                futureOrderQuantity = roundDownQuantity(instrument, futureOrderQuantity, exchangeId);
            }

            // Skips zero amounts left by rounding so the entry is not touched and the remainder is
            // not changed.
            if (!Decimal64Utils.isZero(futureOrderQuantity)) {
                planEntry.addQuantity(futureOrderQuantity);
                remainingSize = Decimal64Utils.subtract(remainingSize, futureOrderQuantity);
            }
        }
    }

    /**
     * Walks the exchanges of the order book in their order. For each exchange, we round the order size and adjust it
     * according to its balance.
     */
    private void distributeRemainingPassiveQtyAtRandom(FullBook orderBook,
                                   SORInstrumentData instrument,
                                   LiquidityProviderManager liquidityProviderManager,
                                   BalanceProcessor balanceProcessor,
                                   EligibleLPsInfo eligibleLPs,
                                   @Decimal long orderLimitPrice,
                                   Side side,
                                   @Alphanumeric long currencyForBalancingL,
                                   @Decimal long remainingSize,
                                   long excludedExchanges,
                                   boolean isLimitOrder) {

        // Used only when the plan is still empty, so each exchange in the book is offered the
        // whole remainder in book order; exchanges with no provider, aggressive-only ones and
        // excluded ones are skipped.
        for (int i = 0; i < orderBook.size() && !Decimal64Utils.isZero(remainingSize); i++) {
            final long exchangeId = orderBook.get(i).getExchangeId();

            final LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByExchangeId(exchangeId);

            if (lpInfo == null || lpInfo.isAggressiveOrdersOnly() || lpInfo.containsInExchangeBitmask(excludedExchanges)) {
                continue;
            }

            EligibleLPsInfo.EligibleLP eligibleLP = eligibleLPs == null ? null : eligibleLPs.getEligibleLP(lpInfo.getExchangeName());
            exchangeAccount.clear();
            if (eligibleLP != null) {
                eligibleLP.getAccountID(exchangeAccount);
            }

            // Starts from the full remainder; balance and size-step rounding may cut it down.
            @Decimal long futureOrderQuantity = remainingSize;

            if (balanceProcessor != null && lpInfo.isBalanceCheckingEnabled()) {
                if (executionPlan.checkExchangeProblem(lpInfo.getExchangeIndex(), ExchangeProblemType.NotEnoughBalance)) {
                    continue;
                }

                @Decimal long usedLiquidity = executionPlan.getQuantity(exchangeId, Decimal64Utils.ZERO);
                futureOrderQuantity = balanceProcessor.getAvailableBalance(orderBook, orderLimitPrice, side,
                    currencyForBalancingL, exchangeId, exchangeAccount, usedLiquidity, futureOrderQuantity);

                futureOrderQuantity = roundDownQuantity(instrument, futureOrderQuantity, exchangeId);
                if (Decimal64Utils.isLessOrEqual(futureOrderQuantity, Decimal64Utils.ZERO)) {
                    executionPlan.recordExchangeProblem(lpInfo.getExchangeIndex(), ExchangeProblemType.NotEnoughBalance);
                    continue;
                }
            } else {
                futureOrderQuantity = roundDownQuantity(instrument, futureOrderQuantity, exchangeId);
            }

            // An exchange whose capped and rounded amount is under its minimum is flagged, and the
            // next exchange in the book is offered the same remainder.
            if (!isValidOrderSize(futureOrderQuantity, instrument, orderBook, exchangeId, side, isLimitOrder)) {
                executionPlan.recordExchangeProblem(lpInfo.getExchangeIndex(), ExchangeProblemType.MinOrderSize);
                continue;
            }

            CharSequence destination = eligibleLP == null ? null : eligibleLP.getConnectorName();
            // A new entry is added, since the plan was empty on entry to this pass.
            executionPlan.add(exchangeId, lpInfo.getExchangeIndex(), futureOrderQuantity, exchangeAccount, destination);

            remainingSize = Decimal64Utils.subtract(remainingSize, futureOrderQuantity);
        }
    }

    /**
     * Checks target size on minQty and minNotionalValue
     */
    private boolean isValidOrderSize(@Decimal long orderQuantity,
                                     SORInstrumentData instrument,
                                     FullBook orderBook,
                                     @Alphanumeric long exchangeId,
                                     Side side,
                                     boolean isLimitOrder) {
        // Zero, negative or NaN quantities are rejected before the minimum is worked out.
        if (!Decimal64Utils.isPositive(orderQuantity)) {
            return false;
        }

        // NaN means the minimum is set in term currency but the exchange has no best price to
        // convert it with.
        @Decimal long minOrderQuantity = calcMinOrderQuantity(instrument, orderBook, exchangeId, side, isLimitOrder);

        // An unknown minimum is treated as invalid, so that exchange is not used for this size.
        if (Decimal64Utils.isNaN(minOrderQuantity)) {
            logger
                .warn()
                .append("Could not determine min order quantity for ").append(instrument.getSymbol())
                .append(" on exchange ").appendAlphanumeric(exchangeId)
                .commit();
            return false;
        } else {
            return Decimal64Utils.isGreaterOrEqual(orderQuantity, minOrderQuantity);
        }
    }

    /**
     * Calculates min order quantity from minQty and minNotionalValue
     */
    private @Decimal long calcMinOrderQuantity(SORInstrumentData instrument, FullBook orderBook,
                                               @Alphanumeric long exchangeId, Side side, boolean isLimitOrder) {

        // Per-exchange settings take priority; the instrument-wide minimum is the fallback when
        // the exchange has no data for this instrument.
        SORPerExchangeAlgoInstrumentData tickerInfo =
            instrument.getPerExchangeInstrument(exchangeId);

        @Decimal long minOrderQuantity;
        boolean isMinOrderSizeInTermCurrency;
        if (tickerInfo != null) {
            minOrderQuantity = tickerInfo.getMinOrderSize();
            isMinOrderSizeInTermCurrency = tickerInfo.isMinOrderSizeInTermCurrency();
        } else {
            minOrderQuantity = instrument.getMinOrderSize();
            isMinOrderSizeInTermCurrency = instrument.isMinOrderSizeInTermCurrency();
        }

        // The best quote is taken from the side the order would trade against: asks for a buy,
        // bids for a sell.
        ExchangeOrderBook book = orderBook.getExchange(exchangeId);
        OrderBookQuote quote = book == null ? null :
            book.getBestQuote(side == Side.BUY ? QuoteSide.ASK : QuoteSide.BID);

        // A minimum in term currency is turned into base units at the best price; for example a
        // minimum of 10 at price 2000 becomes 0.005.
        if (isMinOrderSizeInTermCurrency) {
            if (quote == null) {
                return Decimal64Utils.NULL;
            }

            minOrderQuantity = Decimal64Utils.divide(minOrderQuantity, quote.getPrice());
        }

        // Without per-exchange data or a best price, the minimum notional cannot be applied, so
        // only the size minimum counts.
        if (tickerInfo == null || quote == null) {
            return minOrderQuantity;
        }

        @Decimal long minNotionalValue = tickerInfo.getMinNotionalValue();
        @Decimal long multiplier = tickerInfo.getMultiplier();
        boolean applyToMarket = tickerInfo.isMinNotionalApplyToMarket();

        // Minimum notional always applies to limit orders, and to market orders only when the
        // exchange says it does.
        if (Decimal64Utils.isPositive(minNotionalValue) && (isLimitOrder || applyToMarket)) {
            @Alphanumeric long minNotionalCurrency = tickerInfo.getMinNotionalCurrency();
            // Long.MIN_VALUE means no notional currency is set, so the term currency is used.
            if (minNotionalCurrency == Long.MIN_VALUE) {
                minNotionalCurrency = instrument.getTermCurrency();
            }

            // With a positive contract multiplier the notional is first divided by it; for example
            // 100 with multiplier 10 gives 10.
            @Decimal long minOrderSize = Decimal64Utils.isPositive(multiplier)
                ? Decimal64Utils.divide(minNotionalValue, multiplier) : minNotionalValue;

            // The price division is skipped only for FX instruments whose notional is set in the
            // base currency, where the value is already a base quantity; otherwise 10 at price
            // 2000 becomes 0.005.
            if (instrument.getInstrumentType() != InstrumentType.FX || minNotionalCurrency != instrument.getBaseCurrency()) {
                minOrderSize = Decimal64Utils.divide(minOrderSize, quote.getPrice());

                if (minNotionalCurrency != instrument.getTermCurrency()) {
                    // convertCurrency returns NULL when a rate is missing or the amount does not
                    // convert to a positive value, and then the notional limit is skipped with a
                    // warning.
                    minOrderSize = convertCurrency(minOrderSize, minNotionalCurrency, instrument.getTermCurrency());

                    if (!Decimal64Utils.isPositive(minOrderSize)) {
                        logger
                            .warn()
                            .append("Ignoring min notional limit for ").append(instrument.getSymbol())
                            .append(" at ").appendAlphanumeric(exchangeId)
                            .append(" defined in ").appendAlphanumeric(minNotionalCurrency)
                            .commit();
                        return minOrderQuantity;
                    }
                }
            }

            // The stricter of the two limits wins: a size minimum of 0.001 and a notional minimum
            // of 0.005 give 0.005.
            minOrderQuantity = Decimal64Utils.max(minOrderQuantity, minOrderSize);
        }

        return minOrderQuantity;
    }

    /**
     * convert from one currency to another using the current rate
     */
    private @Decimal long convertCurrency(@Decimal long amount,
                                          @Alphanumeric long fromCurrency,
                                          @Alphanumeric long toCurrency) {
        // Both currencies are converted through the service's main currency, so each needs a rate
        // of its own.
        CurrencyRate fromRate = conversionService.getCurrencyRate(fromCurrency);
        CurrencyRate toRate = conversionService.getCurrencyRate(toCurrency);

        if (fromRate == null || toRate == null){
            return Decimal64Utils.NULL;
        }

        // Goes from the source currency into the main currency, then out into the target currency.
        amount = fromRate.toMainCurrency(amount);

        if (Decimal64Utils.isPositive(amount)){
            return toRate.fromMainCurrency(amount);
        }

        return Decimal64Utils.NULL;
    }

    /**
     * Sums passive trade sizes over exchanges that accept passive orders, are not excluded and
     * have per-exchange instrument data; a zero total makes buildPlan use the plan-weighted split
     * instead.
     */
    private long calculateTotalAmountOfPassiveFills(LiquidityProviderManager liquidityProviderManager,
                                                    SORInstrumentData instrument, Side side, long excludedExchanges) {
        long totalAmountOfPassiveFills = Decimal64Utils.ZERO;
        for (int i = 0; i < liquidityProviderManager.getLPCount(); i++) {
            final LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByIndex(i);

            if (lpInfo.isAggressiveOrdersOnly() || lpInfo.containsInExchangeBitmask(excludedExchanges)) {
                continue;
            }

            final SORPerExchangeAlgoInstrumentData tickerInfo =
                instrument.getPerExchangeInstrument(lpInfo.getExchangeId());

            // no ticker info on exchange to do transaction anyway
            if (tickerInfo == null) {
                continue;
            }

            if (!tickerInfo.hasPassiveTrades(SORUtils.opposite(side))) {
                continue;
            }

            long amountOfPassiveFills = tickerInfo.getPassiveTradesSize(SORUtils.opposite(side));
            totalAmountOfPassiveFills = Decimal64Utils.add(totalAmountOfPassiveFills, amountOfPassiveFills);
        }

        return totalAmountOfPassiveFills;
    }

    /**
     * Wraps each quote on the side being taken with a price adjusted for the exchange's taker
     * commission, skipping exchanges the manager does not know and those in the blacklist mask.
     */
    private void populateAdjustedOrderBook(FullBook orderBook,
                                           SORInstrumentData instrument,
                                           LiquidityProviderManager liquidityProviderManager,
                                           long exchangeBlacklistBitmask,
                                           Side side) {

        OrderBookList<OrderBookQuote> allQuotes = orderBook.getAllQuotes(side == Side.BUY ? QuoteSide.ASK : QuoteSide.BID);
        for (int i = 0; i < allQuotes.size(); i++) {
            OrderBookQuote orderBookQuote = allQuotes.getObjectAt(i);
            LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByExchangeId(orderBookQuote.getExchangeId());

            if (lpInfo == null || lpInfo.containsInExchangeBitmask(exchangeBlacklistBitmask)) {
                continue;
            }

            long adjustedQuotePrice = orderBookQuote.getPrice();

            long adjustment = adjustPriceWithCommission(lpInfo, instrument, orderBookQuote);

            // Commission makes asks dearer for a buyer and bids cheaper for a seller: price 100
            // with commission 0.001 gives 100.1 for a buy and 99.9 for a sell.
            if (side == Side.BUY) {
                adjustedQuotePrice = Decimal64Utils.add(adjustedQuotePrice, adjustment);
            } else {
                adjustedQuotePrice = Decimal64Utils.subtract(adjustedQuotePrice, adjustment);
            }

            OrderBookQuoteWithCommission quoteWithCommission = quoteWithCommissionObjectPool.borrow();
            quoteWithCommission.init(orderBookQuote, adjustedQuotePrice);

            quotesWithCommission.add(quoteWithCommission);
        }
    }

    /**
     * Commission is the quote price times the instrument's taker rate for that exchange, so it is
     * in price units.
     */
    private static long adjustPriceWithCommission(LiquidityProviderInfo liquidityProviderInfo, SORInstrumentData
        instrument, OrderBookQuote orderBookQuote) {
        return Decimal64Utils.multiply(orderBookQuote.getPrice(),
            instrument.getTakerCommission(liquidityProviderInfo.getExchangeId()));
    }

    private boolean isLimitPriceOutOfToleranceLevel(
        FullBook fullOrderBook,
        long exchangeId,
        Side orderSide,
        @Decimal long limitPrice,
        @Decimal long tickSize) {
        // A market order (NaN limit) or an exchange without a book is never out of tolerance.
        if(Decimal64Utils.isNaN(limitPrice) || fullOrderBook.getExchange(exchangeId) == null)
            return false;

        // Compares against the exchange's best price on the order's own side: the best bid for a
        // buy and the best ask for a sell.
        OrderBookQuote orderBookQuote = fullOrderBook.getExchange(exchangeId).getBestQuote(orderSide == Side.BUY ? QuoteSide.BID : QuoteSide.ASK);
        if (orderBookQuote == null) {
            return false;
        }

        long quotePrice = orderBookQuote.getPrice();
        // The tolerance is five ticks of the exchange: a buy limit above its best bid, or a sell limit below its
        // best ask, by more than that.
        if(orderSide == Side.BUY)
            return Decimal64Utils.isGreater(Decimal64Utils.subtract(limitPrice, quotePrice), Decimal64Utils.multiplyByInteger(tickSize, 5));
        else
            return Decimal64Utils.isGreater(Decimal64Utils.subtract(quotePrice, limitPrice), Decimal64Utils.multiplyByInteger(tickSize, 5));
    }

    /**
     * Rounds a quantity down to the exchange's size step for this instrument; with no step set the
     * quantity is returned unchanged.
     */
    private @Decimal long roundDownQuantity(SORInstrumentData instrument, @Decimal long quantity, @Alphanumeric long exchangeId) {
        long orderSizePrecision = instrument.getOrderSizePrecision(exchangeId);
        if (Decimal64Utils.isNull(orderSizePrecision)) {
            return quantity;
        }

        // Rounds toward negative infinity so the order never exceeds the quantity allowed, and
        // clamps at zero; for example 1.237 with step 0.01 gives 1.23.
        final long result = Decimal64Utils.max(Decimal64Utils.ZERO,
            Decimal64Utils.roundTowardsNegativeInfinity(quantity, orderSizePrecision));

        if (logger.isTraceEnabled()) {
            logger.trace("Rounding quantity %s to precision %s, result is %s")
                .withDecimal64(quantity).withDecimal64(orderSizePrecision).withDecimal64(result);
        }

        return result;
    }

    /**
     * Marks exchanges whose data is older than the timeout: with the clock at 10000 and a timeout
     * of 3000, data older than 7000 counts as stale.
     */
    public long getStaleExchangeDataBitmask(SORInstrumentData instrumentData) {
        return instrumentData.getStaleExchangeDataBitmask(clock.time() - stateMarketDataTimeoutMillis);
    }
}
