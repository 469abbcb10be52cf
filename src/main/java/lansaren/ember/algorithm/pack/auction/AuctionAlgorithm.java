/*
 * Routes order requests to a per-symbol AuctionMatcher and turns each matcher answer into a new,
 * reject, cancel or replace event. Matchers are built only when this node becomes leader. At that
 * point all active orders are canceled, the auction output channel is opened if a stream key is
 * set, timers of earlier matchers are canceled, and one matcher is created and scheduled for each
 * configured symbol. Order handlers, trade reports and publishing act only while leader. The
 * matcher calls back into sendTradeEventPair, sendReplaceEvent and publishAuction.
 */
package lansaren.ember.algorithm.pack.auction;

import com.epam.deltix.dfp.Decimal;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.Factory;
import lansaren.data.stream.MessageChannel;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.service.algorithm.AbstractAlgorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.ChildOrder;
import lansaren.ember.service.algorithm.md.InstrumentDataFactory;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.util.collections.CharSequenceToObjectMap;
import lansaren.util.io.UncheckedIOException;
import lansaren.util.io.aeron.PublicationClosedException;

/**
 * Implementation for AUCTION algorithm
 */
public class AuctionAlgorithm extends AbstractAlgorithm<AuctionOrder, AuctionInstrumentData> {

    private final AuctionSettings                                settings;
    /**
     * Keyed by symbol and filled on each leader transition; a later put for the same symbol
     * replaces the earlier matcher.
     */
    private CharSequenceToObjectMap<AuctionMatcher> auctions = new CharSequenceToObjectMap<>();

    private String auctionStreamKey;
    /**
     * Stays null until leadership with a configured stream key, and is reset to null after a send
     * failure, which disables publishing until the next leader transition.
     */
    private MessageChannel<? super InstrumentMessage> auctionChannel;

    protected AuctionAlgorithm(AlgorithmContext context, OrdersCacheSettings cacheSettings, AuctionSettings settings) {
        super(context, cacheSettings);
        this.settings = settings;
        this.auctionStreamKey = settings.getAuctionStreamKey();
    }

    protected Factory<AuctionOrder> createParentOrderFactory() {
        return AuctionOrder::new;
    }

    protected Factory<ChildOrder<AuctionOrder>> createChildOrderFactory() {
        return ChildOrder::new;
    }

    protected InstrumentDataFactory<AuctionInstrumentData> createInstrumentDataFactory() {
        return (symbol, instrumentType) -> new AuctionInstrumentData(symbol, instrumentType, settings, LOGGER);
    }

    long utcTime() {
        return currentTime();
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        // Leadership is read before and after the superclass handles the event, so the setup below
        // runs only on a false-to-true change and not on repeated leader events.
        boolean wasLeader = isLeader();
        super.onNodeStatusEvent(event);

        if(isLeader() && !wasLeader) {
            LOGGER.debug("Node status changed to LEADER");
            // Every active order inherited at leader start is canceled through onLeaderState
            // before the new matchers are created.
            getInboundOrderProcessor().iterateActiveOrders(this::onLeaderState, null);

            initAuctionFeedChannel();

            // Matchers of an earlier leadership are replaced below and must not run auctions.
            for (AuctionMatcher previous : auctions)
                previous.cancelTimers();

            AuctionSchedule schedule = settings.getAuctionSchedule();

            for (String symbol : schedule.getSymbols()) {

                // Symbols in the schedule with no instrument data are logged and skipped, so one
                // bad entry does not block matchers for the rest.
                AuctionInstrumentData instrument = get(symbol);

                if (instrument == null) {
                    LOGGER.error().append("Auction configured for unknown instrument: ").append(symbol).commit();
                    continue;
                }

                // The matcher gets this algorithm as its callback target for trades, replaces and
                // published auction messages, and uses the shared timer to run scheduled auctions.
                AuctionMatcher auction = new AuctionMatcher(this, instrument, settings, getTimer(), LOGGER);

                // Schedule first auction
                auction.scheduleNextAuction();

                auctions.put(symbol, auction);
            }
        }
    }

