/*
 * Base for algorithms that work with two TimeBase streams, one for order requests and one for
 * order events, named by keys given at construction. The constructor makes sure both streams
 * exist, registering the request message classes on one and the event message classes on the
 * other. It also sets up a reconnect delay that subclasses use to pace new channel attempts.
 * Instruments get a stub data object that ignores market messages, and no market data processor is
 * created. A leader flag follows node status events so subclasses can act only while this node is
 * leader.
 */
package lansaren.ember.algorithm.pack.tickdb;

import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.util.ReconnectDelay;
import lansaren.anvil.util.delay.LinearDelay;
import lansaren.ember.service.algorithm.AbstractAlgorithmBase;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.MarketSubscription;
import lansaren.ember.service.algorithm.md.InstrumentDataFactory;
import lansaren.ember.service.algorithm.md.MarketDataProcessor;
import lansaren.timebase.api.messages.trade.OrderCancelEvent;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEvent;
import lansaren.timebase.api.messages.trade.OrderCancelRequest;
import lansaren.timebase.api.messages.trade.OrderNewEvent;
import lansaren.timebase.api.messages.trade.OrderNewRequest;
import lansaren.timebase.api.messages.trade.OrderPendingCancelEvent;
import lansaren.timebase.api.messages.trade.OrderPendingNewEvent;
import lansaren.timebase.api.messages.trade.OrderPendingReplaceEvent;
import lansaren.timebase.api.messages.trade.OrderRejectEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceRequest;
import lansaren.timebase.api.messages.trade.OrderRestateEvent;
import lansaren.timebase.api.messages.trade.OrderStatusEvent;
import lansaren.timebase.api.messages.trade.OrderStatusRequest;
import lansaren.timebase.api.messages.trade.OrderTradeCancelEvent;
import lansaren.timebase.api.messages.trade.OrderTradeCorrectEvent;
import lansaren.timebase.api.messages.trade.OrderTradeReportEvent;

import org.jetbrains.annotations.Nullable;

abstract class AbstractTBAlgorithm extends AbstractAlgorithmBase<InstrumentDataStub> {
    protected final String requestsStreamKey;
    protected final String eventsStreamKey;
    /**
     * Shared with subclasses, which consult it before reopening a failed channel and report each
     * try, success and failure to it.
     */
    protected final ReconnectDelay reconnectDelay;
    /**
     * False until a node status event reports LEADER; every later event overwrites it, so any
     * other status clears it again.
     */
    protected boolean isLeader;

    AbstractTBAlgorithm(AlgorithmContext context, String requestsStreamKey, String eventsStreamKey) {
        super(context);
        this.requestsStreamKey = requestsStreamKey;
        this.eventsStreamKey = eventsStreamKey;
        // Needs getClock from the base class, so it can only be built after super(context).
        this.reconnectDelay = new ReconnectDelay(getClock(), new LinearDelay(15000, 45000, 5000));

        // Runs in the superclass constructor, so both streams are in place before a subclass
        // constructor opens channels on them.
        createStreamsIfNeeded(context, requestsStreamKey, eventsStreamKey);
    }

    private void createStreamsIfNeeded(AlgorithmContext context, String requestsStreamKey, String eventsStreamKey) {
        // Registers the four order request classes on the requests stream.
        TimebaseUtil.getOrCreateStream(context._getTimeBase(),
                                       requestsStreamKey,
                                       1,
                                       OrderNewRequest.class,
                                       OrderCancelRequest.class,
                                       OrderReplaceRequest.class,
                                       OrderStatusRequest.class);

        // Registers the fourteen order event classes on the events stream; these are the types a
        // subclass reading this stream can expect.
        TimebaseUtil.getOrCreateStream(context._getTimeBase(),
                                       eventsStreamKey,
                                       1,
                                       OrderPendingNewEvent.class,
                                       OrderNewEvent.class,
                                       OrderRejectEvent.class,
                                       OrderPendingCancelEvent.class,
                                       OrderCancelEvent.class,
                                       OrderCancelRejectEvent.class,
                                       OrderPendingReplaceEvent.class,
                                       OrderReplaceEvent.class,
                                       OrderReplaceRejectEvent.class,
                                       OrderTradeReportEvent.class,
                                       OrderTradeCancelEvent.class,
                                       OrderTradeCorrectEvent.class,
                                       OrderStatusEvent.class,
                                       OrderRestateEvent.class
        );
    }

    @Override
    protected InstrumentDataFactory<InstrumentDataStub> createInstrumentDataFactory() {
        // The constructor reference fits the factory's (symbol, instrument type) shape.
        return InstrumentDataStub::new;
    }

    @Override
    @Nullable
    protected MarketDataProcessor<InstrumentDataStub> createMarketDataProcessor(
            MarketSubscription subscription) {

        // No market data processing is set up for these algorithms.
        return null;
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        // Compared on every event, so the flag always mirrors the latest reported status.
        isLeader = event.getNodeStatus() == NodeStatus.LEADER;
    }
}
