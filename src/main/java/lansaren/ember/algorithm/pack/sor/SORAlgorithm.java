/*
 * Routes one parent order across several exchanges by turning a plan built from the consolidated
 * order book into child orders. A new order is checked for order type and time in force, then
 * registered with its instrument data, and each exchange in the book is marked as present, missing
 * metadata or incompatible. When the parent may take more children, a plan is built once and one
 * child is sent per plan entry, with order type and time in force adapted per exchange. A child
 * rejection re-plans the rejected quantity, and cancels or trades can cancel the remainder of an
 * IOC parent. When a balances stream is configured, balance messages are polled in doLast, and
 * each child reserves balance on submit and releases its unfilled part on reject or cancel.
 */
package lansaren.ember.algorithm.pack.sor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.ember.algorithm.pack.sor.balance.Balance;
import lansaren.ember.algorithm.pack.sor.balance.BalanceProcessor;
import lansaren.ember.message.trade.MutableOrderEvent;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.service.algorithm.AbstractAlgorithmEx;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.ChildOrder;
import lansaren.ember.service.algorithm.MarketSubscription;
import lansaren.ember.service.algorithm.SourcePoller;
import lansaren.ember.service.algorithm.md.InstrumentDataFactory;
import lansaren.ember.service.algorithm.md.MarketDataProcessor;
import lansaren.ember.service.algorithm.md.PerExchangeMarketDataProcessor;
import lansaren.ember.service.algorithm.slicer.SlicingAlgoOrder;
import lansaren.ember.service.algorithm.slicer.SlicingAlgorithm;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.util.CustomAttributeListBuilder;
import lansaren.gflog.LogEntry;
import lansaren.gflog.LogLevel;
import lansaren.quoteflow.orderbook.interfaces.FullBook;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.balance.BalanceMessage;

import java.time.Duration;
import java.util.List;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.Nullable;

public class SORAlgorithm extends SlicingAlgorithm<SOROrder, SORInstrumentData> {

    // Settings
    @Alphanumeric
    private final long defaultOrderDestination;
    /**
     * When true, and the exchange has SORExchangeInfo, a child's order type and time in force come
     * from that exchange's rules instead of being copied from the parent.
     */
    private final boolean allowOrderTransformation;
    private final boolean useCentralSecurityMaster;
    /**
     * Built from the constructor list by SORUtils.toArray; preprocess acts only when this is
     * non-null, and processNewOrder passes it to copyCustomAttributes.
     */
    private final int[] customAttributeKeysToCopy;
    private final ExecutionPlanProcessor executionPlanProcessor;
    private final LiquidityProviderManager liquidityProviderManager;
    /**
     * When true, parent trade reports take the child's external order id and an event id made of
     * the child's source id and event id.
     */
    private final boolean copyChildEventIdentity;
    /**
     * Shared buffer for the combined trade id; it is cleared at the start of each
     * makeParentTradeReportEvent call, so its contents only hold for the most recent report.
     */
    private final AsciiStringBuilder fullTradeIdBuffer = new AsciiStringBuilder();

    // Balances
    private final SourcePoller balancesPoller;
    /**
     * Stays null when no balances stream is given unless setBalanceProcessor assigns one; each
     * balance step in this class checks for null and then does nothing.
     */
    private BalanceProcessor balanceProcessor;

    // Attributes
    private final CustomAttributeListBuilder attributes = new CustomAttributeListBuilder(4);

    // Diagnostics
    private final AsciiStringBuilder cancelMessageBuffer = new AsciiStringBuilder(256);

    /**
     * Needs a non-null exchange list and at most Long.SIZE (64) exchanges, or it throws
     * IllegalArgumentException. It builds the liquidity provider manager before the plan processor
     * because the processor takes the manager's exchange-index-to-id table. The market data
     * timeout is passed on in milliseconds.
     */
    SORAlgorithm(AlgorithmContext context, OrdersCacheSettings cacheSettings,
                 @Alphanumeric long defaultOrderDestination,
                 boolean allowOrderTransformation, String prioritizedExchanges,
                 List<SORExchangeInfo> exchangeInfos, boolean useCentralSecurityMaster,
                 Duration stateMarketDataTimeout, String balancesStream,
                 List<Integer> customAttributeKeysToCopy, boolean copyChildEventIdentity) {
        super(context, cacheSettings);

        if (exchangeInfos == null)
            throw new IllegalArgumentException("Missing exchange constraints");

        // The count is checked against Long.SIZE, so valid exchange indexes fit in the 0 to 63
        // range of a long.
        if (exchangeInfos.size() > Long.SIZE)
            throw new IllegalArgumentException("Too many exchanges (max=64)");

        this.defaultOrderDestination = defaultOrderDestination;
        this.allowOrderTransformation = allowOrderTransformation;
        this.useCentralSecurityMaster = useCentralSecurityMaster;
        this.liquidityProviderManager = new LiquidityProviderManager(exchangeInfos, prioritizedExchanges);
        // Gets the clock, logger and pricing service from the context, so the plan processor
        // shares this algorithm's time source.
        this.executionPlanProcessor = new ExecutionPlanProcessor(liquidityProviderManager.getExchangeIdByExchangeIndex(),
                stateMarketDataTimeout.toMillis(), context.getClock(), context.getLogger(),
                context.getPricingService());
        this.customAttributeKeysToCopy = SORUtils.toArray(customAttributeKeysToCopy);
        this.copyChildEventIdentity = copyChildEventIdentity;

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[SOR] Version: A 0.8");
            LOGGER.info().append("[SOR] Check Balances: ").append((balancesStream != null) ? "Enabled" : "Disabled").commit();
        }

