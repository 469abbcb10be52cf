/*
 * Routes orders from parent sources to one trade destination and relays market data to an output
 * stream or topic, applying per-symbol commission through CommissionEngine on both paths. New and
 * cancel requests from a parent are copied into child requests addressed to the destination.
 * Events coming back for those children are re-addressed to the parent by convert, and trade
 * reports, trade cancels and trade corrections also pass through CommissionEngine. Instruments are
 * found by symbol in the supplied map, and an unknown symbol raises a shared exception. Trade
 * traffic is handled only while the node status is LEADER, and the market channel is reopened from
 * open and doLast after a failure, paced by a reconnect delay.
 */
package lansaren.ember.algorithm.pack.commission;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.message.MutableShutdownResponse;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.service.AbstractService;
import lansaren.anvil.service.ServiceWorkerAware;
import lansaren.anvil.service.ShutdownResponseHandler;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.ReconnectDelay;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.delay.Delay;
import lansaren.anvil.util.delay.ExponentialDelay;
import lansaren.data.stream.MessageChannel;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.smd.BondUpdate;
import lansaren.ember.message.smd.CfdUpdate;
import lansaren.ember.message.smd.CurrencyUpdate;
import lansaren.ember.message.smd.CustomInstrumentUpdate;
import lansaren.ember.message.smd.EquityUpdate;
import lansaren.ember.message.smd.EtfUpdate;
import lansaren.ember.message.smd.FutureUpdate;
import lansaren.ember.message.smd.IndexUpdate;
import lansaren.ember.message.smd.OptionUpdate;
import lansaren.ember.message.smd.SyntheticUpdate;
import lansaren.ember.message.trade.MutableOrderCancelEvent;
import lansaren.ember.message.trade.MutableOrderCancelRejectEvent;
import lansaren.ember.message.trade.MutableOrderCancelRequest;
import lansaren.ember.message.trade.MutableOrderEvent;
import lansaren.ember.message.trade.MutableOrderNewEvent;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderPendingCancelEvent;
import lansaren.ember.message.trade.MutableOrderPendingNewEvent;
import lansaren.ember.message.trade.MutableOrderPendingReplaceEvent;
import lansaren.ember.message.trade.MutableOrderRejectEvent;
import lansaren.ember.message.trade.MutableOrderReplaceEvent;
import lansaren.ember.message.trade.MutableOrderReplaceRejectEvent;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.MutableOrderRequest;
import lansaren.ember.message.trade.MutableOrderRestateEvent;
import lansaren.ember.message.trade.MutableOrderTradeCancelEvent;
import lansaren.ember.message.trade.MutableOrderTradeCorrectEvent;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderPendingCancelEvent;
import lansaren.ember.message.trade.OrderPendingNewEvent;
import lansaren.ember.message.trade.OrderPendingReplaceEvent;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderRequest;
import lansaren.ember.message.trade.OrderRestateEvent;
import lansaren.ember.message.trade.OrderStatusEvent;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.OrderTradeCancelEvent;
import lansaren.ember.message.trade.OrderTradeCorrectEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.message.trade.oms.BinaryMessage;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.util.CustomAttributeListBuilder;
import lansaren.gflog.Log;
import lansaren.gflog.LogEntry;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentMessageInfo;
import lansaren.qsrv.hf.tickdb.pub.LoadingOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.topic.settings.TopicSettings;
import lansaren.timebase.api.messages.service.ConnectionStatusChangeMessage;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.util.collections.CharSeqToObjMap;

import java.util.Iterator;
import java.util.function.BiConsumer;

/**
 * Implements Algorithm for the trade and market callbacks and ServiceWorkerAware, which supplies
 * doLast; all outgoing messages are built in preallocated buffers held as fields.
 */
final class CommissionAlgorithm extends AbstractService implements Algorithm, ServiceWorkerAware {

    /**
     * One reusable buffer per outgoing message kind: each handler copies into its own instance and
     * overwrites it on every call, so the same object goes to tradeChannel again on the next call
     * of that kind.
     */
    private final MutableOrderNewRequest          orderNewRequest          = new MutableOrderNewRequest();
    private final MutableOrderReplaceRequest      orderReplaceRequest      = new MutableOrderReplaceRequest();
    private final MutableOrderCancelRequest       orderCancelRequest       = new MutableOrderCancelRequest();

