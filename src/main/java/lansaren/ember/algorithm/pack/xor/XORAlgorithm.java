/*
 * Runs a matching algorithm that fills parent orders by matching each one against per-symbol books
 * and sending LIMIT IOC or FOK child orders to the exchange behind the matched quote. Parent
 * orders enter through processNewOrder, are added to an XORMatcher in
 * submitMoreChildrenIfNecessary, and the matcher calls back into submitChildOrder. Child
 * executions, rejects and cancels return through the handle* overrides, which update per-exchange
 * reject counters in LPManager and re-run matching or cancel the remainder. When configured, the
 * matchers' book output goes to an output feed channel, child trades to a trades stream, and
 * balances are polled from an input stream. Matching pauses whenever the session schedule reports
 * downtime or a global kill switch halts trading.
 */
package lansaren.ember.algorithm.pack.xor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.timer.Timer;
import lansaren.anvil.util.timer.TimerCallback;
import lansaren.data.stream.MessageChannel;
import lansaren.efix.schedule.SessionSchedule;
import lansaren.ember.algorithm.pack.tickdb.TimebaseUtil;
import lansaren.ember.algorithm.pack.xor.balance.Balance;
import lansaren.ember.algorithm.pack.xor.balance.BalanceProcessor;
import lansaren.ember.message.risk.KillSwitchAction;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.AggressorIndicator;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.service.algorithm.AbstractAlgorithmEx;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.ChildOrder;
import lansaren.ember.service.algorithm.MarketSubscription;
import lansaren.ember.service.algorithm.SourcePoller;
import lansaren.ember.algorithm.util.ExchangeInfo;
import lansaren.ember.algorithm.util.LPInfo;
import lansaren.ember.algorithm.util.LPManager;
import lansaren.ember.service.algorithm.md.InstrumentDataFactory;
import lansaren.ember.service.algorithm.md.MarketDataProcessor;
import lansaren.ember.service.algorithm.md.PerExchangeAlgoInstrumentData;
import lansaren.ember.service.algorithm.md.PerExchangeMarketDataProcessor;
import lansaren.ember.service.algorithm.slicer.SlicingAlgoOrder;
import lansaren.ember.service.algorithm.slicer.SlicingAlgorithm;
import lansaren.ember.algorithm.util.L3FeedEmitter;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.oms.TradingUtils;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.util.CharSeqCounter;
import lansaren.ember.util.CharSequenceSequence;
import lansaren.gflog.LogEntry;
import lansaren.gflog.LogLevel;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.MappingTypeLoader;
import lansaren.quoteflow.l3l2converter.L3L2ConverterPools;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.TradeType;
import lansaren.timebase.api.messages.balance.BalanceMessage;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.io.UncheckedIOException;
import lansaren.util.io.aeron.PublicationClosedException;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.function.BiPredicate;

import org.jetbrains.annotations.Nullable;

import rtmath.containers.interfaces.Consumer;

/**
 * Extends SlicingAlgorithm, so order bookkeeping, child submission and state transitions come from
 * the base class. This class adds book matching, exchange selection rules and the feed, trade and
 * balance streams. Most callbacks assume the market data processor exists, so open() must run
 * first.
 */
public class XORAlgorithm extends SlicingAlgorithm<XOROrder, XORMatcher> {
    /**
     * Minimum gap between two attempts to reopen the output feed or trades channel, measured on
     * currentTime(). The snapshot timer adds a millisecond interval to the same clock, so this is
     * 60 seconds.
     */
    private static final int                                              FEED_RECREATE_INTERVAL                  = 60000;
    /**
     * Starts at zero, so the first reopen attempt passes the interval check whenever the clock
     * reads at least 60000.
     */
    private long                                                          lastFeedRecreateTime                    = 0;
    /**
     * Created once and handed to every L3FeedEmitter, so every symbol's book updates arrive at
     * publishMarketData.
     */
    private final Consumer<MarketMessageInfo>                             l2consumer                              = msg -> publishMarketData (msg);
    private final XORSettings                                             settings;
    /**
     * Timer callback for periodic book snapshots. It returns the time at which it wants to run
     * next.
     */
    private final TimerCallback<Void>                                     bookSnapshotTimer                       = (now, cookie) -> publishMarketSnapshots(now, cookie);
    /**
     * Null while the feed is disabled, when creation failed, or after a send failure closed it.
     * publishMarketData then retries through recreateOutputFeedChannel.
     */
    private MessageChannel<MarketMessageInfo>                             l2FeedChannel;
    private final L3L2ConverterPools                                      sharedConverterPool;
    private final LPManager                                               lpManager;
    /**
     * Shared by every matcher created in createInstrumentDataFactory, so trade ids come from a
     * single counter for the whole algorithm.
     */
    private final CharSequenceSequence                                    tradeIdGenerator;
    /**
     * Reused by makeParentTradeReportEvent to build each parent trade id without allocating a new
     * builder.
     */
    private final AsciiStringBuilder                                      fullTradeIdBuffer                       = new AsciiStringBuilder(64);
    private final SessionSchedule                                         schedule;
    private final TimerCallback<Void>                                     scheduleIntervalCallback                = (now, cookie) -> scheduleIntervalCallback(now, cookie);
    /**
     * Set only by scheduleIntervalCallback. It is true before the session start and exactly at the
     * session end.
     */
    private boolean                                                       downTime                                = false;
    /**
     * Set only by onKillSwitchEvent on the leader. HALT sets it and any other action clears it.
     */
    private boolean                                                       haltTrading                             = false;
    /**
     * Passes only downTime to each matcher. A kill-switch halt does not reach the matchers through
     * this path and is enforced through isDownTime instead.
     */
    private final BiPredicate<XORMatcher, Void>                           onModeChange                            = (matcher, cookie) -> { matcher.onModeChange(downTime); return true; };
    /**
     * Number of consecutive non-safe rejects after which isExchangeConnected stops treating an
     * exchange as usable.
     */
    private final int                                                     maxRejects;
    /**
     * Both stay null unless a balances stream is configured. The balance check in submitChildOrder
     * and polling in doLast are skipped in that case.
     */
    private SourcePoller                                                  balancesPoller                          = null;
    private BalanceProcessor                                              balanceProcessor                        = null;
    private final TradesWriter                                            tradesWriter;


