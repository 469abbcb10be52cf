// Stand-in for the execution server's algorithm API: parent orders from clients, worked through child orders.
package lansaren.ember.service.algorithm;

import com.epam.deltix.dfp.Decimal;
import lansaren.anvil.util.Factory;
import lansaren.ember.message.trade.*;
import lansaren.ember.service.algorithm.md.InstrumentData;
import lansaren.ember.service.algorithm.md.InstrumentDataFactory;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Parent events go to the parent's source and child requests to their destination, both through the
 * context's OMS. Child order ids are "parentOrderId-n", n counting the parent's child requests from 1
 * (a child replace takes the next id). Events about children update them, then call the handle* hooks.
 */
public abstract class AbstractAlgorithm<O extends AlgoOrder, I extends InstrumentData> extends AbstractAlgorithmBase<I> {
    private final Map<String, O> parents = new HashMap<>();
    private final Map<String, ChildOrder<O>> children = new HashMap<>();
    private final List<O> activeOrders = new ArrayList<>();
    private final InboundOrderProcessor inboundOrderProcessor = new InboundOrderProcessor();
    private Factory<O> parentFactory;
    private Factory<ChildOrder<O>> childFactory;

    protected AbstractAlgorithm(AlgorithmContext context, OrdersCacheSettings cacheSettings) {
        super(context);
    }

    protected abstract Factory<O> createParentOrderFactory();

    protected abstract Factory<ChildOrder<O>> createChildOrderFactory();

    /**
     * The other form of instrument data factory: data made from the symbol alone (its metadata is at
     * getSecurityMetadata()). Used unless the subclass overrides createInstrumentDataFactory; one of them must be.
     */
    protected Function<CharSequence, I> createInstrumentInfoFactory() {
        return null;
    }

    @Override
    protected InstrumentDataFactory<I> createInstrumentDataFactory() {
        Function<CharSequence, I> factory = createInstrumentInfoFactory();
        return factory == null ? null : (symbol, instrumentType) -> factory.apply(symbol);
    }

    protected abstract void handleNewOrder(O order, OrderNewRequest request);

    /** By default cancels the children, then the order. */
    protected void handleCancel(O order, OrderCancelRequest request) {
        cancelAlgoOrder(order, request.hasReason() ? request.getReason() : "Cancelled by client");
    }

    /** By default refuses the replace. */
    protected void handleReplace(O order, OrderReplaceRequest request) {
        sendReplaceRejectEvent(order, request, "Replace is not supported");
    }

    protected void handleTradeEvent(ChildOrder<O> child, OrderTradeReportEvent event) {
    }

    protected void handleOrderNewEvent(ChildOrder<O> child, OrderNewEvent event) {
    }

    protected void handleOrderRejectEvent(ChildOrder<O> child, OrderRejectEvent event) {
    }

    protected void handleOrderCancelEvent(ChildOrder<O> child, OrderCancelEvent event) {
    }

    protected void handleOrderCancelRejectEvent(ChildOrder<O> child, OrderCancelRejectEvent event) {
    }

    protected void handleOrderReplaceEvent(ChildOrder<O> child, OrderReplaceEvent event) {
    }

    protected void handleOrderReplaceRejectEvent(ChildOrder<O> child, OrderReplaceRejectEvent event) {
    }

    /** The parent orders not yet final, oldest first (a copy). */
    protected List<O> getActiveOrders() {
        return new ArrayList<>(activeOrders);
    }

    public InboundOrderProcessor getInboundOrderProcessor() {
        return inboundOrderProcessor;
    }

    /** The orders from clients, and the events about them. */
    public class InboundOrderProcessor extends ParentEvents<O> {
        @Override
        protected <E extends MutableOrderEvent> E event(E event, O order) {
            preprocess(order, super.event(event, order));
            return event;
        }

        /** After the order's final event went out. */
        @Override
        protected void deactivate(O order, OrderEvent event) {
            activeOrders.remove(order);
            if (order.hasActiveChildren())
                cancelChildren(order, "Parent order is final");
            order.onDeactivate(event);
        }

        /** Visits the active parent orders, oldest first, until the visitor returns true; it may end them. */
        public <C> void iterateActiveOrders(BiPredicate<O, C> visitor, C cookie) {
            for (O order : getActiveOrders())
                if (visitor.test(order, cookie))
                    return;
        }
    }

    // ---- requests from clients