    private final MutableOrderPendingNewEvent     orderPendingNewEvent     = new MutableOrderPendingNewEvent();
    private final MutableOrderNewEvent            orderNewEvent            = new MutableOrderNewEvent();
    /**
     * Shared by two paths: onNewOrderRequest fills it to reject a parent request, and
     * onOrderRejectEvent fills it to relay a child's reject; reuse() or copyFrom rewrites it each
     * time.
     */
    private final MutableOrderRejectEvent         orderRejectEvent         = new MutableOrderRejectEvent();

    private final MutableOrderPendingCancelEvent  orderPendingCancelEvent  = new MutableOrderPendingCancelEvent();
    private final MutableOrderCancelEvent         orderCancelEvent         = new MutableOrderCancelEvent();
    /**
     * Shared in the same way by onCancelOrderRequest's reject path and onOrderCancelRejectEvent's
     * relay.
     */
    private final MutableOrderCancelRejectEvent   orderCancelRejectEvent   = new MutableOrderCancelRejectEvent();

    private final MutableOrderPendingReplaceEvent orderPendingReplaceEvent = new MutableOrderPendingReplaceEvent();
    private final MutableOrderReplaceEvent        orderReplaceEvent        = new MutableOrderReplaceEvent();
    /**
     * Used only to reject replace requests, since replace events are never relayed.
     */
    private final MutableOrderReplaceRejectEvent  orderReplaceRejectEvent  = new MutableOrderReplaceRejectEvent();

    private final MutableOrderTradeReportEvent    orderTradeReportEvent   = new MutableOrderTradeReportEvent();
    private final MutableOrderTradeCancelEvent    orderTradeCancelEvent   = new MutableOrderTradeCancelEvent();
    private final MutableOrderTradeCorrectEvent   orderTradeCorrectEvent  = new MutableOrderTradeCorrectEvent();

    private final MutableOrderRestateEvent        orderRestateEvent        = new MutableOrderRestateEvent();

    /**
     * Cleared and refilled for every outgoing child request in addAttributes.
     */
    private final CustomAttributeListBuilder      attributes = new CustomAttributeListBuilder(10);

    private AlgorithmContext                      context;
    /**
     * Alphanumeric-encoded id written as the destination of every child request and logged with
     * appendAlphanumeric in open.
     */
    @Alphanumeric
    private final long                            destination;
    private final String                          stream;
    /**
     * Market output target: topic is used when it is set, stream alone otherwise, and with both
     * null no market channel is ever opened.
     */
    private final String                          topic;
    private final Log                             log;
    /**
     * Keyed by symbol and shared by the trade and market paths; a lookup miss in getInstrument
     * throws INSTRUMENT_IS_NOT_SUPPORTED.
     */
    private final CharSeqToObjMap<CharSequence, CommissionInstrument>
                                                  instruments;
    /**
     * Order management channel: both child requests and relayed parent events are sent through it.
     */
    private final OrderMessageHandler             tradeChannel;
    private final ShutdownResponseHandler         shutdownChannel;
    private final boolean                         allowStopOrders;
    private final boolean                         allowStopLimitOrders;
    private final ReconnectDelay                  reconnectDelay;

    /**
     * Null before the first successful open and again after a send failure; onMarketMessage drops
     * messages while it is null.
     */
    private MessageChannel<? super InstrumentMessage > marketChannel;
    /**
     * Starts at BOOTSTRAP, so every trade handler ignores traffic until a node status event sets
     * LEADER; market messages are not gated on it.
     */
    private NodeStatus                            status = NodeStatus.BOOTSTRAP;
    /**
     * Set by onShutdownRequest and never cleared; from then on, new and cancel requests are
     * rejected while events are still relayed.
     */
    private boolean                               shutdown;

