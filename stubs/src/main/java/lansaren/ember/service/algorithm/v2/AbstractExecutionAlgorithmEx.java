// Stand-in for the execution server's algorithm API (v2): inbound orders from clients, worked through outbound child orders.
package lansaren.ember.service.algorithm.v2;

import lansaren.anvil.util.Factory;
import lansaren.dfp.Decimal;
import lansaren.ember.message.trade.*;
import lansaren.ember.service.algorithm.AbstractAlgorithmBase;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.md.InstrumentData;
import lansaren.ember.service.algorithm.md.InstrumentDataFactory;
import lansaren.ember.service.algorithm.v2.order.InboundParentOrder;
import lansaren.ember.service.algorithm.v2.order.OrderEntryReq;
import lansaren.ember.service.algorithm.v2.order.OutboundChildOrder;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * The inbound processor keeps the client orders: it makes each from a new request, holds a replace's terms as the
 * order's last order while it is pending, passes the requests to its handle* methods and sends the client's events.
 * The outbound processor keeps the children: it sends their requests to their destination and applies the venue's
 * events (a final one removes the child from its parent's active children) before its handle* methods run.
 * Child ids are "parentWorkingOrderId-n"; a child replace takes the next id.
 */
public abstract class AbstractExecutionAlgorithmEx<I extends InstrumentData, P extends InboundParentOrder, C extends OutboundChildOrder>
        extends AbstractAlgorithmBase<I> {
    protected final InboundOrderProcessorExImpl inboundOrderProcessor;
    protected final OutboundOrderProcessorExImpl outboundOrderProcessor;

    protected AbstractExecutionAlgorithmEx(AlgorithmContext context, OrdersCacheSettings cacheSettings) {
        super(context);
        inboundOrderProcessor = createInboundOrderProcessor(context, cacheSettings);
        outboundOrderProcessor = createOutboundOrderProcessor(context, cacheSettings);
    }

    protected abstract Factory<P> createInboundOrderFactory();

    protected abstract Factory<C> createOutboundOrderFactory();

    protected abstract Factory<OrderEntryReq> createInboundOrderEntryFactory();

    protected abstract Factory<OrderEntryReq> createOutboundOrderEntryFactory();

    protected abstract InboundOrderProcessorExImpl createInboundOrderProcessor(AlgorithmContext context, OrdersCacheSettings cacheSettings);

    protected abstract OutboundOrderProcessorExImpl createOutboundOrderProcessor(AlgorithmContext context, OrdersCacheSettings cacheSettings);

    /** Instrument data made from the symbol alone (its metadata is at getSecurityMetadata()). */
    protected abstract Function<CharSequence, I> createInstrumentInfoFactory();

    @Override
    protected InstrumentDataFactory<I> createInstrumentDataFactory() {
        Function<CharSequence, I> factory = createInstrumentInfoFactory();
        return (symbol, instrumentType) -> factory.apply(symbol);
    }

    @Override
    public void onNewOrderRequest(OrderNewRequest request) {
        inboundOrderProcessor.onNewOrderRequest(request);
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest request) {
        inboundOrderProcessor.onCancelOrderRequest(request);
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest request) {
        inboundOrderProcessor.onReplaceOrderRequest(request);
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent event) {
        C child = outboundOrderProcessor.child(event);
        if (child != null && child.isActive()) {
            if (child.getState() == OrderState.UNACKNOWLEDGED)
                child.setState(OrderState.ACKNOWLEDGED);
            outboundOrderProcessor.handleOrderNewEvent(child, event);
        }
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent event) {
        C child = outboundOrderProcessor.child(event);
        if (child != null && child.isActive()) {
            outboundOrderProcessor.finish(child, OrderState.REJECTED);
            outboundOrderProcessor.handleOrderRejectEvent(child, event);
        }
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent event) {
        C child = outboundOrderProcessor.child(event);
        if (child != null && child.isActive()) {
            outboundOrderProcessor.finish(child, OrderState.CANCELED);
            outboundOrderProcessor.handleOrderCancelEvent(child, event);
        }
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        C child = outboundOrderProcessor.child(event);
        if (child != null) {
            child.setCancelPending(false);
            outboundOrderProcessor.handleOrderCancelRejectEvent(child, event);
        }
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent event) {
        C child = outboundOrderProcessor.child(event);
        if (child != null && child.isActive()) {
            child.setWorkingOrder(child.getLastOrder());
            outboundOrderProcessor.handleOrderReplaceEvent(child, event);
        }
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        C child = outboundOrderProcessor.child(event);
        if (child != null) {
            child.setLastOrder(child.getWorkingOrder());
            outboundOrderProcessor.handleOrderReplaceRejectEvent(child, event);
        }
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
        C child = outboundOrderProcessor.child(event);
        if (child != null && child.isActive()) {
            child.onTrade(event.getTradeQuantity(), event.getTradePrice());
            if (child.getState() == OrderState.COMPLETELY_FILLED)
                outboundOrderProcessor.finish(child, OrderState.COMPLETELY_FILLED);
            outboundOrderProcessor.handleTradeEvent(child, event);
        }
    }

    /** A new child request of the parent with its terms (type, price, time in force, exchange); the caller sets the quantity. */
    protected MutableOrderNewRequest makeSubmitRequest(P parent) {
        MutableOrderNewRequest request = makeChildRequest(parent, parent.nextChildOrderId());
        request.setExpireTime(parent.getWorkingOrder().getExpireTime());
        return request;
    }

    /** A replace of the child under the parent's next child id, with the child's current terms; the caller changes them. */
    protected MutableOrderReplaceRequest makeReplaceRequest(C child, P parent) {
        MutableOrderReplaceRequest request = makeChildReplaceRequest(child, parent.nextChildOrderId());
        request.setExchangeId(child.getExchangeId());
        return request;
    }

    /** Sends the replace; until the venue answers, the child's last order holds the new terms. */
    protected void replace(C child, MutableOrderReplaceRequest request) {
        child.setLastOrder(outboundOrderProcessor.entries.create().copyFrom(request, child));
        outboundOrderProcessor.children.put(request.getOrderId().toString(), child);
        getOMS().onReplaceOrderRequest(request);
    }

    /** Asks to cancel the child, unless it is final or a cancel is already pending. */
    protected void cancel(C child, CharSequence reason) {
        if (child.isActive() && !child.isCancelPending()) {
            child.setCancelPending(true);
            getOMS().onCancelOrderRequest(makeChildCancelRequest(child, reason));
        }
    }

    public abstract class InboundOrderProcessorExImpl extends ParentEvents<P> {
        private final Map<String, P> orders = new HashMap<>();
        private final List<P> activeOrders = new ArrayList<>();
        private final Factory<P> factory = createInboundOrderFactory();
        private final Factory<OrderEntryReq> entries = createInboundOrderEntryFactory();

        /** The algorithm is the enclosing one; the cache settings are not used by this stand-in. */
        protected InboundOrderProcessorExImpl(AbstractExecutionAlgorithmEx<I, P, C> algorithm, AlgorithmContext context,
                                              OrdersCacheSettings cacheSettings) {
        }

        protected abstract void handleNewOrderRequest(OrderNewRequest request, P parent);

        protected abstract void handleCancelOrderRequest(OrderCancelRequest request, P parent);

        /** The parent's last order already holds the replace's terms (and it is replace-pending). */
        protected abstract void handleReplaceOrderRequest(OrderReplaceRequest request, P parent);

        void onNewOrderRequest(OrderNewRequest request) {
            if (orders.containsKey(request.getOrderId().toString())) {
                LOGGER.warn("Duplicate order id %s: request ignored").with(request.getOrderId());
                return;
            }
            P parent = factory.create();
            parent.copyFrom(request, entries.create().copyFrom(request, parent));
            parent.setInstrument(request.hasSymbol() ? getSecurityMetadata().get(request.getSymbol()) : null, currentTime());
            parent.setTraderGroup(context.getTraderGroup(parent.getTrader()));
            orders.put(parent.getWorkingOrderId(), parent);
            activeOrders.add(parent);
            handleNewOrderRequest(request, parent);
        }

        void onCancelOrderRequest(OrderCancelRequest request) {
            P parent = orders.get(request.getOrderId().toString());
            if (parent == null)
                LOGGER.warn("Cancel of unknown order %s ignored").with(request.getOrderId());
            else
                handleCancelOrderRequest(request, parent);
        }

        void onReplaceOrderRequest(OrderReplaceRequest request) {
            P parent = orders.get(request.getOriginalOrderId().toString());
            if (parent == null)
                LOGGER.warn("Replace of unknown order %s ignored").with(request.getOriginalOrderId());
            else if (parent.isFinal() || parent.isReplacePending())
                replaceReject(parent, request, parent.isFinal() ? "Order is final" : "Another replace is pending");
            else {
                parent.setLastOrder(entries.create().copyFrom(request, parent));
                handleReplaceOrderRequest(request, parent);
            }
        }

        /** Visits the active orders, oldest first, until the visitor returns true. */
        public <T> void iterateActiveOrders(BiPredicate<P, T> visitor, T cookie) {
            for (P order : new ArrayList<>(activeOrders))
                if (visitor.test(order, cookie))
                    return;
        }

        @Override
        protected void deactivate(P order, OrderEvent finalEvent) {
            activeOrders.remove(order);
            order.onDeactivate();
        }

        /** The event carries neither the reason nor the request id. */
        public void sendPendingCancelEvent(P order, CharSequence reason, CharSequence requestId) {
            order.setCancelPending(true);
            getOMS().onOrderPendingCancelEvent(event(new MutableOrderPendingCancelEvent(), order));
        }

        @Override
        public void sendCancelEvent(P order, CharSequence reason, CharSequence requestId) {
            order.setCancelPending(false);
            super.sendCancelEvent(order, reason, requestId);
        }

        public void sendPendingReplaceEvent(P order, OrderReplaceRequest request) {
            MutableOrderPendingReplaceEvent event = event(new MutableOrderPendingReplaceEvent(), order);
            event.setOrderId(request.getOrderId());
            event.setOriginalOrderId(request.getOriginalOrderId());
            getOMS().onOrderPendingReplaceEvent(event);
        }

        /** Accepts the pending replace: the entry (its last order) becomes the working order, under its new id. */
        public void sendReplaceEvent(P order, OrderEntryReq entry) {
            String originalOrderId = order.getWorkingOrderId();
            order.setWorkingOrder(entry);
            orders.put(order.getWorkingOrderId(), order);
            sendReplacedEvent(order, originalOrderId);
        }

        /** Refuses the replace; the order keeps its working terms. */
        public void sendReplaceRejectEvent(P order, OrderReplaceRequest request, CharSequence reason) {
            order.setLastOrder(order.getWorkingOrder());
            replaceReject(order, request, reason);
        }

        /** The order's report of a child's trade: its quantity, price and exchange. */
        public MutableOrderTradeReportEvent makeTradeReportEvent(P order, OrderTradeReportEvent report) {
            MutableOrderTradeReportEvent event = makeTradeReportEvent(order, report.getTradeQuantity(), report.getTradePrice());
            event.setExchangeId(report.getExchangeId());
            return event;
        }
    }

    public abstract class OutboundOrderProcessorExImpl {
        private final Map<String, C> children = new HashMap<>();
        private final Factory<C> factory = createOutboundOrderFactory();
        private final Factory<OrderEntryReq> entries = createOutboundOrderEntryFactory();

        /** The algorithm is the enclosing one; the cache settings are not used by this stand-in. */
        protected OutboundOrderProcessorExImpl(AbstractExecutionAlgorithmEx<I, P, C> algorithm, AlgorithmContext context,
                                               OrdersCacheSettings cacheSettings) {
        }

        protected abstract void handleTradeEvent(C child, OrderTradeReportEvent event);

        protected abstract void handleOrderNewEvent(C child, OrderNewEvent event);

        protected abstract void handleOrderRejectEvent(C child, OrderRejectEvent event);

        protected abstract void handleOrderCancelEvent(C child, OrderCancelEvent event);

        protected abstract void handleOrderCancelRejectEvent(C child, OrderCancelRejectEvent event);

        protected abstract void handleOrderReplaceEvent(C child, OrderReplaceEvent event);

        protected abstract void handleOrderReplaceRejectEvent(C child, OrderReplaceRejectEvent event);

        /** Sends the request (made by makeSubmitRequest) and returns the new active child of its parent. */
        public C submit(MutableOrderNewRequest request) {
            P parent = inboundOrderProcessor.orders.get(request.getParentOrderId().toString());
            C child = factory.create();
            child.copyFrom(request, entries.create().copyFrom(request, child));
            child.setParent(parent);
            children.put(request.getOrderId().toString(), child);
            parent.addActiveChild(child);
            getOMS().onNewOrderRequest(request);
            return child;
        }

        private C child(OrderEvent event) {
            C child = event.hasOrderId() ? children.get(event.getOrderId().toString()) : null;
            if (child == null)
                LOGGER.warn("Event for unknown child order ignored: %s").with(event);
            return child;
        }

        private void finish(C child, OrderState state) {
            child.setState(state);
            child.getParent().removeActiveChild(child);
        }
    }
}