    @Override
    public void onNewOrderRequest(OrderNewRequest request) {
        String orderId = request.getOrderId().toString();
        if (parents.containsKey(orderId)) {
            LOGGER.warn("Duplicate order id %s: request ignored").with(orderId);
            return;
        }
        if (parentFactory == null)
            parentFactory = createParentOrderFactory();
        O order = parentFactory.create();
        order.copyFrom(request);
        order.submissionTime = currentTime();
        order.instrumentUpdate = order.getSymbol() == null ? null : getSecurityMetadata().get(order.getSymbol());
        parents.put(orderId, order);
        activeOrders.add(order);
        handleNewOrder(order, request);
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest request) {
        O order = parents.get(request.getOrderId().toString());
        if (order == null)
            LOGGER.warn("Cancel of unknown order %s ignored").with(request.getOrderId());
        else if (order.isFinal())
            sendCancelRejectEvent(order, "Order is final", request.getRequestId());
        else {
            // the cancel event carries the request id, unless the cancel is refused
            String previous = order.cancelRequestId;
            order.cancelRequestId = request.hasRequestId() ? request.getRequestId().toString() : null;
            handleCancel(order, request);
            if (order.cancelReason == null)
                order.cancelRequestId = previous;
        }
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest request) {
        O order = parents.get(request.getOriginalOrderId().toString());
        if (order == null)
            LOGGER.warn("Replace of unknown order %s ignored").with(request.getOriginalOrderId());
        else if (order.isFinal() || order.isReplacePending())
            inboundOrderProcessor.replaceReject(order, request, order.isFinal() ? "Order is final" : "Another replace is pending");
        else {
            order.lastOrder.update(request);
            order.replacePending = true;
            handleReplace(order, request);
        }
    }

    // ---- events about child orders

    private ChildOrder<O> child(OrderEvent event) {
        ChildOrder<O> child = event.hasOrderId() ? children.get(event.getOrderId().toString()) : null;
        if (child == null)
            LOGGER.warn("Event for unknown child order ignored: %s").with(event);
        return child;
    }

    private void finish(ChildOrder<O> child, OrderState state, OrderEvent event) {
        child.state = state;
        child.parent.removeActiveChild(child);
        child.onDeactivate(event);
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent event) {
        ChildOrder<O> child = child(event);
        if (child != null && child.isActive()) {
            if (child.state == OrderState.UNACKNOWLEDGED)
                child.state = OrderState.ACKNOWLEDGED;
            handleOrderNewEvent(child, event);
            checkParent(child.parent);
        }
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent event) {
        ChildOrder<O> child = child(event);
        if (child != null && child.isActive()) {
            finish(child, OrderState.REJECTED, event);
            handleOrderRejectEvent(child, event);
            checkParent(child.parent);
        }
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent event) {
        ChildOrder<O> child = child(event);
        if (child != null && child.isActive()) {
            finish(child, OrderState.CANCELED, event);
            handleOrderCancelEvent(child, event);
            checkParent(child.parent);
        }
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        ChildOrder<O> child = child(event);
        if (child != null) {
            child.cancelPending = false;
            handleOrderCancelRejectEvent(child, event);
            checkParent(child.parent);
        }
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent event) {
        ChildOrder<O> child = child(event);
        if (child != null && child.isActive()) {
            child.workingOrder.copyFrom(child.lastOrder);
            child.orderId.clear().append(event.getOrderId());
            child.replacePending = false;
            handleOrderReplaceEvent(child, event);
            checkParent(child.parent);
        }
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        ChildOrder<O> child = child(event);
        if (child != null) {
            child.lastOrder.copyFrom(child.workingOrder);
            child.replacePending = false;
            handleOrderReplaceRejectEvent(child, event);
            checkParent(child.parent);
        }
    }

