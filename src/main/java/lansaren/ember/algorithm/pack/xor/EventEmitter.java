/*
 * Builds order lifecycle events for one symbol and delivers each one first to the local handler
 * and then to the system handler. One mutable event object per event type is kept for the
 * emitter's whole life. The constructor fills the fields that never change, such as source id,
 * symbol and a few fixed values. Each send method then overwrites the per-call fields, stamps the
 * clock time and dispatches. Because the objects are reused, any field a method does not set keeps
 * whatever an earlier call left in it.
 */
package lansaren.ember.algorithm.pack.xor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.ember.message.trade.AggressorIndicator;
import lansaren.ember.message.trade.CancelType;
import lansaren.ember.message.trade.MutableOrderCancelEvent;
import lansaren.ember.message.trade.MutableOrderCancelRejectEvent;
import lansaren.ember.message.trade.MutableOrderNewEvent;
import lansaren.ember.message.trade.MutableOrderPendingNewEvent;
import lansaren.ember.message.trade.MutableOrderPendingReplaceEvent;
import lansaren.ember.message.trade.MutableOrderRejectEvent;
import lansaren.ember.message.trade.MutableOrderReplaceEvent;
import lansaren.ember.message.trade.MutableOrderReplaceRejectEvent;
import lansaren.ember.message.trade.MutableOrderRestateEvent;
import lansaren.ember.message.trade.MutableOrderStatusEvent;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderRestateReasonType;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.service.OrderEventHandler;

/**
 * Creates and dispatches order-update events to the client and system roles
 */
final class EventEmitter {

    private final OrderEventHandler localEventHandler; // handler for events sent to the client who sent the original command
    private final OrderEventHandler systemEventHandler; // handler for events sent to the system role
    /**
     * Read once for every dispatched event's timestamp; sendTradeEventPair reads it only once, and
     * both reports of a pair share that time.
     */
    private final EpochClock clock;
    private final String symbol;

    /**
     * These event instances are allocated once and rewritten on each send, so no object is created
     * per event; a handler that keeps a reference will see it change on the next send of the same
     * type.
     */
    private final MutableOrderPendingNewEvent pendingNewEvent = new MutableOrderPendingNewEvent();
    private final MutableOrderRejectEvent rejectEvent = new MutableOrderRejectEvent();
    private final MutableOrderNewEvent newEvent = new MutableOrderNewEvent();
    private final MutableOrderCancelEvent cancelEvent = new MutableOrderCancelEvent();
    private final MutableOrderCancelRejectEvent cancelRejectEvent = new MutableOrderCancelRejectEvent();
    private final MutableOrderTradeReportEvent tradeEvent = new MutableOrderTradeReportEvent();
    private final MutableOrderPendingReplaceEvent pendingReplaceEvent = new MutableOrderPendingReplaceEvent();
    private final MutableOrderReplaceEvent replaceEvent = new MutableOrderReplaceEvent();
    private final MutableOrderReplaceRejectEvent replaceRejectEvent = new MutableOrderReplaceRejectEvent();
    private final MutableOrderStatusEvent statusEvent = new MutableOrderStatusEvent();
    private final MutableOrderRestateEvent restateEvent = new MutableOrderRestateEvent();

    /**
     * Sets the fields that stay fixed for every event from this emitter: rejects and explicit
     * cancels always report zero remaining quantity, and trade reports reuse the source id as the
     * exchange id.
     */
    EventEmitter(@Alphanumeric long sourceId, String symbol, OrderEventHandler localEventHandler, OrderEventHandler systemEventHandler, EpochClock clock) {
        this.localEventHandler = localEventHandler;
        this.systemEventHandler = systemEventHandler;
        this.clock = clock;
        this.symbol = symbol;

        pendingNewEvent.setSourceId(sourceId);
        pendingNewEvent.setSymbol(symbol);

        pendingReplaceEvent.setSourceId(sourceId);
        pendingReplaceEvent.setSymbol(symbol);

        rejectEvent.setSourceId(sourceId);
        rejectEvent.setSymbol(symbol);
        rejectEvent.setRemainingQuantity(Decimal64Utils.ZERO);

        newEvent.setSourceId(sourceId);
        newEvent.setSymbol(symbol);

        replaceEvent.setSourceId(sourceId);
        replaceEvent.setSymbol(symbol);

        cancelEvent.setSourceId(sourceId);
        cancelEvent.setSymbol(symbol);
        cancelEvent.setRemainingQuantity(Decimal64Utils.ZERO);

        cancelRejectEvent.setSourceId(sourceId);
        cancelRejectEvent.setSymbol(symbol);

        replaceRejectEvent.setSourceId(sourceId);
        replaceRejectEvent.setSymbol(symbol);

        tradeEvent.setSourceId(sourceId);
        tradeEvent.setSymbol(symbol);
        tradeEvent.setExchangeId(sourceId);

        statusEvent.setSourceId(sourceId);
        statusEvent.setSymbol(symbol);

        restateEvent.setSourceId(sourceId);
        restateEvent.setSymbol(symbol);
    }

