/*
 * Bridges a Timebase requests stream and the OMS in both directions. Polled order requests are
 * converted to Ember requests. Their order ids get the sender's alphanumeric source id and a colon
 * as a prefix, and they are stamped with this algorithm as source and the configured destination
 * before reaching the OMS. Order events the OMS delivers back are converted to Timebase messages
 * only on the leader, the prefix is split off again into the destination id, and the result goes
 * to the events channel. That channel is reopened after failures under reconnectDelay. Both
 * directions share the two reusable id buffers, so an id they hold is good only until the next
 * conversion on that buffer.
 */
package lansaren.ember.algorithm.pack.tickdb;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.data.stream.MessageChannel;
import lansaren.ember.message.Converter;
import lansaren.ember.message.trade.MutableOrderCancelRequest;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.MutableOrderStatusRequest;
import lansaren.ember.message.trade.MutableTradeApiRequest;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelEventConverter;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRejectEventConverter;
import lansaren.ember.message.trade.OrderCancelRequestConverter;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewEventConverter;
import lansaren.ember.message.trade.OrderNewRequestConverter;
import lansaren.ember.message.trade.OrderPendingCancelEvent;
import lansaren.ember.message.trade.OrderPendingCancelEventConverter;
import lansaren.ember.message.trade.OrderPendingNewEvent;
import lansaren.ember.message.trade.OrderPendingNewEventConverter;
import lansaren.ember.message.trade.OrderPendingReplaceEvent;
import lansaren.ember.message.trade.OrderPendingReplaceEventConverter;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderRejectEventConverter;
import lansaren.ember.message.trade.OrderReplaceEvent;
import lansaren.ember.message.trade.OrderReplaceEventConverter;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEventConverter;
import lansaren.ember.message.trade.OrderReplaceRequestConverter;
import lansaren.ember.message.trade.OrderRestateEvent;
import lansaren.ember.message.trade.OrderRestateEventConverter;
import lansaren.ember.message.trade.OrderStatusEvent;
import lansaren.ember.message.trade.OrderStatusEventConverter;
import lansaren.ember.message.trade.OrderStatusRequestConverter;
import lansaren.ember.message.trade.OrderTradeCancelEvent;
import lansaren.ember.message.trade.OrderTradeCancelEventConverter;
import lansaren.ember.message.trade.OrderTradeCorrectEvent;
import lansaren.ember.message.trade.OrderTradeCorrectEventConverter;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.OrderTradeReportEventConverter;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.SourcePoller;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.timebase.api.messages.trade.OrderCancelEventInterface;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEventInterface;
import lansaren.timebase.api.messages.trade.OrderCancelRequest;
import lansaren.timebase.api.messages.trade.OrderCancelRequestInfo;
import lansaren.timebase.api.messages.trade.OrderEventInterface;
import lansaren.timebase.api.messages.trade.OrderNewEventInterface;
import lansaren.timebase.api.messages.trade.OrderNewRequest;
import lansaren.timebase.api.messages.trade.OrderNewRequestInfo;
import lansaren.timebase.api.messages.trade.OrderPendingCancelEventInterface;
import lansaren.timebase.api.messages.trade.OrderPendingNewEventInterface;
import lansaren.timebase.api.messages.trade.OrderPendingReplaceEventInterface;
import lansaren.timebase.api.messages.trade.OrderRejectEventInterface;
import lansaren.timebase.api.messages.trade.OrderReplaceEventInterface;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEventInterface;
import lansaren.timebase.api.messages.trade.OrderReplaceRequest;
import lansaren.timebase.api.messages.trade.OrderReplaceRequestInfo;
import lansaren.timebase.api.messages.trade.OrderRestateEventInterface;
import lansaren.timebase.api.messages.trade.OrderStatusEventInterface;
import lansaren.timebase.api.messages.trade.OrderStatusRequest;
import lansaren.timebase.api.messages.trade.OrderStatusRequestInfo;
import lansaren.timebase.api.messages.trade.OrderTradeCancelEventInterface;
import lansaren.timebase.api.messages.trade.OrderTradeCorrectEventInterface;
import lansaren.timebase.api.messages.trade.OrderTradeReportEventInterface;