        // A non-null stream name enables balance checking. The stream is fetched or created first
        // with the BalanceMessage type so that the input poller has a stream to read, and the
        // poller delivers messages to the new BalanceProcessor.
        if (balancesStream != null) {
            this.balanceProcessor = new BalanceProcessor(this);
            SORUtils.getOrCreateStream(context._getTimeBase(), balancesStream, BalanceMessage.class);
            this.balancesPoller = context.createInputPoller(balancesStream, balanceProcessor);
        } else {
            this.balancesPoller = null;
        }
    }

    /**
     * Copies custom attributes from each incoming event onto the order, but only when attribute
     * keys were configured.
     */
    @Override
    protected void preprocess(SOROrder order, MutableOrderEvent event) {
        if (customAttributeKeysToCopy != null)
            order.addCustomAttributes(event);
    }

    @Override
    protected MutableOrderTradeReportEvent makeParentTradeReportEvent(SOROrder order, OrderTradeReportEvent childTrade) {
        MutableOrderTradeReportEvent result = super.makeParentTradeReportEvent(order, childTrade);

        if (copyChildEventIdentity) {
            fullTradeIdBuffer.clear()
                    .appendAlphanumeric(childTrade.getSourceId())
                    .append(':')
                    .append(childTrade.getEventId());
            result.setEventId(fullTradeIdBuffer);
            result.setExternalOrderId(childTrade.getExternalOrderId());
        }

        return result;
    }

    @Override
    public int doLast(int workDone) {
        // Lets the superclass do its work first, then polls up to 32 balance messages per cycle
        // and adds the polled count to the work done returned to the caller.
        int newWorkDone = super.doLast(workDone);

        if (balancesPoller != null)
            newWorkDone += balancesPoller.poll(32);

        return newWorkDone;
    }

    @Override
    public void close() {
        // Closes only the balances poller, and only when a balances stream created it.
        if (balancesPoller != null)
            balancesPoller.close();
    }

    @Override
    protected void onLeaderState(SOROrder sorOrder) {
        // When this instance becomes leader, the given order is moved to the ProcessingCancel
        // phase with reason "Restart".
        gotoState(sorOrder, SlicingAlgoOrder.Phase.ProcessingCancel, "Restart");
    }

    @Override
    protected AbstractAlgorithmEx.CancelOrRejectClassifier<SOROrder> createRejectClassifier() {
        return new SORCancelOrRejectClassifier(getContext().getLogger());
    }

    @Override
    protected Factory<SOROrder> createParentOrderFactory() {
        return SOROrder::new;
    }

    @Override
    protected Factory<ChildOrder<SOROrder>> createChildOrderFactory() {
        return ChildOrder::new;
    }

    @Override
    protected InstrumentDataFactory<SORInstrumentData> createInstrumentDataFactory() {
        // Each instrument's data gets the shared liquidity provider manager, so per-exchange
        // lookups use the same exchange indexes as the plans.
        return (symbol, instrumentType) -> new SORInstrumentData(symbol, instrumentType, liquidityProviderManager);
    }

    @Override
    protected MarketDataProcessor<SORInstrumentData> createMarketDataProcessor(@Nullable MarketSubscription subscription) {
        // Creates a fresh instrument data factory and passes it to the processor, together with
        // the context's error throttler manager.
        return new PerExchangeMarketDataProcessor(subscription, 128, createInstrumentDataFactory(),
                context.getErrorThrottlerManager());
    }

    @SuppressWarnings("unchecked")
    PerExchangeMarketDataProcessor<SORPerExchangeAlgoInstrumentData, SORInstrumentData> getMarketDataProcessor() {
        // This unchecked cast holds because createMarketDataProcessor always builds a
        // PerExchangeMarketDataProcessor. initializeSecurityMetadata depends on it.
        return (PerExchangeMarketDataProcessor<SORPerExchangeAlgoInstrumentData, SORInstrumentData>) marketDataProcessor;
    }

    public AlgorithmContext getContext() {
        return context;
    }

    // ==================================================================================================================================
    //                                          Order Processing Methods
    // ==================================================================================================================================

    @Nonnull
    private ExecutionPlan buildExecutionPlan(SOROrder parent) {
        // Builds the plan from the instrument's full book, the exchange constraints, the optional
        // balances and the parent's state. It then logs the plan, the passive fill statistics and,
        // if enabled, the balances, and returns the plan even when it is empty.
        FullBook fullBook = parent.getInstrumentData().getOrderBook();
        ExecutionPlan plan = executionPlanProcessor.buildPlan(fullBook, liquidityProviderManager, balanceProcessor, parent);
        plan.printExecutionPlan(LOGGER, parent.getOrderId());

        printPassiveOrderStatistics(parent, plan);

        if (balanceProcessor != null) {
            balanceProcessor.printBalances(parent, plan);
        }

        return plan;
    }

    private void printPassiveOrderStatistics(SOROrder parent, ExecutionPlan plan) {
        // Only at debug level and only for a non-empty plan. For each entry it logs the exchange
        // and the passive traded size on the side opposite to the parent.
        if (LOGGER.isDebugEnabled() && !plan.isEmpty()) {
            LogEntry entry = LOGGER
                    .debug()
                    .append("[")
                    .append(parent.getOrderId())
                    .append("] Passive Fills Statistics: ");

            List<ExecutionPlanEntry> entries = plan.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                if (i > 0) {
                    entry = entry.append("; ");
                }

                long exchangeId = entries.get(i).getExchangeId();
                LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByExchangeId(exchangeId);
                SORInstrumentData instrument = parent.getInstrumentData();
                assert lpInfo != null;
                entry = entry.appendAlphanumeric(exchangeId).append(": ").appendDecimal64(
                        instrument.getOrCreatePerExchangeInstrument(exchangeId).getPassiveTradesSize(SORUtils.opposite(parent.getSide())));
            }
            entry.commit();
        }
    }

    @Override
    protected void submitMoreChildrenIfNecessary(SOROrder parent) {
        // A final parent, or one with a cancel pending, takes no new children.
        final boolean canAddMoreChildren = !parent.isFinal() && !parent.isCancelPending();

        if (!canAddMoreChildren) {
            return;
        }

        // The plan is built and sent only once per order version. commitReplace clears this flag
        // so a replaced order is planned again, and without the check each call would send
        // duplicate children.
        if (parent.getIsProcessed()) {
            return;
        }

        printSOROrderInfo(parent);

        ExecutionPlan plan = buildExecutionPlan(parent);

        // An empty plan cancels the whole parent. The cancel text is the fixed prefix plus the
        // plan's brief diagnostic, written into the shared buffer after clearing it.
        if (plan.isEmpty()) {
            printEmptyExecutionPlanMessage(parent, plan);
            cancelMessageBuffer.clear();
            cancelMessageBuffer.append("Can't build execution plan. ");
            plan.appendBriefDiagnostic(cancelMessageBuffer);
            cancelAlgoOrder(parent, cancelMessageBuffer);
            return;
        }

        // The flag is set before children are sent, so a later submitMoreChildrenIfNecessary call
        // for this order returns early.
        parent.setIsProcessed(true);
        submitChildOrders(parent, plan);
    }

    private void submitChildOrders(SOROrder parent, ExecutionPlan plan) {
        // Sends children in the plan's entry order; an entry can end up with no child, for example
        // when the exchange has no usable time in force.
        List<ExecutionPlanEntry> planEntries = plan.getEntries();

        for (int i = 0; i < planEntries.size(); i++) {
            submitChildOrder(parent, planEntries.get(i));
        }
    }

    /**
     * Turns one plan entry into a child request. It starts from makeChildOrderRequest and sets
     * type, time in force, price, exchange, account, destination, quantity and attributes, then
     * submits the child and reserves balance for it. Some entries can produce no child: a market
     * order with no usable time in force on that exchange is skipped, and an unsupported order
     * type without transformation cancels the parent.
     */
    private void submitChildOrder(SOROrder parent, ExecutionPlanEntry planEntry) {
        long quantity = planEntry.getQuantity();
        long exchangeId = planEntry.getExchangeId();
        SORInstrumentData instrumentData = parent.getInstrumentData();

        // Each plan entry should hold a positive quantity no larger than the parent's remaining
        // quantity; these are only checked when assertions are enabled.
        assert (Decimal64Utils.isPositive(quantity));
        assert (Decimal64Utils.isLessOrEqual(quantity, parent.getRemainingQuantity()));

        MutableOrderNewRequest childRequest = makeChildOrderRequest(parent);
        // The exchange rules are looked up by the plan entry's exchange index, and limit prices
        // are rounded per exchange id.
        LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByIndex(planEntry.getExchangeIndex());
        SORExchangeInfo exchangeInfo = lpInfo.getExchangeInfo();

        if (allowOrderTransformation && exchangeInfo != null) {
            // If the exchange accepts the parent's type and time in force in smart mode, both are
            // copied as they are, and a LIMIT parent's price is rounded to that exchange's rules.
            if (exchangeInfo.isOrderSupportedInSmartMode(parent.getOrderType(), parent.getWorkingOrder().getTimeInForce())) {
                childRequest.setOrderType(parent.getOrderType());
                if (parent.getOrderType() == OrderType.LIMIT) {
                    childRequest.setLimitPrice(instrumentData.roundPrice(parent, exchangeId));
                }
                childRequest.setTimeInForce(parent.getWorkingOrder().getTimeInForce());
            } else {
                // A MARKET parent the exchange can't take directly uses the exchange's market time
                // in force if it has one. Otherwise it becomes a LIMIT child at the worst book
                // price on the parent's side, and if neither exists the entry is dropped before
                // submit and before any balance is reserved.
                if (parent.getOrderType() == OrderType.MARKET) {
                    TimeInForce timeInForce = exchangeInfo.getTimeInForceForMarketOrderExecution();

                    if (timeInForce == null) {
                        // OK, let's try LIMIT order
                        timeInForce = exchangeInfo.getTimeInForceForMarketAsLimitOrderExecution();

                        if (timeInForce == null) {
                            // Give up and skip this exchange
                            return;
                        } else {
                            childRequest.setOrderType(OrderType.LIMIT);
                            // Using the worst price as the limit makes the LIMIT child priced to
                            // cross the book like a market order, and it is then rounded for the
                            // side and exchange.
                            long aggressivePrice = instrumentData.getWorstPrice(parent.getSide());
                            childRequest.setLimitPrice(instrumentData.roundPrice(aggressivePrice, parent.getSide(), exchangeId));
                        }
                    } else {
                        childRequest.setOrderType(OrderType.MARKET);
                    }

                    childRequest.setTimeInForce(timeInForce);
                } else if (parent.getOrderType() == OrderType.LIMIT) {
                    TimeInForce timeInForce = exchangeInfo.getTimeInForceForLimitOrderExecution(parent.getWorkingOrder().getTimeInForce());
                    if (timeInForce != null) {
                        childRequest.setTimeInForce(timeInForce);
                        childRequest.setOrderType(OrderType.LIMIT);
                        childRequest.setLimitPrice(instrumentData.roundPrice(parent, exchangeId));
                    }
                }
            }
        } else {
            // Without transformation only MARKET and LIMIT are routed, with the parent's time in
            // force copied. Any other type cancels the parent with a message naming the type, and
            // no child is sent.
            if (parent.getOrderType() == OrderType.MARKET) {
                childRequest.setOrderType(OrderType.MARKET);
            } else if (parent.getOrderType() == OrderType.LIMIT) {
                childRequest.setOrderType(OrderType.LIMIT);
                childRequest.setLimitPrice(instrumentData.roundPrice(parent, exchangeId));
            } else {
                cancelAlgoOrder(parent, "Unsupported order type: " + parent.getOrderType());
                return;
            }
            childRequest.setTimeInForce(parent.getWorkingOrder().getTimeInForce());
        }

        childRequest.setExchangeId(exchangeId);
        childRequest.setAccount(planEntry.getAccount());

        // Orders routed to the exchange itself go through the default destination when one is configured
        long destinationId = planEntry.getExchangeId() == planEntry.getDestinationId() && defaultOrderDestination != Long.MIN_VALUE ?
          defaultOrderDestination :
          planEntry.getDestinationId()
        ;

        childRequest.setDestinationId(destinationId);
        childRequest.setQuantity(quantity);

        // Post-only adds tag 18 with value '6' through the shared builder, which is cleared first
        // so attributes from an earlier child don't carry over.
        if (parent.getCurrentParameters().isPostOnlyOrders()) {
            attributes.clear();
            // ExecInst (18) = '6': post-only
            attributes.addChar(18, '6');
            childRequest.setAttributes(attributes.build());
        } else {
            childRequest.setAttributes(null);
        }

        ChildOrder<SOROrder> child = submit(parent, childRequest);

        // Reserves balance after submit because the amount is based on the child's working
        // quantity and order.
        reserveBalance(child);

        if (LOGGER.isDebugEnabled()) {
            LogEntry logEntry = LOGGER.debug()
                    .append("[").append(parent.getOrderId())
                    .append("] Sending order request (")
                    .append("#").append(childRequest.getOrderId())
                    .append(") to ").append(childRequest.getSide())
                    .append(" '").append(childRequest.getSymbol())
                    .append("' ").appendDecimal64(childRequest.getQuantity())
                    .append(" @ ");

            if (childRequest.hasLimitPrice())
                logEntry = logEntry.appendDecimal64(childRequest.getLimitPrice());
            else
                logEntry = logEntry.append("MKT");

            logEntry = logEntry.append(" (Exchange: ")
                    .appendAlphanumeric(childRequest.getExchangeId())
                    .append(", TimeInForce: ").append(childRequest.getTimeInForce())
                    .append(")");

            logEntry.commit();
        }
    }

    /**
     * Finds the balance by the parent's balancing currency, the child's exchange and account, and
     * reserves the estimated use of the full working quantity. A missing balance only logs a
     * warning.
     */
    private void reserveBalance(ChildOrder<SOROrder> child) {
        if (balanceProcessor != null) {
            long currency = child.getParent().getCurrencyForBalancingL();
            Balance balance = balanceProcessor.getBalance(currency, child.getExchangeId(), child.getAccount());

            if (balance != null)
                balance.reserve(estimateUsedBalance(child, child.getWorkingQuantity()));
            else
                LOGGER.warn().append("Could not find balance to reserve for ").appendAlphanumeric(currency).append(" on ").appendAlphanumeric(child.getExchangeId()).append(" with account ").append(child.getAccount()).commit();
        }
    }

    /**
     * Releases only the part the child never filled. For example, working 10 and executed 4
     * releases 6, while executed 12 is clamped to 0, so the filled part stays reserved.
     */
    private void unreserveBalance(ChildOrder<SOROrder> child) {
        if (balanceProcessor != null) {
            long currency = child.getParent().getCurrencyForBalancingL();
            Balance balance = balanceProcessor.getBalance(currency, child.getExchangeId(), child.getAccount());

            if (balance != null) {
                long remainingQuantity = Decimal64Utils.max(Decimal64Utils.ZERO, Decimal64Utils.subtract(child.getWorkingQuantity(), child.getTotalExecutedQuantity()));
                balance.unreserve(estimateUsedBalance(child, remainingQuantity));
            } else
                LOGGER.warn().append("Could not find balance to unreserve for ").appendAlphanumeric(currency).append(" on ").appendAlphanumeric(child.getExchangeId()).append(" with account ").append(child.getAccount()).commit();
        }
    }

    @Decimal
    private long estimateUsedBalance(ChildOrder<SOROrder> child, @Decimal long usedQuantity) {
        // Quantity counts as balance directly when the balancing currency is the instrument's base
        // currency. Otherwise it is converted with a price, so quantity 2 at price 100 uses 200.
        if (child.getParent().getCurrencyForBalancingL() != child.getParent().getInstrumentData().getBaseCurrency()) {
            long orderPrice = child.getWorkingOrder().getLimitPrice();

            // A non-positive limit price means the child has no usable limit, so the best opposite
            // quote is used. If that estimate is NaN, the method logs a warning and returns zero,
            // so nothing is reserved or released.
            if (!Decimal64Utils.isPositive(orderPrice)) {
                orderPrice = estimateMarketPrice(child);

                if (Decimal64Utils.isNaN(orderPrice)) {
                    LOGGER.warn().append("Cannot estimate used balance of the child order: ").append(child.getOrderId()).commit();
                    return Decimal64Utils.ZERO;
                }
            }

            usedQuantity = Decimal64Utils.multiply(usedQuantity, orderPrice);
        }
        return usedQuantity;
    }

    @Decimal
    private long estimateMarketPrice(ChildOrder<SOROrder> child) {
        // A BUY child is priced at the best ask and a SELL child at the best bid. It returns
        // Decimal64Utils.NULL when the instrument or quote is missing.
        SORInstrumentData instrumentData = get(child.getSymbol());

        if (instrumentData != null) {
            QuoteSide quoteSide = child.getSide() == Side.BUY ? QuoteSide.ASK : QuoteSide.BID;
            OrderBookQuote orderBookQuote = instrumentData.getOrderBook().getBestQuote(quoteSide);

            if (orderBookQuote != null)
                return orderBookQuote.getPrice();
        }

        return Decimal64Utils.NULL;
    }

    /**
     * Walks every instrument known to the market data processor and reserves, on the given
     * balance, the remaining quantity of matching active children. The processor must already
     * exist.
     */
    public void reserveActiveOrdersBalance(Balance balance) {
        assert (this.marketDataProcessor != null);
        marketDataProcessor.iterate(this::reserveActiveOrdersBalance, balance);
    }

    private boolean reserveActiveOrdersBalance(SORInstrumentData instrumentData, Balance balance) {
        List<SOROrder> activeOrders = instrumentData.getActiveOrders();
        int cnt = activeOrders.size();

        for (int i = 0; i < cnt; i++) {
            SOROrder sorOrder = activeOrders.get(i);

            // Only parents whose balancing currency matches the balance and that have active
            // children are examined; a child then also has to match the balance's exchange and
            // account.
            if ((sorOrder.getCurrencyForBalancingL() == balance.getCurrency()) && sorOrder.hasActiveChildren()) {
                List<ChildOrder> childOrders = sorOrder.getActiveChildren();

                int size = childOrders.size();

                for (int j = 0; j < size; j++) {
                    ChildOrder<SOROrder> child = childOrders.get(j);

                    if ((child.getExchangeId() == balance.getExchangeId()) && CharSequenceUtil.equals(child.getAccount(), balance.getAccountId()))
                        balance.reserve(estimateUsedBalance(child, child.getRemainingQuantity()));
                }
            }
        }

        return true;
    }

    @Override
    protected void onPrepareReplace(SOROrder sorOrder, OrderReplaceRequest request) {
        // Logs remaining, child and working quantities plus state at INFO before the replace goes
        // ahead.
        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LogEntry entry = LOGGER
                    .info()
                    .append("[").append(sorOrder.getOrderId()).append("] OrderReplaceRequest received.")
                    .append(" Original Order Id ").append(request.getOriginalOrderId()).append(".")
                    .append(" Remaining Qty/Max Qty: ").appendDecimal64(sorOrder.getRemainingQuantity()).append("/").appendDecimal64(sorOrder.getMaxRemainingQuantity())
                    .append(" Remaining Child Qty/Max: ").appendDecimal64(sorOrder.getRemainingChildrenQuantity()).append("/").appendDecimal64(sorOrder.getMaxRemainingChildrenQuantity())
                    .append(" Working Qty/Child Qty: ").appendDecimal64(sorOrder.getWorkingQuantity()).append("/").appendDecimal64(sorOrder.getWorkingChildrenQuantity())
                    .append(" OrderState: ").append(sorOrder.getState())
                    .append(" OrderStatus: ").append(sorOrder.getGeneralState());
            entry.commit();
        }

        // All children are cancelled before the replacement, and commitReplace later builds a new
        // plan for the new parameters.
        cancelChildren(sorOrder, "Replacement in progress");
    }

    @Override
    protected void commitReplace(SOROrder sorOrder) {
        // A parent that is both final and cancel pending keeps its processed flag and gets no new
        // children.
        if (sorOrder.isFinal() && sorOrder.isCancelPending())
            return;

        // Clearing the flag allows submitMoreChildrenIfNecessary to build a new plan. In phases
        // other than Normal only the flag is reset, and children are sent later.
        sorOrder.setIsProcessed(false);

        if (sorOrder.getPhase() != SlicingAlgoOrder.Phase.Normal)
            return;

        submitMoreChildrenIfNecessary(sorOrder);
    }

    // ==================================================================================================================================
    //                                          Event Processing Methods
    // ==================================================================================================================================

    private void initializeOrder(SOROrder parent) {
        // Classifies each exchange in the book. Exchanges with no SOR constraints are skipped and
        // get no mark. Known ones are marked present, and also marked as missing the symbol when
        // metadata is absent. Otherwise they are marked incompatible when they can't take the
        // parent's type and time in force, and transformation can't make it executable.
        FullBook fullBook = parent.getInstrumentData().getOrderBook();

        for (int i = 0; i < fullBook.size(); i++) {
            long exchangeId = fullBook.get(i).getExchangeId();
            LiquidityProviderInfo lpInfo = liquidityProviderManager.getLPByExchangeId(exchangeId);

            if (lpInfo == null) {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("[%s] Excluding exchange %s - Missing SOR constraints for this exchange")
                            .with(parent.getOrderId()).withAlphanumeric(exchangeId);

                continue;
            }

            parent.markPresentMarketData(lpInfo.getExchangeIndex());

            if (!parent.getInstrumentData().hasInstrumentMetadata(lpInfo.getExchangeId())) {
                parent.markMissingSymbol(lpInfo.getExchangeIndex());

                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("[%s] Excluding exchange %s - Missing instrument metadata for %s")
                            .with(parent.getOrderId()).withAlphanumeric(exchangeId).with(fullBook.getSymbol());
            } else if (!lpInfo.isOrderSupported(parent.getOrderType(), parent.getWorkingOrder().getTimeInForce()) &&
                    (!allowOrderTransformation || !lpInfo.isSupportForExecution(parent.getOrderType(),
                            parent.getWorkingOrder().getTimeInForce()))
            ) {
                parent.markIncompatibleTimeInForce(lpInfo.getExchangeIndex());

                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("[%s] Excluding exchange %s - OrderType or TIF are not compatible")
                            .with(parent.getOrderId()).with(lpInfo.getExchangeName());
            }
        }
    }

    @Override
    protected CharSequence processNewOrder(SOROrder parent, OrderNewRequest request) {
        // Returns a reject text for unsupported type and time in force, or for an unknown symbol,
        // before the order is added to any instrument.
        if (!isOrderSupported(parent)) {
            return "SOR does not support a combination of " + parent.getOrderType() + " Order Type and "
                    + parent.getWorkingOrder().getTimeInForce() + " Time In Force";
        }

        SORInstrumentData instrument = get(request.getSymbol());
        if (instrument == null)
            return "Unknown instrument";

        // Registration and exchange marks must come before the superclass processing, so later
        // planning sees the exchange state.
        instrument.addOrder(parent);
        initializeOrder(parent);
        parent.copyCustomAttributes(request, customAttributeKeysToCopy);

        return super.processNewOrder(parent, request);
    }

    private boolean isOrderSupported(SOROrder order) {
        // MARKET is accepted only with IMMEDIATE_OR_CANCEL, and LIMIT with IMMEDIATE_OR_CANCEL,
        // GOOD_TILL_CANCEL or DAY. Any other type returns false.
        TimeInForce timeInForce = order.getWorkingOrder().getTimeInForce();

        if (order.getOrderType() == OrderType.MARKET) {
            return timeInForce == TimeInForce.IMMEDIATE_OR_CANCEL;
        } else if (order.getOrderType() == OrderType.LIMIT) {
            return timeInForce == TimeInForce.IMMEDIATE_OR_CANCEL
                    || timeInForce == TimeInForce.GOOD_TILL_CANCEL
                    || timeInForce == TimeInForce.DAY;
        }

        return false;
    }

    @Override
    protected CharSequence processCancel(SOROrder parent, OrderCancelRequest request) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[%s] OrderCancelRequest received: Reason %s").with(parent.getOrderId()).with(request.getReason());
        }
        // Only adds a debug log of the cancel reason; cancel handling itself stays with the
        // superclass.
        return super.processCancel(parent, request);
    }

    @Override
    protected void handleTradeEvent(ChildOrder<SOROrder> child, OrderTradeReportEvent event) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug()
                    .append('[').append(child.getParent().getOrderId()).append(']')
                    .append(" Received execution for ").append('#').append(child.getOrderId())
                    .append(" for ").appendDecimal64(event.getTradeQuantity())
                    .append(" @ ").appendDecimal64(event.getTradePrice())
                    .append(" from ").appendAlphanumeric(event.getExchangeId())
                    .commit();
        }

        // The superclass applies the fill first, so checkParentOrder sees the updated parent
        // state.
        super.handleTradeEvent(child, event);
        checkParentOrder(child.getParent());
    }

    @Override
    protected void handleOrderRejectEvent(ChildOrder<SOROrder> child, OrderRejectEvent event) {
        SOROrder parent = child.getParent();

        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LOGGER.info()
                    .append('[').append(parent.getOrderId()).append("] Received rejection for ").append('#').append(child.getOrderId())
                    .append(" from ").appendAlphanumeric(child.getExchangeId())
                    .append(", reason: ").append(event.getReason())
                    .commit();
        }

        // The child's unfilled quantity is released first, whatever happens next.
        unreserveBalance(child);

        // During ProcessingCancel the reject is left to the superclass and nothing is rerouted.
        if (parent.getPhase() == SlicingAlgoOrder.Phase.ProcessingCancel) {
            super.handleOrderRejectEvent(child, event);
            return;
        }

        FullBook fullBook = parent.getInstrumentData().getOrderBook();

        // Marks the rejecting exchange on the parent before the new plan is built for the same
        // parent.
        parent.markRejectedExchange(liquidityProviderManager.getExchangeIndex(child.getExchangeId()));
        // The quantity to reroute is the last order quantity minus what was executed. For example,
        // 10 with 3 filled reroutes 7, and zero or less cancels the parent.
        long rejectedQuantity = Decimal64Utils.subtract(child.getLastOrder().getQuantity(), child.getTotalExecutedQuantity());

        if (Decimal64Utils.isPositive(rejectedQuantity)) {
            ExecutionPlan rejectedExecutionPlan = executionPlanProcessor.buildPlan(fullBook, liquidityProviderManager, balanceProcessor, parent, rejectedQuantity);
            rejectedExecutionPlan.printExecutionPlan(LOGGER, parent.getOrderId());

            // If the smaller plan is empty, the parent is cancelled with the reject's source and
            // reason.
            if (!rejectedExecutionPlan.isEmpty()) {
                submitChildOrders(parent, rejectedExecutionPlan);
            } else {
                printEmptyExecutionPlanMessage(child.getParent(), rejectedExecutionPlan);
                cancelAlgoOrderAfterRejections(parent, event);
            }
        } else {
            cancelAlgoOrderAfterRejections(parent, event);
        }
    }

    private void cancelAlgoOrderAfterRejections(SOROrder parent, OrderRejectEvent event) {
        // The message names the source id of the reject and its reason, reusing the shared buffer.
        cancelMessageBuffer.clear();
        cancelMessageBuffer.append("Unexpected reject on attempt to route order to ");
        cancelMessageBuffer.appendAlphanumeric(event.getSourceId());
        cancelMessageBuffer.append(": ");
        cancelMessageBuffer.append(event.getReason());

        cancelAlgoOrder(parent, cancelMessageBuffer);
    }

    @Override
    protected void handleOrderNewEvent(ChildOrder<SOROrder> child, OrderNewEvent event) {
        super.handleOrderNewEvent(child, event);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace().append('[').append(child.getParent().getOrderId()).append(']')
                    .append(" Received OrderNewEvent for ").append('#').append(child.getOrderId())
                    .append(" from ").appendAlphanumeric(event.getExchangeId())
                    .append('.')
                    .commit();
        }
    }

    @Override
    protected void handleOrderCancelEvent(ChildOrder<SOROrder> child, OrderCancelEvent event) {
        // The superclass handles the cancel first, then the unfilled part of the child's balance
        // is released.
        super.handleOrderCancelEvent(child, event);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace().append('[').append(child.getParent().getOrderId()).append(']')
                    .append(" Received cancellation for ").append('#').append(child.getOrderId())
                    .append(" from ").appendAlphanumeric(event.getExchangeId())
                    .append('.')
                    .commit();
        }

        unreserveBalance(child);
        checkParentOrder(child.getParent());
    }

    /**
     * A final parent is only logged. A parent that is still open, has no active children and uses
     * IMMEDIATE_OR_CANCEL gets its remainder cancelled, because no child is left to fill it.
     */
    private void checkParentOrder(SOROrder parent) {
        if (parent != null) {
            if (parent.isFinal()) {
                if (LOGGER.isEnabled(LogLevel.INFO)) {
                    if (parent.getState() == OrderState.COMPLETELY_FILLED) {
                        LOGGER
                                .debug()
                                .append('[').append(parent.getOrderId()).append("] Order is fully filled.")
                                .commit();
                    } else {
                        LOGGER
                                .debug()
                                .append('[').append(parent.getOrderId()).append("] Order is ").append(parent.getState())
                                .append(". Remaining Quantity: ").appendDecimal64(parent.getRemainingQuantity())
                                .commit();
                    }
                }
            } else {
                if (!parent.hasActiveChildren() && parent.getWorkingOrder().getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER
                                .debug()
                                .append('[').append(parent.getOrderId()).append("] Order remainder is canceled.")
                                .append(" Remaining Quantity: ").appendDecimal64(parent.getRemainingQuantity())
                                .commit();
                    }
                    cancelAlgoOrder(parent, String.format("Algo order %s remainder is canceled.", parent.getOrderId()));
                }
            }
        }
    }

    // ==================================================================================================================================
    //                                          Life Cycle Methods
    // ==================================================================================================================================

    @Override
    public void open() {
        // The superclass open runs first. A missing market subscription is logged and then thrown,
        // so symbol metadata is never loaded without one.
        super.open();

        if (context.getMarketSubscription() == null) {
            LOGGER.error().append(InvalidAlgorithmException.NO_SUBSCRIPTION.getMessage()).commit();
            throw InvalidAlgorithmException.NO_SUBSCRIPTION;
        }

        initializeSecurityMetadata();
    }

    private void initializeSecurityMetadata() {
        assert (context.getMarketSubscription() != null);
        // Loads per-exchange symbol metadata and fees for every subscribed symbol, using the
        // central security master when configured.
        getMarketDataProcessor().initializeSymbols(liquidityProviderManager.getExchangeInfos(),
                context.getRemoteSecurityMetadataProvider(), context.getExchangeFeesProvider(),
                context.getMarketSubscription().getSymbols(), useCentralSecurityMaster);
    }

    void setBalanceProcessor(BalanceProcessor balanceProcessor) {
        // Replaces the processor used for reservations and plans; the balances poller made in the
        // constructor is not changed.
        this.balanceProcessor = balanceProcessor;
    }

    public long getCurrentTime() {
        // Makes the algorithm's current time available to callers outside this class.
        return currentTime();
    }

    // ==================================================================================================================================
    //                                          Diagnostic
    // ==================================================================================================================================

    private void printSOROrderInfo(SOROrder sorOrder) {
        // At debug level logs side, symbol, quantity and price. A NaN limit price prints as
        // MARKET, and the eligible exchanges are listed when the parameters have them.
        if (LOGGER.isDebugEnabled()) {
            LogEntry entry = LOGGER.debug()
                    .append("[").append(sorOrder.getOrderId()).append("] New Order: ")
                    .append(sorOrder.getSide())
                    .append(" '").append(sorOrder.getSymbol())
                    .append("' ").appendDecimal64(sorOrder.getWorkingOrder().getQuantity())
                    .append(" @ ");

            entry = Decimal64Utils.isNaN(sorOrder.getWorkingOrder().getLimitPrice()) ?
                    entry.append("MARKET") :
                    entry.appendDecimal64(sorOrder.getWorkingOrder().getLimitPrice());

            if (sorOrder.getCurrentParameters().hasEligibleLPs())
                entry = entry.append(" with enabled exchanges: " ).append(sorOrder.getEligibleLPs().asString());

            entry.commit();
        }
    }

    private void printEmptyExecutionPlanMessage(SOROrder parent, ExecutionPlan plan) {
        // At INFO it logs that the order will be cancelled, followed by the plan's full
        // diagnostic.
        if (LOGGER.isInfoEnabled()) {
            LogEntry entry = LOGGER.info()
                    .append("[")
                    .append(parent.getOrderId())
                    .append("] Can't build execution plan. Order will be cancelled.")
                    .append(" Diagnostic: ");

            plan.logDiagnostic(entry);
            entry.commit();
        }
    }
}