    String getSymbol() {
        return symbol;
    }

    /**
     * Reports a rejected new order to the request's sender; the order id comes from the request
     * because no order object exists, and the zero remaining quantity set in the constructor is
     * left in place.
     */
    void sendRejectEvent(OrderNewRequest request, String reason, int rejectCode) {
        rejectEvent.setDestinationId(request.getSourceId());
        rejectEvent.setOrderId(request.getOrderId());
        rejectEvent.setReason(reason);
        rejectEvent.setLansarenRejectCode(rejectCode);
        rejectEvent.setTimestamp(clock.time());
        // Every send method dispatches to the local handler before the system handler, with the
        // same event object.
        localEventHandler.onOrderRejectEvent(rejectEvent);

        systemEventHandler.onOrderRejectEvent(rejectEvent);
    }

    /**
     * Confirms an accepted order, addressed from the order itself, with the external id of its
     * working order.
     */
    void sendNewEvent(XOROrder order) {
        newEvent.setDestinationId(order.getSourceId());
        newEvent.setOrderId(order.getOrderId());
        newEvent.setExternalOrderId(order.getWorkingOrder().getExternalId());
        newEvent.setTimestamp(clock.time());
        localEventHandler.onOrderNewEvent(newEvent);

        systemEventHandler.onOrderNewEvent(newEvent);
    }

    /**
     * Addressed from the request, but the external id is read from the order's working order, so
     * that working order must already exist.
     */
    void sendPendingNewEvent(OrderNewRequest request, XOROrder order) {
        pendingNewEvent.setDestinationId(request.getSourceId());
        pendingNewEvent.setOrderId(request.getOrderId());
        pendingNewEvent.setExternalOrderId(order.getWorkingOrder().getExternalId());
        pendingNewEvent.setTimestamp(clock.time());
        localEventHandler.onOrderPendingNewEvent(pendingNewEvent);

        systemEventHandler.onOrderPendingNewEvent(pendingNewEvent);
    }

    /**
     * Cancels an order at its new request, before it has an external id or fills. Request id,
     * external id and cumulative quantity are cleared explicitly because the shared cancel event
     * may still hold values from sendUnsolicitedCancelEvent.
     */
    void sendCancelEvent(OrderNewRequest request, String reason, CancelType cancelType) {
        cancelEvent.setDestinationId(request.getSourceId());
        cancelEvent.setOrderId(request.getOrderId());
        cancelEvent.setRequestId(null);
        cancelEvent.setReason(reason);
        cancelEvent.setCancelType(cancelType);
        cancelEvent.setExternalOrderId(null);
        cancelEvent.setCumulativeQuantity(Decimal64Utils.NULL);
        cancelEvent.setTimestamp(clock.time());
        localEventHandler.onOrderCancelEvent(cancelEvent);

        systemEventHandler.onOrderCancelEvent(cancelEvent);
    }

    /**
     * Answers an explicit cancel request and echoes its request id so the sender can match the
     * reply; external id and cumulative quantity are cleared for the same reuse reason as the
     * overload above.
     */
    void sendCancelEvent(OrderCancelRequest request, String reason, CancelType cancelType) {
        cancelEvent.setDestinationId(request.getSourceId());
        cancelEvent.setOrderId(request.getOrderId());
        cancelEvent.setRequestId(request.getRequestId());
        cancelEvent.setReason(reason);
        cancelEvent.setCancelType(cancelType);
        cancelEvent.setExternalOrderId(null);
        cancelEvent.setCumulativeQuantity(Decimal64Utils.NULL);
        cancelEvent.setTimestamp(clock.time());
        localEventHandler.onOrderCancelEvent(cancelEvent);

        systemEventHandler.onOrderCancelEvent(cancelEvent);
    }