    /**
     * Builds the shared components and validates exchange constraints. It opens the output feed,
     * the balances stream and the trades stream when they are configured.
     */
    public XORAlgorithm (
            AlgorithmContext context, OrdersCacheSettings cacheSettings, XORSettings settings
    ) {
        super(context, cacheSettings);
        this.settings = settings;
        maxRejects = settings.getMaxRejections();

        sharedConverterPool = new L3L2ConverterPools();

        lpManager = new LPManager(LOGGER, settings.getExchangeConstraints());

        schedule = settings.createSessionSchedule();
        // The counter is seeded with the current clock time, so trade ids issued after a restart
        // start from a different base.
        tradeIdGenerator = new CharSeqCounter(context.getClock().time());

        // Child orders are always LIMIT with IOC or FOK time in force, so an exchange that
        // supports neither fails construction here rather than at the first submit.
        for (ExchangeInfo exchangeInfo : settings.getExchangeConstraints())
            if ((!exchangeInfo.isOrderSupported(OrderType.LIMIT, TimeInForce.IMMEDIATE_OR_CANCEL) &&
                    !exchangeInfo.isOrderSupported(OrderType.LIMIT, TimeInForce.FILL_OR_KILL)))
                throw new IllegalArgumentException("Configured exchange " + exchangeInfo.getExchangeName() +
                        " does not support IOC and FOK LIMIT orders");
        // May be null when the feed is disabled or has no topic or stream key.
        l2FeedChannel = createOutputFeedChannel(context, settings);
        String balancesStream = settings.getBalancesStream();
        if (balancesStream != null) {
            balanceProcessor = new BalanceProcessor(context.getLogger());
            // Ensures the balances stream exists before the poller subscribes to it.
            TimebaseUtil.getOrCreateStream(context._getTimeBase(), balancesStream, 1, BalanceMessage.class);
            balancesPoller = context.createInputPoller(balancesStream, balanceProcessor);
        }

        String tradesStream = settings.getTradesStream();
        // Stays null when no trades stream is configured. handleTradeEvent and close() both
        // tolerate null.
        tradesWriter = tradesStream != null ? new TradesWriter(tradesStream) : null;
    }

    /**
     * Replaces the processor used by getBalanceQuantity without creating a poller, so balances
     * then come only from whatever feeds the new processor.
     */
    void setBalanceProcessor(BalanceProcessor balanceProcessor) {
        this.balanceProcessor = balanceProcessor;
    }

    /**
     * True during scheduled downtime or a kill-switch halt. Either one stops matching and causes
     * IOC orders to be rejected.
     */
    boolean isDownTime() {
        return downTime || haltTrading;
    }

    @Override
    protected Factory<XOROrder> createParentOrderFactory() {
        return this::createOrder;
    }

    @Override
    protected Factory<ChildOrder<XOROrder>> createChildOrderFactory() {
        return XORChildOrder::new;
    }

    private XOROrder createOrder () {
        return new XOROrder(this::createParameters);
    }

    private XOROrderParameters createParameters() {
        return new XOROrderParameters();
    }

    Timer getAlgoTimer() { return super.getTimer(); }

    /**
     * Returns null when the feed is disabled or neither key is set. A topic key takes precedence
     * over a stream key. The type loader maps PackageHeader to ExtendedPackageHeader so the
     * extended header type is used when the topic is loaded.
     */
    private static MessageChannel<MarketMessageInfo> createOutputFeedChannel (AlgorithmContext context, XORSettings settings) {
        if (settings.isOutputFeedEnabled()) {
            MappingTypeLoader typeLoader = new MappingTypeLoader ();
            typeLoader.bind(PackageHeader.class.getName(), ExtendedPackageHeader.class);

            if (settings.getFeedTopicKey() != null) {
                return context.createOutputTopic(
                    settings.getFeedTopicKey(),
                    (topicSettings, loadingOptions) -> {
                        // The topic also copies its messages into the feed stream. When a
                        // multi-destination address is configured, it publishes in
                        // single-publisher UDP mode.
                        topicSettings.setCopyToStream(settings.getFeedStreamKey());
                        if (settings.getFeedMultiDestinationCastAddress() != null)
                            topicSettings.setSinglePublisherUdpMode(settings.getFeedMultiDestinationCastAddress());
                        loadingOptions.typeLoader = typeLoader;
                    },
                        // we need MarketMessageInfo type here, but extended type is determined by topic settings - so use closest superclass instead
                        PackageHeader.class
                    );
            } else if (settings.getFeedStreamKey() != null) {
                return context.createOutputChannel(settings.getFeedStreamKey(), PackageHeader.class);
            }
        }
        return null;
    }

    @Override protected MarketDataProcessor<XORMatcher> createMarketDataProcessor (@Nullable MarketSubscription subscription) {
        // The argument 128 is passed straight to the per-exchange processor. Each symbol's
        // instrument data is built by the factory below.
        return new PerExchangeMarketDataProcessor(subscription, 128, createInstrumentDataFactory(), context.getErrorThrottlerManager());
    }

