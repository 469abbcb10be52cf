/*
 * Matches parent orders for one instrument against resting opposite-side parent orders, and routes
 * to external destinations when it does not trade internally. Only one order is worked at a time,
 * held in processedOrder, and orders that arrive meanwhile wait in orderQueue in arrival order.
 * executeOrder walks the opposite side while prices cross. It trades directly with a resting order
 * that has no active children, asks for a pull of one that has children, or sends an IOC child at
 * that resting order's price. Otherwise it routes the remainder and rests limit orders. The
 * callbacks childCanceled and orderPulled resume the worked order and then drain the queue.
 * Resting parent quotes go to the matcher's own L3 feed and child quotes to a feed per
 * destination, with quote ids drawn from one shared counter.
 */
package lansaren.ember.algorithm.pack.nor;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.timer.Timer;
import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.algorithm.util.L3FeedEmitter;
import lansaren.ember.message.smd.InstrumentAttribute;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.md.InstrumentData;
import lansaren.ember.service.algorithm.v2.order.OutboundChildOrder;
import lansaren.ember.service.data.InstrumentInfo;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.util.collections.generated.LongToObjectHashMap;
import lansaren.util.collections.generated.ObjectList;

import java.util.Iterator;
import java.util.function.Consumer;

import rtmath.containers.BufferedLinkedList;

/**
 * Implements InstrumentData so that market messages for this instrument reach onMarketMessage,
 * which keeps orderBook current for destination targeting.
 */
public class NORMatcher implements InstrumentData {

    private final InstrumentInfo instrument;
    private final NORAlgorithm algorithm;
    private final Log logger;

    /**
     * When true, checkSelfTrading returns false for every order.
     */
    private final boolean allowSelfTrading;
    /**
     * When true, executeOrder may trade against any eligible resting order directly instead of
     * first sending an IOC child to the external venue.
     */
    private final boolean internalPriority;

    /**
     * External book for the symbol. Only its best price per side is read, and only when a
     * destination is chosen.
     */
    private final NOROrderBook orderBook;

    /**
     * Reused by getMDSourceId on every call, so its contents are valid only until the next call.
     */
    private final AsciiStringBuilder buffer = new AsciiStringBuilder(128);

    //
    // Match data
    //

    private final BufferedLinkedList<NOROrder>  orderQueue = new BufferedLinkedList<>();
    /**
     * The order currently being matched, or waiting on a pull or an IOC outcome. While it is
     * non-null, addOrder queues new orders instead of executing them. A routed market order stays
     * here after its child is sent, because executeOrder clears this only for limit orders that
     * rest.
     */
    private NOROrder                            processedOrder = null;

    /**
     * Resting parent orders, one MarketSide per side. executeOrder iterates the opposite side and
     * stops at the first price that is not acceptable.
     */
    private final MarketSide<NOROrder>          bids = new MarketSide<>(Side.BUY);
    private final MarketSide<NOROrder>          offers = new MarketSide<>(Side.SELL);
    /**
     * Orders that reviewOrderTargeting reconsiders after the matcher becomes idle. executeNewOrder
     * adds an order here when targeting made it internal-only although its parameters do not
     * require that.
     */
    private final BufferedLinkedList<NOROrder>  routedOrders = new BufferedLinkedList<>();

    /**
     * Lot step used by roundOrderQuantity. It stays NULL, and so disables rounding, unless the
     * orderSizePrecision attribute sets it to 10^-n; for example an attribute of 2 gives 0.01.
     */
    @Decimal
    private long                                orderSizePrecision = Decimal64Utils.NULL;
    /**
     * Zero means roundOrderQuantity applies no minimum.
     */
    @Decimal
    private long                                minOrderSize = Decimal64Utils.ZERO;

    /**
     * The matcher's own L3 feed. It carries resting parent quotes and is handed to
     * sendTradeEventPair for internal trades.
     */
    private final L3FeedEmitter                 feedEmitter;
    /**
     * Destination feeds for child orders, keyed by destination id and created on first use.
     */
    private final LongToObjectHashMap<L3FeedEmitter> feedEmitters = new LongToObjectHashMap<>();

    /**
     * Pre-incremented before each use, so the first id is 1. An id of 0 means an order is not
     * quoted, and feed updates and deletes skip it.
     */
    private long                                lastQuoteId = 0;

