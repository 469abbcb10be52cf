package lansaren.ember.algorithm.pack.nor;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.timer.TimerCallback;
import lansaren.data.stream.MessageChannel;
import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.algorithm.pack.CustomFIXTags;
import lansaren.ember.algorithm.util.L3FeedEmitter;
import lansaren.ember.algorithm.util.LPInfo;
import lansaren.ember.algorithm.util.LPManager;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.AggressorIndicator;
import lansaren.ember.message.trade.CustomAttribute;
import lansaren.ember.message.trade.MutableCustomAttribute;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.MutableSessionStatusEvent;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.SessionStatus;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.service.SessionEventHandler;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.SourcePoller;
import lansaren.ember.service.algorithm.v2.AbstractExecutionAlgorithmEx;
import lansaren.ember.service.algorithm.v2.order.OrderEntryReq;
import lansaren.ember.service.algorithm.v2.order.OutboundChildOrder;
import lansaren.ember.service.data.InstrumentInfo;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.oms.TradingUtils;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.gflog.LogEntry;
import lansaren.gflog.LogLevel;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.MappingTypeLoader;
import lansaren.qsrv.hf.pub.md.Introspector;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.LoadingOptions;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamScope;
import lansaren.qsrv.hf.tickdb.pub.TickStream;
import lansaren.qsrv.hf.tickdb.pub.WritableTickDB;
import lansaren.qsrv.hf.tickdb.pub.topic.settings.TopicSettings;
import lansaren.quoteflow.l3l2converter.L3L2ConverterPools;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.TradeType;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.LongToObjectHashMap;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.io.UncheckedIOException;
import lansaren.util.io.aeron.PublicationClosedException;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import rtmath.containers.BufferedLinkedList;
import rtmath.containers.interfaces.Consumer;

public class NORAlgorithm extends AbstractExecutionAlgorithmEx<NORMatcher, NOROrder, NORChildOrder> {
    /**
     * Retry limit for resending child cancels after a child cancel is rejected in
     * PROCESSING_REPLACE or PROCESSING_CANCEL; at the limit the reject counter is reset to 0 and
     * retries stop with a warning.
     */
    private static final int MAX_REJECTS = 3;
    /**
     * Minimum gap, in currentTime() units, between attempts to reopen the output feed, external
     * feed or trades channel. With the last attempt at 1,000,000 the next is allowed from
     * 1,060,000.
     */
    private static final int FEED_RECREATE_INTERVAL = 60000;

    /**
     * Time of the last output feed reopen attempt; starting at 0 lets the first attempt through
     * once the clock reads at least FEED_RECREATE_INTERVAL.
     */
    private long lastFeedRecreateTime = 0;
    /**
     * Same throttle as lastFeedRecreateTime but kept apart for the external feed, so a failed
     * attempt on one channel does not delay reopening the other.
     */
    private long lastExternalFeedRecreateTime = 0;
    /**
     * Calendar in the configured time zone, mutated only by getMarketClosingTime, so closing times
     * are computed in that zone rather than the JVM default.
     */
    private final Calendar calendar;

    private final NORSettings settings;
    /**
     * Destination for child orders when the order names none and auto-routing is off;
     * Long.MIN_VALUE when the settings give no destination, the same value the routing code treats
     * as having no destination.
     */
    @Alphanumeric
    private final long                          defaultDestinationId;

    /**
     * Periodic snapshot callback; it returns what publishMarketSnapshots returns, the time the
     * next snapshot is due, whereas the one-off snapshot lambdas return Long.MIN_VALUE.
     */
    private final TimerCallback<Void> bookSnapshotTimer = (time, cookie) -> publishMarketSnapshots(time, cookie);

    /**
     * Null when neither a feed topic nor a feed stream is configured, after a send failure, or
     * after close; publishMarketData tries to reopen it when output is enabled.
     */
    private MessageChannel<MarketMessageInfo> l2FeedChannel;
    /**
     * Null when no external feed stream is set, after a send failure, or after close;
     * publishExternalMarketData tries to reopen it.
     */
    private MessageChannel<MarketMessageInfo> l2ExternalFeedChannel;
    /**
     * One converter pool shared by every emitter made by createMDEmitter and
     * createExternalMDEmitter.
     */
    private final L3L2ConverterPools sharedConverterPool = new L3L2ConverterPools();
    /**
     * Both consumers are created once, so every emitter pushes into the same publish method, which
     * decides at send time whether this node is leader and a channel is open.
     */
    private final Consumer<MarketMessageInfo> l2consumer = msg -> publishMarketData(msg);
    private final Consumer<MarketMessageInfo> externalL2consumer = msg -> publishExternalMarketData(msg);
    /**
     * Used by publishMarketSnapshots to make each matcher publish a snapshot; it ignores the
     * cookie and always returns true.
     */
    private final BiPredicate<NORMatcher, Void> snapshotPublisher = (matcher, cookie) -> {
        matcher.publishSnapshot();
        return true;
    };

    /**
     * Null when no trades stream is configured; both trade paths check for null before recording.
     */
    private final TradesWriter tradesWriter;

    private final LPManager                     lpManager;

    // restart support
    private boolean                             bootstrapProcessing = true;
    /**
     * bootstrapProcessing starts true, so requests are refused until restoreActiveOrders runs. The
     * list first holds parents whose children are being cancelled for the restart (added by
     * onLeaderState), then, inside restoreActiveOrders, all active orders in submission order.
     */
    private final BufferedLinkedList<NOROrder>  bootstrapOrders = new BufferedLinkedList<>();
    /**
     * Reused for every status simulateTradingStatus reports, so no event is allocated per call.
     */
    private final MutableSessionStatusEvent     statusEvent = new MutableSessionStatusEvent();

    /**
     * Set only when a routing rules stream is configured; isAutoRoutingEnabled tests this field
     * for null.
     */
    private AutoRoutingProcessor                routingProcessor = null;
    private SourcePoller                        routingPoller = null;

    /**
     * Set only when an owner stream is configured; makeSubmitRequest uses it to put a trader id on
     * child orders.
     */
    private InstrumentOwnerProcessor            ownerProcessor = null;
    private SourcePoller                        ownerPoller = null;

    /**
     * One attribute and a one-element list holding it, reused for every trade report;
     * setCounterPartyTrader only changes the attribute's value.
     */
    private final MutableCustomAttribute        counterpartyAttribute;
    private final ObjectArrayList<CustomAttribute>  counterpartyAttributes;

    /**
     * Feed channels are opened here, and any exception from opening them leaves the constructor
     * uncaught. Routing and owner streams are created if missing and then polled from time 0,
     * feeding their processors; the pollers are drained in doLast.
     */
    public NORAlgorithm(AlgorithmContext context, OrdersCacheSettings orderCacheSettings, NORSettings settings) {
        super(context, orderCacheSettings);

        this.settings = settings;
        this.lpManager = new LPManager(LOGGER, settings.getExchangeConstraints());

        this.l2FeedChannel = createOutputFeedChannel(context, settings);
        this.l2ExternalFeedChannel = createExternalFeedChannel(context, settings);
        this.calendar = Calendar.getInstance(TimeZone.getTimeZone(settings.getTimeZone()));
        // The destination name is encoded with AlphanumericCodec into the long form that child
        // requests carry.
        this.defaultDestinationId = settings.getDestination() == null ? Long.MIN_VALUE :
                AlphanumericCodec.encode(settings.getDestination());

        String routingStream = settings.getRoutingRulesStream();
        if (routingStream != null) {
            this.routingProcessor = new AutoRoutingProcessor(context.getLogger());
            // Makes sure the stream exists, created with a fixed RoutingRulesMessage type if
            // missing, before the poller is opened on it.
            getOrCreateStream (context._getTimeBase(), routingStream, RoutingRulesMessage.class);
            SelectionOptions options = new SelectionOptions(false, true);
            options.setAllowLateOutOfOrder(true);
            long from = 0;
            this.routingPoller = context.createInputPoller (routingStream, from, options, null, null, this.routingProcessor);
        }

        String ownerStream = settings.getOwnerStream();
        if (ownerStream != null) {
            this.ownerProcessor = new InstrumentOwnerProcessor(context.getLogger());
            // Same stream setup as for routing rules, with a fixed InstrumentOwnerMessage type.
            getOrCreateStream (context._getTimeBase(), ownerStream, InstrumentOwnerMessage.class);
            SelectionOptions options = new SelectionOptions(false, true);
            options.setAllowLateOutOfOrder(true);
            long from = 0;
            this.ownerPoller = context.createInputPoller (ownerStream, from, options, null, null, this.ownerProcessor);
        }

        final String tradesStream = settings.getTradesStream();
        // With no trades stream the writer is null and neither handleTradeEvent nor
        // sendTradeEventPair writes trades.
        this.tradesWriter = tradesStream != null ? new TradesWriter(tradesStream) : null;

        this.counterpartyAttribute = new MutableCustomAttribute();
        // counterparty trader attribute key
        counterpartyAttribute.setKey(CustomFIXTags.COUNTERPARTY_KEY);
        // Capacity 1 because the list only ever holds counterpartyAttribute.
        this.counterpartyAttributes = new ObjectArrayList<>(1);
        counterpartyAttributes.add(counterpartyAttribute);
    }

