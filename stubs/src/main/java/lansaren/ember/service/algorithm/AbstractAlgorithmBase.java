// Stand-in for the execution server's algorithm API: identity, clock, timer, leader state and instrument data.
package lansaren.ember.service.algorithm;

import com.epam.deltix.dfp.Decimal;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.timer.Timer;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.trade.*;
import lansaren.ember.message.trade.oms.BinaryMessage;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.algorithm.md.InstrumentData;
import lansaren.ember.service.algorithm.md.InstrumentDataFactory;
import lansaren.ember.service.algorithm.md.InstrumentUpdates;
import lansaren.ember.service.algorithm.md.MarketDataProcessor;
import lansaren.ember.service.data.InstrumentInfo;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.op.SecurityMetadataProvider;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.InstrumentMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Every callback is a no-op here. Instrument updates are kept as security metadata, make instrument data for their
 * symbol (through createInstrumentDataFactory) and pass it the update; market messages go to the instrument data.
 */
public abstract class AbstractAlgorithmBase<I extends InstrumentData> implements Algorithm, InstrumentUpdates {
    protected final AlgorithmContext context;
    protected final Log LOGGER;
    @Alphanumeric
    protected final long id;
    protected final String name;
    protected final MarketDataProcessor<I> marketDataProcessor;
    private final Map<String, InstrumentInfo> securityMetadata = new HashMap<>();
    private boolean leader;

    protected AbstractAlgorithmBase(AlgorithmContext context) {
        this.context = context;
        this.LOGGER = context.getLogger();
        this.id = context.getId();
        this.name = context.getName();
        this.marketDataProcessor = createMarketDataProcessor(context.getMarketSubscription());
    }

    protected abstract InstrumentDataFactory<I> createInstrumentDataFactory();

    /** May return null: the algorithm then keeps no instrument data. */
    protected MarketDataProcessor<I> createMarketDataProcessor(MarketSubscription subscription) {
        InstrumentDataFactory<I> factory = createInstrumentDataFactory();
        return factory == null ? null : new MarketDataProcessor<>(factory);
    }

    @Alphanumeric
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public EpochClock getClock() {
        return context.getClock();
    }

    public long currentTime() {
        return context.getClock().time();
    }

    public Timer getTimer() {
        return context.getTimer();
    }

    public OrderMessageHandler getOMS() {
        return context.getOMS();
    }

    public boolean isLeader() {
        return leader;
    }

    public I get(CharSequence symbol) {
        return marketDataProcessor == null ? null : marketDataProcessor.get(symbol);
    }

    public I getOrCreate(CharSequence symbol, InstrumentType instrumentType) {
        return marketDataProcessor == null ? null : marketDataProcessor.getOrCreate(symbol, instrumentType);
    }

    public I getOrCreate(InstrumentInfo instrument) {
        return getOrCreate(instrument.getSymbol(), instrument.getInstrumentType());
    }

    /** The latest update of each instrument this algorithm received, by symbol. */
    public SecurityMetadataProvider getSecurityMetadata() {
        return symbol -> securityMetadata.get(symbol.toString());
    }

    /** A new request for a child of the parent under the id: the parent's symbol, side, type, price, time in force and exchange. */
    protected MutableOrderNewRequest makeChildRequest(AbstractOrder parent, CharSequence orderId) {
        MutableOrderNewRequest request = new MutableOrderNewRequest();
        request.setOrderId(orderId);
        request.setSourceId(id);
        request.setParentSourceId(parent.getSourceId());
        request.setParentOrderId(parent.currentOrderId());
        request.setSymbol(parent.getSymbol());
        request.setInstrumentType(parent.getInstrumentType());
        request.setSide(parent.getSide());
        request.setOrderType(parent.getOrderType());
        request.setLimitPrice(parent.getWorkingOrder().getLimitPrice());
        request.setTimeInForce(parent.getWorkingOrder().getTimeInForce());
        request.setExchangeId(parent.getExchangeId());
        request.setTimestamp(currentTime());
        return request;
    }

    /** A replace of the child under the new id, with the child's current terms; the caller changes them. */
    protected MutableOrderReplaceRequest makeChildReplaceRequest(AbstractOrder child, CharSequence orderId) {
        MutableOrderReplaceRequest request = new MutableOrderReplaceRequest();
        request.setOrderId(orderId);
        request.setOriginalOrderId(child.currentOrderId());
        request.setSourceId(id);
        request.setDestinationId(child.getDestinationId());
        request.setSymbol(child.getSymbol());
        request.setInstrumentType(child.getInstrumentType());
        request.setSide(child.getSide());
        request.setOrderType(child.getOrderType());
        request.setQuantity(child.getWorkingQuantity());
        request.setLimitPrice(child.getWorkingOrder().getLimitPrice());
        request.setTimeInForce(child.getWorkingOrder().getTimeInForce());
        request.setTimestamp(currentTime());
        return request;
    }

    protected MutableOrderCancelRequest makeChildCancelRequest(AbstractOrder child, CharSequence reason) {
        MutableOrderCancelRequest request = new MutableOrderCancelRequest();
        request.setOrderId(child.currentOrderId());
        request.setSourceId(id);
        request.setDestinationId(child.getDestinationId());
        request.setSymbol(child.getSymbol());
        request.setSide(child.getSide());
        request.setReason(reason);
        request.setTimestamp(currentTime());
        return request;
    }

    /** The events about the orders of clients, to each order's source; the subclass ends an order after its final event. */
    public abstract class ParentEvents<O extends AbstractOrder> {
        private long tradeCount;