    private final Consumer<? super L3FeedEmitter> snapshotPublisher = L3FeedEmitter::publishSnapshot;

    /**
     * Settings and instrument attributes are read once here; nothing else in this class re-reads
     * them.
     */
    public NORMatcher(InstrumentInfo instrument, NORAlgorithm algorithm, Log logger) {
        NORSettings settings = algorithm.getSettings();

        this.instrument = instrument;
        this.algorithm = algorithm;
        this.logger = logger;
        this.feedEmitter = algorithm.createMDEmitter(algorithm.getId(), instrument);
        this.allowSelfTrading = settings.isAllowSelfTrading();
        this.internalPriority = settings.isInternalMatchPriority();
        this.orderBook = new NOROrderBook(instrument.getSymbol(), logger);

        updateSymbolMetaInfo(instrument.getInstrument());
    }

    /**
     * The algorithm's own id is returned unchanged. Any other id becomes "algorithmName-exchange",
     * cut to 10 characters and then encoded. For example, "NOR" with "CME" gives "NOR-CME", while
     * a 10-character name leaves no room for the exchange part.
     */
    @Alphanumeric
    private long getMDSourceId(@Alphanumeric long exchangeId) {
        if (exchangeId == algorithm.getId()) {
            return exchangeId;
        } else {
            buffer.clear()
                    .append(algorithm.getName())
                    .append('-')
                    .append(AlphanumericCodec.decode(exchangeId));
            if (buffer.length() > 10) {
                buffer.setLength(10);
            }

            return AlphanumericCodec.encode(buffer);
        }
    }

    /**
     * Publishes a snapshot on a new emitter before caching it, so the feed has a snapshot before
     * its first entry is recorded.
     */
    private L3FeedEmitter getOrCreateMDEmitter(@Alphanumeric long exchangeId) {
        L3FeedEmitter mdEmitter = feedEmitters.get(exchangeId, null);

        if (mdEmitter == null) {
            mdEmitter = algorithm.createExternalMDEmitter(getMDSourceId(exchangeId), instrument);
            mdEmitter.publishSnapshot();
            feedEmitters.put(exchangeId, mdEmitter);
        }

        return mdEmitter;
    }

    public String getSymbol() {
        return instrument.getSymbol();
    }

    /**
     * Republishes every destination feed first, then the matcher's own feed.
     */
    void publishSnapshot() {
        feedEmitters.forEach(snapshotPublisher);
        feedEmitter.publishSnapshot();
    }

    /**
     * Counts live children of resting parents on both sides. Market orders never rest in bids or
     * offers, so their children are not counted.
     */
    private int getActiveChildOrdersCount() {
        int count = 0;

        for (NOROrder restingOrder : bids) {
            count += restingOrder.getActiveChildren().size();
        }

        for (NOROrder restingOrder : offers) {
            count += restingOrder.getActiveChildren().size();
        }

        return count;
    }

    /**
     * Orders at stage NEW are acknowledged here, with a flag telling whether they will be queued.
     * Replaced orders coming from updateOrder are not NEW and skip this acknowledgement. An idle
     * matcher executes the order at once; a busy one appends it to the queue.
     */
    void addOrder(NOROrder order, Timer timer) {
        order.setInstrumentData(this);
        order.scheduleExpirationTimer(timer, algorithm);

        if (order.getExecutionStage() == NOROrder.ExecutionStage.NEW) {
            algorithm.acknowledgeOrder(order, processedOrder != null);
        }

        if (processedOrder == null) {
            assert orderQueue.isEmpty();
            executeNewOrder(order);
        } else {
            orderQueue.addLast(order);
        }
    }

    /**
     * Chooses the destination from the external best price on the order's own side and the current
     * live-child count, before any matching happens.
     */
    private void executeNewOrder(NOROrder order) {
        algorithm.initTargetDestination(order, orderBook.getBestPrice(order.getSide()), getActiveChildOrdersCount());

        if (order.isInternalOnly() && !order.getParameters().isInternalOnly()) {
            routedOrders.addLast(order);
        }

        executeOrder(order);
    }