    protected CommissionAlgorithm(
        AlgorithmContext                              context,
        CharSeqToObjMap<CharSequence, CommissionInstrument>
                                                      instruments,
        @Alphanumeric
        long                                          destination,
        String                                        stream,
        String                                        topic,
        boolean                                       allowStopOrders,
        boolean                                       allowStopLimitOrders
    ) {
        super(context.getId(), context.getName());

        EpochClock clock = context.getClock();
        // Feeds the ReconnectDelay that decides when reopenMarketChannel may try again.
        Delay delay = new ExponentialDelay(1_000, 300_000);

        this.context              = context;
        this.destination          = destination;
        this.stream               = stream;
        this.topic                = topic;
        this.log                  = context.getLogger();
        this.instruments          = instruments;
        this.tradeChannel         = context.getOMS();
        this.shutdownChannel      = context.getShutdownResponseHandler();
        this.allowStopOrders      = allowStopOrders;
        this.allowStopLimitOrders = allowStopLimitOrders;
        this.reconnectDelay       = new ReconnectDelay(clock, delay);
    }

    @Override
    public void open() {
        // Logs the whole configuration as one entry, then makes the first attempt to open the
        // market channel; a failure there is only logged and retried from doLast.
        LogEntry entry = log.info().append("Commission Algorithm is up:")
            .append("\n\tTrade Destination:  ").appendAlphanumeric(destination)
            .append("\n\tMarket Stream:      ").append(stream)
            .append("\n\tMarket Topic:       ").append(topic)
            .append("\n\tInstruments:        ").append(instruments.size());

        // Adds one line per instrument with its incoming and outgoing price precision and
        // commission rate.
        for (Iterator<CommissionInstrument> it = instruments.iterator(); it.hasNext(); ) {
            CommissionInstrument instrument = it.next();
            entry = entry
                .append("\n\t\t").append("Symbol: ").append(instrument.getSymbol())
                .append(", Price Precision Incoming: ").appendDecimal64(instrument.getPricePrecisionIncoming())
                .append(", Price Precision Outgoing: ").appendDecimal64(instrument.getPricePrecisionOutgoing())
                .append(", Commission Rate: ").appendDecimal64(instrument.getCommissionRate());
        }

        entry.append("\n").commit();
        reopenMarketChannel();
    }

    @Override
    public void close() {
        log.info("Commission Algorithm is down.");
        // Only the market channel is closed; the trade channel comes from the context.
        CloseHelper.close(marketChannel);
    }

    @Override
    public int doLast(int workDone) {
        // Retries opening the market channel on every call, subject to the reconnect delay, and
        // returns 0 as its own work count.
        reopenMarketChannel();
        return 0;
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        // Any status other than LEADER makes the trade handlers return at once, without sending a
        // reject.
        status = event.getNodeStatus();
    }

    @Override
    public void onShutdownRequest(ShutdownRequest request) {
        shutdown = true;

        // The response is sent immediately on a new object; no pending orders are awaited before
        // answering.
        MutableShutdownResponse response = new MutableShutdownResponse();
        response.setServiceId(id);
        shutdownChannel.onShutdownResponse(response);
    }

    @Override
    public void onBinaryMessage(BinaryMessage msg) {
    }

    @Override
    public void onKillSwitchEvent(KillSwitchEvent event) {
    }

    @Override
    public void onSessionStatusEvent(SessionStatusEvent event) {
    }

    @Override
    public void onBondUpdate(BondUpdate update) {
    }

    @Override
    public void onCfdUpdate(CfdUpdate update) {
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate update) {
    }