import java.util.function.Consumer;

/**
 * doLast drives the request side and the onOrder...Event callbacks drive the event side. isLeader,
 * getId, context, reconnectDelay and LOGGER are inherited from AbstractTBAlgorithm.
 */
public class TBGatewayAlgorithm extends AbstractTBAlgorithm {
    /**
     * Created once in the constructor and never reopened, unlike eventsLoader; each polled message
     * goes to orderRequestConsumer.
     */
    private final SourcePoller orderRequestsPoller;
    /**
     * Field initializers run before the constructor body, so this consumer is already set when the
     * poller is created with it.
     */
    private final Consumer<InstrumentMessage> orderRequestConsumer = this::onOrderRequest;

    /**
     * Not final because sendToTimebase sets it to null after a send failure and later opens a new
     * channel in its place.
     */
    private MessageChannel eventsLoader;

    /**
     * Holds the prefixed order id built for an incoming request and, on the event path, first the
     * split destination and then the split order id. Every use clears it first, so a value read
     * from it is only good until the next message.
     */
    private final AsciiStringBuilder orderIdBuffer = new AsciiStringBuilder(64);
    /**
     * A second buffer, so a replace request or replace event can carry its order id and original
     * order id at once without one overwriting the other.
     */
    private final AsciiStringBuilder originalOrderIdBuffer = new AsciiStringBuilder(64);
    /**
     * The configured destination name packed into a long by AlphanumericCodec; it is stamped as
     * the destination id of every request passed to the OMS.
     */
    @Alphanumeric
    private final long destinationId;

    public TBGatewayAlgorithm(AlgorithmContext context, String requestsStreamKey, String eventsStreamKey, String destination) {
        super(context, requestsStreamKey, eventsStreamKey);

        this.orderRequestsPoller = context.createInputPoller(requestsStreamKey, orderRequestConsumer);
        // The events channel is opened eagerly here; any later opening goes through the reconnect
        // logic in sendToTimebase.
        this.eventsLoader = context.createOutputChannel(eventsStreamKey);
        this.destinationId = AlphanumericCodec.encode(destination);

        LOGGER.warn("TB Gateway Algo is NOT for production use!");
    }

    /**
     * Converters from Timebase request messages into mutable Ember requests, one per request type,
     * built once and reused for every message.
     */
    private final Converter<OrderNewRequestInfo, MutableOrderNewRequest> orderNewRequestConverter = OrderNewRequestConverter.fromTimebase();
    private final Converter<OrderReplaceRequestInfo, MutableOrderReplaceRequest> orderReplaceRequestConverter = OrderReplaceRequestConverter.fromTimebase();
    private final Converter<OrderCancelRequestInfo, MutableOrderCancelRequest> orderCancelRequestConverter = OrderCancelRequestConverter.fromTimebase();
    private final Converter<OrderStatusRequestInfo, MutableOrderStatusRequest> orderStatusRequestConverter = OrderStatusRequestConverter.fromTimebase();

    @Override
    public int doLast(int workDone) {
        // Base-class work runs first, then request polling. The poller's returned count is added,
        // so handled requests count as work done.
        int newWorkDone = super.doLast(workDone);

        if (orderRequestsPoller != null)
            newWorkDone += orderRequestsPoller.poll(32);

        return newWorkDone;
    }

