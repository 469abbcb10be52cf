/*
 * Bridges the OMS and TimeBase in both directions. Order requests reaching this algorithm are
 * converted to TimeBase request messages and written to the requests stream, but only while this
 * node is leader. Order events read from the events stream are converted back and handed to the
 * OMS. Outbound sends share one output channel that is dropped on any send failure and recreated
 * on a later send once the reconnect delay allows; until then sends throw the shared
 * NoConnectionToTimebaseException. Inbound events are pulled in doLast, up to 32 per call, and the
 * order event callbacks this class overrides do nothing.
 */
package lansaren.ember.algorithm.pack.tickdb;

import lansaren.anvil.util.CloseHelper;
import lansaren.data.stream.MessageChannel;
import lansaren.ember.message.Converter;
import lansaren.ember.message.trade.MutableOrderCancelEvent;
import lansaren.ember.message.trade.MutableOrderCancelRejectEvent;
import lansaren.ember.message.trade.MutableOrderNewEvent;
import lansaren.ember.message.trade.MutableOrderPendingCancelEvent;
import lansaren.ember.message.trade.MutableOrderPendingNewEvent;
import lansaren.ember.message.trade.MutableOrderPendingReplaceEvent;
import lansaren.ember.message.trade.MutableOrderRejectEvent;
import lansaren.ember.message.trade.MutableOrderReplaceEvent;
import lansaren.ember.message.trade.MutableOrderReplaceRejectEvent;
import lansaren.ember.message.trade.MutableOrderRestateEvent;
import lansaren.ember.message.trade.MutableOrderStatusEvent;
import lansaren.ember.message.trade.MutableOrderTradeCancelEvent;
import lansaren.ember.message.trade.MutableOrderTradeCorrectEvent;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelEventConverter;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRejectEventConverter;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderCancelRequestConverter;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewEventConverter;
import lansaren.ember.message.trade.OrderNewRequest;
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
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderReplaceRequestConverter;
import lansaren.ember.message.trade.OrderRestateEvent;
import lansaren.ember.message.trade.OrderRestateEventConverter;
import lansaren.ember.message.trade.OrderStatusEvent;
import lansaren.ember.message.trade.OrderStatusEventConverter;
import lansaren.ember.message.trade.OrderStatusRequest;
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
import lansaren.timebase.api.messages.trade.OrderCancelEventInfo;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEventInfo;
import lansaren.timebase.api.messages.trade.OrderCancelRequestInterface;
import lansaren.timebase.api.messages.trade.OrderNewEventInfo;
import lansaren.timebase.api.messages.trade.OrderNewRequestInterface;
import lansaren.timebase.api.messages.trade.OrderPendingCancelEventInfo;
import lansaren.timebase.api.messages.trade.OrderPendingNewEventInfo;
import lansaren.timebase.api.messages.trade.OrderPendingReplaceEventInfo;
import lansaren.timebase.api.messages.trade.OrderRejectEventInfo;
import lansaren.timebase.api.messages.trade.OrderReplaceEventInfo;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEventInfo;
import lansaren.timebase.api.messages.trade.OrderReplaceRequestInterface;
import lansaren.timebase.api.messages.trade.OrderRestateEventInfo;
import lansaren.timebase.api.messages.trade.OrderStatusEventInfo;
import lansaren.timebase.api.messages.trade.OrderStatusRequestInterface;
import lansaren.timebase.api.messages.trade.OrderTradeCancelEventInfo;
import lansaren.timebase.api.messages.trade.OrderTradeCorrectEventInfo;
import lansaren.timebase.api.messages.trade.OrderTradeReportEventInfo;
import lansaren.timebase.api.messages.trade.TradeApiRequestInterface;

import java.util.function.Consumer;

/**
 * Sends order requests to a TimeBase stream and passes order events read from another TimeBase stream to the OMS.
 */

public class TBConnectorAlgorithm extends AbstractTBAlgorithm {
    /**
     * Field initializers, including the converters declared below the constructor, run right after
     * the superclass constructor and before the constructor body, so this consumer is already set
     * when the poller is created.
     */
    private final Consumer<InstrumentMessage> orderEventsConsumer = this::onOrderEvent;

    /**
     * Feeds events stream messages to onOrderEvent when polled; doLast skips polling if it is
     * null.
     */
    private final SourcePoller  orderEventsPoller;
    /**
     * Not final because sendToTimebase nulls it after a failure and recreates it later; null means
     * no open channel.
     */
    private MessageChannel requestsLoader;

    public TBConnectorAlgorithm(AlgorithmContext context, String requestsStreamKey, String eventsStreamKey) {
        super(context, requestsStreamKey, eventsStreamKey);
        // The streams already exist here, since the superclass constructor created them.
        orderEventsPoller = context.createInputPoller(eventsStreamKey, orderEventsConsumer);
        // Opened eagerly; if this yields null, the first send goes through the reconnect path in
        // sendToTimebase.
        requestsLoader = context.createOutputChannel(requestsStreamKey);
    }