    @Override
    public void onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
    }

    @Override
    public void onEquityUpdate(EquityUpdate update) {
    }

    @Override
    public void onEtfUpdate(EtfUpdate update) {
    }

    @Override
    public void onFutureUpdate(FutureUpdate update) {
    }

    @Override
    public void onIndexUpdate(IndexUpdate update) {
    }

    @Override
    public void onOptionUpdate(OptionUpdate update) {
    }

    @Override
    public void onSyntheticUpdate(SyntheticUpdate update) {
    }

    /**
     * Resolves the instrument for a trade message by its symbol; a null result from the map
     * becomes the shared unsupported-instrument exception.
     */
    private CommissionInstrument getInstrument(TradeApiMessage message) {
        CharSequence          symbol     = message.getSymbol();
        CommissionInstrument instrument = instruments.get(symbol, null);
        if (instrument == null) {
            throw CommissionAlgorithmException.INSTRUMENT_IS_NOT_SUPPORTED;
        }
        return instrument;
    }

    /**
     * Same lookup for market messages, used by onMarketMessage before commission is applied to a
     * package.
     */
    private CommissionInstrument getInstrument(InstrumentMessageInfo message) {
        CharSequence          symbol     = message.getSymbol();
        CommissionInstrument instrument = instruments.get(symbol, null);
        if (instrument == null) {
            throw CommissionAlgorithmException.INSTRUMENT_IS_NOT_SUPPORTED;
        }
        return instrument;
    }

    @Override
    public void onNewOrderRequest(OrderNewRequest parent) {
        // Followers drop the request silently, so only the leader answers or forwards it.
        if (status != NodeStatus.LEADER) {
            return;
        }

        try {
            if (shutdown) {
                throw CommissionAlgorithmException.SHUTTING_DOWN;
            }

            // Verification runs before the lookup, so a disallowed STOP order on an unknown symbol
            // is rejected with the stop-order reason.
            verify(parent);
            CommissionInstrument instrument = getInstrument(parent);

            MutableOrderNewRequest child = orderNewRequest;
            // Starts from a full copy of the parent, then overwrites the routing fields below.
            child.copyFrom(parent);

            // The sequence copied from the parent is replaced with Long.MIN_VALUE.
            child.setSequence(Long.MIN_VALUE);
            // The parent source and order id set here come back on the child's events, where
            // convert uses them to address the parent.
            child.setParentSourceId(parent.getSourceId());
            child.setParentOrderId(parent.getOrderId());
            child.setSourceId(id);
            child.setDestinationId(destination);
            // The child keeps the parent's order id, so a later cancel carrying the parent's id
            // targets this child at the destination.
            child.setOrderId(parent.getOrderId());
            // Commission is applied after routing is set and before the attributes are attached
            // and the child is sent.
            CommissionEngine.apply(instrument, child);

            addAttributes(parent, child);
            tradeChannel.onNewOrderRequest(child);
        } catch (Throwable e) {
            MutableOrderRejectEvent event = orderRejectEvent;
            event.reuse();
            event.setSourceId(id);
            event.setDestinationId(parent.getSourceId());
            event.setOrderId(parent.getOrderId());
            event.setReason(e.getMessage());
            tradeChannel.onOrderRejectEvent(event);
        }
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest parent) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        try {
            // Every replace request seen by the leader is answered with a replace reject; throwing
            // and catching here just reuses the same reject path as the other requests.
            throw CommissionAlgorithmException.REPLACE_IS_NOT_SUPPORTED;
        } catch (Throwable e) {
            MutableOrderReplaceRejectEvent event = orderReplaceRejectEvent;
            event.reuse();
            event.setSourceId(id);
            event.setDestinationId(parent.getSourceId());
            event.setOrderId(parent.getOrderId());
            event.setOriginalOrderId(parent.getOriginalOrderId());
            event.setReason(e.getMessage());
            tradeChannel.onOrderReplaceRejectEvent(event);
        }
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest parent) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        try {
            if (shutdown) {
                throw CommissionAlgorithmException.SHUTTING_DOWN;
            }

            // Cancels skip instrument lookup and commission; they are re-addressed to the
            // destination with the parent's order and request ids.
            MutableOrderCancelRequest child = orderCancelRequest;
            child.copyFrom(parent);

            child.setSequence(Long.MIN_VALUE);
            child.setSourceId(id);
            child.setDestinationId(destination);
            child.setOrderId(parent.getOrderId());
            child.setRequestId(parent.getRequestId());

            addAttributes(parent, child);
            tradeChannel.onCancelOrderRequest(child);
        } catch (Throwable e) {
            MutableOrderCancelRejectEvent event = orderCancelRejectEvent;
            event.reuse();
            event.setSourceId(id);
            event.setDestinationId(parent.getSourceId());
            event.setOrderId(parent.getOrderId());
            event.setReason(e.getMessage());
            // The cancel reject goes back to the parent's source, carrying the exception message
            // as its reason.
            tradeChannel.onOrderCancelRejectEvent(event);
        }
    }

    @Override
    public void onOrderStatusRequest(OrderStatusRequest request) {
    }

    /**
     * Only STOP and STOP_LIMIT are gated, each by its own flag; every other order type passes.
     */
    private void verify(OrderNewRequest parent) {
        OrderType orderType = parent.getOrderType();

        if (orderType == OrderType.STOP && !allowStopOrders) {
            throw CommissionAlgorithmException.STOP_ORDER_IS_NOT_ALLOWED;
        }

        if (orderType == OrderType.STOP_LIMIT && !allowStopLimitOrders) {
            throw CommissionAlgorithmException.STOP_LIMIT_ORDER_IS_NOT_ALLOWED;
        }
    }

    /**
     * Builds the attribute list for a child from scratch, recording the parent's source id as the
     * party id.
     */
    private void addAttributes(OrderRequest parent, MutableOrderRequest child) {
        attributes
            .clear()
            .addInteger(453, 1)  // NoPartyID
            .addAlphanumeric(448, parent.getSourceId()) // PartyID
            .addInteger(452, 3); // PartyRole
        // The list set on the child comes only from the entries added above.
        child.setAttributes(attributes.build());
    }

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent child) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        // Relay pattern shared by the event handlers below: copy the child event, re-address it
        // with convert, then send it to the parent.
        MutableOrderPendingNewEvent parent = orderPendingNewEvent;
        parent.copyFrom(child);
        convert(child, parent);
        tradeChannel.onOrderPendingNewEvent(parent);
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent child) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        MutableOrderNewEvent parent = orderNewEvent;
        parent.copyFrom(child);
        convert(child, parent);
        tradeChannel.onOrderNewEvent(parent);
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent child) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        MutableOrderRejectEvent parent = orderRejectEvent;
        parent.copyFrom(child);
        convert(child, parent);
        tradeChannel.onOrderRejectEvent(parent);
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent child) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        MutableOrderPendingCancelEvent parent = orderPendingCancelEvent;
        parent.copyFrom(child);
        convert(child, parent);
        tradeChannel.onOrderPendingCancelEvent(parent);
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent child) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        MutableOrderCancelEvent parent = orderCancelEvent;
        parent.copyFrom(child);
        convert(child, parent);
        tradeChannel.onOrderCancelEvent(parent);
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent child) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        MutableOrderCancelRejectEvent parent = orderCancelRejectEvent;
        parent.copyFrom(child);
        convert(child, parent);
        tradeChannel.onOrderCancelRejectEvent(parent);
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent child) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        // Replace events are never relayed; while leader this throws to the caller.
        throw new UnsupportedOperationException("Should never ever happen");
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent child) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        throw new UnsupportedOperationException("Should never ever happen");
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent child) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        throw new UnsupportedOperationException("Should never ever happen");
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent child) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        // Looked up outside any try, so an unknown symbol throws out of this handler and nothing
        // is relayed.
        CommissionInstrument instrument = getInstrument(child);

        MutableOrderTradeReportEvent parent = orderTradeReportEvent;
        parent.copyFrom(child);
        convert(child, parent);
        // Commission is applied to the copy after convert has re-addressed it to the parent.
        CommissionEngine.apply(instrument, parent);
        tradeChannel.onOrderTradeReportEvent(parent);
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent child) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        // As in trade reports, an unknown symbol throws before anything is relayed.
        CommissionInstrument instrument = getInstrument(child);

        MutableOrderTradeCancelEvent parent = orderTradeCancelEvent;
        parent.copyFrom(child);
        convert(child, parent);
        CommissionEngine.apply(instrument, parent);
        tradeChannel.onOrderTradeCancelEvent(parent);
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent child) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        // Trade corrections follow the same lookup, convert and commission order as reports.
        CommissionInstrument instrument = getInstrument(child);

        MutableOrderTradeCorrectEvent parent = orderTradeCorrectEvent;
        parent.copyFrom(child);
        convert(child, parent);
        CommissionEngine.apply(instrument, parent);
        tradeChannel.onOrderTradeCorrectEvent(parent);
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent child) {
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent child) {
        if (status != NodeStatus.LEADER) {
            return;
        }

        MutableOrderRestateEvent parent = orderRestateEvent;
        parent.copyFrom(child);
        convert(child, parent);
        // Must follow convert, which nulls the order type; in the other order the restated type
        // would be lost.
        parent.setOrderType(child.getOrderType());
        tradeChannel.onOrderRestateEvent(parent);
    }

    /**
     * Turns a copied child event into a parent event: the source becomes this algorithm,
     * destination and order id are taken from the child's parent fields, and the parent link,
     * correlation id, order type and limit, stop and average prices are cleared.
     */
    private void convert(OrderEvent child, MutableOrderEvent parent) {
        parent.setSequence(Long.MIN_VALUE);
        parent.setParentSourceId(Long.MIN_VALUE);
        parent.setParentOrderId(null);
        parent.setSourceId(id);
        // These two ids are the ones onNewOrderRequest put on the child, echoed back by the
        // destination.
        parent.setDestinationId(child.getParentSourceId());
        parent.setCorrelationOrderId(null);
        parent.setOrderId(child.getParentOrderId());
        parent.setOrderType(null);
        // Prices are reset to Decimal64Utils.NULL rather than passed through from the child.
        parent.setLimitPrice(Decimal64Utils.NULL);
        parent.setStopPrice(Decimal64Utils.NULL);
        parent.setAveragePrice(Decimal64Utils.NULL);
    }

    @Override
    public void onMarketMessage(InstrumentMessage message) {
        // Market data arriving while no channel is open is dropped, not buffered.
        if (marketChannel == null) {
            return;
        }

        if (message instanceof PackageHeader) {
            // An unknown symbol throws out of this method before anything is sent.
            CommissionInstrument instrument = getInstrument(message);
            PackageHeader packet = (PackageHeader) message;
            CommissionEngine.apply(instrument, packet);
            sendMarketMessage(packet);
        } else if (message instanceof ConnectionStatusChangeMessage) {
            // Connection status messages are forwarded unchanged, without an instrument lookup.
            sendMarketMessage(message);
        } else {
            // Any other message type is logged and dropped.
            log.warn("Unsupported message. Class: %s. Content: %s.")
                .with(message.getClass().getCanonicalName())
                .with(message);
        }
    }

    /**
     * On a send failure the channel is closed and set to null, so later messages are dropped until
     * doLast reopens it.
     */
    private void sendMarketMessage(InstrumentMessage message) {
        try {
            marketChannel.send(message);
        } catch (Throwable e) {
            log.warn("Can't send market message: %s").with(e.getMessage());
            CloseHelper.close(marketChannel);
            marketChannel = null;
        }
    }

    private void reopenMarketChannel() {
        // Tries only when no channel is open, a topic or stream is configured, and the reconnect
        // delay has expired.
        if ((marketChannel == null) && (topic != null || stream != null) && reconnectDelay.expired()) {
            try {
                // onTry is recorded before the attempt, then onSuccess or onFail depending on the
                // outcome, which paces the next attempt.
                reconnectDelay.onTry();
                openMarketChannel();
                reconnectDelay.onSuccess();
            } catch (Throwable e) {
                reconnectDelay.onFail();
                log.warn("Can't open market channel: %s").with(e.getMessage());
            }
        }
    }

    private void openMarketChannel() throws RuntimeException {
        if (topic != null) {
            // With a topic, the settings copy it into stream, which is null when only a topic is
            // configured.
            final BiConsumer<TopicSettings, LoadingOptions> settings = (topicSettings, loadingOptions) -> topicSettings.setCopyToStream(stream);
            // Either channel accepts only connection status messages and package headers, the two
            // types onMarketMessage forwards.
            marketChannel = context.createOutputTopic(topic, settings, new Class[] {
                ConnectionStatusChangeMessage.class,
                PackageHeader.class
            });
        } else if (stream != null) {
            // The stream path applies no extra options.
            final BiConsumer<StreamOptions, LoadingOptions> settings = (streamOptions, loadingOptions) -> {
            };
            marketChannel = context.createOutputChannel(stream, settings, new Class[]{
                ConnectionStatusChangeMessage.class,
                PackageHeader.class
            });
        }
    }

}