    /**
     * The caller must have cleared all active children first. The order is removed from the queue,
     * routedOrders, its book side and the feed. When it was the worked order, the matcher is freed
     * and queued orders start. If the matcher is idle afterwards, routed orders are re-targeted.
     * When executeOrder calls this for a filled passive order, processedOrder is the aggressor, so
     * neither follow-up runs.
     */
    void removeOrder(NOROrder order) {
        assert !order.hasActiveChildren();

        order.cancelTimersIfNecessary();

        removeFromList(order, orderQueue);
        removeFromList(order, routedOrders);
        (order.getSide() == Side.BUY ? bids : offers).remove(order);

        // Remove from MD feed
        deleteFromMatcherFeed(order);

        if (processedOrder == order) {
            processedOrder = null;
            processOrderQueue();
        }

        if (processedOrder == null) {
            reviewOrderTargeting();
        }
    }

    /**
     * Takes the oldest queued order. It is acknowledged again, with false, only if it is still at
     * stage NEW.
     */
    private void executeNextInQueue() {
        if (!orderQueue.isEmpty()) {
            NOROrder nextOrder = orderQueue.getFirst();
            orderQueue.removeFirst();

            if (nextOrder.getExecutionStage() == NOROrder.ExecutionStage.NEW) {
                algorithm.acknowledgeOrder(nextOrder, false);
            }

            executeNewOrder(nextOrder);
        }
    }

    /**
     * Loops because an order can finish or rest synchronously and leave the matcher idle. The loop
     * stops once an order keeps processedOrder set while waiting for a pull, an IOC or a routed
     * market child.
     */
    void processOrderQueue() {
        while (processedOrder == null && !orderQueue.isEmpty()) {
            executeNextInQueue();
        }
    }

    /**
     * Compares by identity, removes only the first match and reports whether one was found.
     */
    private boolean removeFromList(NOROrder order, BufferedLinkedList<NOROrder> orders) {
        for (int key = orders.getFirstKey(); key >= 0; key = orders.next(key)) {
            if (order == orders.getElementByKey(key)) {
                orders.remove(key);
                return true;
            }
        }

        return false;
    }

    /**
     * Visits each order present at entry exactly once, using the count taken at the start, because
     * orders are re-appended while the loop runs. It stops early as soon as an order becomes the
     * worked order.
     */
    void reviewOrderTargeting() { // review all routed orders
        for (
                int orderCount = routedOrders.getCount(), i = 0;
                i < orderCount && processedOrder == null;
                i++
            ) {
            NOROrder order = routedOrders.getFirst();
            routedOrders.removeFirst();

            // Resting orders are re-targeted. One that is still internal-only goes back to the
            // tail; any other leaves the book and is executed again, which may route it.
            if (order.getExecutionStage() == NOROrder.ExecutionStage.RESTING) {
                algorithm.initTargetDestination(order, orderBook.getBestPrice(order.getSide()),
                        getActiveChildOrdersCount());

                if (order.isInternalOnly()) {
                    routedOrders.addLast(order);
                } else {
                    removeRestingOrder(order);
                    executeOrder(order);
                }
            } else if (order.getExecutionStage() != NOROrder.ExecutionStage.FINISHED) { // reschedule retry
                routedOrders.addLast(order);
            }
        }
    }

    /**
     * The order is taken out of every structure and off the feed before the check, so
     * checkSelfTrading does not find the order itself in the queue. If the check passes, the order
     * re-enters through addOrder as REPLACED.
     */
    void updateOrder(NOROrder order, Timer timer) {
        order.cancelTimersIfNecessary();

        removeFromList(order, orderQueue);
        removeFromList(order, routedOrders);
        (order.getSide() == Side.BUY ? bids : offers).remove(order);
        deleteFromMatcherFeed(order);

        if (checkSelfTrading(order)) {
            order.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
            algorithm.cancelParentOrder(order, "Self Trading Detected");
        } else {
            order.setExecutionStage(NOROrder.ExecutionStage.REPLACED);
            addOrder(order, timer);
        }
    }