    /**
     * This cast holds because createMarketDataProcessor always builds a
     * PerExchangeMarketDataProcessor.
     */
    PerExchangeMarketDataProcessor<PerExchangeAlgoInstrumentData, XORMatcher> getMarketDataProcessor() {
        return (PerExchangeMarketDataProcessor)marketDataProcessor;
    }

    @Override
    protected InstrumentDataFactory<XORMatcher> createInstrumentDataFactory () {
        // Called once per symbol. It pairs an L3FeedEmitter, which turns book changes into L2
        // messages for l2consumer, with the XORMatcher that owns that symbol's order matching.
        return (symbol, instrumentType) -> {
            String symbolAsString = CharSequenceUtil.toString(symbol);

            L3FeedEmitter feedEmitter = new L3FeedEmitter(
                id,
                symbolAsString,
                instrumentType,
                l2consumer,
                getClock(),
                LOGGER,
                settings.getMaxSnapshotDepth(),
                settings.isValidateFeed(),
                sharedConverterPool
            );

            XORMatcher matcher = new XORMatcher (
                id,
                symbolAsString,
                instrumentType,
                getClock (),
                this,
                getOMS(),
                feedEmitter,
                settings,
                context.getCounterFactory(),
                tradeIdGenerator,
                LOGGER
            );

            // Publishes an initial snapshot so feed subscribers see the book as soon as the symbol
            // is created.
            matcher.publishSnapshot ();
            return matcher;
        };
    }

    @Override
    protected AbstractAlgorithmEx.CancelOrRejectClassifier<XOROrder> createRejectClassifier() {
        // Decides which child failures the base class may treat as recoverable instead of failing
        // the parent.
        return new AbstractAlgorithmEx.CancelOrRejectClassifier<>() {
            @Override
            public boolean isRecoverable(ChildOrder<XOROrder> order, OrderCancelEvent rejectEvent) {
                // An IOC or FOK child that is cancelled has simply expired unfilled, so the parent
                // can keep working and be matched again.
                TimeInForce tif = order.getWorkingOrder().getTimeInForce();
                return tif == TimeInForce.IMMEDIATE_OR_CANCEL || tif == TimeInForce.FILL_OR_KILL;
            }

            @Override
            public boolean isRecoverable(ChildOrder<XOROrder> order, OrderRejectEvent rejectEvent) {
                // Every child reject is recoverable. handleOrderRejectEvent re-runs matching so
                // the remaining quantity can go to another quote.
                return true;
            }

            @Override
            public boolean isRecoverable(ChildOrder<XOROrder> order, OrderCancelRejectEvent rejectEvent) {
                return false;
            }

            @Override
            public boolean isRecoverable(ChildOrder<XOROrder> order, OrderReplaceRejectEvent rejectEvent) {
                // A replace reject is tolerated only once the child is already final. Child orders
                // are always IOC or FOK, so one is usually gone before a replace reaches it.
                return order.isFinal();
            }
        };
    }

    /**
     * Without a market subscription no symbols are initialized, so no matcher is created until
     * getOrCreate creates one for an order.
     */
    @Override
    public void open() {
        super.open();

        if (context.getMarketSubscription() != null) {
            List<String> symbols = context.getMarketSubscription().getSymbols();

            LogEntry entry = LOGGER.info().append(name).append(" Matcher Algorithm is servicing contracts: ");
            append(symbols, entry).commit();

            // Initializes every subscribed symbol for the configured exchanges, using remote
            // security metadata and exchange fees.
            getMarketDataProcessor().initializeSymbols(
                lpManager.getExchangeInfos(),
                context.getRemoteSecurityMetadataProvider(),
                context.getExchangeFeesProvider(),
                symbols, true
            );
        }
        else {
            LOGGER.error("Algorithm must have market data subscription (symbols)");
        }
    }

    /**
     * Writes the values comma-separated into the log entry. An empty list writes nothing. For
     * example, ["A","B"] becomes "A,B".
     */
    private static LogEntry append(List<String> values, LogEntry entry) {
        int cnt = values.size();
        for (int i = 0; i < cnt; i++) {
            if (i > 0)
                entry = entry.append(',');

            entry = entry.append(values.get(i));
        }

        return entry;
    }

    @Override
    public void close() {
        super.close();
        // Closes the feed channel, balances poller and trades writer, any of which may be null,
        // after the base class has shut down.
        CloseHelper.close(l2FeedChannel, balancesPoller, tradesWriter);
        l2FeedChannel = null;
    }

    @Override
    public int doLast(int workDone) {
        int newWorkDone = super.doLast(workDone);
        // Polls at most 32 balance messages per work cycle and adds them to the reported work
        // count.
        if (balancesPoller != null)
            newWorkDone += balancesPoller.poll(32);
        return newWorkDone;
    }

    /**
     * Runs when the node becomes leader and afterwards on the timer. It recomputes downTime,
     * pushes the new mode to every matcher, and returns the next transition time.
     */
    @Timestamp
    private long scheduleIntervalCallback (@Timestamp long now, Void cookie) {
        long startTime = schedule.getStartTime(now);
        long endTime = schedule.getEndTime(now);
        // Example: with start 1000 and end 5000, now 500 gives downtime and now 5000 gives
        // downtime, while now 1000 gives operational.
        downTime = (startTime > now || now == endTime); // outside the trading session
        LOGGER.info(downTime ? "%s is down for maintenance" : "%s is fully operational").with(getName());
        marketDataProcessor.iterate(onModeChange, null);
        // For the same example: at now 500 the next call is at 1000. At now 1000 it is at 5000. At
        // now 5000 it is at the next session start, found by asking the schedule about 5001.
        return startTime > now ? startTime : (endTime == now ? schedule.getStartTime(now + 1) : endTime);
    }