    /**
     * Cancels a live order without any client request, so request id is null; unlike the
     * request-driven overloads, it reports the external id and the quantity executed so far.
     */
    void sendUnsolicitedCancelEvent(XOROrder order, String reason, CancelType cancelType) {
        cancelEvent.setDestinationId(order.getSourceId());
        cancelEvent.setOrderId(order.getOrderId());
        cancelEvent.setRequestId(null);
        cancelEvent.setReason(reason);
        cancelEvent.setCancelType(cancelType);
        cancelEvent.setExternalOrderId(order.getWorkingOrder().getExternalId());
        cancelEvent.setCumulativeQuantity(order.getTotalExecutedQuantity());
        cancelEvent.setTimestamp(clock.time());
        localEventHandler.onOrderCancelEvent(cancelEvent);

        systemEventHandler.onOrderCancelEvent(cancelEvent);
    }

    /**
     * Rejects a cancel request; the external id is echoed from the request rather than looked up,
     * so it is whatever the sender supplied.
     */
    void sendCancelRejectEvent(OrderCancelRequest request, String reason, int rejectCode) {
        cancelRejectEvent.setDestinationId(request.getSourceId());
        cancelRejectEvent.setOrderId(request.getOrderId());
        cancelRejectEvent.setRequestId(request.getRequestId());
        cancelRejectEvent.setReason(reason);
        cancelRejectEvent.setLansarenRejectCode(rejectCode);
        cancelRejectEvent.setExternalOrderId(request.getExternalOrderId());
        cancelRejectEvent.setTimestamp(clock.time());
        localEventHandler.onOrderCancelRejectEvent(cancelRejectEvent);

        systemEventHandler.onOrderCancelRejectEvent(cancelRejectEvent);
    }

    /**
     * Rejects a replace request, carrying both the new and the original order ids exactly as the
     * request gave them.
     */
    void sendReplaceRejectEvent(OrderReplaceRequest request, String reason, int rejectCode) {
        replaceRejectEvent.setDestinationId(request.getSourceId());
        replaceRejectEvent.setOrderId(request.getOrderId());
        replaceRejectEvent.setOriginalOrderId(request.getOriginalOrderId());
        replaceRejectEvent.setReason(reason);
        replaceRejectEvent.setLansarenRejectCode(rejectCode);
        replaceRejectEvent.setExternalOrderId(request.getExternalOrderId());
        replaceRejectEvent.setTimestamp(clock.time());
        localEventHandler.onOrderReplaceRejectEvent(replaceRejectEvent);

        systemEventHandler.onOrderReplaceRejectEvent(replaceRejectEvent);
    }

    /**
     * The destination comes from the order's source id, while the order id and original order id
     * come from the request.
     */
    void sendPendingReplaceEvent(OrderReplaceRequest request, XOROrder order) {
        pendingReplaceEvent.setDestinationId(order.getSourceId());
        pendingReplaceEvent.setOrderId(request.getOrderId());
        pendingReplaceEvent.setOriginalOrderId(request.getOriginalOrderId());
        pendingReplaceEvent.setExternalOrderId(order.getWorkingOrder().getExternalId());
        pendingReplaceEvent.setTimestamp(clock.time());
        localEventHandler.onOrderPendingReplaceEvent(pendingReplaceEvent);

        systemEventHandler.onOrderPendingReplaceEvent(pendingReplaceEvent);
    }