    /**
     * Returns false when self-trading is allowed or the order has no trader. Otherwise it checks
     * the worked order, every queued order and the whole opposite book side, without stopping at
     * the first non-crossing price.
     */
    boolean checkSelfTrading(NOROrder order) {
        if (allowSelfTrading || order.getTrader() == null) {
            return false;
        }

        if (processedOrder != null && isSelfTrading(order, processedOrder)) {
            return true;
        }

        for (int key = orderQueue.getFirstKey(); key >= 0; key = orderQueue.next(key)) {
            if (isSelfTrading(order, orderQueue.getElementByKey(key))) {
                return true;
            }
        }

        for (NOROrder passive : getMatchingRestingOrders(order)) {
            if (isSelfTrading(order, passive)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A match needs opposite sides, the same trader and crossing prices; a passive market order
     * always counts as crossing.
     */
    private boolean isSelfTrading(NOROrder aggressor, NOROrder passive) {
        return aggressor.getSide() != passive.getSide() &&
                CharSequenceUtil.equals(aggressor.getTrader(), passive.getTrader()) &&
                (passive.isMarketOrder() || aggressor.isAcceptablePrice(passive.getLimitPrice()));
    }

    private MarketSide<NOROrder> getMatchingRestingOrders(NOROrder order) {
        return order.getSide() == Side.BUY ? offers : bids;
    }

    /**
     * Only RESTING limit orders may rest here; the book side and the feed are updated together.
     */
    private void addRestingOrder(NOROrder order) {
        assert order.getExecutionStage() == NOROrder.ExecutionStage.RESTING;
        assert !order.isMarketOrder();

        (order.getSide() == Side.BUY ? bids : offers).add(order);

        // Update MD feed
        insertIntoMatcherFeed(order);
    }


    /**
     * Counterpart of addRestingOrder, with the same preconditions.
     */
    private void removeRestingOrder(NOROrder order) {
        assert order.getExecutionStage() == NOROrder.ExecutionStage.RESTING;
        assert !order.isMarketOrder();

        (order.getSide() == Side.BUY ? bids : offers).remove(order);
        deleteFromMatcherFeed(order);
    }

    /**
     * Either the order is idle or it is the worked order being resumed, as from childCanceled or
     * orderPulled.
     */
    void executeOrder(NOROrder order) {
        assert processedOrder == null || processedOrder == order;

        // Internal-only orders never route, so they use a separate path.
        if (order.isInternalOnly()) {
            executeInternalOnly(order);
            return;
        }

        processedOrder = order;

        Iterator<NOROrder> restingOrders = getMatchingRestingOrders(order).iterator();
        while (restingOrders.hasNext()) {
            NOROrder bestOrder = restingOrders.next();
            if (!order.isAcceptablePrice(bestOrder.getLimitPrice())) {
                break;
            }

            // A direct trade is tried when internal priority is on, or when this is the retry
            // after an IOC child sent against this same resting order was cancelled. The resting
            // order must also be RESTING and not already being pulled for another aggressor.
            if ((internalPriority
                    || (order.getExecutionStage() == NOROrder.ExecutionStage.IOC_PENDING && order.getMatchingOrder() == bestOrder)
                )
                    && bestOrder.getExecutionStage() == NOROrder.ExecutionStage.RESTING && bestOrder.getPullInitiator() == null) {

                // The resting quantity is still working at a venue, so it is pulled first. The
                // aggressor waits as PULL_PENDING, and orderPulled resumes it.
                if (bestOrder.hasActiveChildren()) {
                    algorithm.submitPullRequest(bestOrder, order.getRemainingQuantity());
                    bestOrder.setPullInitiator(order);
                    order.setExecutionStage(NOROrder.ExecutionStage.PULL_PENDING);
                    return;
                } else {
                    // A routed resting order without children only logs a warning, and the trade
                    // still goes ahead.
                    if (!bestOrder.isInternalOnly()) {
                        logger.warn().append("Resting order has no active child: ").append(order.getWorkingOrderId()).commit();
                    }

                    // Trades the smaller quantity. For example, a need of 5 against 3 available
                    // trades 3, leaves 2 on the aggressor, and the loop goes on to the next
                    // resting order.
                    long requiredQuantity = processedOrder.getRemainingQuantity();
                    long availableQuantity = bestOrder.getAvailableQuantity();

                    assert Decimal64Utils.isPositive(requiredQuantity) && Decimal64Utils.isPositive(availableQuantity);

                    long tradeQuantity = Decimal64Utils.min(requiredQuantity, availableQuantity);
                    long tradePrice = bestOrder.getLimitPrice();

                    algorithm.sendTradeEventPair(bestOrder, processedOrder, tradeQuantity, tradePrice, feedEmitter);

                    // A filled passive order is removed through the iterator so that iteration
                    // stays valid. removeOrder then clears the queues and the feed.
                    if (bestOrder.isFinal()) {
                        bestOrder.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                        restingOrders.remove();
                        removeOrder(bestOrder);
                    } else {
                        updateMatcherFeed(bestOrder);
                    }

                    if (processedOrder.isFinal()) {
                        processedOrder.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                        processedOrder = null;
                        return;
                    }
                }
            } else {
                // Sends an IOC child at the resting order's price and records that order, so that
                // if the IOC is cancelled the retry can trade with it directly.
                if (algorithm.submitIOCChildOrder(order, bestOrder.getLimitPrice())) {
                    order.setMatchingOrder(bestOrder);
                    order.setExecutionStage(NOROrder.ExecutionStage.IOC_PENDING);
                    return;
                } else { // Insufficient size
                    order.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                    algorithm.cancelParentOrder(order, "Remaining quantity is too small");
                    processedOrder = null;
                    return;
                }
            }
        }

        // No acceptable resting order is left, so the remainder is routed. Limit orders rest and
        // free the matcher. Market orders stay as processedOrder and are never added to the book.
        if (algorithm.submitChildOrder(order)) {
            order.setExecutionStage(NOROrder.ExecutionStage.RESTING);
            if (!order.isMarketOrder()) {
                addRestingOrder(order);
                processedOrder = null;
            }
        } else { // Insufficient size
            processedOrder = null;
            order.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
            algorithm.cancelParentOrder(order, "Remaining quantity is too small");
        }
    }

    /**
     * Trades only internally. It does not check pull initiators or the internal-priority setting,
     * it skips resting orders that are not RESTING, and it never sends IOC children.
     */
    private void executeInternalOnly(NOROrder order) {
        processedOrder = order;

        Iterator<NOROrder> restingOrders = getMatchingRestingOrders(order).iterator();
        while (restingOrders.hasNext()) {
            NOROrder restingOrder = restingOrders.next();
            if (!order.isAcceptablePrice(restingOrder.getLimitPrice())) {
                break;
            }

            if (restingOrder.getExecutionStage() == NOROrder.ExecutionStage.RESTING) {
                if (restingOrder.hasActiveChildren()) {
                    algorithm.submitPullRequest(restingOrder, order.getRemainingQuantity());
                    restingOrder.setPullInitiator(order);
                    order.setExecutionStage(NOROrder.ExecutionStage.PULL_PENDING);
                    return;
                } else {
                    if (!restingOrder.isInternalOnly()) {
                        logger.warn().append("Resting order has no active child: ").append(order.getWorkingOrderId()).commit();
                    }

                    long requiredQuantity = processedOrder.getRemainingQuantity();
                    long availableQuantity = restingOrder.getAvailableQuantity();

                    assert Decimal64Utils.isPositive(requiredQuantity) && Decimal64Utils.isPositive(availableQuantity);

                    long tradeQuantity = Decimal64Utils.min(requiredQuantity, availableQuantity);
                    long tradePrice = restingOrder.getLimitPrice();

                    algorithm.sendTradeEventPair(restingOrder, processedOrder, tradeQuantity, tradePrice, feedEmitter);

                    if (restingOrder.isFinal()) {
                        restingOrder.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                        restingOrders.remove();
                        removeOrder(restingOrder);
                    } else {
                        updateMatcherFeed(restingOrder);
                    }

                    if (processedOrder.isFinal()) {
                        processedOrder.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                        processedOrder = null;
                        return;
                    }
                }
            }
        }

        // What is left either cancels, for IOC orders, or rests locally without a child order.
        // This is why internal-only resting orders have no children.
        processedOrder = null;

        if (order.isIOC()) {
            order.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
            algorithm.cancelParentOrder(order, "No more market");
        } else {
            order.setExecutionStage(NOROrder.ExecutionStage.RESTING);
            addRestingOrder(order);
        }
    }

    /**
     * Called after the IOC child comes back cancelled. Re-running executeOrder now passes the
     * IOC_PENDING test for the recorded resting order, and the queue is drained only if the
     * matcher ends up idle.
     */
    void childCanceled(NOROrder order) {
        assert order.getExecutionStage() == NOROrder.ExecutionStage.IOC_PENDING;
        assert order == processedOrder;

        executeOrder(order);
        processOrderQueue();
    }

    /**
     * The pull result is used only when the order that asked for it is still the worked order.
     * Otherwise the pulled order is restored to the market.
     */
    void orderPulled(NOROrder pulledOrder) {
        assert pulledOrder.getExecutionStage() == NOROrder.ExecutionStage.RESTING;
        assert !pulledOrder.isInternalOnly();

        boolean orphanedPulledOrder = pulledOrder.getPullInitiator() != processedOrder;

        pulledOrder.setPullInitiator(null);

        if (orphanedPulledOrder) {
            restorePulledOrder(pulledOrder);
        } else {
            MarketSide<NOROrder> restingOrders = getMatchingRestingOrders(processedOrder);
            NOROrder bestOrder = restingOrders.peek();

            if (bestOrder != pulledOrder) {
                logger.warn("Pulled order does not match best order");
            }

            long requiredQuantity = processedOrder.getRemainingQuantity();
            long availableQuantity = pulledOrder.getAvailableQuantity();

            assert Decimal64Utils.isPositive(requiredQuantity) && Decimal64Utils.isPositive(availableQuantity);

            long tradeQuantity = Decimal64Utils.min(requiredQuantity, availableQuantity);
            long tradePrice = pulledOrder.getLimitPrice();

            algorithm.sendTradeEventPair(pulledOrder, processedOrder, tradeQuantity, tradePrice, feedEmitter);

            // After the trade, the pulled order is removed when it is filled. It is removed and
            // cancelled when it has quantity left but no children. When children remain, only its
            // quote is refreshed.
            if (pulledOrder.isFinal()) {
                pulledOrder.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                removeOrder(pulledOrder);
            } else if (!pulledOrder.hasActiveChildren()) {
                logger.debug("Pulled order has remaining quantity after internal trade");
                pulledOrder.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                removeOrder(pulledOrder);
                algorithm.cancelParentOrder(pulledOrder, "Remaining quantity is too small");
            } else {
                if (Decimal64Utils.isPositive(pulledOrder.getAvailableQuantity())) {
                    logger.warn("Pulled order with child order has available quantity after trade");
                }
                updateMatcherFeed(pulledOrder);
            }

            // An aggressor with quantity left clears its matching target and resumes matching. A
            // filled aggressor goes through removeOrder, which frees the matcher and drains the
            // queue.
            if (processedOrder == null) {
                processOrderQueue();
            } else if (!processedOrder.isFinal()) {
                processedOrder.setMatchingOrder(null);
                executeOrder(processedOrder);
                processOrderQueue();
            } else {
                removeOrder(processedOrder);
            }
        }
    }

    /**
     * After an external fill, refreshes the parent's quote in the matcher feed and the child's
     * quote in its destination feed.
     */
    void orderTraded(NOROrder parent, NORChildOrder child) {
        updateMatcherFeed(parent);
        updateMatcherFeed(child);
    }

    /**
     * No aggressor takes the pulled quantity. With no children left, the whole remainder is routed
     * again, and the order is cancelled if that fails. Otherwise the first child is topped up by
     * the rounded difference. For example, a parent remainder of 10 and a child remainder of 7
     * adds 3, unless minOrderSize is above 3, in which case nothing is sent.
     */
    private void restorePulledOrder(NOROrder pulledOrder) {
        pulledOrder.setPullInitiator(null);

        if (!pulledOrder.hasActiveChildren()) {
            // No active child order left, reroute remaining quantity
            if (!algorithm.submitChildOrder(pulledOrder)) {
                pulledOrder.setExecutionStage(NOROrder.ExecutionStage.FINISHED);
                algorithm.cancelParentOrder(pulledOrder, "Remaining quantity is too small");
                removeOrder(pulledOrder);
            }
        } else {
            OutboundChildOrder childOrder = pulledOrder.getActiveChildren().get(0);

            long additionalQuantity = Decimal64Utils.subtract(pulledOrder.getRemainingQuantity(),
                    childOrder.getRemainingQuantity());
            additionalQuantity = roundOrderQuantity(additionalQuantity);

            if (Decimal64Utils.isPositive(additionalQuantity)) {
                algorithm.submitAdditionalQuantity(pulledOrder, additionalQuantity);
            }
        }
    }

    /**
     * Scans from the newest entry to the oldest and compares by identity.
     */
    boolean isInQueue(NOROrder order) {
        for (int key = orderQueue.getLastKey(); key >= 0; key = orderQueue.prev(key)) {
            if (orderQueue.getElementByKey(key) == order) {
                return true;
            }
        }

        return false;
    }

    boolean removeFromQueue(NOROrder order) {
        return removeFromList(order, orderQueue);
    }

    void onDeactivateOrder(NOROrder parent) {

    }

    /**
     * Only MarketMessageInfo messages reach the book; any other message is ignored.
     */
    @Override
    public void onMarketMessage(InstrumentMessage message) {
        if (message instanceof MarketMessageInfo) {
            orderBook.update((MarketMessageInfo) message);
        }
    }

    /**
     * The order is formatted only when info logging is enabled.
     */
    void onExpiredOrderTimerFired(NOROrder order) {
        if (logger.isInfoEnabled()) {
            logger.info().append("Order Expired and will be cancelled: ").append(order).commit();
        }

        algorithm.cancelExpiredOrder(order, "Order Expired");
    }

    /**
     * Keys other than the two sizing keys are ignored. A minOrderSize that cannot be parsed
     * becomes zero. orderSizePrecision goes through Integer.parseInt, which throws on non-integer
     * text.
     */
    private void updateSymbolMetaInfo(InstrumentUpdate instrumentUpdate) {
        if (instrumentUpdate != null && instrumentUpdate.hasAttributes()) {
            ObjectList<InstrumentAttribute> attributes = instrumentUpdate.getAttributes();

            for (int i = 0; i < attributes.size(); i++) {
                InstrumentAttribute attribute = attributes.get(i);

                if (attribute.hasKey() && attribute.hasValue()) {
                    if (CharSequenceUtil.equals("minOrderSize", attribute.getKey())) {
                        minOrderSize = Decimal64Utils.tryParse(attribute.getValue(), Decimal64Utils.ZERO);
                    } else if (CharSequenceUtil.equals("orderSizePrecision", attribute.getKey())) {
                        orderSizePrecision = Decimal64Utils.fromFixedPoint(1,
                                Integer.parseInt(attribute.getValue().toString()));
                    }
                }
            }

        }
    }

    /**
     * Rounds down to a multiple of the precision, clamps the result at zero, then zeroes it if it
     * is below the minimum. For example, with precision 0.01 and minimum 5, a quantity of 1.237
     * becomes 1.23 and then 0.
     */
    public @Decimal long roundOrderQuantity(@Decimal long quantity) {
        if (Decimal64Utils.isPositive(orderSizePrecision)) {
            quantity = Decimal64Utils.max(Decimal64Utils.ZERO,
                    Decimal64Utils.roundTowardsNegativeInfinity(quantity, orderSizePrecision));
        }

        if (Decimal64Utils.isPositive(minOrderSize) && Decimal64Utils.isLess(quantity, minOrderSize)) {
            quantity = Decimal64Utils.ZERO;
        }

        return quantity;
    }

    /**
     * Only limit orders are quoted. The size comes from the last child's remaining quantity and
     * the price from the last child's limit price.
     */
    private void insertIntoMatcherFeed(NOROrder order) {
        if (order.getOrderType() == OrderType.LIMIT) {
            order.setQuoteSize(order.getLastOrderRemainingQuantity());

            feedEmitter.recordEntryInsert(order.getSide(), order.getQuoteSize(), order.getLastOrder().getLimitPrice(),
                    order.assignCurrentQuoteId(++lastQuoteId));
            feedEmitter.flush();
        }
    }

    /**
     * Unquoted orders are skipped. A quoted market order is deleted. For a limit order, the stored
     * size is compared with the last child's remaining quantity. A stored zero leads to an insert
     * under a new id, a positive new size to an update, and a zero new size to a delete that
     * clears the id. For example, a stored 10 with 4 remaining updates the entry to 4.
     */
    private void updateMatcherFeed(NOROrder order) {
        if (order.getCurrentQuoteId() != 0) {
            OrderType orderType = order.getOrderType();

            assert orderType == OrderType.LIMIT || orderType == OrderType.MARKET : "order type";
            assert !Decimal64Utils.isNull(order.getQuoteSize()) : "quote size";

            if (orderType == OrderType.MARKET) {
                feedEmitter.recordEntryDelete(order.getSide(), order.getQuoteSize(), order.getLimitPrice(),
                        order.getCurrentQuoteId());
                order.assignCurrentQuoteId(0);
            } else {
                long newQuoteSize = order.getLastOrderRemainingQuantity();

                if (Decimal64Utils.isNotEqual(order.getQuoteSize(), newQuoteSize)) {
                    if (Decimal64Utils.isZero(order.getQuoteSize())) {
                        feedEmitter.recordEntryInsert(order.getSide(), newQuoteSize, order.getLimitPrice(),
                                order.assignCurrentQuoteId(++lastQuoteId));
                    } else if (Decimal64Utils.isPositive(newQuoteSize)) {
                        feedEmitter.recordEntryUpdate(order.getSide(), newQuoteSize, order.getLimitPrice(),
                                order.getCurrentQuoteId());
                    } else {
                        feedEmitter.recordEntryDelete(order.getSide(), order.getQuoteSize(), order.getLimitPrice(),
                                order.getCurrentQuoteId());
                        order.assignCurrentQuoteId(0);
                    }
                    order.setQuoteSize(newQuoteSize);
                }
            }

            feedEmitter.flush();
        }
    }

    /**
     * Resets the size and id so that later updates skip this order.
     */
    private void deleteFromMatcherFeed(NOROrder order) {
        if (order.getCurrentQuoteId() != 0) {
            feedEmitter.recordEntryDelete(order.getSide(), order.getQuoteSize(), order.getLastOrder().getLimitPrice(),
                    order.getCurrentQuoteId());

            order.setQuoteSize(Decimal64Utils.ZERO);
            order.assignCurrentQuoteId(0);

            feedEmitter.flush();
        }
    }

    /**
     * Quotes only limit children that have a destination other than Long.MIN_VALUE, on that
     * destination's feed. The shared counter keeps ids distinct across all of this matcher's
     * feeds.
     */
    void insertIntoMatcherFeed(NORChildOrder order) {
        if (order.getOrderType() == OrderType.LIMIT && order.getDestinationId() != Long.MIN_VALUE) {
            L3FeedEmitter feedEmitter = getOrCreateMDEmitter(order.getDestinationId());

            order.setQuoteSize(order.getRemainingQuantity());

            feedEmitter.recordEntryInsert(order.getSide(), order.getQuoteSize(), order.getLastOrder().getLimitPrice(),
                    order.assignCurrentQuoteId(++lastQuoteId));
            feedEmitter.flush();
        }
    }

    /**
     * Works like the parent update, but on the destination feed, using the child's own remaining
     * quantity, and it flushes only when the size changed.
     */
    void updateMatcherFeed(NORChildOrder order) {
        if (order.getCurrentQuoteId() != 0) {
            assert order.getOrderType() == OrderType.LIMIT;
            assert !Decimal64Utils.isNull(order.getQuoteSize()) : "quote size";

            L3FeedEmitter feedEmitter = getOrCreateMDEmitter(order.getDestinationId());
            long newQuoteSize = order.getRemainingQuantity();

            if (Decimal64Utils.isNotEqual(order.getQuoteSize(), newQuoteSize)) {
                if (Decimal64Utils.isZero(order.getQuoteSize())) {
                    feedEmitter.recordEntryInsert(order.getSide(), newQuoteSize, order.getLastOrder().getLimitPrice(),
                            order.assignCurrentQuoteId(++lastQuoteId));
                } else if (Decimal64Utils.isPositive(newQuoteSize)) {
                    feedEmitter.recordEntryUpdate(order.getSide(), newQuoteSize, order.getLastOrder().getLimitPrice(),
                            order.getCurrentQuoteId());
                } else {
                    feedEmitter.recordEntryDelete(order.getSide(), order.getQuoteSize(), order.getLastOrder().getLimitPrice(),
                            order.getCurrentQuoteId());
                    order.assignCurrentQuoteId(0);
                }
                order.setQuoteSize(newQuoteSize);
                feedEmitter.flush();
            }
        }
    }

    /**
     * Clears the child's size and id after the delete, so later updates skip it.
     */
    void deleteFromMatcherFeed(NORChildOrder order) {
        if (order.getCurrentQuoteId() != 0) {
            L3FeedEmitter feedEmitter = getOrCreateMDEmitter(order.getDestinationId());

            feedEmitter.recordEntryDelete(order.getSide(), order.getQuoteSize(), order.getLastOrder().getLimitPrice(),
                    order.getCurrentQuoteId());

            order.setQuoteSize(Decimal64Utils.ZERO);
            order.assignCurrentQuoteId(0);

            feedEmitter.flush();
        }
    }
}