    /**
     * Dispatches on the concrete Timebase request class. Each branch converts the message,
     * rewrites its ids, stamps the routing fields and calls the matching OMS handler. Any other
     * class is logged and dropped.
     */
    private void onOrderRequest(InstrumentMessage message) {
        if (message instanceof OrderNewRequest) {
            MutableOrderNewRequest request = orderNewRequestConverter.convert((OrderNewRequest) message);
            // The id is rewritten while getSourceId still returns the sender's id; translate then
            // replaces the source with this algorithm. Swapping these two steps would prefix ids
            // with this algorithm's own id. Example: sender TRADER1 and order 42 give TRADER1:42.
            request.setOrderId(convertOrderId(request.getSourceId(), request.getOrderId(), orderIdBuffer));
            translate(request);

            getOMS().onNewOrderRequest(request);
        } else if (message instanceof OrderReplaceRequest) {
            MutableOrderReplaceRequest request = orderReplaceRequestConverter.convert((OrderReplaceRequest) message);
            request.setOrderId(convertOrderId(request.getSourceId(), request.getOrderId(), orderIdBuffer));
            // Uses originalOrderIdBuffer because orderIdBuffer already holds the new order id set
            // just above.
            request.setOriginalOrderId(convertOrderId(request.getSourceId(), request.getOriginalOrderId(), originalOrderIdBuffer));
            translate(request);

            getOMS().onReplaceOrderRequest(request);
        } else if (message instanceof OrderCancelRequest) {
            MutableOrderCancelRequest request = orderCancelRequestConverter.convert((OrderCancelRequest) message);
            request.setOrderId(convertOrderId(request.getSourceId(), request.getOrderId(), orderIdBuffer));
            translate(request);

            getOMS().onCancelOrderRequest(request);
        } else if (message instanceof OrderStatusRequest) {
            MutableOrderStatusRequest request = orderStatusRequestConverter.convert((OrderStatusRequest) message);
            request.setOrderId(convertOrderId(request.getSourceId(), request.getOrderId(), orderIdBuffer));
            translate(request);

            getOMS().onOrderStatusRequest(request);
        } else {
            LOGGER.warn("Unsupported message class seen in requests channel: %s").with(message.getClass());
        }
    }

    /**
     * Requests the OMS hands to this algorithm directly are not accepted. The leader throws
     * UnsupportedOperationException and a non-leader ignores them, and the three methods below
     * behave the same way.
     */
    public void onNewOrderRequest(lansaren.ember.message.trade.OrderNewRequest request) {
        if (isLeader)
            throw new UnsupportedOperationException();
    }

    public void onReplaceOrderRequest(lansaren.ember.message.trade.OrderReplaceRequest request) {
        if (isLeader)
            throw new UnsupportedOperationException();
    }

    public void onCancelOrderRequest(lansaren.ember.message.trade.OrderCancelRequest request) {
        if (isLeader)
            throw new UnsupportedOperationException();
    }

    public void onOrderStatusRequest(lansaren.ember.message.trade.OrderStatusRequest request) {
        if (isLeader)
            throw new UnsupportedOperationException();
    }

    /**
     * Converters from Ember events to Timebase messages, one per event type, reused for every
     * event.
     */
    private final Converter<OrderPendingNewEvent, OrderPendingNewEventInterface> orderPendingNewEventConverter = OrderPendingNewEventConverter.toTimebase();
    private final Converter<OrderNewEvent, OrderNewEventInterface> orderNewEventConverter = OrderNewEventConverter.toTimebase();
    private final Converter<OrderRejectEvent, OrderRejectEventInterface> orderRejectEventConverter = OrderRejectEventConverter.toTimebase();
    private final Converter<OrderCancelEvent, OrderCancelEventInterface> orderCancelEventConverter = OrderCancelEventConverter.toTimebase();
    private final Converter<OrderCancelRejectEvent, OrderCancelRejectEventInterface> orderCancelRejectEventConverter = OrderCancelRejectEventConverter.toTimebase();
    private final Converter<OrderPendingCancelEvent, OrderPendingCancelEventInterface> orderPendingCancelEventConverter = OrderPendingCancelEventConverter.toTimebase();
    private final Converter<OrderReplaceEvent, OrderReplaceEventInterface> orderReplaceEventConverter = OrderReplaceEventConverter.toTimebase();
    private final Converter<OrderReplaceRejectEvent, OrderReplaceRejectEventInterface> orderReplaceRejectEventConverter = OrderReplaceRejectEventConverter.toTimebase();
    private final Converter<OrderPendingReplaceEvent, OrderPendingReplaceEventInterface> orderPendingReplaceEventConverter = OrderPendingReplaceEventConverter.toTimebase();
    private final Converter<OrderTradeReportEvent, OrderTradeReportEventInterface> orderTradeReportEventConverter = OrderTradeReportEventConverter.toTimebase();
    private final Converter<OrderTradeCancelEvent, OrderTradeCancelEventInterface> orderTradeCancelEventConverter = OrderTradeCancelEventConverter.toTimebase();
    private final Converter<OrderTradeCorrectEvent, OrderTradeCorrectEventInterface> orderTradeCorrectEventConverter = OrderTradeCorrectEventConverter.toTimebase();
    private final Converter<OrderStatusEvent, OrderStatusEventInterface> orderStatusEventConverter = OrderStatusEventConverter.toTimebase();
    private final Converter<OrderRestateEvent, OrderRestateEventInterface> orderRestateEventConverter = OrderRestateEventConverter.toTimebase();