    /**
     * One converter per request type turns OMS requests into TimeBase request messages; each is
     * created once and reused for every call.
     */
    private final Converter<OrderNewRequest, OrderNewRequestInterface> orderNewConverter =
            OrderNewRequestConverter.toTimebase();
    private final Converter<OrderCancelRequest, OrderCancelRequestInterface> orderCancelConverter =
            OrderCancelRequestConverter.toTimebase();
    private final Converter<OrderReplaceRequest, OrderReplaceRequestInterface> orderReplaceConverter =
            OrderReplaceRequestConverter.toTimebase();
    private final Converter<OrderStatusRequest, OrderStatusRequestInterface> orderStatusConverter =
            OrderStatusRequestConverter.toTimebase();

    /**
     * One converter per event type turns TimeBase event messages into mutable OMS events;
     * onOrderEvent picks one by message type.
     */
    private final Converter<OrderPendingNewEventInfo, MutableOrderPendingNewEvent> orderPendingNewEventConverter =
            OrderPendingNewEventConverter.fromTimebase();
    private final Converter<OrderNewEventInfo, MutableOrderNewEvent> orderNewEventConverter =
            OrderNewEventConverter.fromTimebase();
    private final Converter<OrderRejectEventInfo, MutableOrderRejectEvent> orderRejectEventConverter =
            OrderRejectEventConverter.fromTimebase();
    private final Converter<OrderCancelEventInfo, MutableOrderCancelEvent> orderCancelEventConverter =
            OrderCancelEventConverter.fromTimebase();
    private final Converter<OrderCancelRejectEventInfo, MutableOrderCancelRejectEvent> orderCancelRejectEventConverter =
            OrderCancelRejectEventConverter.fromTimebase();
    private final Converter<OrderPendingCancelEventInfo, MutableOrderPendingCancelEvent>
            orderPendingCancelEventConverter = OrderPendingCancelEventConverter.fromTimebase();
    private final Converter<OrderReplaceEventInfo, MutableOrderReplaceEvent> orderReplaceEventConverter =
            OrderReplaceEventConverter.fromTimebase();
    private final Converter<OrderReplaceRejectEventInfo, MutableOrderReplaceRejectEvent>
            orderReplaceRejectEventConverter = OrderReplaceRejectEventConverter.fromTimebase();
    private final Converter<OrderPendingReplaceEventInfo, MutableOrderPendingReplaceEvent>
            orderPendingReplaceEventConverter = OrderPendingReplaceEventConverter.fromTimebase();
    private final Converter<OrderTradeReportEventInfo, MutableOrderTradeReportEvent> orderTradeReportEventConverter =
            OrderTradeReportEventConverter.fromTimebase();
    private final Converter<OrderTradeCancelEventInfo, MutableOrderTradeCancelEvent> orderTradeCancelEventConverter =
            OrderTradeCancelEventConverter.fromTimebase();
    private final Converter<OrderTradeCorrectEventInfo, MutableOrderTradeCorrectEvent> orderTradeCorrectEventConverter =
            OrderTradeCorrectEventConverter.fromTimebase();
    private final Converter<OrderStatusEventInfo, MutableOrderStatusEvent> orderStatusEventConverter =
            OrderStatusEventConverter.fromTimebase();
    private final Converter<OrderRestateEventInfo, MutableOrderRestateEvent> orderRestateEventConverter =
            OrderRestateEventConverter.fromTimebase();

    /**
     * On a non-leader node the request is dropped with no reply. On the leader, any
     * NoConnectionToTimebaseException from the send reaches the caller.
     */
    public void onNewOrderRequest(OrderNewRequest request) {
        if (isLeader) {
            sendToTimebase(orderNewConverter.convert(request));
        }
    }

    /**
     * Same leader gate and failure behaviour as new order requests.
     */
    public void onReplaceOrderRequest(OrderReplaceRequest request) {
        if (isLeader) {
            sendToTimebase(orderReplaceConverter.convert(request));
        }
    }

    public void onCancelOrderRequest(OrderCancelRequest request) {
        if (isLeader) {
            sendToTimebase(orderCancelConverter.convert(request));
        }
    }

    public void onOrderStatusRequest(OrderStatusRequest request) {
        if (isLeader) {
            sendToTimebase(orderStatusConverter.convert(request));
        }
    }