    void sendReplacedEvent(OrderReplaceRequest request, XOROrder order) {
        // The order must already carry the request's new order id when this runs; with assertions
        // enabled, a mismatch throws AssertionError.
        assert CharSequenceUtil.equals(request.getOrderId(), order.getOrderId());

        replaceEvent.setDestinationId(request.getSourceId());
        replaceEvent.setOrderId(request.getOrderId());
        replaceEvent.setOriginalOrderId(request.getOriginalOrderId());
        replaceEvent.setExternalOrderId(order.getWorkingOrder().getExternalId());
        replaceEvent.setQuantity(order.getWorkingQuantity());
        // A replace that omits the price keeps the order's existing limit price, so the event
        // always shows the price in effect.
        if (request.hasLimitPrice())
            replaceEvent.setLimitPrice(request.getLimitPrice());
        else
            replaceEvent.setLimitPrice(order.getLimitPrice());

        // Fill figures are taken from the order as it currently stands; no trade is applied here.
        replaceEvent.setCumulativeQuantity(order.getTotalExecutedQuantity());
        replaceEvent.setAveragePrice(order.getAvgExecutedPrice());
        replaceEvent.setRemainingQuantity(order.getRemainingQuantity());
        replaceEvent.setTimestamp(clock.time());
        localEventHandler.onOrderReplaceEvent(replaceEvent);

        systemEventHandler.onOrderReplaceEvent(replaceEvent);
    }

    /**
     * Emits two reports from one match: one for the resting maker and one for the aggressing
     * taker. Cumulative figures are computed as each order's current totals plus this trade. The
     * caller must therefore call this before the orders record the trade, or the trade would be
     * counted twice. Event id, time, price and quantity are set once and shared by both reports.
     */
    void sendTradeEventPair(XOROrder maker, XOROrder taker, @Decimal long tradeQuantity, @Decimal long tradePrice, CharSequence tradeId) {

        tradeEvent.setEventId(tradeId);
        tradeEvent.setTimestamp(clock.time());
        tradeEvent.setTradePrice(tradePrice);
        tradeEvent.setTradeQuantity(tradeQuantity);

        // emit trade tradeEvent for the maker
        long totalExecutedQuantity = Decimal64Utils.add(maker.getTotalExecutedQuantity(), tradeQuantity);
        // Example: the maker had 10 filled for a value of 1000, and the trade is 5 at 106.
        // Cumulative becomes 15, value becomes 1000 + 530 = 1530, and the average is 1530 / 15 =
        // 102.
        long totalExecutedValue = Decimal64Utils.add(maker.getTotalExecutedValue(),
                Decimal64Utils.multiply(tradeQuantity, tradePrice));
        long averagePrice = Decimal64Utils.divide(totalExecutedValue, totalExecutedQuantity);
        // Clamped at zero so the remaining quantity is never negative: working 20 less cumulative
        // 15 gives 5, while cumulative 25 against working 20 gives 0.
        long remainingQuantity = Decimal64Utils.max(Decimal64Utils.ZERO,
                Decimal64Utils.subtract(maker.getWorkingQuantity(), totalExecutedQuantity));

        tradeEvent.setDestinationId(maker.getSourceId());
        tradeEvent.setOrderId(maker.getOrderId());
        tradeEvent.setExternalOrderId(maker.getWorkingOrder().getExternalId());
        tradeEvent.setSide(maker.getSide());
        tradeEvent.setCumulativeQuantity(totalExecutedQuantity);
        tradeEvent.setAveragePrice(averagePrice);
        tradeEvent.setRemainingQuantity(remainingQuantity);
        tradeEvent.setCounterPartySourceId(taker.getSourceId());
        tradeEvent.setCounterPartyOrderId(taker.getOrderId());
        // The maker rested in the book, so it is marked as the passive side of the match.
        tradeEvent.setAggressorSide(AggressorIndicator.ORDER_INITIATOR_IS_PASSIVE);
        // The maker's report is fully dispatched before the taker's values overwrite the same
        // event object.
        localEventHandler.onOrderTradeReportEvent(tradeEvent);

        systemEventHandler.onOrderTradeReportEvent(tradeEvent);

        // emit trade tradeEvent for the taker
        totalExecutedQuantity = Decimal64Utils.add(taker.getTotalExecutedQuantity(), tradeQuantity);
        totalExecutedValue = Decimal64Utils.add(taker.getTotalExecutedValue(),
                Decimal64Utils.multiply(tradeQuantity, tradePrice));
        averagePrice = Decimal64Utils.divide(totalExecutedValue, totalExecutedQuantity);
        remainingQuantity = Decimal64Utils.max(Decimal64Utils.ZERO,
                Decimal64Utils.subtract(taker.getWorkingQuantity(), totalExecutedQuantity));

        tradeEvent.setDestinationId(taker.getSourceId());
        tradeEvent.setOrderId(taker.getOrderId());
        tradeEvent.setExternalOrderId(taker.getWorkingOrder().getExternalId());
        tradeEvent.setSide(taker.getSide());
        tradeEvent.setCumulativeQuantity(totalExecutedQuantity);
        tradeEvent.setAveragePrice(averagePrice);
        tradeEvent.setRemainingQuantity(remainingQuantity);
        // Counterparty fields point back to the maker, mirroring the maker's report.
        tradeEvent.setCounterPartySourceId(maker.getSourceId());
        tradeEvent.setCounterPartyOrderId(maker.getOrderId());
        tradeEvent.setAggressorSide(AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR);
        localEventHandler.onOrderTradeReportEvent(tradeEvent);

        systemEventHandler.onOrderTradeReportEvent(tradeEvent);
    }

