/*
 * Sits between upstream order sources and one execution destination, turning synthetic-symbol
 * orders into exchange-symbol child orders and mapping the destination's events back to the parent
 * order. Requests are copied into reused mutable messages, re-addressed and passed to each
 * instrument's converter before going to the order channel; events go back through the same
 * converter and the shared convert helper. Margin balances read from the balances stream are
 * turned into a buying-power figure, republished, and repeated in each matching quote currency.
 * Market messages for exchange symbols are converted and forwarded to an output topic or stream.
 * Channels are reopened lazily with a reconnect delay, and every trade and balance handler does
 * nothing unless the node is leader.
 */
package lansaren.ember.algorithm.pack.inverse;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.message.MutableShutdownResponse;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.service.AbstractService;
import lansaren.anvil.service.ServiceWorkerAware;
import lansaren.anvil.service.ShutdownResponseHandler;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.ReconnectDelay;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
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
import lansaren.ember.message.trade.MutableOrderRejectEvent;
import lansaren.ember.message.trade.MutableOrderReplaceRejectEvent;
import lansaren.ember.message.trade.MutableOrderRequest;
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
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.oms.BinaryMessage;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.SourcePoller;
import lansaren.ember.util.CustomAttributeListBuilder;
import lansaren.gflog.Log;
import lansaren.gflog.LogEntry;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.LoadingOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.topic.settings.TopicSettings;
import lansaren.timebase.api.messages.balance.BalanceMessage;
import lansaren.timebase.api.messages.service.ConnectionStatusChangeMessage;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.util.collections.CharSeqToObjMap;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Acts as a service, an algorithm in the order flow, a worker-aware component whose doLast drives
 * reconnects and polling, and the consumer of the balances poller.
 */