        protected abstract void deactivate(O order, OrderEvent finalEvent);

        protected <E extends MutableOrderEvent> E event(E event, O order) {
            event.setOrderId(order.currentOrderId());
            event.setSourceId(id);
            event.setDestinationId(order.getSourceId());
            event.setSymbol(order.getSymbol());
            event.setSide(order.getSide());
            event.setTimestamp(currentTime());
            return event;
        }

        public void sendPendingNewEvent(O order) {
            getOMS().onOrderPendingNewEvent(event(new MutableOrderPendingNewEvent(), order));
        }

        public void sendNewEvent(O order) {
            if (order.getState() == OrderState.UNACKNOWLEDGED)
                order.setState(OrderState.ACKNOWLEDGED);
            getOMS().onOrderNewEvent(event(new MutableOrderNewEvent(), order));
        }

        public void sendRejectEvent(O order, CharSequence reason) {
            MutableOrderRejectEvent event = event(new MutableOrderRejectEvent(), order);
            event.setReason(reason);
            order.setState(OrderState.REJECTED);
            getOMS().onOrderRejectEvent(event);
            deactivate(order, event);
        }

        public void sendCancelEvent(O order, CharSequence reason) {
            sendCancelEvent(order, reason, null);
        }

        public void sendCancelEvent(O order, CharSequence reason, CharSequence requestId) {
            MutableOrderCancelEvent event = event(new MutableOrderCancelEvent(), order);
            event.setReason(reason);
            event.setRequestId(requestId);
            event.setCumulativeQuantity(order.getTotalExecutedQuantity());
            order.setState(OrderState.CANCELED);
            getOMS().onOrderCancelEvent(event);
            deactivate(order, event);
        }

        public void sendCancelRejectEvent(O order, CharSequence reason, CharSequence requestId) {
            MutableOrderCancelRejectEvent event = event(new MutableOrderCancelRejectEvent(), order);
            event.setReason(reason);
            event.setRequestId(requestId);
            getOMS().onOrderCancelRejectEvent(event);
        }

        /** Tells the client the order took the replace (its new id and terms). */
        protected void sendReplacedEvent(O order, CharSequence originalOrderId) {
            MutableOrderReplaceEvent event = event(new MutableOrderReplaceEvent(), order);
            event.setOriginalOrderId(originalOrderId);
            event.setQuantity(order.getWorkingQuantity());
            event.setLimitPrice(order.getWorkingOrder().getLimitPrice());
            getOMS().onOrderReplaceEvent(event);
        }

        protected void replaceReject(O order, OrderReplaceRequest request, CharSequence reason) {
            MutableOrderReplaceRejectEvent event = event(new MutableOrderReplaceRejectEvent(), order);
            event.setOrderId(request.getOrderId());
            event.setOriginalOrderId(request.getOriginalOrderId());
            event.setReason(reason);
            getOMS().onOrderReplaceRejectEvent(event);
        }

        /** A trade report of the order, with an event id of its own ("name-n"); sendTradeEvent completes it. */
        public MutableOrderTradeReportEvent makeTradeReportEvent(O order, @Decimal long quantity, @Decimal long price) {
            MutableOrderTradeReportEvent event = event(new MutableOrderTradeReportEvent(), order);
            event.setEventId(name + "-" + ++tradeCount);
            event.setTradeQuantity(quantity);
            event.setTradePrice(price);
            return event;
        }

        /** Adds the trade to the order, sets the cumulative, average and remaining figures and sends it. */
        public void sendTradeEvent(O order, MutableOrderTradeReportEvent event) {
            order.onTrade(event.getTradeQuantity(), event.getTradePrice());
            event.setCumulativeQuantity(order.getTotalExecutedQuantity());
            event.setAveragePrice(order.getAvgExecutedPrice());
            event.setRemainingQuantity(order.getRemainingQuantity());
            getOMS().onOrderTradeReportEvent(event);
            if (order.getState() == OrderState.COMPLETELY_FILLED)
                deactivate(order, event);
        }
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    /** Called by the server at the start of each work cycle; returns the work done. */
    public int doFirst(int workDone) {
        return workDone;
    }

    /** Called by the server at the end of each work cycle; returns the work done. */
    public int doLast(int workDone) {
        return workDone;
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        leader = event.getNodeStatus() == NodeStatus.LEADER;
    }

    @Override
    public void onMarketMessage(InstrumentMessage message) {
        if (marketDataProcessor != null)
            marketDataProcessor.onMarketMessage(message);
    }

    @Override
    public void onInstrumentUpdate(InstrumentUpdate update) {
        securityMetadata.computeIfAbsent(update.getSymbol().toString(), symbol -> new InstrumentInfo(update)).setInstrument(update);
        I instrument = getOrCreate(update.getSymbol(), update.getInstrumentType());
        if (instrument != null)
            instrument.onInstrumentUpdate(update);
    }

    @Override
    public void onShutdownRequest(ShutdownRequest request) {
    }

    @Override
    public void onBinaryMessage(BinaryMessage message) {
    }

    @Override
    public void onKillSwitchEvent(KillSwitchEvent event) {
    }

    @Override
    public void onSessionStatusEvent(SessionStatusEvent event) {
    }

    @Override
    public void onNewOrderRequest(OrderNewRequest request) {
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest request) {
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest request) {
    }

    @Override
    public void onOrderStatusRequest(OrderStatusRequest request) {
    }

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent event) {
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent event) {
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent event) {
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent event) {
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent event) {
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent event) {
    }
}