    /** Also a trade the algorithm reports itself (source: this algorithm) on a parent: the parent takes it. */
    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
        if (event.getSourceId() == id) {
            O order = parents.get(event.getOrderId().toString());
            if (order != null && order.isActive()) {
                order.onTrade(event.getTradeQuantity(), event.getTradePrice());
                if (order.state == OrderState.COMPLETELY_FILLED)
                    inboundOrderProcessor.deactivate(order, event);
            }
            return;
        }
        ChildOrder<O> child = child(event);
        if (child != null && child.isActive()) {
            child.onTrade(event.getTradeQuantity(), event.getTradePrice());
            if (child.state == OrderState.COMPLETELY_FILLED)
                finish(child, OrderState.COMPLETELY_FILLED, event);
            handleTradeEvent(child, event);
            checkParent(child.parent);
        }
    }

    /** After each child event and each parent cancel step: a parent being cancelled ends once no child is active. */
    protected void checkParent(O order) {
        if (order.isActive() && order.cancelReason != null && !order.hasActiveChildren())
            sendCancelEvent(order, order.cancelReason, order.cancelRequestId);
    }

    // ---- child requests

    private String nextChildOrderId(O parent) {
        return parent.getOrderId() + "-" + ++parent.childCount;
    }

    /** A new request for a child of the parent: id, source, parent, symbol, side and the parent's type, price and time in force. */
    protected MutableOrderNewRequest makeChildOrderRequest(O parent) {
        return makeChildRequest(parent, nextChildOrderId(parent));
    }

    /** Sends the request and returns the new active child. */
    protected ChildOrder<O> submit(O parent, MutableOrderNewRequest request) {
        if (childFactory == null)
            childFactory = createChildOrderFactory();
        ChildOrder<O> child = childFactory.create();
        child.parent = parent;
        child.copyFrom(request);
        children.put(request.getOrderId().toString(), child);
        parent.addActiveChild(child);
        getOMS().onNewOrderRequest(request);
        return child;
    }

    /** A replace of the child under a new id, with its current terms; the caller changes them. */
    protected MutableOrderReplaceRequest makeReplaceRequest(ChildOrder<O> child) {
        return makeChildReplaceRequest(child, nextChildOrderId(child.parent));
    }

    protected void replace(ChildOrder<O> child, MutableOrderReplaceRequest request) {
        child.lastOrder.update(request);
        child.replacePending = true;
        children.put(request.getOrderId().toString(), child);
        getOMS().onReplaceOrderRequest(request);
    }

    protected MutableOrderCancelRequest makeCancelRequest(ChildOrder<O> child, CharSequence reason) {
        return makeChildCancelRequest(child, reason);
    }

    /** Asks to cancel the child, unless it is final or a cancel is already pending. */
    protected void cancel(ChildOrder<O> child, CharSequence reason) {
        if (child.isActive() && !child.cancelPending) {
            child.cancelPending = true;
            getOMS().onCancelOrderRequest(makeCancelRequest(child, reason));
        }
    }

    /** Cancels every active child. */
    @SuppressWarnings("unchecked")
    public void cancelChildren(O order, CharSequence reason) {
        for (ChildOrder<O> child : new ArrayList<ChildOrder<O>>((List) order.getActiveChildren()))
            cancel(child, reason);
    }

    /** Cancels the children, then the order with the reason once none is active. */
    public void cancelAlgoOrder(O order, CharSequence reason) {
        if (order.isFinal())
            return;
        if (order.cancelReason == null)
            order.cancelReason = reason.toString();
        order.cancelPending = true;
        cancelChildren(order, reason);
        checkParent(order);
    }

    // ---- events to clients

    /** Called with each event about the order as it is made, before it goes out. */
    protected void preprocess(O order, MutableOrderEvent event) {
    }

    public void sendPendingNewEvent(O order) {
        inboundOrderProcessor.sendPendingNewEvent(order);
    }

    public void sendNewEvent(O order) {
        inboundOrderProcessor.sendNewEvent(order);
    }

    public void sendRejectEvent(O order, CharSequence reason) {
        inboundOrderProcessor.sendRejectEvent(order, reason);
    }

    public void sendCancelEvent(O order, CharSequence reason) {
        sendCancelEvent(order, reason, null);
    }

    public void sendCancelEvent(O order, CharSequence reason, CharSequence requestId) {
        inboundOrderProcessor.sendCancelEvent(order, reason, requestId);
    }

    public void sendCancelRejectEvent(O order, CharSequence reason, CharSequence requestId) {
        inboundOrderProcessor.sendCancelRejectEvent(order, reason, requestId);
    }

    /** Applies the accepted replace to the order (its new id and terms) and tells the client. */
    public void sendReplaceEvent(O order, OrderReplaceRequest request) {
        order.workingOrder.update(request);
        order.lastOrder.copyFrom(order.workingOrder);
        order.replacePending = false;
        order.orderId.clear().append(request.getOrderId());
        parents.put(request.getOrderId().toString(), order);
        inboundOrderProcessor.sendReplacedEvent(order, request.getOriginalOrderId());
    }

    /** Refuses the replace; the order keeps its terms. */
    public void sendReplaceRejectEvent(O order, OrderReplaceRequest request, CharSequence reason) {
        order.lastOrder.copyFrom(order.workingOrder);
        order.replacePending = false;
        inboundOrderProcessor.replaceReject(order, request, reason);
    }

    /** A trade report of the order for the quantity and price; sendTradeEvent completes it. */
    public MutableOrderTradeReportEvent makeTradeReportEvent(O order, @Decimal long quantity, @Decimal long price) {
        return inboundOrderProcessor.makeTradeReportEvent(order, quantity, price);
    }

    public void sendTradeEvent(O order, @Decimal long quantity, @Decimal long price) {
        sendTradeEvent(order, makeTradeReportEvent(order, quantity, price));
    }

    /** Adds the trade to the order, sets the cumulative, average and remaining figures and sends it. */
    public void sendTradeEvent(O order, MutableOrderTradeReportEvent event) {
        inboundOrderProcessor.sendTradeEvent(order, event);
    }
}