    /**
     * Returns the stream for the key, or creates a durable stream whose fixed type is introspected
     * from messageType. Creation casts the TimeBase to DXTickDB, so a WritableTickDB of another
     * type ends in a ClassCastException here.
     */
    private static TickStream getOrCreateStream (WritableTickDB timebase, String streamKey, Class messageType) {
        TickStream stream = timebase.getStream(streamKey);
        if (stream == null) {
            StreamOptions options = new StreamOptions(StreamScope.DURABLE, streamKey, "Auto-created by NOR Algorithm", 1);
            options.setFixedType(introspect(messageType));
            stream = ((DXTickDB)timebase).createStream(streamKey, options);
        }
        return stream;
    }

    /**
     * An introspection failure is wrapped in an unchecked RuntimeException, so a class that cannot
     * be described stops construction.
     */
    private static RecordClassDescriptor introspect(Class<?> messageClass) {
        try {
            return Introspector.createEmptyMessageIntrospector().introspectRecordClass(
                    "<NOR introspector>",
                    messageClass);
        } catch (Introspector.IntrospectionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resets routing rules to empty.
     */
    /* package */ AutoRoutingProcessor resetRoutingRulesProcessor() {
        // The field stays non-null after the reset, so isAutoRoutingEnabled keeps returning true;
        // the new processor is returned to the caller.
        routingProcessor = new AutoRoutingProcessor(context.getLogger());
        return routingProcessor;
    }

    /**
     * Package access to the algorithm clock used by currentTime().
     */
    @Timestamp
    /* package */ long getCurrentTime() {
        return currentTime();
    }

    /* package */ NORSettings getSettings() {
        return settings;
    }

    /* package */ LPManager getLpManager() {
        return lpManager;
    }

    @Override
    protected Factory<NOROrder> createInboundOrderFactory() {
        // Parent and child order objects come from these factories, so the base class stores
        // NOROrder and NORChildOrder instances.
        return NOROrder::new;
    }

    @Override
    protected Factory<NORChildOrder> createOutboundOrderFactory() {
        return NORChildOrder::new;
    }

    @Override
    protected NORInboundOrderProcessor createInboundOrderProcessor(AlgorithmContext context, OrdersCacheSettings cacheSettings) {
        // The inner processors are built here; getInboundProcessor and getOutboundProcessor cast
        // the base class fields back to these types.
        return new NORInboundOrderProcessor(context, cacheSettings);
    }

    @Override
    protected NOROutboundOrderProcessor createOutboundOrderProcessor(AlgorithmContext context, OrdersCacheSettings cacheSettings) {
        return new NOROutboundOrderProcessor(context, cacheSettings);
    }

    private NORInboundOrderProcessor getInboundProcessor() {
        return (NORInboundOrderProcessor) inboundOrderProcessor;
    }

    private NOROutboundOrderProcessor getOutboundProcessor() {
        return (NOROutboundOrderProcessor) outboundOrderProcessor;
    }

    @Override
    protected Factory<OrderEntryReq> createInboundOrderEntryFactory() {
        // Inbound and outbound entries share the NOROrderEntryReq type.
        return NOROrderEntryReq::new;
    }

    @Override
    protected Factory<OrderEntryReq> createOutboundOrderEntryFactory() {
        return NOROrderEntryReq::new;
    }

    @Override
    protected Function<CharSequence, NORMatcher> createInstrumentInfoFactory() {
        // The base class builds a matcher per symbol through createMatcher.
        return this::createMatcher;
    }

    /* package */ L3FeedEmitter createMDEmitter(@Alphanumeric long sourceId, InstrumentInfo instrument) {
        // Emitters made here send their messages to l2consumer and so to the output feed; depth
        // and validation come from settings and the converter pool is shared.
        return new L3FeedEmitter(
                sourceId, instrument, l2consumer,
                getClock(), LOGGER, settings.getMaxSnapshotDepth(),
                settings.isValidateFeed(), sharedConverterPool);
    }

    /* package */ L3FeedEmitter createExternalMDEmitter(@Alphanumeric long sourceId, InstrumentInfo instrument) {
        // Same as createMDEmitter but wired to externalL2consumer, so its messages go to the
        // external feed channel.
        return new L3FeedEmitter(
                sourceId, instrument, externalL2consumer,
                getClock(), LOGGER, settings.getMaxSnapshotDepth(),
                settings.isValidateFeed(), sharedConverterPool);
    }

    /**
     * Throws IllegalArgumentException when security metadata has no entry for the symbol. A
     * snapshot is published as soon as the matcher exists, before any order reaches it.
     */
    private NORMatcher createMatcher(CharSequence symbol) {
        InstrumentInfo instrument = getSecurityMetadata().get(symbol);
        if (instrument == null)
            throw new IllegalArgumentException("Instrument information is not available for " + symbol);

        NORMatcher matcher = new NORMatcher(instrument, this, LOGGER);
        matcher.publishSnapshot();

        return matcher;
    }

    @Override
    public void open() {
        // Without a market subscription only an error is logged and lpManager gets no symbols.
        super.open();

        if (context.getMarketSubscription() != null) {
            List<String> symbols = context.getMarketSubscription().getSymbols();
            append(symbols, LOGGER.info().append(name).append(" Matcher Algorithm is servicing contracts: ")).commit();

            lpManager.initializeSymbols(
                context.getRemoteSecurityMetadataProvider(),
                getSecurityMetadata(),
                context.getExchangeFeesProvider(),
                symbols, true
            );
        } else
            LOGGER.error().append(name).append(" Matcher Algorithm must have market data subscription (symbols)").commit();
    }

    /**
     * Appends values separated by commas without spaces, for example A, B and C become A,B,C; an
     * empty list appends nothing.
     */
    private static LogEntry append(List<String> values, LogEntry entry) {
        final int cnt = values.size();
        for(int i = 0; i < cnt; i++) {
            if(i > 0)
                entry = entry.append(',');

            entry = entry.append(values.get(i));
        }

        return entry;
    }

    @Override
    public int doLast(int workDone) {
        // Base work runs first, then the routing and owner pollers are polled with 32 each and
        // their results are added to the work count.
        int newWorkDone = super.doLast(workDone);

        if (routingPoller != null)
            newWorkDone += routingPoller.poll(32);

        if (ownerPoller != null)
            newWorkDone += ownerPoller.poll(32);

        return newWorkDone;
    }

    @Override
    public void close() {
        // Any of these may be null when not configured; both channel fields are nulled once
        // closed.
        CloseHelper.close(l2FeedChannel, l2ExternalFeedChannel, routingPoller, ownerPoller, tradesWriter);
        l2FeedChannel = null;
        l2ExternalFeedChannel = null;

        super.close();
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent statusEvent) {
        // Acts only when isLeader() holds after the base handler. It publishes a snapshot at once
        // and schedules bookSnapshotTimer at the returned time when a feed channel exists and the
        // interval is non-zero, then cancels the children of active orders and parks them. If
        // nothing was parked, restoreActiveOrders runs now; otherwise it runs from
        // bootstrapChildCanceled when the last parked order is removed.
        super.onNodeStatusEvent(statusEvent);

        if (isLeader()) {
            LOGGER.debug("Node status changed to LEADER");

            if (l2FeedChannel != null || l2ExternalFeedChannel != null) {
                if (!settings.getBookSnapshotInterval().isZero()) {
                    long nextSnapshotTime = publishMarketSnapshots (currentTime(), null);
                    getTimer().schedule(nextSnapshotTime, this.bookSnapshotTimer, null);
                }
            }

            inboundOrderProcessor.iterateActiveOrders(this::onLeaderState, null);

            if (bootstrapOrders.isEmpty())
                getInboundProcessor().restoreActiveOrders();

            // Reports CONNECTED for this algorithm's id through the session event handler.
            simulateTradingStatus(SessionStatus.CONNECTED);
        }
    }

    /**
     * The event is stamped with the context clock and this algorithm's id as source; nothing is
     * sent when the context has no session handler.
     */
    private void simulateTradingStatus(SessionStatus sessionStatus) {
        SessionEventHandler sessionEventHandler = context.getSessionEventHandler();
        if (sessionEventHandler != null) {
            MutableSessionStatusEvent event = statusEvent;
            event.setTimestamp(context.getClock().time());
            event.setStatus(sessionStatus);
            event.setSourceId(id);
            sessionEventHandler.onSessionStatusEvent(event);
        }
    }

    /**
     * Cancels every live child of the order with reason Restart and parks the order; orders
     * without live children are left for insertOrder. Always returns false.
     */
    private boolean onLeaderState(NOROrder order, Void cookie) {
        if (order.hasActiveChildren()) {
            getInboundProcessor().cancelChildren(order, "Restart");
            bootstrapOrders.addLast(order);
        }

        return false;
    }

    /**
     * Handles client requests on parent orders. Each handler ignores the request on a follower,
     * answers with a reject while bootstrapProcessing is set, and otherwise validates on the order
     * before acting on its ExecutionStage.
     */
    private class NORInboundOrderProcessor extends InboundOrderProcessorExImpl {
        public NORInboundOrderProcessor(AlgorithmContext context, OrdersCacheSettings cacheSettings) {
            super(NORAlgorithm.this, context, cacheSettings);
        }

        /**
         * A valid order is checked for self trading against its instrument's matcher and rejected
         * if found; otherwise the matcher takes it along with the timer.
         */
        @Override
        protected void handleNewOrderRequest(OrderNewRequest request, NOROrder parent) {
            if (!isLeader()) {
                //We are not leader
                return;
            }

            if (bootstrapProcessing) {
                sendRejectEvent(parent, "Not ready to accept new requests after restart");
                return;
            }

            String rejectReason = parent.validateNewRequest(request);
            if (rejectReason == null) {
                NORMatcher matcher = getOrCreate(parent.getInstrument());
                if (matcher.checkSelfTrading(parent))
                    sendRejectEvent(parent, "Self Trading Detected");
                else
                    matcher.addOrder(parent, getTimer());
            } else
                sendRejectEvent(parent, rejectReason);
        }

        /**
         * Validation runs first and cancelOrder only when it passes; whichever step gives a reason
         * produces one cancel reject carrying the request id.
         */
        @Override
        protected void handleCancelOrderRequest(OrderCancelRequest request, NOROrder parent) {
            if (!isLeader()) {
                //We are not leader
                return;
            }

            if (bootstrapProcessing) {
                sendCancelRejectEvent(parent, "Not ready to accept new requests after restart", request.getRequestId());
                return;
            }

            String reason = parent.validateCancelRequest(request);
            if (reason == null)
                reason = cancelOrder(parent, request.getReason(), request.getRequestId());

            if (reason != null)
                sendCancelRejectEvent(parent, reason, request.getRequestId());
        }

        /**
         * Returns null when the cancel was done or started, else a reject reason. Queued orders
         * (NEW, REPLACED) are taken from the matcher queue and cancelled at once; RESTING and
         * IOC_PENDING move to PROCESSING_CANCEL and cancel their children; PULL_PENDING is
         * cancelled and removed directly; PROCESSING_REPLACE becomes a cancel. Finished orders and
         * those already being cancelled are rejected.
         */
        String cancelOrder(NOROrder order, CharSequence reason, CharSequence requestId) {
            switch (order.getExecutionStage()) {
                case FINISHED:
//                -> OrderCancelRejectEvent
                    assert !order.hasActiveChildren();
                    return "Order is complete";

                case NEW:
                case REPLACED:
//                    remove order from the matcher queue
//                    -> OrderCancelEvent
                    assert !order.hasActiveChildren();

                    NORMatcher matcher = order.getInstrumentData();
                    // An order in a queued stage that the matcher no longer holds is reported as
                    // unknown instead of being cancelled.
                    if (matcher == null || !matcher.removeFromQueue(order))
                        return "Unknown order";

                    order.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                    sendCancelEvent(order, reason, requestId);
                    break;

                case RESTING:
                case IOC_PENDING:
//                    cancel child orders
//                    -> OrderPendingCancelEvent
                    order.setExecutionStage(NOROrder.ExecutionStage.PROCESSING_CANCEL);
                    cancelParentOrder(order, reason, requestId);

                    // With no live children cancelParentOrder has already sent the final cancel,
                    // so the order also leaves the matcher; with children, removal waits for
                    // handleOrderCancelEvent in PROCESSING_CANCEL.
                    if (!order.hasActiveChildren())
                        order.getInstrumentData().removeOrder(order);
                    break;

                case PULL_PENDING:
//                    -> OrderCancelEvent
                    assert !order.hasActiveChildren();
                    order.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                    sendCancelEvent(order, reason, requestId);
                    order.getInstrumentData().removeOrder(order);
                    break;

                case PROCESSING_REPLACE:
//                    cancel child orders
                    assert order.hasActiveChildren();
                    // The pending replace is overridden: children are already being cancelled for
                    // it, and the new stage makes their cancel confirmations finish the order
                    // instead of replacing it.
                    order.setExecutionStage(NOROrder.ExecutionStage.PROCESSING_CANCEL);
                    cancelParentOrder(order, reason, requestId);
                    break;

                case PROCESSING_CANCEL:
//                -> OrderCancelRejectEvent
                    return "Order is getting canceled";

                default:
                    return "Unexpected order state: " + order.getExecutionStage();
            }

            return null;
        }

        /**
         * Logs remaining, maximum and working quantities of the parent and its children before
         * validating, then rejects with the first reason from validation or replaceParentOrder.
         */
        @Override
        protected void handleReplaceOrderRequest(OrderReplaceRequest request, NOROrder parent) {
            if (!isLeader()) {
                //We are not leader
                return;
            }

            if (bootstrapProcessing) {
                sendReplaceRejectEvent(parent, request, "Not ready to accept new requests after restart");
                return;
            }

            if(LOGGER.isEnabled(LogLevel.INFO)) {
                LOGGER.info().append("[").append(parent.getWorkingOrderId()).append("] OrderReplaceRequest received. Original Order Id ")
                        .append(request.getOriginalOrderId()).append(".")
                        .append(" Remaining Qty/Max Qty: ").appendDecimal64(parent.getRemainingQuantity()).append("/")
                        .appendDecimal64(parent.getMaxRemainingQuantity())
                        .append(" Remaining Child Qty/Max: ").appendDecimal64(parent.getRemainingChildrenQuantity()).append("/")
                        .appendDecimal64(parent.getMaxRemainingChildrenQuantity())
                        .append(" Working Qty/Child Qty: ").appendDecimal64(parent.getWorkingQuantity()).append("/")
                        .appendDecimal64(parent.getWorkingChildrenQuantity())
                        .append(" OrderState: ").append(parent.getState())
                    .commit();
            }

            String reason = parent.validateReplaceRequest(request);
            if (reason == null)
                reason = replaceParentOrder(parent, request);

            if (reason != null)
                sendReplaceRejectEvent(parent, request, reason);
        }

        /**
         * Returns null when the replace was applied or started, otherwise a reject reason. Orders
         * still queued are replaced at once and requeued through updateOrder; a RESTING order with
         * live children moves to PROCESSING_REPLACE and completes when the child cancel arrives;
         * stages that are executing, replacing or cancelling are rejected.
         */
        String replaceParentOrder(NOROrder order, OrderReplaceRequest request) {
            switch (order.getExecutionStage()) {
                case FINISHED:
//                -> OrderReplaceRejectEvent
                    return "Order is complete";

                case NEW:
                case REPLACED:
                    NORMatcher matcher = order.getInstrumentData();
                    if (matcher == null || !matcher.isInQueue(order))
                        return "Unknown order";

                    sendReplaceEvent(order, order.getLastOrder());

                    order.setExecutionStage(NOROrder.ExecutionStage.REPLACED);
                    order.getInstrumentData().updateOrder(order, getTimer());
                    break;

                case RESTING:
                    // A resting order reserved by another order's pull cannot be replaced until
                    // that pull ends; the reject names the reserving order.
                    if (order.getPullInitiator() != null)
                        return "Order is reserved by " + order.getPullInitiator().getWorkingOrderId();

                    if (order.hasActiveChildren()) {
                        // Only the first child is checked; while it is UNACKNOWLEDGED the replace
                        // is refused until it is acknowledged.
                        if (order.getActiveChildren().get(0).getState() == OrderState.UNACKNOWLEDGED)
                            return "Order is getting executed and cannot be replaced yet";

                        // The client gets a pending replace now; the replace event itself is sent
                        // from handleOrderCancelEvent, or from handleOrderCancelRejectEvent when
                        // no child is left.
                        sendPendingReplaceEvent(order, request);

                        order.setExecutionStage(NOROrder.ExecutionStage.PROCESSING_REPLACE);

                        cancelChildren(order, "Order replaced");
                    } else {
                        // With no live child nothing needs to be pulled back, so the replace
                        // completes at once and the order is requeued.
                        sendReplaceEvent(order, order.getLastOrder());

                        order.setExecutionStage(NOROrder.ExecutionStage.REPLACED);
                        order.getInstrumentData().updateOrder(order, getTimer());
                    }
                    break;

                case IOC_PENDING:
//                -> OrderReplaceRejectEvent
                    return "Order is getting executed";

                case PULL_PENDING:
//                -> OrderReplaceRejectEvent
                    assert !order.hasActiveChildren();
                    return "Order is getting executed";

                case PROCESSING_REPLACE:
//                -> OrderReplaceRejectEvent
                    return "Order is getting replaced";

                case PROCESSING_CANCEL:
//                -> OrderReplaceRejectEvent
                    return "Order is getting canceled";

                default:
                    return "Unexpected order state: " + order.getExecutionStage();
            }

            return null;
        }

        /**
         * Only runs with bootstrapOrders empty, because parked orders are removed one by one in
         * bootstrapChildCanceled. All active orders are merged into the list by submission time,
         * the restart flag is cleared, and each order is either cancelled (cancel pending or
         * expired) or given a queue stage and handed back to its matcher after the self-trading
         * check.
         */
        private void restoreActiveOrders() {
            inboundOrderProcessor.iterateActiveOrders(this::insertOrder, null);

            // Cleared before orders return to matchers, so child order events that follow go
            // through the normal paths rather than the restart branches.
            bootstrapProcessing = false;

            for (final NOROrder parent : bootstrapOrders) {
                if (parent.isCancelPending() || parent.hasExpired(NORAlgorithm.this)) {
                    parent.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                    sendCancelEvent(parent, "Order is canceled");
                    continue;
                } else {
                    OrderState state = parent.getState();
                    // ACKNOWLEDGED or UNACKNOWLEDGED parents return as NEW; any other state
                    // returns as REPLACED.
                    if (state == OrderState.ACKNOWLEDGED ||
                            state == OrderState.UNACKNOWLEDGED)
                        parent.setExecutionStage(NOROrder.ExecutionStage.NEW);
                    else
                        parent.setExecutionStage(NOROrder.ExecutionStage.REPLACED);

                    // A replace that was pending at restart is confirmed now using the order's
                    // last request.
                    if (parent.isReplacePending())
                        sendReplaceEvent(parent, parent.getLastOrder());
                }

                final NORMatcher matcher = getOrCreate(parent.getInstrument());
                // Same self-trading check as a new request, but the existing order is cancelled
                // rather than rejected.
                if (matcher.checkSelfTrading(parent)) {
                    parent.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                    sendCancelEvent(parent, "Self Trading Detected");
                } else
                    matcher.addOrder(parent, getTimer());
            }

            bootstrapOrders.clear();
        }

        /**
         * Inserts before the first parked order with a later submission time, giving ascending
         * order with ties left in arrival order. Example: parked times 10, 20, 30 and a new time
         * 20 give 10, 20, new 20, 30. Always returns false.
         */
        private boolean insertOrder(NOROrder parent, Void cookie) {
            assert !parent.hasActiveChildren();

            for (int key = bootstrapOrders.getFirstKey(); key >= 0; key = bootstrapOrders.next(key)) {
                NOROrder order = bootstrapOrders.getElementByKey(key);
                if (parent.getSubmissionTime() < order.getSubmissionTime()) {
                    bootstrapOrders.addBefore(key, parent);
                    return false;
                }
            }

            bootstrapOrders.addLast(parent);
            return false;
        }

        /**
         * Called when a parked parent's child is cancelled or its cancel is rejected with no child
         * left. Removes the first entry that is the same object as the parent and starts
         * restoreActiveOrders once the list is empty.
         */
        private void bootstrapChildCanceled(NOROrder parent) {
            for (int key = bootstrapOrders.getFirstKey(); key >= 0; key = bootstrapOrders.next(key)) {
                NOROrder order = bootstrapOrders.getElementByKey(key);
                if (order == parent) {
                    bootstrapOrders.remove(key);
                    break;
                }
            }

            if (bootstrapOrders.isEmpty())
                restoreActiveOrders();
        }

        /**
         * A pending cancel wins over a pending replace; an order with neither flag is RESTING.
         */
        protected NOROrder.ExecutionStage calculateState(NOROrder parent) {
            if (parent.isCancelPending())
                return NOROrder.ExecutionStage.PROCESSING_CANCEL;

            if (parent.isReplacePending())
                return NOROrder.ExecutionStage.PROCESSING_REPLACE;

            return NOROrder.ExecutionStage.RESTING;
        }

        /**
         * With live children their cancels are sent and the client gets a pending cancel, leaving
         * the final cancel event to the child handlers; with none the cancel event is sent at
         * once. The asserts record the pending flag expected in each case.
         */
        private void cancelParentOrder(NOROrder order, CharSequence reason, CharSequence cancelRequestId) {
            if (cancelChildren(order, "Order is canceled")) {
                sendPendingCancelEvent(order, reason, cancelRequestId);
                assert order.isCancelPending();
            } else {
                sendCancelEvent(order, reason, cancelRequestId);
                assert !order.isCancelPending();
                assert !order.isActive();
            }
        }

        /**
         * Sends a cancel for each active child and returns true when there was at least one,
         * meaning a child cancel answer is still to come.
         */
        public boolean cancelChildren(@Nonnull NOROrder parent, @Nullable CharSequence reason) {
            List<OutboundChildOrder> children = parent.getActiveChildren();
            for (int i = 0, size = children.size(); i < size; i++) {
                NORChildOrder child = (NORChildOrder) children.get(i);
                cancel(child, reason);
            }

            return !children.isEmpty();
        }
    }

    /**
     * Defer to the processor inner class.
     */
    /*package*/ void acknowledgeOrder(NOROrder parent, boolean pending) {
        // pending chooses a pending-new event over a new event for the parent.
        if (pending)
            getInboundProcessor().sendPendingNewEvent(parent);
        else
            getInboundProcessor().sendNewEvent(parent);
    }

    /**
     * Uses the same stage logic as a client cancel, with no request id.
     */
    public void cancelExpiredOrder(@Nonnull NOROrder order, @Nullable CharSequence reason) {
        getInboundProcessor().cancelOrder(order, reason, null);
    }

    /**
     * Starts the child cancels or cancels at once without any stage check, and with no request id.
     */
    public void cancelParentOrder(@Nonnull NOROrder order, @Nullable CharSequence reason) {
        getInboundProcessor().cancelParentOrder(order, reason, null);
    }

    /**
     * Turns child order events into parent events and stage changes. Most handlers update the
     * matcher feed for the child and then act on the parent's ExecutionStage; the new, cancel and
     * cancel reject handlers take separate restart branches while bootstrapProcessing is set.
     */
    private class NOROutboundOrderProcessor extends OutboundOrderProcessorExImpl {
        public NOROutboundOrderProcessor(AlgorithmContext context, OrdersCacheSettings cacheSettings) {
            super(NORAlgorithm.this, context, cacheSettings);
        }

        /**
         * Each fill reaches the parent and the matcher in every stage. A parent that is now final
         * is finished; a filled child under an unfinished parent cancels the rest, so if rounding
         * sent a child of 100 for a remainder of 105, its full fill cancels the other 5. Otherwise
         * the stage is kept and only FINISHED or queued stages are logged as unexpected.
         */
        @Override
        protected void handleTradeEvent(NORChildOrder child, OrderTradeReportEvent report) {
            final NOROrder parent = child.getParent();
            if(LOGGER.isEnabled(LogLevel.INFO)) {
                LOGGER.info().append('[').append(parent.getWorkingOrderId())
                        .append("] Received execution for #").append(child.getWorkingOrderId())
                        .append(" for ").appendDecimal64(report.getTradeQuantity())
                        .append(" @ ").appendDecimal64(report.getTradePrice())
                        .append(" from ").appendAlphanumeric(report.getSourceId())
                    .commit();
            }

            // send trade event to the parent
            getInboundProcessor().sendTradeEvent(parent, getInboundProcessor().makeTradeReportEvent(parent, report));

            // The outside fill is written to the trades stream as reported, after the parent event
            // is sent and before the matcher sees it.
            if (tradesWriter != null)
                tradesWriter.recordTrade(report);

            parent.getInstrumentData().orderTraded(parent, child);

            if(parent.isFinal()) {
//                order is complete
                parent.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                parent.getInstrumentData().removeOrder(parent);
            } else if (child.getState() == OrderState.COMPLETELY_FILLED) {
//                cancel remaining parent's quantity
                getInboundProcessor().sendCancelEvent(parent, "Remaining quantity is canceled", null);
                parent.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                parent.getInstrumentData().removeOrder(parent);
            } else
                switch (parent.getExecutionStage()) {
                    case FINISHED:
                    case NEW:
                    case REPLACED:
                    case PULL_PENDING:
                        LOGGER.warn().append("Unexpected trade event for ").append(parent.getExecutionStage())
                                .append(" order ").append(parent.getWorkingOrderId()).commit();
                    break;
                }
        }

        /**
         * During restart the ack is only logged. Otherwise the child enters the matcher feed, and
         * an ack for a parent outside RESTING or IOC_PENDING is logged as an error after the
         * insert.
         */
        @Override
        protected void handleOrderNewEvent(NORChildOrder child, OrderNewEvent event) {
            final NOROrder parent = child.getParent();
            if(LOGGER.isInfoEnabled()) {
                LOGGER.info().append('[').append(parent.getWorkingOrderId())
                        .append("] Received OrderNewEvent for #").append(child.getWorkingOrderId())
                        .append(" from ").appendAlphanumeric(event.getSourceId()).append('.')
                    .commit();
            }

            if (bootstrapProcessing)
                return;

            parent.getInstrumentData().insertIntoMatcherFeed(child);

            switch (parent.getExecutionStage()) {
                case RESTING:
                case IOC_PENDING:
                    break;

                default:
                    LOGGER.error().append("Unexpected new order event for ").append(parent.getExecutionStage())
                            .append(" parent order").commit();
            }
        }

        /**
         * A rejected child always ends the parent: it is cancelled with the reject reason and
         * removed from the matcher whatever its stage, and stages other than RESTING or
         * IOC_PENDING are also logged.
         */
        @Override
        protected void handleOrderRejectEvent(NORChildOrder child, OrderRejectEvent event) {
            final NOROrder parent = child.getParent();
            if(LOGGER.isEnabled(LogLevel.INFO)) {
                LOGGER.info().append('[').append(parent.getWorkingOrderId())
                        .append("] Received rejection for #").append(child.getWorkingOrderId())
                        .append(" from ").appendAlphanumeric(event.getSourceId())
                        .append(", reason: ").append(event.getReason())
                    .commit();
            }

            assert !parent.hasActiveChildren();
            switch (parent.getExecutionStage()) {
                case RESTING:
                case IOC_PENDING:
                    break;

                default:
                    LOGGER.warn().append("Unexpected reject event for ").append(parent.getExecutionStage())
                            .append(" parent order").commit();
            }

            getInboundProcessor().sendCancelEvent(parent, event.getReason(), null);
            parent.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
            parent.getInstrumentData().removeOrder(parent);
        }

        /**
         * During restart a child cancel only advances the parked list. Otherwise the child leaves
         * the matcher feed and the parent follows its stage: a RESTING child cancelled without a
         * pull cancels the parent, a pulled one goes to orderPulled on the initiator's matcher,
         * IOC_PENDING reports to the matcher, and a pending replace or cancel completes.
         */
        @Override
        protected void handleOrderCancelEvent(NORChildOrder child, OrderCancelEvent event) {
            final NOROrder parent = child.getParent();
            if(LOGGER.isEnabled(LogLevel.INFO)) {
                LOGGER.info().append('[').append(parent.getWorkingOrderId())
                        .append("] Received cancellation for #").append(child.getWorkingOrderId())
                        .append(" from ").appendAlphanumeric(event.getSourceId()).append('.')
                    .commit();
            }

            if (bootstrapProcessing) {
                getInboundProcessor().bootstrapChildCanceled(parent);
                return;
            }

            parent.getInstrumentData().deleteFromMatcherFeed(child);

            assert !parent.hasActiveChildren();
            switch (parent.getExecutionStage()) {
                case RESTING:
                    final NOROrder pullInitiator = parent.getPullInitiator();
                    if (pullInitiator == null) {
                        // Child canceled by exchange -> cancel parent order
                        getInboundProcessor().sendCancelEvent(parent, event.getReason(), null);
                        parent.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                        parent.getInstrumentData().removeOrder(parent);
                    } else
                        pullInitiator.getInstrumentData().orderPulled(parent);
                    break;

                case IOC_PENDING:
                    parent.getInstrumentData().childCanceled(parent);
                    break;

                case PROCESSING_REPLACE:
                    // The replace completes only now that the child is gone, and the parent is
                    // requeued through updateOrder.
                    getInboundProcessor().sendReplaceEvent(parent, parent.getLastOrder());
                    parent.setExecutionStage(NOROrder.ExecutionStage.REPLACED);
                    parent.getInstrumentData().updateOrder(parent, getTimer());
                    break;

                case PROCESSING_CANCEL:
                    getInboundProcessor().sendCancelEvent(parent, "Order is canceled", null);
                    parent.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                    parent.getInstrumentData().removeOrder(parent);
                    break;

                default:
                    LOGGER.warn().append("Unexpected cancel event for ").append(parent.getExecutionStage())
                            .append(" parent order").commit();
            }
        }

        /**
         * During restart a reject with children still live only warns, leaving the order parked;
         * with none left it counts as a completed cancel. Otherwise a rejected pull releases its
         * initiator, and a rejected cancel during replace or cancel is resent within MAX_REJECTS
         * or completed when no child remains.
         */
        @Override
        protected void handleOrderCancelRejectEvent(NORChildOrder child, OrderCancelRejectEvent event) {
            final NOROrder parent = child.getParent();
            if(LOGGER.isEnabled(LogLevel.INFO)) {
                LOGGER.info().append('[').append(parent.getWorkingOrderId())
                        .append("] Received cancel reject for #").append(child.getWorkingOrderId())
                        .append(" from ").appendAlphanumeric(event.getSourceId()).append(": ")
                        .append(event.getReason())
                    .commit();
            }

            if (bootstrapProcessing) {
                if (parent.hasActiveChildren())
                    LOGGER.warn().append("Cannot cancel child order ").append(child.getWorkingOrderId())
                            .append(". Cancel rejected:").append(event.getReason()).commit();
                else
                    getInboundProcessor().bootstrapChildCanceled(parent);
                return;
            }
            switch (parent.getExecutionStage()) {
                case FINISHED:
//                if pull is pending
                case RESTING:
//                -> pull rejected
                    final NOROrder pullInitiator = parent.getPullInitiator();
                    if (pullInitiator != null) {
                        parent.setPullInitiator(null);
                        if (pullInitiator.getExecutionStage() == NOROrder.ExecutionStage.PULL_PENDING) {
                            NORMatcher matcher = pullInitiator.getInstrumentData();
                            matcher.executeOrder(pullInitiator);
                            matcher.processOrderQueue();
                        }
                    } else
                        LOGGER.error().append("Unexpected cancel reject event for ").append(parent.getExecutionStage())
                                .append(" parent order").commit();
                    break;

                case PROCESSING_REPLACE:
                    LOGGER.warn().append("Failed to cancel child order while replacing ").append(parent.getWorkingOrderId()).commit();
                    if (parent.hasActiveChildren()) {
                        // Cancels are resent while incrementRejectCounter() returns less than
                        // MAX_REJECTS; at the limit the counter returns to 0, nothing more is sent
                        // and the stage stays PROCESSING_REPLACE.
                        if (parent.incrementRejectCounter() < MAX_REJECTS)
                            getInboundProcessor().cancelChildren(parent, "Order is canceled");
                        else {
                            parent.setRejectCounter(0);
                            LOGGER.warn().append("Cannot replace ").append(parent.getWorkingOrderId()).append(". Reached maximum number or rejections.").commit();
                        }
                    } else {
                        // No child is left even though the cancel was rejected, so the replace
                        // completes the same way as in handleOrderCancelEvent.
                        getInboundProcessor().sendReplaceEvent(parent, parent.getLastOrder());
                        parent.setExecutionStage(NOROrder.ExecutionStage.REPLACED);
                        parent.getInstrumentData().updateOrder(parent, getTimer());
                    }
                    break;

                case PROCESSING_CANCEL:
                    LOGGER.warn().append("Failed to cancel child order while canceling ").append(parent.getWorkingOrderId()).commit();
                    if (parent.hasActiveChildren()) {
                        // Same retry rule as the replace case; giving up leaves the order in
                        // PROCESSING_CANCEL.
                        if (parent.incrementRejectCounter() < MAX_REJECTS)
                            getInboundProcessor().cancelChildren(parent, "Order is canceled");
                        else {
                            parent.setRejectCounter(0);
                            LOGGER.warn().append("Cannot cancel ").append(parent.getWorkingOrderId()).append(". Reached maximum number or rejections.").commit();
                        }
                    } else {
                        // No child is left, so the cancel completes as in handleOrderCancelEvent.
                        getInboundProcessor().sendCancelEvent(parent, "Order is canceled", null);
                        parent.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                        parent.getInstrumentData().removeOrder(parent);
                    }
                    break;

                default:
                    LOGGER.warn().append("Unexpected cancel reject event for ").append(parent.getExecutionStage())
                            .append(" parent order").commit();
            }
        }

        /**
         * A child replace is expected only as the answer to a pull on a RESTING order, in which
         * case the initiator's matcher gets orderPulled. In other stages, or without an initiator,
         * only an error is logged, after the feed update.
         */
        @Override
        protected void handleOrderReplaceEvent(NORChildOrder child, OrderReplaceEvent event) {
            final NOROrder parent = child.getParent();
            if(LOGGER.isEnabled(LogLevel.INFO)) {
                LOGGER.info().append('[').append(parent.getWorkingOrderId())
                        .append("] Received replace event for #").append(child.getWorkingOrderId())
                        .append(" from ").appendAlphanumeric(event.getSourceId()).append('.')
                    .commit();
            }

            assert parent.hasActiveChildren();
            parent.getInstrumentData().updateMatcherFeed(child);
            
            switch (parent.getExecutionStage()) {
                case RESTING:
                    final NOROrder pullInitiator = parent.getPullInitiator();
                    if (pullInitiator != null)
                        pullInitiator.getInstrumentData().orderPulled(parent);
                    else
                        LOGGER.error().append("Unexpected replace event for ").append(parent.getExecutionStage())
                                .append(" parent order").commit();
                    break;

                case PROCESSING_REPLACE:
                case PROCESSING_CANCEL:
                default:
                    LOGGER.error().append("Unexpected replace event for ").append(parent.getExecutionStage())
                            .append(" parent order").commit();
            }
        }

        /**
         * Mirrors the pull branch of handleOrderCancelRejectEvent: a rejected pull replace clears
         * the reservation and lets a still-waiting initiator execute. The log names the source by
         * the child's exchange id.
         */
        @Override
        protected void handleOrderReplaceRejectEvent(NORChildOrder child, OrderReplaceRejectEvent event) {
            final NOROrder parent = child.getParent();
            if(LOGGER.isEnabled(LogLevel.INFO)) {
                LOGGER.info().append('[').append(parent.getWorkingOrderId())
                        .append("] Received replace reject for #").append(child.getWorkingOrderId())
                        .append(" from ").appendAlphanumeric(child.getExchangeId()).append('.')
                    .commit();
            }

            switch (parent.getExecutionStage()) {
                case FINISHED:
                case RESTING:
                    final NOROrder pullInitiator = parent.getPullInitiator();
                    if (pullInitiator != null) {
                        parent.setPullInitiator(null);
                        if (pullInitiator.getExecutionStage() == NOROrder.ExecutionStage.PULL_PENDING) {
                            NORMatcher matcher = pullInitiator.getInstrumentData();
                            matcher.executeOrder(pullInitiator);
                            matcher.processOrderQueue();
                        }
                    } else
                        LOGGER.error().append("Unexpected replace reject event for ").append(parent.getExecutionStage())
                                .append(" parent order").commit();
                    break;

                case PROCESSING_REPLACE:
                case PROCESSING_CANCEL:
                default:
                    LOGGER.warn().append("Unexpected replace reject event for ").append(parent.getExecutionStage())
                            .append(" parent order").commit();
            }
        }
    }

    // ------- transaction processor methods ---------------

    private boolean isAutoRoutingEnabled () {
        return routingProcessor != null;
    }

    /**
     * Encodes the instrument's exchange name; returns Long.MIN_VALUE when the instrument or its
     * exchange name is null.
     */
    @Alphanumeric
    private long getInstrumentExchange(InstrumentInfo instrument) {
        if (instrument != null) {
            CharSequence exchangeName = instrument.getInstrument().getExchange();
            if (exchangeName != null) {
                return AlphanumericCodec.encode(exchangeName);
            }
        }
        return Long.MIN_VALUE;
    }

    /*package*/ void initTargetDestination (NOROrder order, @Decimal long bestPrice, int childOrdersCount) {
        // Stores on the order the exchange, destination and internal-only flag its children will
        // use. An explicit destination or internalOnly keeps the request's values; otherwise
        // auto-routing picks a destination from bestPrice and childOrdersCount, and without
        // auto-routing the default destination is used.
        long targetExchangeId = order.getExchangeId();
        long targetDestinationId = order.getParameters().getDestinationId();
        boolean internalOnly = order.getParameters().isInternalOnly();

        if ((!internalOnly) && targetDestinationId == Long.MIN_VALUE) {
            if (isAutoRoutingEnabled()) {
                targetDestinationId = routingProcessor.getDestination(order, bestPrice, childOrdersCount);
                // Example: routing answers Long.MIN_VALUE, so internalOnly becomes true and the
                // destination stays Long.MIN_VALUE.
                internalOnly = (targetDestinationId == Long.MIN_VALUE);
            } else {
                // A given exchange is replaced by the instrument's own exchange, which is
                // Long.MIN_VALUE if the instrument has none; an unset exchange stays unset.
                if (targetExchangeId != Long.MIN_VALUE) {
                    // only for parent.exchangeId in OrderNewRequest
                    targetExchangeId = getInstrumentExchange(order.getInstrument());
                }

                targetDestinationId = defaultDestinationId;
            }
        }

        order.setTargetExchangeId(targetExchangeId);
        order.setTargetDestinationId(targetDestinationId);
        order.setInternalOnly(internalOnly);

        LOGGER.info().append("Initialized target destination for order ").append(order.getWorkingOrderId()).append(": ")
                .append("internal only=").append(internalOnly).append(", ")
                .append("destination=").appendAlphanumeric(targetDestinationId).append(", ")
                .append("exchange=").appendAlphanumeric(targetExchangeId)
                .commit();
    }

    /**
     * Sends one child for the parent's whole remaining quantity after the matcher rounds it;
     * returns false and sends nothing when rounding leaves zero or less. Price, type and time in
     * force come from makeSubmitRequest.
     */
    boolean submitChildOrder(NOROrder parent) {
        final long quantity = parent.getInstrumentData().roundOrderQuantity(parent.getRemainingQuantity());
        if (Decimal64Utils.isPositive(quantity)) {
            final MutableOrderNewRequest childRequest = makeSubmitRequest(parent);
            childRequest.setQuantity(quantity);
            logRequest(parent, childRequest);
            getOutboundProcessor().submit(childRequest);

            return true;
        } else
            return false;
    }

    /**
     * Like submitChildOrder but forces a LIMIT IMMEDIATE_OR_CANCEL child priced one tick off
     * bestMatchingPrice: a buy one tick below, a sell one tick above. Example: best 100.00 with
     * tick 0.25 gives 99.75 for a buy and 100.25 for a sell.
     */
    boolean submitIOCChildOrder(NOROrder parent, @Decimal long bestMatchingPrice) {
        final long quantity = parent.getInstrumentData().roundOrderQuantity(parent.getRemainingQuantity());
        if (Decimal64Utils.isPositive(quantity)) {
            final MutableOrderNewRequest childRequest = makeSubmitRequest(parent);
            childRequest.setQuantity(quantity);
            // submit IOC one tick away from the best matching price
            childRequest.setOrderType(OrderType.LIMIT);
            childRequest.setTimeInForce(TimeInForce.IMMEDIATE_OR_CANCEL);

            long tickSize = getSecurityMetadata().getSMD(parent.getSymbol()).getTick();
            // A zero or negative tick throws before anything is sent.
            if (!Decimal64Utils.isPositive(tickSize)) {
                throw new RuntimeException("Unknown tick size for " + parent.getSymbol());
            }

            long adjustedPrice = parent.getSide() == Side.BUY ?
                    Decimal64Utils.subtract(bestMatchingPrice, tickSize) :
                    Decimal64Utils.add(bestMatchingPrice, tickSize);
            childRequest.setLimitPrice(adjustedPrice);

            logRequest(parent, childRequest);
            getOutboundProcessor().submit(childRequest);

            return true;
        } else
            return false;
    }

    /**
     * Adds the routing stored by initTargetDestination to the base request; with an owner stream,
     * the trader id becomes the symbol's owner, and is left as is when no owner is known.
     */
    @Override
    protected MutableOrderNewRequest makeSubmitRequest(NOROrder parent) {
        final MutableOrderNewRequest childRequest = super.makeSubmitRequest(parent);
        childRequest.setExchangeId(parent.getTargetExchangeId());
        childRequest.setDestinationId(parent.getTargetDestinationId());

        if (ownerProcessor != null) {
            final CharSequence owner = ownerProcessor.getInstrumentOwner(childRequest.getSymbol());
            if (owner != null)
                childRequest.setTraderId(owner);
        }

        return childRequest;
    }

    /**
     * Frees requiredQuantity from the single resting child. When the child holds more than needed
     * it is shrunk by a replace to working minus required, rounded; otherwise, or when rounding
     * leaves nothing, the child is cancelled. Example: working 10 and required 4 give a replace to
     * 6; available 4 and required 4 give a cancel.
     */
    void submitPullRequest(NOROrder parent, @Decimal long requiredQuantity) {
        assert parent.getExecutionStage() == NOROrder.ExecutionStage.RESTING;
        assert parent.getActiveChildren().size() == 1;

        final NORChildOrder child = (NORChildOrder) parent.getActiveChildren().get(0);
        final long availableQuantity = child.getRemainingQuantity();
        assert Decimal64Utils.isPositive(availableQuantity) && Decimal64Utils.isPositive(requiredQuantity);

        if (Decimal64Utils.isGreater(availableQuantity, requiredQuantity)) {
            long replaceQuantity = parent.getInstrumentData().roundOrderQuantity(
                    Decimal64Utils.subtract(child.getWorkingQuantity(), requiredQuantity));
            if (Decimal64Utils.isPositive(replaceQuantity)) {
                final MutableOrderReplaceRequest replaceRequest = makeReplaceRequest(child, parent);
                replaceRequest.setQuantity(replaceQuantity);
                LOGGER.info("Replacing child %s for internal trade").with(child);
                replace(child, replaceRequest);
                return;
            }
        }

        LOGGER.info("Canceling child %s for internal trade").with(child);
        cancel(child, "Internal Match");
    }

    /**
     * Grows the single child by additionalQuantity with a replace; the assert keeps the result
     * within the parent's working quantity. Example: working 6 plus 4 asks for 10.
     */
    void submitAdditionalQuantity(NOROrder parent, @Decimal long additionalQuantity) {
        assert parent.getExecutionStage() == NOROrder.ExecutionStage.RESTING;
        assert parent.getActiveChildren().size() == 1;

        final NORChildOrder child = (NORChildOrder) parent.getActiveChildren().get(0);
        final long newQuantity = Decimal64Utils.add(child.getWorkingQuantity(), additionalQuantity);
        assert Decimal64Utils.isLessOrEqual(newQuantity, parent.getWorkingQuantity());

        final MutableOrderReplaceRequest replaceRequest = makeReplaceRequest(child, parent);
        replaceRequest.setQuantity(newQuantity);
        LOGGER.info("Replacing child %s to update quantity").with(child);
        replace(child, replaceRequest);
    }

    private void logRequest(NOROrder parent, MutableOrderNewRequest childRequest) {
        if(LOGGER.isEnabled(LogLevel.INFO)) {
            LOGGER.info().append("[").append(parent.getWorkingOrderId())
                    .append("] Sending order request (")
                    .append("#").append(childRequest.getOrderId())
                    .append(") to ").append(childRequest.getSide())
                    .append(" '").append(childRequest.getSymbol()).append("'")
                    .append(" ").appendDecimal64(childRequest.getQuantity())
                    .append(" @ ").appendDecimal64(childRequest.getLimitPrice())
                    .append(" (Destination: ").appendAlphanumeric(childRequest.getDestinationId())
                    .append(", Exchange: ").appendAlphanumeric(childRequest.getExchangeId())
                    .append(", TimeInForce: ").append(childRequest.getTimeInForce())
                    .append(")")
                    .commit();
        }
    }

    /**
     * Overwrites the one shared attribute, so each event must be sent before the next call;
     * sendTradeEventPair keeps that order.
     */
    private void setCounterPartyTrader(MutableOrderTradeReportEvent event, CharSequence trader) {
        counterpartyAttribute.setValue(trader);
        event.setAttributes(counterpartyAttributes);
    }

    /**
     * Reports one match between two parents: the maker gets a passive fill and the taker an
     * aggressor fill, each naming the other as counterparty and this algorithm's id as exchange.
     * The maker event is sent before the shared attribute takes the maker's trader for the taker.
     * The feed records the trade with the taker's side and event id, and the taker event goes to
     * the trades stream.
     */
    void sendTradeEventPair(NOROrder maker, NOROrder taker, @Decimal long tradeQuantity, @Decimal long tradePrice,
                            L3FeedEmitter feedEmitter) {
        final MutableOrderTradeReportEvent makerEvent = getInboundProcessor().makeTradeReportEvent(maker, tradeQuantity, tradePrice);
        makerEvent.setSymbol(maker.getSymbol());
        makerEvent.setInstrumentType(maker.getInstrumentType());
        makerEvent.setCounterPartySourceId(taker.getSourceId());
        makerEvent.setCounterPartyOrderId(taker.getWorkingOrderId());
        setCounterPartyTrader(makerEvent, taker.getTrader());
        makerEvent.setAggressorSide(AggressorIndicator.ORDER_INITIATOR_IS_PASSIVE);
        makerEvent.setSide(maker.getSide());
        makerEvent.setExchangeId(getId());
        getInboundProcessor().sendTradeEvent(maker, makerEvent);

        final MutableOrderTradeReportEvent takerEvent = getInboundProcessor().makeTradeReportEvent(taker, tradeQuantity, tradePrice);
        takerEvent.setSymbol(taker.getSymbol());
        takerEvent.setInstrumentType(taker.getInstrumentType());
        takerEvent.setCounterPartySourceId(maker.getSourceId());
        takerEvent.setCounterPartyOrderId(maker.getWorkingOrderId());
        setCounterPartyTrader(takerEvent, maker.getTrader());
        takerEvent.setAggressorSide(AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR);
        takerEvent.setSide(taker.getSide());
        takerEvent.setExchangeId(getId());
        getInboundProcessor().sendTradeEvent(taker, takerEvent);

        feedEmitter.recordTrade(taker.getSide(), tradeQuantity, tradePrice, takerEvent.getEventId(), taker.getWorkingOrderId(), maker.getWorkingOrderId());

        if (tradesWriter != null) {
            tradesWriter.recordTrade(takerEvent);
        }
    }

    /**
     * Returns the first closing time strictly after timestamp in the configured zone. Example:
     * closing 17:00 and timestamp 16:30 give 17:00 the same day; 17:00 or 18:00 give 17:00 the
     * next day.
     */
    long getMarketClosingTime(long timestamp) {
        final LocalTime marketClosingTime = settings.getMarketClosingTime();

        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, marketClosingTime.getHour());
        calendar.set(Calendar.MINUTE, marketClosingTime.getMinute());
        calendar.set(Calendar.SECOND, marketClosingTime.getSecond());
        calendar.set(Calendar.MILLISECOND, 0);

        if (calendar.getTimeInMillis() <= timestamp)
            calendar.add(Calendar.DATE, 1);

        return calendar.getTimeInMillis();
    }

    // ------------------------------------------

    private static MessageChannel<MarketMessageInfo> createOutputFeedChannel(AlgorithmContext context, NORSettings settings) {
        // A feed topic comes first: it copies to the feed stream, uses single-publisher UDP when
        // an address is set, and loads PackageHeader as ExtendedPackageHeader. Without a topic a
        // plain stream channel is opened; with neither, null.
        if (settings.getFeedTopicKey() != null) {
            final MappingTypeLoader typeLoader = new MappingTypeLoader();
            typeLoader.bind(PackageHeader.class.getName(), ExtendedPackageHeader.class);

            return context.createOutputTopic(
                    settings.getFeedTopicKey(),
                    (TopicSettings ts, LoadingOptions lo) -> {
                        ts.setCopyToStream(settings.getFeedStreamKey());
                        if(settings.getFeedMultiDestinationCastAddress() != null) {
                            ts.setSinglePublisherUdpMode(settings.getFeedMultiDestinationCastAddress());
                        }
                        lo.typeLoader = typeLoader;
                    },
                    PackageHeader.class
            );
        }

        if (settings.getFeedStreamKey() != null)
            return context.createOutputChannel(settings.getFeedStreamKey(), PackageHeader.class);

        return null;
    }

    /**
     * Tries to reopen at most once per FEED_RECREATE_INTERVAL; a failure is logged and the field
     * stays null. On success a one-off snapshot is scheduled one time unit later, so readers of
     * the new channel receive snapshots.
     */
    private void recreateOutputFeedChannel() {
        assert l2FeedChannel == null;

        final long now = currentTime();
        if (now >= lastFeedRecreateTime + FEED_RECREATE_INTERVAL) {
            // The attempt time is stored before trying, so a failed attempt also waits out the
            // interval.
            lastFeedRecreateTime = now;

            try {
                l2FeedChannel = createOutputFeedChannel(context, settings);
            } catch (Exception e) {
                LOGGER.fatal("Failed to recreate %s Algorithm output feed channel: %s").with(getName()).with(e);
            }

            if (l2FeedChannel != null)
                getTimer().schedule(currentTime() + 1, (t, c) -> {
                    publishMarketSnapshots(t, null);
                    return Long.MIN_VALUE;
                }, null);
        }
    }


    /**
     * Followers send nothing. A missing channel is reopened first when output is enabled; a closed
     * publication or I/O error closes and drops the channel, and later sends try to reopen it.
     */
    private void publishMarketData(MarketMessageInfo l2msg) {
        if (isLeader()) {
            if (l2FeedChannel == null && settings.isOutputFeedEnabled())
                recreateOutputFeedChannel();

            if (l2FeedChannel != null) {
                try {
                    l2FeedChannel.send(l2msg);
                } catch (PublicationClosedException | UncheckedIOException e) {
                    LOGGER.fatal("Output channel is closed! Stopping market data feed from %s Algorithm: %s").with(getName()).with(e);
                    CloseHelper.close(l2FeedChannel);
                    l2FeedChannel = null;
                }
            }
        }
    }

    private static MessageChannel<MarketMessageInfo> createExternalFeedChannel(AlgorithmContext context, NORSettings settings) {
        // The external feed only uses a plain stream channel; null when no stream is set.
        if (settings.getExternalFeedStream() != null)
            return context.createOutputChannel(settings.getExternalFeedStream(), PackageHeader.class);

        return null;
    }

    /**
     * Same throttle and snapshot step as recreateOutputFeedChannel, with its own attempt time.
     */
    private void recreateExternalFeedChannel() {
        assert l2ExternalFeedChannel == null;

        final long now = currentTime();
        if (now >= lastExternalFeedRecreateTime + FEED_RECREATE_INTERVAL) {
            lastExternalFeedRecreateTime = now;

            try {
                l2ExternalFeedChannel = createExternalFeedChannel(context, settings);
            } catch (Exception e) {
                LOGGER.fatal("Failed to recreate %s Algorithm external feed channel: %s").with(getName()).with(e);
            }

            if (l2ExternalFeedChannel != null)
                getTimer().schedule(currentTime() + 1, (t, c) -> {
                    publishMarketSnapshots(t, null);
                    return Long.MIN_VALUE;
                }, null);
        }
    }

    /**
     * Same as publishMarketData, but reopening depends on an external stream being configured.
     */
    private void publishExternalMarketData(MarketMessageInfo l2msg) {
        if (isLeader()) {
            if (l2ExternalFeedChannel == null && settings.getExternalFeedStream() != null)
                recreateExternalFeedChannel();

            if (l2ExternalFeedChannel != null) {
                try {
                    l2ExternalFeedChannel.send(l2msg);
                } catch (PublicationClosedException | UncheckedIOException e) {
                    LOGGER.fatal("Output channel is closed! Stopping external market data feed from %s Algorithm: %s").with(getName()).with(e);
                    CloseHelper.close(l2ExternalFeedChannel);
                    l2ExternalFeedChannel = null;
                }
            }
        }
    }

    /**
     * Makes every matcher publish a snapshot and returns the next due time; for example now
     * 1,000,000 with an interval of 5 seconds gives 1,005,000.
     */
    @Timestamp
    private long publishMarketSnapshots(@Timestamp long now, Void cookie) {
        assert isLeader() : "leader";

        marketDataProcessor.iterate(snapshotPublisher, null);

        return now + settings.getBookSnapshotInterval().toMillis();
    }

    /**
     * lpManager sees every session event. While restart is in progress, a session that reports
     * CONNECTED triggers a new Restart cancel for each parked child whose destination is that
     * session's source.
     */
    @Override
    public void onSessionStatusEvent(SessionStatusEvent event) {
        super.onSessionStatusEvent(event);

        lpManager.onSessionStatusEvent(event);

        if (bootstrapProcessing && event.getStatus() == SessionStatus.CONNECTED) {
            for (final NOROrder parent : bootstrapOrders) {
                final List<OutboundChildOrder> children = parent.getActiveChildren();
                for (int i = 0, size = children.size(); i < size; i++) {
                    final NORChildOrder child = (NORChildOrder) children.get(i);
                    if (event.getSourceId() == child.getDestinationId())
                        cancel(child, "Restart");
                }
            }
        }
    }

    /**
     * False when lpManager has no entry for the exchange.
     */
    boolean isExchangeConnected(long exchangeId) {
        final LPInfo lpInfo = lpManager.getLPByExchangeId(exchangeId);
        return lpInfo != null && lpInfo.isConnected();
    }

    /**
     * Writes each trade as an INCREMENTAL_UPDATE package holding one TradeEntry; header, entry and
     * buffer are reused for every trade. The channel opens in the constructor and is reopened on
     * demand, throttled like the feeds.
     */
    private class TradesWriter implements Closeable {
        private String tradesStream;
        private long lastTradesRecreateTime = 0;
        /**
         * Null until opened, after a send failure, or after close.
         */
        private MessageChannel<? super InstrumentMessage> tradesChannel;
        private final PackageHeader packageHeader = new PackageHeader();
        private final TradeEntry trade = new TradeEntry();
        private final AsciiStringBuilder buffer = new AsciiStringBuilder();
        /**
         * Cache of converted exchange ids keyed by the original id.
         */
        private final LongToObjectHashMap<Long> exchangeIds = new LongToObjectHashMap<>();

        public TradesWriter(String tradesStream) {
            this.tradesStream = tradesStream;

            packageHeader.setPackageType(PackageType.INCREMENTAL_UPDATE);
            final ObjectArrayList<BaseEntryInfo> packageEntries = new ObjectArrayList<>();
            packageEntries.add(trade);
            packageHeader.setEntries(packageEntries);

            recreateTradesChannel();
        }

        /**
         * Side is given from the aggressor's view: a BUY event that is aggressor, or a SELL event
         * that is passive, gives AggressorSide.BUY. The event's own order id fills its side's slot
         * and the counterparty id the other. Example: a taker SELL event from sendTradeEventPair
         * gives SELL, seller order the taker's, buyer order the maker's.
         */
        public void recordTrade(OrderTradeReportEvent event) {
            trade.setPrice(event.getTradePrice());
            trade.setSize(event.getTradeQuantity());
            trade.setMatchId(event.getEventId());
            trade.setExchangeId(convert(event.getExchangeId()));
            trade.setTradeType(TradeType.REGULAR_TRADE);
            if (event.getSide() == Side.BUY) {
                trade.setSide(event.getAggressorSide() == AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR ?
                        AggressorSide.BUY : AggressorSide.SELL);
                trade.setBuyerOrderId(event.getOrderId());
                trade.setSellerOrderId(event.getCounterPartyOrderId());
            } else {
                trade.setSide(event.getAggressorSide() == AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR ?
                        AggressorSide.SELL : AggressorSide.BUY);
                trade.setSellerOrderId(event.getOrderId());
                trade.setBuyerOrderId(event.getCounterPartyOrderId());
            }

            packageHeader.setSymbol(event.getSymbol());
            packageHeader.setSourceId(convert(event.getSourceId()));
            // A missing instrument type is sent as CUSTOM.
            packageHeader.setInstrumentType(TradingUtils.convert(event.hasInstrumentType() ? event.getInstrumentType() : InstrumentType.CUSTOM));
            packageHeader.setTimeStampMs(event.getTimestamp());

            sendPackageHeader();
        }

        /**
         * Reopens the channel if needed, then sends; any exception closes and drops the channel.
         * When no channel is left the trade is not written and a warning names its match id.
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
                LOGGER.warn("Failed to write trade event %s. %s Algorithm trades stream is closed.")
                        .with(trade.getMatchId())
                        .with(getName());
        }

        private void recreateTradesChannel() {
            // Also called from the constructor, where the throttle passes once the clock reads at
            // least FEED_RECREATE_INTERVAL; a failure is logged and a later trade retries after
            // the interval.
            assert tradesChannel == null;

            final long now = currentTime();
            if (now >= lastTradesRecreateTime + FEED_RECREATE_INTERVAL) {
                lastTradesRecreateTime = now;

                try {
                    tradesChannel = context.createOutputChannel(tradesStream, PackageHeader.class);
                    LOGGER.info("Opened %s Algorithm trades channel to TimeBase stream %s").with(getName()).with(tradesStream);
                } catch (Exception e) {
                    LOGGER.fatal("Failed to open %s Algorithm trades channel to TimeBase stream %s: %s")
                            .with(getName())
                            .with(tradesStream)
                            .with(e);
                }
            }
        }

        /**
         * This algorithm's own id is kept; other ids are cached after their first conversion.
         * Example of the rule below: name MATCH and an id decoding to VENUE1 build MATCH-VENUE1,
         * 12 characters, cut to MATCH-VENU.
         */
        @Alphanumeric
        private long convert(@Alphanumeric long exchangeId) {
            if (exchangeId == getId())
                return exchangeId;

            // map foreign ids to "<name>-<id>" truncated to 10 characters
            Long resultId = exchangeIds.get(exchangeId, null);
            if (resultId == null) {
                buffer.clear().append(getName())
                        .append('-')
                        .append(AlphanumericCodec.decode(exchangeId));

                if (buffer.length() > 10) {
                    buffer.setLength(10);
                }

                resultId = AlphanumericCodec.encode(buffer);
                exchangeIds.put(exchangeId, resultId);
            }

            return resultId;
        }

        /**
         * Closes only the channel; a later recordTrade would try to reopen it once the throttle
         * allows.
         */
        @Override
        public void close() throws IOException {
            CloseHelper.close(tradesChannel);
            tradesChannel = null;
        }
    }

}