    /**
     * Callers must check isLeader first; the assert only runs when assertions are enabled. Any
     * failure here surfaces as the shared NoConnectionToTimebaseException, whatever the cause.
     */
    protected void sendToTimebase(TradeApiRequestInterface timebaseMessage) {
        assert (isLeader);

        // Messages without an instrument type are sent as CUSTOM.
        if (!timebaseMessage.hasInstrumentType())
            timebaseMessage.setInstrumentType(InstrumentType.CUSTOM);

        try {
            // Reconnect path: inside the delay window the send fails at once without touching
            // TimeBase. Once the window has passed, the try is recorded, a new channel is created
            // and success is recorded.
            if (requestsLoader == null) {
                if (!reconnectDelay.expired()) {
                    // This throw is inside the try, so the catch block below also runs for it,
                    // logging and calling onFail before rethrowing the same instance.
                    throw NoConnectionToTimebaseException.INSTANCE;
                }

                reconnectDelay.onTry();
                // If creating the channel throws, onSuccess is skipped and the catch block records
                // the failure.
                requestsLoader = context.createOutputChannel(requestsStreamKey);
                reconnectDelay.onSuccess();
            }
            requestsLoader.send(timebaseMessage);

        } catch (Exception e) {
            // Only the exception message is logged; the exception itself is not rethrown.
            LOGGER.warn("Error sending request %s").with(e.getMessage());
            // Closing and nulling the channel sends the next call through the reconnect path.
            CloseHelper.close(requestsLoader);
            requestsLoader = null;
            reconnectDelay.onFail();

            // Callers see one uniform exception no matter what failed.
            throw NoConnectionToTimebaseException.INSTANCE;
        }
    }

    @Override
    public int doLast(int workDone) {
        // The base class work runs first, and the events stream is polled after it.
        int newWorkDone = super.doLast(workDone);

        if (orderEventsPoller != null) {
            // At most 32 events per pass; the number polled is added to the work count.
            newWorkDone += orderEventsPoller.poll(32);
        }

        return newWorkDone;
    }

    /**
     * Routes each event type to its converter and the OMS callback of the same name. The types
     * handled match the event classes registered on the events stream by the superclass.
     */
    private void onOrderEvent(InstrumentMessage message) {
        if (message instanceof OrderNewEventInfo) {
            getOMS().onOrderNewEvent(orderNewEventConverter.convert((OrderNewEventInfo) message));
        } else if (message instanceof OrderPendingNewEventInfo) {
            getOMS().onOrderPendingNewEvent(orderPendingNewEventConverter.convert((OrderPendingNewEventInfo) message));
        } else if (message instanceof OrderCancelEventInfo) {
            getOMS().onOrderCancelEvent(orderCancelEventConverter.convert((OrderCancelEventInfo) message));
        } else if (message instanceof OrderCancelRejectEventInfo) {
            getOMS().onOrderCancelRejectEvent(
                    orderCancelRejectEventConverter.convert((OrderCancelRejectEventInfo) message));
        } else if (message instanceof OrderPendingCancelEventInfo) {
            getOMS().onOrderPendingCancelEvent(
                    orderPendingCancelEventConverter.convert((OrderPendingCancelEventInfo) message));
        } else if (message instanceof OrderRejectEventInfo) {
            getOMS().onOrderRejectEvent(orderRejectEventConverter.convert((OrderRejectEventInfo) message));
        } else if (message instanceof OrderReplaceEventInfo) {
            getOMS().onOrderReplaceEvent(orderReplaceEventConverter.convert((OrderReplaceEventInfo) message));
        } else if (message instanceof OrderReplaceRejectEventInfo) {
            getOMS().onOrderReplaceRejectEvent(
                    orderReplaceRejectEventConverter.convert((OrderReplaceRejectEventInfo) message));
        } else if (message instanceof OrderPendingReplaceEventInfo) {
            getOMS().onOrderPendingReplaceEvent(
                    orderPendingReplaceEventConverter.convert((OrderPendingReplaceEventInfo) message));
        } else if (message instanceof OrderTradeReportEventInfo) {
            getOMS().onOrderTradeReportEvent(orderTradeReportEventConverter.convert((OrderTradeReportEventInfo) message));
        } else if (message instanceof OrderTradeCancelEventInfo) {
            getOMS().onOrderTradeCancelEvent(orderTradeCancelEventConverter.convert((OrderTradeCancelEventInfo) message));
        } else if (message instanceof OrderTradeCorrectEventInfo) {
            getOMS().onOrderTradeCorrectEvent(orderTradeCorrectEventConverter.convert((OrderTradeCorrectEventInfo) message));
        } else if (message instanceof OrderStatusEventInfo) {
            getOMS().onOrderStatusEvent(orderStatusEventConverter.convert((OrderStatusEventInfo) message));
        } else if (message instanceof OrderRestateEventInfo) {
            getOMS().onOrderRestateEvent(orderRestateEventConverter.convert((OrderRestateEventInfo) message));
        } else {
            // Unknown types are logged and dropped rather than thrown, so polling carries on with
            // the next message.
            LOGGER.warn("Unsupported message class seen in events channel: %s").with(message.getClass());
        }
    }

    /**
     * Order events reach the OMS directly from onOrderEvent, so this and the other event callbacks
     * below are left empty.
     */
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