    /**
     * Each event callback converts and forwards only on the leader; on other nodes the event is
     * dropped without being converted.
     */
    public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
        if (isLeader)
            sendToTimebase(orderPendingNewEventConverter.convert(event));
    }

    public void onOrderNewEvent(OrderNewEvent event) {
        if (isLeader)
            sendToTimebase(orderNewEventConverter.convert(event));
    }

    public void onOrderRejectEvent(OrderRejectEvent event) {
        if (isLeader)
            sendToTimebase(orderRejectEventConverter.convert(event));
    }

    public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
        if (isLeader)
            sendToTimebase(orderPendingCancelEventConverter.convert(event));
    }

    public void onOrderCancelEvent(OrderCancelEvent event) {
        if (isLeader)
            sendToTimebase(orderCancelEventConverter.convert(event));
    }

    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        if (isLeader)
            sendToTimebase(orderCancelRejectEventConverter.convert(event));
    }

    /**
     * Replace-family events also carry an original order id, whose prefix is stripped here into
     * originalOrderIdBuffer. sendToTimebase then splits the order id in orderIdBuffer, so the two
     * results do not overwrite each other.
     */
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
        if (isLeader) {
            OrderPendingReplaceEventInterface message = orderPendingReplaceEventConverter.convert(event);
            message.setOriginalOrderId(translateBack(message.getOriginalOrderId()));
            sendToTimebase(message);
        }
    }

    public void onOrderReplaceEvent(OrderReplaceEvent event) {
        if (isLeader) {
            OrderReplaceEventInterface message = orderReplaceEventConverter.convert(event);
            message.setOriginalOrderId(translateBack(message.getOriginalOrderId()));
            sendToTimebase(message);
        }
    }

    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        if (isLeader) {
            OrderReplaceRejectEventInterface message = orderReplaceRejectEventConverter.convert(event);
            message.setOriginalOrderId(translateBack(message.getOriginalOrderId()));
            sendToTimebase(message);
        }
    }

    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
        if (isLeader)
            sendToTimebase(orderTradeReportEventConverter.convert(event));
    }

    public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
        if (isLeader)
            sendToTimebase(orderTradeCancelEventConverter.convert(event));
    }

    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
        if (isLeader)
            sendToTimebase(orderTradeCorrectEventConverter.convert(event));
    }

    public void onOrderStatusEvent(OrderStatusEvent event) {
        if (isLeader)
            sendToTimebase(orderStatusEventConverter.convert(event));
    }

    public void onOrderRestateEvent(OrderRestateEvent event) {
        if (isLeader)
            sendToTimebase(orderRestateEventConverter.convert(event));
    }


    /**
     * Leadership is checked here only by the assert. The method rewrites ids and routing fields,
     * defaults the instrument type, then writes to the events channel. Every failure path closes
     * and drops the channel and throws the shared NoConnectionToTimebaseException instance.
     */
    protected void sendToTimebase(OrderEventInterface timebaseMessage) {
        assert isLeader;
        translateBack(timebaseMessage);
        // Messages that arrive without an instrument type are sent as CUSTOM.
        if (!timebaseMessage.hasInstrumentType())
            timebaseMessage.setInstrumentType(InstrumentType.CUSTOM);

        try {
            // A null channel means an earlier send failed. A new one is opened only after
            // reconnectDelay has expired; before that, this send fails at once.
            if (eventsLoader == null) {
                if (!reconnectDelay.expired())
                    throw NoConnectionToTimebaseException.INSTANCE;

                // onTry is recorded before opening, and onSuccess only if createOutputChannel
                // returns without throwing; a throw from it lands in the catch below.
                reconnectDelay.onTry();

                this.eventsLoader = context.createOutputChannel(eventsStreamKey);
                reconnectDelay.onSuccess();
            }

            eventsLoader.send(timebaseMessage);

        } catch (Exception e) {
            // Only the exception message is logged. The caller never sees the original exception,
            // only NoConnectionToTimebaseException.
            LOGGER.warn("Error sending event %s").with(e.getMessage());
            CloseHelper.close(eventsLoader);
            // Nulling the channel sends the next call through the reopen branch above.
            eventsLoader = null;
            reconnectDelay.onFail();

            throw NoConnectionToTimebaseException.INSTANCE;
        }
    }

    /**
     * Stamps the routing fields on an incoming request once its ids are rewritten. This algorithm
     * becomes the source, the configured destination becomes the target, and the stream's sequence
     * is replaced by Long.MIN_VALUE.
     */
    private void translate(MutableTradeApiRequest request) {
        request.setSourceId(getId());
        request.setDestinationId(destinationId);
        request.setSequence(Long.MIN_VALUE);
    }

    /**
     * Reverses convertOrderId on an outgoing event. Example: order id TRADER1:42 gives the
     * destination id encoded from TRADER1, order id 42 and a cleared correlation order id. An id
     * with no colon (index -1) or with a leading colon (index 0) leaves the order, destination and
     * correlation ids unchanged. Source id and sequence are set in every case.
     */
    private void translateBack(OrderEventInterface event) {
        if (event.hasOrderId()) {
            CharSequence orderId = event.getOrderId();

            int colonIndex = CharSequenceUtil.indexOf(orderId, ':');
            if (colonIndex > 0) {
                // The buffer holds the prefix only until it is encoded, then is cleared and reused
                // for the suffix, so the encode call has to come before the second clear.
                orderIdBuffer.clear().append(orderId, 0, colonIndex);
                event.setDestinationId(AlphanumericCodec.encode(orderIdBuffer));

                orderIdBuffer.clear().append(orderId, colonIndex + 1, orderId.length());
                event.setOrderId(orderIdBuffer);

                event.setCorrelationOrderId(null);
            }
        }

        event.setSourceId(getId());
        event.setSequence(Long.MIN_VALUE);
    }

    /**
     * Reverses convertOrderId on the original order id of a replace event: "TRADER1:42" gives "42". An id with no
     * colon, or one starting with a colon, is returned as it was.
     */
    private CharSequence translateBack(CharSequence originalOrderId) {
        // A null id yields -1 and is returned as null. A stripped result is originalOrderIdBuffer
        // itself, so it changes on the next call.
        int colonIndex = originalOrderId == null ? -1 : CharSequenceUtil.indexOf(originalOrderId, ':');
        return colonIndex > 0 ? originalOrderIdBuffer.clear().append(originalOrderId, colonIndex + 1, originalOrderId.length()) : originalOrderId;
    }

    /**
     * Builds sourceId:orderId in the given buffer and returns that buffer itself; for example,
     * source TRADER1 and order 42 give TRADER1:42. The caller chooses the buffer, so two ids can
     * exist at once.
     */
    private CharSequence convertOrderId(@Alphanumeric long sourceId, CharSequence orderId, AsciiStringBuilder buffer) {
        return buffer.clear()
                .appendAlphanumeric(sourceId)
                .append(':')
                .append(orderId);
    }
}