    @Override
    public void onNodeStatusEvent (NodeStatusEvent event) {
        super.onNodeStatusEvent (event);

        // Only the leader publishes snapshots and evaluates the schedule. Each first runs
        // immediately, then its returned time is scheduled.
        if (isLeader())
        {
            LOGGER.debug ("Node status changed to LEADER");

            // A zero snapshot interval turns periodic snapshots off.
            if (l2FeedChannel != null && !settings.getBookSnapshotInterval ().isZero ())
            {
                long nextSnapshotTime = publishMarketSnapshots (currentTime(), null);

                getTimer ().schedule (nextSnapshotTime, bookSnapshotTimer, null);
            }

            if (schedule != null) {
                long nextIntervalTime = scheduleIntervalCallback(getClock().time(), null);
                getTimer().schedule(nextIntervalTime, scheduleIntervalCallback, null);
            }
        }
    }


    @Override
    protected void onLeaderState(XOROrder order) {
        LOGGER.debug().append("On Leader: ").append(order).commit();

        // On becoming leader, each recovered order is put back into its symbol's matcher before
        // the base class resumes it.
        getOrCreate(order.getSymbol(), order.getInstrumentType()).addOrder(order);
        super.onLeaderState(order);
    }


    @Override
    public void onKillSwitchEvent(KillSwitchEvent event) {
        super.onKillSwitchEvent(event);
        // Only a kill switch with an empty projection path is global. Scoped kill switches are
        // left to the base class.
        if (isLeader() && event.hasProjectionPath() && event.getProjectionPath().length() == 0) {
            haltTrading = (event.getAction() == KillSwitchAction.HALT);
            LOGGER.warn(haltTrading ? "Trading is halted" : "Trading is resumed");
        }
    }

    @Override
    protected CharSequence processNewOrder(XOROrder parent, OrderNewRequest request) {
        String rejectCause = null;
        if (isDownTime() && parent.isIOC())
            rejectCause = "Not accepting IOC orders at this time";
        if (rejectCause == null)
            rejectCause = parent.validateNewRequest(request);
        if (rejectCause == null && parent.isStopOrder() &&
                !getOrCreate(request.getSymbol(), request.getInstrumentType()).isValidStopPrice(request.getSide(), request.getStopPrice()))
            rejectCause = "Invalid stop price";
        return rejectCause;
    }