    private boolean onLeaderState(AuctionOrder order, Void cookie) {
        try {
            // A failure is logged and swallowed so that one order that cannot be canceled does not
            // abort the cancel pass over the remaining orders.
            cancelAlgoOrder(order, "Auction is canceled");
        } catch (Exception ex) {
            LOGGER.error().append("Failed to cancel order ").append(order.getOrderId()).append(": ").append(ex).commit();
        }

        return false;
    }

    private void initAuctionFeedChannel() {
        if (auctionStreamKey != null)
            auctionChannel = context.createOutputChannel(auctionStreamKey, AuctionMessage.class);
    }

    public void publishAuction(AuctionMessage message) {
        // Followers, and nodes whose channel is unconfigured or already closed, drop the message
        // silently.
        if (!isLeader() || auctionChannel == null)
            return;

        try {
            auctionChannel.send(message);
        } catch (PublicationClosedException | UncheckedIOException e) {

            LOGGER 	.fatal().append("Auction channel is closed. Stopping auction data feed from ")
                    .append(getName()).append(": ").append(e).commit();

            // After a closed publication or IO failure the channel is closed and nulled, so later
            // calls return at the guard instead of failing again.
            CloseHelper.close(auctionChannel);
            auctionChannel = null;
        }
    }

    @Override
    protected void handleNewOrder(AuctionOrder order, OrderNewRequest request) {
        // A follower returns without sending any event; only the leader answers order requests.
        if(!isLeader())
            return;

        final AuctionMatcher auction = auctions.get(order.getSymbol());

        if (auction == null) {
            sendRejectEvent(order, "No auction configured");
            return;
        }

        // A null reason means the matcher accepted the order; any other value is sent as the
        // reject text.
        final CharSequence reason = auction.addOrder(order);

        if (reason == null) {
            sendNewEvent(order);
        }
        else
            sendRejectEvent(order, reason);
    }

    @Override
    protected void handleCancel(AuctionOrder order, OrderCancelRequest request) {
        if(!isLeader())
            return;

        final AuctionMatcher auction = auctions.get(order.getSymbol());

        if (auction == null) {
            sendCancelRejectEvent(order, "No auction configured", request.getRequestId());
            return;
        }

        // Removal succeeds only when the matcher returns null; otherwise its text becomes the
        // cancel-reject reason.
        final CharSequence reason = auction.removeOrder(order);

        if (reason == null)
            sendCancelEvent(order, "Canceled by user", request.getRequestId());
        else
            sendCancelRejectEvent(order, reason, request.getRequestId());
    }

    @Override
    protected void handleReplace(AuctionOrder order, OrderReplaceRequest request) {
        if(!isLeader())
            return;

        final AuctionMatcher auction = auctions.get(order.getSymbol());

        if (auction == null) {
            sendReplaceRejectEvent(order, request, "No auction configured");
            return;
        }

        final CharSequence reason = auction.updateOrder(order, request);

        // Only rejections are sent here; an accepted replace emits no event from this method, and
        // sendReplaceEvent below is the package-level path for reporting it.
        if (reason != null)
            sendReplaceRejectEvent(order, request, reason);
    }

    @Override
    public void close() {
        CloseHelper.close(auctionChannel);
        super.close();
    }

    void sendTradeEventPair(
        AuctionOrder maker,
        AuctionOrder taker,
        @Decimal long tradeQuantity,
        @Decimal long tradePrice)
    {
        // Both sides of a match get a fill at the same quantity and price, so a match of 100 at
        // 10.5 produces two trade events of 100 @ 10.5, one for the maker and one for the taker.
        if (isLeader()) {
            sendTradeEvent(maker, tradeQuantity, tradePrice);
            sendTradeEvent(taker, tradeQuantity, tradePrice);
        }
    }

    /**
     * Takes the request first, then the order, and passes them to the superclass in its own
     * argument order.
     */
    void sendReplaceEvent(OrderReplaceRequest request, AuctionOrder order) {
        super.sendReplaceEvent(order, request);
    }
}