public class
InverseFuturesAlgorithm extends AbstractService implements Algorithm, ServiceWorkerAware, Consumer<InstrumentMessage> {

    /**
     * One reusable child request per kind; each handler refills it, so its content only holds
     * until the next call that refills it.
     */
    private final MutableOrderNewRequest            orderNewRequest = new MutableOrderNewRequest();
    private final MutableOrderCancelRequest         orderCancelRequest = new MutableOrderCancelRequest();

    /**
     * Reusable upstream events. orderRejectEvent is filled both by onNewOrderRequest's failure
     * path and by onOrderRejectEvent, and orderCancelRejectEvent is shared the same way with
     * onCancelOrderRequest.
     */
    private final MutableOrderPendingNewEvent       orderPendingNewEvent = new MutableOrderPendingNewEvent();
    private final MutableOrderNewEvent              orderNewEvent = new MutableOrderNewEvent();
    private final MutableOrderRejectEvent           orderRejectEvent = new MutableOrderRejectEvent();
    private final MutableOrderPendingCancelEvent    orderPendingCancelEvent = new MutableOrderPendingCancelEvent();
    private final MutableOrderCancelEvent           orderCancelEvent = new MutableOrderCancelEvent();
    private final MutableOrderCancelRejectEvent     orderCancelRejectEvent = new MutableOrderCancelRejectEvent();
    private final MutableOrderReplaceRejectEvent    orderReplaceRejectEvent = new MutableOrderReplaceRejectEvent();
    private final MutableOrderTradeReportEvent      orderTradeReportEvent = new MutableOrderTradeReportEvent();
    private final MutableOrderTradeCancelEvent      orderTradeCancelEvent = new MutableOrderTradeCancelEvent();
    private final MutableOrderTradeCorrectEvent     orderTradeCorrectEvent = new MutableOrderTradeCorrectEvent();

    /**
     * Rebuilt for each child request by customChildAttributes, so it holds the attributes of the
     * latest request only.
     */
    private final CustomAttributeListBuilder        attrBuilder = new CustomAttributeListBuilder(10);

    private AlgorithmContext                        context;
    private final String                            destination;
    /**
     * The destination name in AlphanumericCodec form. Child requests are addressed with it, and
     * balance messages pass the filter in accept only when their exchange id equals it.
     */
    @Alphanumeric
    private final long                              destinationId;
    /**
     * Kept as fractions: the constructor divides the configured percentages by 100.
     */
    private final double                            initialMargin;
    private final double                            maxMarginRatio;
    private final String                            balancesStream;
    private final String                            marketStream;
    private final String                            marketTopic;
    private final Log                               log;
    /**
     * Two lookups over the same instrument objects. One is keyed by synthetic symbol for incoming
     * requests, the other by exchange symbol for destination events and market data.
     */
    private final CharSeqToObjMap<CharSequence, InverseFuturesInstrument>
                                                    syntheticInstruments;
    private final CharSeqToObjMap<CharSequence, InverseFuturesInstrument>
                                                    exchangeInstruments;
    private final OrderMessageHandler               tradeChannel;
    private final ShutdownResponseHandler           shutdownChannel;

    /** balances stream reader. */
    private SourcePoller                            balancesPoller;
    /**
     * Both output channels stay null until opened, and go back to null after a failed send so the
     * reopen methods will retry them.
     */
    private MessageChannel<? super InstrumentMessage>
                                                    balancesChannel;
    private MessageChannel<? super InstrumentMessage>
                                                    marketChannel;
    /**
     * Both reconnect delays are built from one shared Delay instance.
     */
    private final ReconnectDelay                    balancesReconnectDelay;
    private final ReconnectDelay                    marketReconnectDelay;
    /**
     * Starts as BOOTSTRAP, so trade and balance handlers drop everything until a node status event
     * sets LEADER.
     */
    private NodeStatus                              status = NodeStatus.BOOTSTRAP;
    /**
     * Set once by onShutdownRequest and never cleared. After that, new orders and cancels are
     * rejected with the shutting-down message.
     */
    private boolean                                 shutdown;



    /**
     * Instruments are indexed before any channel exists. A duplicate symbol throws
     * IllegalArgumentException and stops construction. Output channels are not opened here but in
     * open.
     */
    protected
    InverseFuturesAlgorithm(AlgorithmContext context, List<InverseFuturesAlgorithmFactory.InstrumentInfo> instruments,
                            String destination, double initialMargin,
                            double maxMarginRatio, String balancesStream, String marketStream,
                            String marketTopic) {

        super(context.getId(), context.getName());

        EpochClock clock = context.getClock();
        // The initial connect delay is shared by the market and balances reconnect delays built
        // below.
        final Delay initialConnectDelay = new ExponentialDelay(1000, 300000);

        this.context = context;
        this.destination = destination;
        this.destinationId = AlphanumericCodec.encode(destination);
        // Percent to fraction, e.g. 10 becomes 0.1 and 80 becomes 0.8; the balance formula in
        // accept relies on these fractions.
        this.initialMargin = initialMargin / 100.;
        this.maxMarginRatio = maxMarginRatio / 100.;
        this.balancesStream = balancesStream;
        this.marketStream = marketStream;
        this.marketTopic = marketTopic;
        this.log = context.getLogger();
        this.syntheticInstruments = new CharSeqToObjMap<>();
        this.exchangeInstruments = new CharSeqToObjMap<>();

        initInstruments(instruments);

        this.tradeChannel = context.getOMS();
        this.shutdownChannel = context.getShutdownResponseHandler();
        this.marketReconnectDelay = new ReconnectDelay(clock, initialConnectDelay);
        this.balancesReconnectDelay = new ReconnectDelay(clock, initialConnectDelay);

        // The poller reads balancesStream and hands each message to accept. The same stream name
        // is also used as the balances output channel.
        this.balancesPoller = context.createInputPoller(this.balancesStream, this);
    }

    /**
     * Creates one instrument per info and registers it under both symbols. A non-null result from
     * putAndGet is treated as a clash and aborts with IllegalArgumentException naming the repeated
     * symbol.
     */
    private void
    initInstruments(List<InverseFuturesAlgorithmFactory.InstrumentInfo> instrumentInfos) {
        for (InverseFuturesAlgorithmFactory.InstrumentInfo info : instrumentInfos) {
            InverseFuturesInstrument current = new InverseFuturesInstrument(info.getSyntheticSymbol(), info.getExchangeSymbol());

            if (syntheticInstruments.putAndGet(current.getSyntheticSymbol(), current, null) != null)
                throw new IllegalArgumentException("Duplicate instrument synthetic symbol: " + current.getSyntheticSymbol());

            if (exchangeInstruments.putAndGet(current.getExchangeSymbol(), current, null) != null)
                throw new IllegalArgumentException("Duplicate instrument exchange symbol: " + current.getExchangeSymbol());
        }
    }

    @Override
    public void
    open ()
    {
        // Logs the configuration and one line per instrument before the first attempt to open the
        // output channels.
        LogEntry entry = log.info().append("Inverse Futures Algorithm is up:")
                               .append("\n\tMargin Ratio:    ").append(maxMarginRatio)
                               .append("\n\tBalances Stream: ").append(balancesStream)
                               .append("\n\tMarket Stream:   ").append(marketStream)
                               .append("\n\tMarket Topic:    ").append(marketTopic)
                               .append("\n\tInstruments:     ").append(syntheticInstruments.size());

        for (InverseFuturesInstrument instrument : syntheticInstruments)
            entry = entry.append("\n\t\t").append(instrument);

        entry.append("\n").commit();

        // Both reopen calls go through their reconnect delay, so a failure here is only logged and
        // is retried from doLast.
        reopenMarketChannel();
        reopenBalancesChannel();
    }

    @Override
    public void
    close()
    {
        // The poller is closed before the output channels. CloseHelper closes both channels in one
        // call, whether or not they were ever opened.
        if (balancesPoller != null)
            balancesPoller.close();
        CloseHelper.close(marketChannel, balancesChannel);
        
        log.info("Inverse Futures Algorithm is down.");
    }

    @Override
    public int
    doLast(int workDone) {
        reopenMarketChannel();

        reopenBalancesChannel();

        return balancesPoller.poll(32);
    }

    @Override
    public void
    onNodeStatusEvent(NodeStatusEvent event) {
        status = event.getNodeStatus();
    }

    @Override
    public void
    onShutdownRequest(ShutdownRequest request) {
        // The response is sent at once. The flag only affects requests that arrive later.
        shutdown = true;

        MutableShutdownResponse response = new MutableShutdownResponse();

        response.setServiceId(id);

        shutdownChannel.onShutdownResponse(response);
    }

    /*
     * -------------------------
     * Messages
     * -------------------------
     */

    @Override
    public void
    onBinaryMessage(BinaryMessage msg) {
        // we do not process binary
    }

    /**
     * Kill switch, session status and reference data updates below are accepted and ignored.
     */
    @Override
    public void
    onKillSwitchEvent(KillSwitchEvent event) {
        // we do not process kill switch
    }

    @Override
    public void
    onSessionStatusEvent(SessionStatusEvent event) {
        // we do not process session status
    }

    @Override
    public void
    onBondUpdate(BondUpdate update) {
    }

    @Override
    public void
    onCfdUpdate(CfdUpdate update) {
    }

    @Override
    public void
    onCurrencyUpdate(CurrencyUpdate update) {
    }

    @Override
    public void
    onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
    }

    @Override
    public void
    onEquityUpdate(EquityUpdate update) {
    }

    @Override
    public void
    onEtfUpdate(EtfUpdate update) {
    }

    @Override
    public void
    onFutureUpdate(FutureUpdate update) {
    }

    @Override
    public void
    onIndexUpdate(IndexUpdate update) {
    }

    @Override
    public void
    onOptionUpdate(OptionUpdate update) {
    }

    @Override
    public void
    onSyntheticUpdate(SyntheticUpdate update) {
    }

    /*
     * -------------------------
     * Trade
     * -------------------------
     */

    private InverseFuturesInstrument
    getSyntheticInstrument(
            CharSequence                    symbol
    ) {
        return getInstrument(symbol, true);
    }

    private InverseFuturesInstrument
    getExchangeInstrument(
            CharSequence                    symbol
    ) {
        return getInstrument(symbol, false);
    }

    /**
     * Picks the map by the flag. An unknown symbol is logged and the shared not-supported
     * exception is thrown, so callers either catch it and reject, or let it leave the handler.
     */
    private InverseFuturesInstrument
    getInstrument(
            CharSequence                    symbol,
            boolean                         synthetic) {

        InverseFuturesInstrument instrument = (synthetic ? syntheticInstruments : exchangeInstruments).get(symbol, null);

        if (instrument == null) {
            log.error().append("Algorithm does not support instrument ").append(symbol).commit();

            throw InverseFuturesAlgorithmException.INSTRUMENT_IS_NOT_SUPPORTED;
        }

        return instrument;
    }

    /**
     * Builds a child order with the same order id as the parent. It records the parent's source
     * and order id on the child so that convert can later route the destination's events back.
     */
    @Override
    public void
    onNewOrderRequest(
            OrderNewRequest                 parent
    ) {
        if (status != NodeStatus.LEADER)
            return;

        try {
            if (shutdown)
                throw InverseFuturesAlgorithmException.SHUTTING_DOWN;

            MutableOrderNewRequest request = this.orderNewRequest;

            request.copyFrom(parent);

            // Overwrites the sequence copied from the parent, so the parent's value is not sent on
            // the child.
            request.setSequence(Long.MIN_VALUE);
            request.setParentSourceId(parent.getSourceId());
            request.setParentOrderId(parent.getOrderId());
            request.setSourceId(id);
            request.setDestinationId(destinationId);
            request.setOrderId(parent.getOrderId());

            customChildAttributes(parent, request);

            // The instrument rewrites the child for the exchange. An unknown symbol throws here
            // and ends in the reject branch below.
            getSyntheticInstrument(parent.getSymbol()).
                convertRequest(request);

            tradeChannel.onNewOrderRequest(request);
        } catch (Throwable e) {
            MutableOrderRejectEvent event = this.orderRejectEvent;

            event.reuse();
            event.setSourceId(id);
            event.setDestinationId(parent.getSourceId());
            event.setOrderId(parent.getOrderId());
            event.setReason(e.getMessage());

            // Reads the map directly instead of through getSyntheticInstrument, so an unknown
            // symbol does not throw or log a second time. The event is converted only when the
            // instrument exists.
            InverseFuturesInstrument instrument = syntheticInstruments.get(parent.getSymbol(), null);
            if (instrument != null)
                instrument.convertEvent(event);

            tradeChannel.onOrderRejectEvent(event);
        }
    }

    /**
     * Gives the child one party entry whose id is the parent's source id in alphanumeric form. It
     * is written fresh on each call because the builder is shared.
     */
    private void
    customChildAttributes(
            OrderRequest            parent,
            MutableOrderRequest     child
    ) {
        // FIX parties group: NoPartyIDs (453), PartyID (448), PartyRole (452)
        attrBuilder.
            clear().
            addInteger(453, 1).
            addAlphanumeric(448, parent.getSourceId()).
            addInteger(452, 3);

        child.setAttributes(attrBuilder.build());
    }

    @Override
    public void
    onReplaceOrderRequest(
            OrderReplaceRequest             parent
    ) {
        // Replaces are always answered with a reject. The reject is converted by the synthetic
        // instrument, so an unknown symbol throws out of this handler before anything is sent.
        if (status != NodeStatus.LEADER)
            return;

        // we do not replace
        MutableOrderReplaceRejectEvent event = this.orderReplaceRejectEvent;

        event.reuse();
        event.setSourceId(id);
        event.setDestinationId(parent.getSourceId());
        event.setOrderId(parent.getOrderId());
        event.setOriginalOrderId(parent.getOriginalOrderId());
        event.setReason("Algorithm doesn't support order replace");

        getSyntheticInstrument(parent.getSymbol()).
            convertEvent(event);

        tradeChannel.onOrderReplaceRejectEvent(event);
    }

    /**
     * Cancel orders at destination.
     */
    @Override
    public void
    onCancelOrderRequest(
            OrderCancelRequest              parent
    ) {
        // Unlike new orders, a cancel does not set parent ids on the child. Order and request ids
        // are kept as the parent's, which works because onNewOrderRequest gave the child the
        // parent's order id.
        if (status != NodeStatus.LEADER)
            return;

        try {
            if (shutdown)
                throw InverseFuturesAlgorithmException.SHUTTING_DOWN;

            MutableOrderCancelRequest request = this.orderCancelRequest;

            request.copyFrom(parent);

            request.setSequence(Long.MIN_VALUE);
            request.setSourceId(id);
            request.setDestinationId(destinationId);
            request.setOrderId(parent.getOrderId());
            request.setRequestId(parent.getRequestId());

            customChildAttributes(parent, request);

            getSyntheticInstrument(parent.getSymbol()).
                convertRequest(request);

            tradeChannel.onCancelOrderRequest(request);
        } catch (Throwable e) {
            MutableOrderCancelRejectEvent event = this.orderCancelRejectEvent;

            event.reuse();
            event.setSourceId(id);
            event.setDestinationId(parent.getSourceId());
            event.setOrderId(parent.getOrderId());
            event.setReason(e.getMessage());

            InverseFuturesInstrument instrument = syntheticInstruments.get(parent.getSymbol(), null);
            if (instrument != null)
                instrument.convertEvent(event);

            tradeChannel.onOrderCancelRejectEvent(event);
        }
    }

    @Override
    public void
    onOrderStatusRequest(OrderStatusRequest request) {
    }

    /**
     * Every event mapped back below follows the same steps: copy the child event, re-address it
     * with convert, let the exchange-side instrument convert it, then publish it. An unknown
     * exchange symbol throws from getExchangeInstrument and nothing is published.
     */
    @Override
    public void
    onOrderPendingNewEvent(OrderPendingNewEvent child) {
        if (status != NodeStatus.LEADER)
            return;

        MutableOrderPendingNewEvent parent = this.orderPendingNewEvent;

        parent.copyFrom(child);

        convert(child, parent);

        getExchangeInstrument(child.getSymbol()).
            convertEvent(parent);

        tradeChannel.onOrderPendingNewEvent(parent);
    }

    @Override
    public void
    onOrderNewEvent(OrderNewEvent child) {
        if (status != NodeStatus.LEADER)
            return;

        MutableOrderNewEvent parent = this.orderNewEvent;

        parent.copyFrom(child);

        convert(child, parent);

        getExchangeInstrument(child.getSymbol()).
            convertEvent(parent);

        tradeChannel.onOrderNewEvent(parent);
    }

    @Override
    public void
    onOrderRejectEvent(OrderRejectEvent child) {
        if (status != NodeStatus.LEADER)
            return;

        MutableOrderRejectEvent parent = this.orderRejectEvent;

        parent.copyFrom(child);

        convert(child, parent);

        getExchangeInstrument(child.getSymbol()).
            convertEvent(parent);

        tradeChannel.onOrderRejectEvent(parent);
    }

    @Override
    public void
    onOrderPendingCancelEvent(OrderPendingCancelEvent child) {
        if (status != NodeStatus.LEADER)
            return;

        MutableOrderPendingCancelEvent parent = this.orderPendingCancelEvent;

        parent.copyFrom(child);

        convert(child, parent);

        getExchangeInstrument(child.getSymbol()).
            convertEvent(parent);

        tradeChannel.onOrderPendingCancelEvent(parent);
    }

    @Override
    public void
    onOrderCancelEvent(OrderCancelEvent child) {
        if (status != NodeStatus.LEADER)
            return;

        MutableOrderCancelEvent parent = this.orderCancelEvent;

        parent.copyFrom(child);

        convert(child, parent);

        getExchangeInstrument(child.getSymbol()).
            convertEvent(parent);

        tradeChannel.onOrderCancelEvent(parent);
    }

    @Override
    public void
    onOrderCancelRejectEvent(OrderCancelRejectEvent child) {
        if (status != NodeStatus.LEADER)
            return;

        MutableOrderCancelRejectEvent parent = this.orderCancelRejectEvent;

        parent.copyFrom(child);

        convert(child, parent);

        getExchangeInstrument(child.getSymbol()).
            convertEvent(parent);

        tradeChannel.onOrderCancelRejectEvent(parent);
    }

    /**
     * Replace events are refused with an exception on the leader, because replace requests are
     * never forwarded.
     */
    @Override
    public void
    onOrderPendingReplaceEvent(OrderPendingReplaceEvent child) {
        if (status != NodeStatus.LEADER)
            return;

        throw new UnsupportedOperationException("Should never ever happen");
    }

    @Override
    public void
    onOrderReplaceEvent(OrderReplaceEvent child) {
        if (status != NodeStatus.LEADER)
            return;

        throw new UnsupportedOperationException("Should never ever happen");
    }

    @Override
    public void
    onOrderReplaceRejectEvent(OrderReplaceRejectEvent child) {
        if (status != NodeStatus.LEADER)
            return;

        throw new UnsupportedOperationException("Should never ever happen");
    }

    @Override
    public void
    onOrderTradeReportEvent(OrderTradeReportEvent child) {
        if (status != NodeStatus.LEADER)
            return;

        MutableOrderTradeReportEvent parent = this.orderTradeReportEvent;

        parent.copyFrom(child);

        convert(child, parent);

        getExchangeInstrument(child.getSymbol()).
            convertEvent(parent);

        tradeChannel.onOrderTradeReportEvent(parent);
    }

    @Override
    public void
    onOrderTradeCancelEvent(OrderTradeCancelEvent child) {
        if (status != NodeStatus.LEADER)
            return;

        MutableOrderTradeCancelEvent parent = this.orderTradeCancelEvent;

        parent.copyFrom(child);

        convert(child, parent);

        getExchangeInstrument(child.getSymbol()).
            convertEvent(parent);

        tradeChannel.onOrderTradeCancelEvent(parent);
    }

    @Override
    public void
    onOrderTradeCorrectEvent(OrderTradeCorrectEvent child) {
        if (status != NodeStatus.LEADER)
            return;

        // Trade correct events are not handled and throw on the leader.
        throw new UnsupportedOperationException("Should never ever happen");
    }

    @Override
    public void
    onOrderStatusEvent(OrderStatusEvent event) {
    }

    @Override
    public void
    onOrderRestateEvent(OrderRestateEvent event) {
    }

    /**
     * Clears the parent, correlation, order type and price fields copied from the child event. It
     * then addresses the event from this service to the child's recorded parent source and parent
     * order id. Those were set by onNewOrderRequest, so events for children sent that way go back
     * to the original requester.
     */
    private void
    convert(
            OrderEvent              child,
            MutableOrderEvent       parent
    ) {
        parent.setSequence(Long.MIN_VALUE);
        parent.setParentSourceId(Long.MIN_VALUE);
        parent.setParentOrderId(null);
        parent.setCorrelationOrderId(null);
        parent.setOrderType(null);
        parent.setLimitPrice(Decimal64Utils.NULL);
        parent.setStopPrice(Decimal64Utils.NULL);
        parent.setAveragePrice(Decimal64Utils.NULL);

        parent.setSourceId(id);
        parent.setDestinationId(child.getParentSourceId());
        parent.setOrderId(child.getParentOrderId());
    }

    /**
     * Not gated by leader status. Messages are handled only while the market channel is open and
     * only for known exchange symbols. Package headers are converted with this service's id,
     * status changes without it, and other types are only logged.
     */
    @Override
    public void
    onMarketMessage(InstrumentMessage message) {
        if (marketChannel != null) {
            InverseFuturesInstrument instrument = exchangeInstruments.get(message.getSymbol(), null);

            if (instrument != null) {
                if (message instanceof PackageHeader) {
                    instrument.convertMessage((PackageHeader) message, id);

                    sendMarketMessage(message);
                } else if (message instanceof ConnectionStatusChangeMessage) {
                    instrument.convertMessage((ConnectionStatusChangeMessage) message);

                    sendMarketMessage(message);
                } else
                    log.warn("Unsupported message. Class: %s. Content: %s.").with(message.getClass().getCanonicalName()).with(message);
            }
        }
    }

    /**
     * A failed send closes the channel and nulls it, so the next doLast reopens it once the market
     * reconnect delay allows.
     */
    private void
    sendMarketMessage(InstrumentMessage message) {
        if (marketChannel == null)
            reopenMarketChannel();

        try {
            marketChannel.send(message);
        } catch (Throwable e) {
            log.warn("Can't send market message: %s").with(e.getMessage());

            CloseHelper.close(marketChannel);

            marketChannel = null;
        }
    }

    /**
     * Retries only when no channel is open, a topic or stream is configured, and the delay has
     * expired. onTry, onSuccess and onFail keep the delay's backoff state in step with each
     * attempt.
     */
    private void
    reopenMarketChannel() {
        if (marketChannel == null && (marketTopic != null || marketStream != null) && marketReconnectDelay.expired()) {
            try {
                marketReconnectDelay.onTry();

                openMarketChannel();

                marketReconnectDelay.onSuccess();
            } catch (Throwable e) {
                marketReconnectDelay.onFail();

                log.warn("Can't open market channel: %s").with(e.getMessage());
            }
        }
    }

    /**
     * A topic wins when both are set, and it is told to copy its data to marketStream. Both
     * branches register the same two message classes, matching the two types onMarketMessage
     * forwards. With neither set, nothing is opened.
     */
    private void
    openMarketChannel()
            throws RuntimeException {
        if (marketTopic != null) {
            BiConsumer<TopicSettings, LoadingOptions> settings = (topicSettings, loadingOptions) -> topicSettings.setCopyToStream(marketStream);

            marketChannel = context.createOutputTopic(marketTopic, settings, new Class[] { ConnectionStatusChangeMessage.class, PackageHeader.class });
        } else if (marketStream != null) {
            BiConsumer<StreamOptions, LoadingOptions> settings = (streamOptions, loadingOptions) -> {
            };

            marketChannel = context.createOutputChannel(marketStream, settings, new Class[]{ConnectionStatusChangeMessage.class, PackageHeader.class});
        }
    }

    /**
     * Unlike the market channel there is no configuration check: the balances stream name is used
     * as given each time the delay expires.
     */
    private void
    reopenBalancesChannel() {
        if (balancesChannel == null && balancesReconnectDelay.expired()) {
            try {
                balancesReconnectDelay.onTry();

                balancesChannel = context.createOutputChannel(balancesStream, new Class[]{BalanceMessage.class});

                balancesReconnectDelay.onSuccess();
            } catch (Throwable e) {
                balancesReconnectDelay.onFail();

                log.warn("Can't open balances channel: %s").with(e.getMessage());
            }
        }
    }

    /**
     * On a send failure the channel is closed and nulled, then reopened later by doLast through
     * the balances reconnect delay.
     */
    private void
    sendBalanceMessage(BalanceMessage message) {
        if (balancesChannel == null)
            reopenBalancesChannel();

        try {
            if (log.isTraceEnabled())
                log.trace().append("Sending: ").append(message).commit();

            balancesChannel.send(message);
        } catch (Throwable e) {
            log.warn("Can't send market balance message: %s").with(e.getMessage());

            CloseHelper.close(balancesChannel);

            balancesChannel = null;
        }
    }

    /**
     * Reached through the balances poller. Only MARGIN account balances from the configured
     * destination are handled, and everything else is ignored.
     */
    @Override
    public void
    accept(
            InstrumentMessage               instrumentMessage
    ) {
        if (status != NodeStatus.LEADER)
            return;

        if (log.isTraceEnabled())
            log.trace().append("Received: ").append(instrumentMessage).commit();

        if (instrumentMessage instanceof BalanceMessage) {
            BalanceMessage message = (BalanceMessage)instrumentMessage;

            if (message.getExchangeId() == destinationId && CharSequenceUtil.equals("MARGIN", message.getAccount())) {
                double margin = Decimal64Utils.toDouble(message.getAmount());
                double marginAvailable = Decimal64Utils.toDouble(message.getAvailable());
                // Buying power: the capped margin minus the margin in use, divided by the initial
                // margin. For example, with margin 1000, available 600, ratio 0.8 and initial
                // margin 0.1: 800 minus 400 is 400, and 400 / 0.1 gives 4000. With available 100
                // the result is -100 / 0.1, which is clamped to 0 below.
                double balance = (margin * maxMarginRatio - (margin - marginAvailable)) / initialMargin;

                if (balance < 0.)
                    balance = 0.;

                // The incoming message is changed in place and re-sent. Its exchange id becomes
                // this service's id, so when it is read back from the same stream it fails the
                // destination filter unless the two ids are equal.
                message.setExchangeId(getId());
                message.setAmount(Decimal64Utils.fromDouble(balance));

                sendBalanceMessage(message);

                // Encoded before the loop, because the loop rewrites the message's symbol. Each
                // later comparison therefore still uses the original currency.
                long balanceCurrency = AlphanumericCodec.encode(message.getSymbol());

                // For each instrument whose base currency matches, the same message is sent again,
                // carrying the quote currency symbol and the converted amount.
                for (final InverseFuturesInstrument instrument : syntheticInstruments)
                    if (balanceCurrency == instrument.getBaseCurrency()) {
                        message.setExchangeId(getId());
                        message.setSymbol(instrument.getQuoteCurrencySymbol());
                        message.setAmount(Decimal64Utils.fromDouble(toQuoteCurrency(balance, instrument)));

                        sendBalanceMessage(message);
                    }
            }
        }
    }

    /**
     * Converts at the instrument's best buy price, e.g. 4000 at a price of 25 gives 100000. A
     * non-positive balance, or a price that is not positive, gives 0.
     */
    private double
    toQuoteCurrency(
            double                  balance,
            InverseFuturesInstrument instrument
    ) {
        if (balance <= 0.)
            return 0.;

        long price = instrument.getBestPrice(Side.BUY);

        return !Decimal64Utils.isPositive(price) ? 0. : balance * Decimal64Utils.toDouble(price);
    }

}