    @Override
    protected void onNewOrderAccepted(XOROrder parent, OrderNewRequest request) {
        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LOGGER.info().append("[")
                    .append(parent.getOrderId())
                    .append("] New ")
                    .append(parent.getOrderType())
                    .append(" Order to ")
                    .append(parent.getSide())
                    .append(" ")
                    .appendDecimal64(parent.getWorkingQuantity())
                    .append(" ")
                    .append(parent.getSymbol())
                    .append(" @ ")
                    .appendDecimal64(parent.getLimitPrice())
                    .append(", Time in force: ")
                    .append(parent.getTimeInForce())
                    .commit();

            // Calls getOrCreate, so the symbol's matcher is created here if it did not exist yet.
            getOrCreate(request.getSymbol(), request.getInstrumentType()).logBestQuoteForOrder(parent);
        }
        sendNewEvent(parent);
    }

    @Override
    protected CharSequence processReplace(XOROrder parent, OrderReplaceRequest request) {
        String rejectCause = parent.validateReplaceRequest(request);
        if (rejectCause != null)
            return rejectCause;

        if ((parent.getInstrumentData() != null) && parent.isStopOrder() &&
                !getOrCreate(request.getSymbol(), request.getInstrumentType()).isValidStopPrice(request.getSide(), request.getStopPrice()))
            return "Invalid stop price";

        return super.processReplace(parent, request);
    }

    @Override
    protected CharSequence processCancel(XOROrder parent, OrderCancelRequest request) {
        String rejectCause = parent.validateCancelRequest(request);
        if (rejectCause != null)
            return rejectCause;

        return super.processCancel(parent, request);
    }

    /**
     * Called after acceptance and after each reject or cancel. It is a no-op for final or
     * cancel-pending parents.
     */
    @Override
    protected void submitMoreChildrenIfNecessary(XOROrder parent) {
        if (parent.isFinal() || parent.isCancelPending()) {
            return;
        }

        // A missing instrument data link means the parent has never been placed in a book. Adding
        // it sets the link used on the next line.
        boolean newOrder = parent.getInstrumentData() == null;
        if (newOrder) // if new order
            getOrCreate(parent.getSymbol(), parent.getInstrumentType()).addOrder(parent);

        // Matching is skipped during downtime or halt. An IOC limit order is matched only on its
        // first pass, while every other kind may be matched again.
        if (!isDownTime() && parent.isAvailableForMatching() && (newOrder || !parent.isIOC() || !parent.isLimitOrder())) // existing IOC limit orders are not matched again
            parent.getInstrumentData().match(parent);

        // Cancels an IOC remainder when no children are still live.
        checkParentOrder(parent);
    }

    /**
     * Moves a parent from the Normal phase to Finished once it is completely filled. Other phases
     * and states are left unchanged.
     */
    void checkIfFinished(XOROrder parent) {
        if (parent.getPhase() == SlicingAlgoOrder.Phase.Normal && parent.getState() == OrderState.COMPLETELY_FILLED) {
            gotoState(parent, SlicingAlgoOrder.Phase.Finished, "Order completed");
        }
    }

    /**
     * Prepares working children for a replace. The book is updated later in commitReplace.
     */
    @Override
    protected void onPrepareReplace(XOROrder parent, OrderReplaceRequest request) {
        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LOGGER.info().append("[")
                    .append(parent.getOrderId())
                    .append("] OrderReplaceRequest received. Original Order Id ")
                    .append(request.getOriginalOrderId())
                    .append(".")
                    .append(" Remaining Qty/Max Qty: ")
                    .appendDecimal64(parent.getRemainingQuantity())
                    .append("/")
                    .appendDecimal64(parent.getMaxRemainingQuantity())
                    .append(" Remaining Child Qty/Max: ")
                    .appendDecimal64(parent.getRemainingChildrenQuantity())
                    .append("/")
                    .appendDecimal64(parent.getMaxRemainingChildrenQuantity())
                    .append(" Working Qty/Child Qty: ")
                    .appendDecimal64(parent.getWorkingQuantity())
                    .append("/")
                    .appendDecimal64(parent.getWorkingChildrenQuantity())
                    .append(" OrderState: ")
                    .append(parent.getState())
                    .append(" OrderStatus: ")
                    .append(parent.getGeneralState())
                    .commit();
        }

        // check for warmup phase - no book yet
        if (parent.getInstrumentData() == null) {
            // Before the order has instrument data there are no children or book entries to
            // adjust.
            return;
        }

        // At the same limit price, live children are only reduced to fit the new size. Otherwise
        // all children are cancelled and aggressor status is cleared, because the order is priced
        // again.
        if (Decimal64Utils.isEqual(parent.getLimitPrice(), request.getLimitPrice()))
            reduceChildrenCountToNewSize(parent, request);
        else {
            cancelChildren(parent, "Replacement in progress");
            parent.setAggressor(null);
        }

        // No concept of market order time priority in XOR matching algorithm
        // Thus, timestamp is updated to request timestamp to discard cancelled order quotas for taking order quota during matching.
        if (request.hasQuantity() && Decimal64Utils.isGreater(request.getQuantity(), parent.getWorkingQuantity()))
            parent.setEffectiveTimestamp(request.getTimestamp());
    }

    @Override
    protected void commitReplace(XOROrder parent) {
        if (parent.getInstrumentData() != null) {
            parent.getInstrumentData().updateOrder(parent);
        }
    }

    @Override
    protected void handleTradeEvent(ChildOrder<XOROrder> child, OrderTradeReportEvent event) {
        XOROrder parent = child.getParent();
        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LOGGER.info().append('[')
                    .append(parent.getOrderId())
                    .append("] Received execution for #")
                    .append(child.getOrderId())
                    .append(" for ")
                    .appendDecimal64(event.getTradeQuantity())
                    .append(" @ ")
                    .appendDecimal64(event.getTradePrice())
                    .append(" from ")
                    .appendAlphanumeric(event.getExchangeId())
                    .commit();
        }

        if (tradesWriter != null)
            tradesWriter.recordTrade(event);

        super.handleTradeEvent(child, event);

        // A fill shows the exchange is healthy, so its reject streak is reset.
        LPInfo lpInfo = lpManager.getLPByExchangeId(child.getExchangeId());
        if (lpInfo != null)
            lpInfo.resetRejectsCounter();

        checkParentOrder(child.getParent());
    }

    @Override
    protected MutableOrderTradeReportEvent makeParentTradeReportEvent(XOROrder order, OrderTradeReportEvent childTrade) {
        MutableOrderTradeReportEvent result = super.makeParentTradeReportEvent(order, childTrade);
        result.setAggressorSide(order.isAggressor() ? AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR : AggressorIndicator.ORDER_INITIATOR_IS_PASSIVE);

        // parent trade id is sourceId:eventId[:externalOrderId] of the child trade
        fullTradeIdBuffer.clear()
                .appendAlphanumeric(childTrade.getSourceId())
                .append(':').append(childTrade.getEventId());
        if (childTrade.hasExternalOrderId())
            fullTradeIdBuffer.append(':').append(childTrade.getExternalOrderId());
        // The event id is taken from fullTradeIdBuffer, which is rewritten on the next call.
        result.setEventId(fullTradeIdBuffer);

        return result;
    }

    @Override
    protected void handleOrderRejectEvent(ChildOrder<XOROrder> child, OrderRejectEvent event) {
        XOROrder parent = child.getParent();
        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LOGGER.info().append('[')
                    .append(parent.getOrderId())
                    .append("] Received rejection for #")
                    .append(child.getOrderId())
                    .append(" from ")
                    .appendAlphanumeric(child.getExchangeId())
                    .append(", reason: ")
                    .append(event.getReason())
                    .commit();
        }
        super.handleOrderRejectEvent(child, event);
        updateRejectCounter(child.getExchangeId(), event);

        // The cast holds because createChildOrderFactory always builds XORChildOrder.
        parent.getInstrumentData().onOrderRejected((XORChildOrder) child);
        submitMoreChildrenIfNecessary(parent);
    }

    /**
     * A safe reject resets the exchange's streak and any other reject extends it. The warning is
     * logged only at the moment the streak equals maxRejects while the exchange is still
     * connected.
     */
    private void updateRejectCounter(long exchangeId, OrderRejectEvent event) {
        LPInfo lpInfo = lpManager.getLPByExchangeId(exchangeId);
        if (lpInfo != null) {
            if (isSafeReject(event))
                lpInfo.resetRejectsCounter();
            else {
                // Example: with maxRejects 3, the third non-safe reject in a row logs the warning.
                // From then on isExchangeConnected returns false for that exchange until something
                // resets the counter.
                long rejectsCounter = lpInfo.incrementRejectsCounter();
                if (rejectsCounter == maxRejects && lpInfo.isConnected()) {
                    LOGGER.warn().append("Disconnected from exchange ")
                            .appendAlphanumeric(event.getExchangeId())
                            .append(" because the number of rejections reached ")
                            .append(maxRejects)
                            .commit();
                }
            }
        }
    }

    private static boolean isSafeReject(OrderRejectEvent rejectEvent) {
        // A reject whose reason starts with this prefix means the quote moved, not that the
        // exchange is failing, so it does not count toward maxRejects.
        return CharSequenceUtil.startsWith(rejectEvent.getReason(), "Price no longer available");
    }

    @Override
    protected void handleOrderNewEvent(ChildOrder<XOROrder> child, OrderNewEvent event) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info().append('[')
                    .append(child.getParent().getOrderId())
                    .append("] Received OrderNewEvent for #")
                    .append(child.getOrderId())
                    .append(" from ")
                    .appendAlphanumeric(event.getExchangeId())
                    .append(".")
                    .commit();
        }
        super.handleOrderNewEvent(child, event);
        // An acknowledgement shows the exchange accepts orders, so its reject streak is reset.
        LPInfo lpInfo = lpManager.getLPByExchangeId(child.getExchangeId());
        if (lpInfo != null)
            lpInfo.resetRejectsCounter();
    }

    @Override
    protected void handleOrderCancelEvent(ChildOrder<XOROrder> child, OrderCancelEvent event) {
        XOROrder parent = child.getParent();
        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LOGGER.info().append('[')
                    .append(parent.getOrderId())
                    .append("] Received cancellation for #")
                    .append(child.getOrderId())
                    .append(" from ")
                    .appendAlphanumeric(event.getExchangeId())
                    .append(".")
                    .commit();
        }
        // After the base class processes the cancel, matching re-runs. IOC and FOK children are
        // cancelled whenever they expire unfilled, so a parent may get further children here.
        super.handleOrderCancelEvent(child, event);

        submitMoreChildrenIfNecessary(parent);
    }

    /**
     * Logs the outcome of a final parent. For a live IOC parent that is not a stop order and has
     * no active children, the remainder is cancelled, since nothing more can fill it.
     */
    private void checkParentOrder(XOROrder parent) {
        if (parent.isFinal()) {
            if (LOGGER.isEnabled(LogLevel.INFO)) {
                if (parent.getState() == OrderState.COMPLETELY_FILLED) {
                    LOGGER.info().append('[')
                            .append(parent.getOrderId())
                            .append("] Order is fully filled.")
                            .commit();
                } else {
                    LOGGER.info().append('[')
                            .append(parent.getOrderId())
                            .append("] Order is ")
                            .append(parent.getState())
                            .append(". Remaining Quantity: ")
                            .appendDecimal64(parent.getRemainingQuantity())
                            .commit();
                }
            }
        } else if (parent.isIOC() && !parent.hasActiveChildren() && !parent.isStopOrder()) { //If order hasn't active children order remainder is canceled
            if (LOGGER.isInfoEnabled())
                LOGGER.info().append('[')
                        .append(parent.getOrderId())
                        .append("] Order remainder is canceled. Remaining Quantity: ")
                        .appendDecimal64(parent.getRemainingQuantity())
                        .commit();
            cancelAlgoOrder(parent, "No more market");
        }
    }


    /**
     * When the exchange accepts quote ids, the quoted price is sent unchanged. Otherwise market
     * orders get a percentage offset and the price is rounded for that exchange.
     */
    private @Decimal long getOrderPrice(XOROrder parent, @Decimal long quotedPrice, @Nullable LPInfo lpInfo) {
        long limitPrice = quotedPrice;
        // A null lpInfo counts as accepting quote ids, so the branches that dereference lpInfo
        // never run for an unknown exchange.
        boolean sendQuoteId = lpInfo == null || lpInfo.acceptsQuoteId();

        if (parent.isMarketOrder() && !sendQuoteId) {
            // Example: quote 200 with a 5 percent offset gives 10. A buy is then priced at 210 and
            // a sell at 190.
            long offset = percentOfValue(quotedPrice, settings.getMarketOrderPriceOffset());
            limitPrice = parent.getSide() == Side.BUY ?
                Decimal64Utils.add(quotedPrice, offset) : Decimal64Utils.subtract(quotedPrice, offset);
        }

        if (!sendQuoteId)
            limitPrice = parent.getInstrumentData().roundPrice(limitPrice, parent.getSide(), lpInfo.getExchangeId());

        return limitPrice;
    }

    // quotedPrice: Lansaren format
    void submitChildOrder(XOROrder parent, long exchangeId, CharSequence quoteId, @Decimal long quotedPrice, @Decimal long quantity) {
        assert Decimal64Utils.isPositive(quantity) : "Zero trade quantity";

        LPInfo lpInfo = lpManager.getLPByExchangeId(exchangeId);
        boolean sendQuoteId = lpInfo == null || lpInfo.acceptsQuoteId();

        // IOC is preferred, and FOK is used only when the exchange's constraints reject LIMIT IOC.
        // Construction guarantees each configured exchange supports at least one of the two.
        TimeInForce timeInForce = (lpInfo == null || lpInfo.isOrderSupported(OrderType.LIMIT, TimeInForce.IMMEDIATE_OR_CANCEL)) ?
            TimeInForce.IMMEDIATE_OR_CANCEL : TimeInForce.FILL_OR_KILL;

        long limitPrice = getOrderPrice(parent, quotedPrice, lpInfo);

        // The balance check only logs a warning. The child is still built and submitted
        // afterwards.
        if (balanceProcessor != null) {
            // only balances of the given exchangeId are considered
            @Decimal  long balanceQuantity = getBalanceQuantity(parent, exchangeId, limitPrice);
            if (Decimal64Utils.isLess(balanceQuantity, quantity)) {
                LOGGER.warn().append("Not enough balance for ")
                    .appendAlphanumeric(exchangeId)
                    .append(" ")
                    .append(parent.getSymbol())
                    .append(" ")
                    .append(parent.getSide())
                    .append(" order of ")
                    .appendDecimal64(quantity)
                    .append(" @ ")
                    .appendDecimal64(limitPrice)
                    .append(" ").commit();
            }
        }

        MutableOrderNewRequest childRequest = makeChildOrderRequest(parent);
        childRequest.setTimeInForce(timeInForce);
        childRequest.setOrderType(OrderType.LIMIT);
        childRequest.setLimitPrice(limitPrice);
        // Child orders carry no stop price even when the parent is a stop order.
        childRequest.setStopPrice(Decimal64Utils.NULL);
        childRequest.setExchangeId(exchangeId);
        childRequest.setDestinationId(exchangeId);
        childRequest.setQuantity(quantity);
        // The child's account is set to null rather than taken from the parent.
        childRequest.setAccount(null);

        // When the quote id is not sent, the log marks the child as "not targeted" and its price
        // came from getOrderPrice's offset and rounding path.
        if (sendQuoteId) {
            childRequest.setQuoteId(quoteId);
        }
        if (LOGGER.isEnabled(LogLevel.INFO)) {
            LOGGER
                .info()
                .append("[")
                .append(parent.getOrderId())
                .append("] Sending order request (")
                .append("#")
                .append(childRequest.getOrderId())
                .append(") to ")
                .append(childRequest.getSide())
                .append(" '")
                .append(childRequest.getSymbol())
                .append("' ")
                .appendDecimal64(childRequest.getQuantity())
                .append(" @ ")
                .appendDecimal64(childRequest.getLimitPrice())
                .append(" (Exchange: ")
                .appendAlphanumeric(childRequest.getExchangeId())
                .append(", Quote ID: ")
                .append(quoteId)
                .append(childRequest.hasQuoteId() ? "" : " (not targeted)")
                .append(", TimeInForce: ")
                .append(childRequest.getTimeInForce())
                .append(")")
                .commit();
        }

        XORChildOrder childOrder = (XORChildOrder)submit(parent, childRequest);
        // remember whether the quote id was sent with the order
        childOrder.setQuoteId(quoteId, sendQuoteId);
        // The child is added to the matcher's book state only when the parent still lists it as
        // active after submit.
        if (parent.hasActiveChild(childOrder))
            parent.getInstrumentData().onChildOrderAdded(childOrder);
    }

    /**
     * Returns the quantity the order could afford on that exchange: the balance amount minus what
     * all matchers already hold. Buys are converted to base units by dividing by the order price.
     */
    @Decimal
    private long getBalanceQuantity(XOROrder parent, long exchangeId, @Decimal long orderPrice) {
        long balanceCurrency = parent.getBalanceCurrency();
        Balance balance = balanceProcessor.getBalance(balanceCurrency, exchangeId, null);
        // A missing balance returns zero, so any positive child quantity triggers the warning in
        // submitChildOrder.
        if (balance == null) // balances are not supported for given exchange
            return Decimal64Utils.ZERO;

        long usedBalance = getBalanceQuantity(balanceCurrency, exchangeId, null);
        long availableBalance = Decimal64Utils.subtract(balance.getAmount(), usedBalance);
        if (!Decimal64Utils.isPositive(availableBalance))
            return Decimal64Utils.ZERO;

        if (parent.getSide() == Side.BUY) {
            // Example: balance 1000 with 200 already used leaves 800. At price 50 a buy can afford
            // 800 / 50 = 16 units.
            availableBalance = Decimal64Utils.divide(availableBalance, orderPrice);
        }

        return availableBalance;
    }

    @Decimal
    private long getBalanceQuantity(@Alphanumeric long currency, @Alphanumeric long exchangeId, CharSequence account) {
        final long[] usedQuantity = new long[]{Decimal64Utils.ZERO};
        BiPredicate<XORMatcher, Void> quantityCounter = (matcher, cookie) -> {
            usedQuantity[0] = Decimal64Utils.add(usedQuantity[0], matcher.getBalanceQuantity(currency, exchangeId, account));
            return true;
        };

        assert marketDataProcessor != null;
        marketDataProcessor.iterate(quantityCounter, null);
        return usedQuantity[0];
    }


    @Decimal
    private static long percentOfValue (@Decimal long value, int percent) {
        return Decimal64Utils.divideByInteger(
            Decimal64Utils.multiplyByInteger(value, percent),
            100
        );
    }

    /**
     * Called only while the channel is null. At most one attempt runs per FEED_RECREATE_INTERVAL,
     * and calls in between return without doing anything.
     */
    private void recreateOutputFeedChannel () {
        assert l2FeedChannel == null;

        long now = currentTime();

        if (now >= lastFeedRecreateTime + FEED_RECREATE_INTERVAL) {
            // The time is recorded before the attempt, so a failed creation also waits the full
            // interval before retrying.
            lastFeedRecreateTime = now;

            try {
                l2FeedChannel = createOutputFeedChannel(context, settings);
            }
            catch (Exception e) {
                LOGGER.fatal("Failed to recreate %s Algorithm output feed channel: %s").with (getName ()).with (e);
            }

            // immediately publish snapshots (for all symbols) on successful channel creation for late subscribers (who may missed the first quotes)
            if (l2FeedChannel != null) {
                publishMarketSnapshots(currentTime(), null);
            }
        }
    }

    /**
     * Sink for every matcher's L2 output. Non-leaders drop messages. A closed publication disables
     * the channel, and a later message reopens it once the retry interval has passed.
     */
    private void publishMarketData (MarketMessageInfo l2msg) {
        if (isLeader ()) {
            if (l2FeedChannel == null && settings.isOutputFeedEnabled())
                recreateOutputFeedChannel();

            if (l2FeedChannel != null) {
                try {
                    l2FeedChannel.send(l2msg);
                }
                catch (PublicationClosedException | UncheckedIOException e) {
                    LOGGER.fatal ("Output channel is closed! Stopping market data feed from %s Algorithm: %s").with (getName ()).with (e);

                    CloseHelper.close(l2FeedChannel);
                    l2FeedChannel = null;
                }
            }
        }
    }

    /**
     * Shared iterator callback that makes each matcher publish its current book snapshot.
     */
    private final BiPredicate<XORMatcher, Void> snapshotPublisher = (matcher, cookie) -> { matcher.publishSnapshot(); return true; };

    @Timestamp
    private long publishMarketSnapshots (@Timestamp long now, Void cookie)
    {
        assert isLeader(): "leader";

        assert marketDataProcessor != null;
        marketDataProcessor.iterate(snapshotPublisher, null);

        return now + settings.getBookSnapshotInterval ().toMillis ();
    }


    @Override
    public void onSessionStatusEvent(SessionStatusEvent event) {
        super.onSessionStatusEvent(event);
        lpManager.onSessionStatusEvent(event);
    }

    /**
     * An exchange is usable only if it is known, connected, and below maxRejects consecutive
     * non-safe rejects.
     */
    boolean isExchangeConnected(long exchangeId) {
        LPInfo lpInfo = lpManager.getLPByExchangeId(exchangeId);
        return lpInfo != null && lpInfo.isConnected() && lpInfo.getRejectsCounter() < maxRejects;
    }

    /**
     * Writes each child trade to a trades stream as an incremental-update package. One
     * PackageHeader with a single TradeEntry is reused for every trade. Channel failure and
     * reopening follow the same retry interval as the output feed.
     */
    private class TradesWriter implements Closeable {
        private final String tradesStream;
        private long lastTradesRecreateTime = 0;
        private MessageChannel<? super InstrumentMessage> tradesChannel;
        private final PackageHeader packageHeader = new PackageHeader();
        private final TradeEntry trade = new TradeEntry();

        public TradesWriter(String tradesStream) {
            this.tradesStream = tradesStream;
            packageHeader.setPackageType(PackageType.INCREMENTAL_UPDATE);
            ObjectArrayList<BaseEntryInfo> packageEntries = new ObjectArrayList<>();
            packageEntries.add(trade);
            packageHeader.setEntries(packageEntries);
            // Opens the channel immediately, since the retry time starts at zero. A failure here
            // only logs, and sendPackageHeader retries later.
            recreateTradesChannel();
        }

        /**
         * Overwrites the shared entry and header with this trade and sends them. Nothing is
         * queued, so a trade sent while the channel is closed is dropped after a warning.
         */
        public void recordTrade(OrderTradeReportEvent event) {
            trade.setPrice(event.getTradePrice());
            trade.setSize(event.getTradeQuantity());
            trade.setMatchId(event.getEventId());
            trade.setExchangeId(event.getExchangeId());
            trade.setTradeType(TradeType.REGULAR_TRADE);

            // The aggressor side is mapped from the reporting order's side. A buy that is the
            // aggressor gives BUY and a passive buy gives SELL, with the reverse for sells. The
            // reporting and counterparty order ids fill the buyer and seller slots to match.
            if (event.getSide() == Side.BUY) {
                trade.setSide(event.getAggressorSide() == AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR ? AggressorSide.BUY : AggressorSide.SELL);
                trade.setBuyerOrderId(event.getOrderId());
                trade.setSellerOrderId(event.getCounterPartyOrderId());
            } else {
                trade.setSide(event.getAggressorSide() == AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR ? AggressorSide.SELL: AggressorSide.BUY);
                trade.setSellerOrderId(event.getOrderId());
                trade.setBuyerOrderId(event.getCounterPartyOrderId());
            }

            packageHeader.setSymbol(event.getSymbol());
            packageHeader.setSourceId(event.getSourceId());
            // Reports without an instrument type are written as CUSTOM.
            packageHeader.setInstrumentType(TradingUtils.convert(event.hasInstrumentType() ? event.getInstrumentType() : InstrumentType.CUSTOM));
            packageHeader.setTimeStampMs(event.getTimestamp());

            sendPackageHeader();
        }

        /**
         * Reopens the channel if needed, then sends. Any send exception closes the channel so that
         * a later trade retries once the interval has passed.
         */
        private void sendPackageHeader() {
            if (tradesChannel == null)
                recreateTradesChannel();

            if (tradesChannel != null) {
                try {
                    tradesChannel.send(packageHeader);
                } catch (Exception ex) {
                    LOGGER.fatal("Trades stream is closed. Stopping trades data feed from %s Algorithm: %s").with(getName()).with(ex);

                    CloseHelper.close(tradesChannel);
                    tradesChannel = null;
                }
            }

            if (tradesChannel == null)
                LOGGER.warn("Failed to write trade event %s. %s Algorithm trades stream is closed.").with(trade.getMatchId()).with(getName());
        }

        /**
         * Only valid while the channel is null. The attempt time is recorded before trying, so
         * failures are retried at most once per interval.
         */
        private void recreateTradesChannel() {
            assert tradesChannel == null;

            long now = currentTime();

            if (now >= lastTradesRecreateTime + FEED_RECREATE_INTERVAL) {
                lastTradesRecreateTime = now;

                try {
                    tradesChannel = context.createOutputChannel(tradesStream, PackageHeader.class);
                    LOGGER.info("Opened %s Algorithm trades channel to TimeBase stream %s").with(getName()).with(tradesStream);
                } catch (Exception e) {
                    LOGGER.fatal("Failed to open %s Algorithm trades channel to TimeBase stream %s: %s").with(getName()).with(tradesStream).with(e);
                }
            }
        }

        @Override
        public void close() throws IOException {
            CloseHelper.close(tradesChannel);
            tradesChannel = null;
        }
    }
}