    /**
     * Answers a status request for an order that was not found. Side is echoed from the request.
     * Every price, quantity, external id and status field is cleared because the shared status
     * event may still hold a known order's values from sendStatusEvent.
     */
    void sendStatusUnknownEvent(OrderStatusRequest request) {
        statusEvent.setDestinationId(request.getSourceId());
        statusEvent.setOrderId(request.getOrderId());
        statusEvent.setOrderUnknown(true);
        statusEvent.setSide(request.getSide());
        statusEvent.setExternalOrderId(null);

        statusEvent.setTimestamp(clock.time());
        statusEvent.setLimitPrice(Decimal64Utils.NULL);
        statusEvent.setQuantity(Decimal64Utils.NULL);
        statusEvent.setRemainingQuantity(Decimal64Utils.NULL);
        statusEvent.setCumulativeQuantity(Decimal64Utils.NULL);
        statusEvent.setAveragePrice(Decimal64Utils.NULL);
        statusEvent.setOrderStatus(null);
        localEventHandler.onOrderStatusEvent(statusEvent);

        systemEventHandler.onOrderStatusEvent(statusEvent);
    }

    /**
     * Full snapshot of a known order; it sets every field the unknown variant clears, including
     * resetting the unknown flag to false.
     */
    void sendStatusEvent(XOROrder order) {
        statusEvent.setDestinationId(order.getSourceId());
        statusEvent.setOrderId(order.getOrderId());
        statusEvent.setOrderUnknown(false);
        statusEvent.setSide(order.getSide());
        statusEvent.setExternalOrderId(order.getWorkingOrder().getExternalId());

        statusEvent.setTimestamp(clock.time());
        statusEvent.setLimitPrice(order.getLimitPrice());
        statusEvent.setQuantity(order.getWorkingQuantity());
        statusEvent.setRemainingQuantity(order.getRemainingQuantity());
        statusEvent.setCumulativeQuantity(order.getTotalExecutedQuantity());
        statusEvent.setAveragePrice(order.getAvgExecutedPrice());
        statusEvent.setOrderStatus(order.getFixOrderStatus());
        localEventHandler.onOrderStatusEvent(statusEvent);

        systemEventHandler.onOrderStatusEvent(statusEvent);
    }

    /**
     * Reports the order's current type, side, limit price and working quantity, always with the
     * market or exchange option restatement reason.
     */
    void sendRestateEvent(XOROrder order) {
        restateEvent.setDestinationId(order.getSourceId());
        restateEvent.setOrderId(order.getOrderId());
        restateEvent.setExternalOrderId(order.getWorkingOrder().getExternalId());
        restateEvent.setExecRestatementReason(OrderRestateReasonType.MARKET_OR_EXCHANGE_OPTION);
        restateEvent.setOrderType(order.getOrderType());
        restateEvent.setTimestamp(clock.time());
        restateEvent.setSide(order.getSide());
        restateEvent.setLimitPrice(order.getLimitPrice());
        restateEvent.setQuantity(order.getWorkingQuantity());
        localEventHandler.onOrderRestateEvent(restateEvent);

        systemEventHandler.onOrderRestateEvent(restateEvent);
    }
}
