/*
 * Matches parent orders for one symbol against two sources of liquidity: an external consolidated
 * order book, filled by sending child orders through the algorithm, and resting internal orders on
 * the opposite side, filled by internal trade events. Each market message updates the book and
 * then runs a matching pass over all orders in effective-timestamp order. Stop orders are checked
 * for triggering before they are matched. Resting internal limit orders are mirrored to an L3 feed
 * as insert, update and delete entries keyed by a locally issued quote id. All order walks share
 * one reusable iterator, and updateOrder relies on removeOrder running before addOrder.
 */
package lansaren.ember.algorithm.pack.xor;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.CancelType;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.OrderEventHandler;
import lansaren.ember.service.algorithm.ChildOrder;
import lansaren.ember.service.algorithm.md.AbstractInstrumentDataEx;
import lansaren.ember.service.algorithm.md.PerExchangeAlgoInstrumentData;
import lansaren.ember.algorithm.util.L3FeedEmitter;
import lansaren.ember.util.CharSequenceSequence;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.universal.PackageType;

import java.time.LocalTime;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import rtmath.containers.BufferedLinkedList;

public final class XORMatcher extends AbstractInstrumentDataEx<PerExchangeAlgoInstrumentData> {

    private final XORAlgorithm                          algorithm;
    private final Counter                               buyOrdersCount;
    private final Counter                               sellOrdersCount;
    private final XORSettings settings;
    private final CharSequenceSequence tradeIdGenerator;
    /**
     * Reused for every internal trade id; it is cleared and rebuilt inside each
     * matchInternalOrders call before being passed to both emitters.
     */
    private final AsciiStringBuilder fullTradeIdBuffer = new AsciiStringBuilder(64);

    private final EventEmitter eventEmitter;
    private final L3FeedEmitter feedEmitter;

    private final Log logger;

    /**
     * Parent orders sorted by effective timestamp, oldest first; addToList keeps this order and
     * each matching pass walks it front to back.
     */
    private final BufferedLinkedList<XOROrder> orders;
    private final ReusableLinkedListIterator<XOROrder> ordersIterator;

    /**
     * Resting internal limit orders per side: bids for buy orders and offers for sell orders, each
     * ordered by its comparator. IOC orders never rest here.
     */
    private final MarketSide                            offers, bids;

    private final XOROrderBook orderBook;

    private final BufferedLinkedList<OrderBookQuote> sortedQuotes = new BufferedLinkedList<OrderBookQuote>();

    /**
     * Scratch text for stringOf, so a returned builder stays valid only until the next stringOf
     * call.
     */
    private final AsciiStringBuilder                    buffer = new AsciiStringBuilder(128);

    /**
     * Last feed quote id issued; ids are pre-incremented, so the first is 1 and 0 can mean "no
     * feed entry" on an order.
     */
    private long                                        lastQuoteId = 0;
    /**
     * Reused by getMarketClosingTime, which overwrites its fields on every call.
     */
    private final Calendar                              calendar;

    public XORMatcher(@Alphanumeric long sourceId, CharSequence symbol, InstrumentType instrumentType, EpochClock clock,
                      XORAlgorithm algorithm, OrderEventHandler systemEventHandler, L3FeedEmitter feedEmitter, XORSettings settings,
                      CounterFactory counterFactory, CharSequenceSequence tradeIdGenerator, Log logger)
    {

        super(symbol, instrumentType);

        assert algorithm != null;

        this.algorithm = algorithm;

        this.settings = settings;

        this.eventEmitter = new EventEmitter(sourceId, this.getSymbol(), algorithm, systemEventHandler, clock);

        this.feedEmitter = feedEmitter;
        this.logger = logger;
        this.tradeIdGenerator = tradeIdGenerator;

        // The time zone from settings decides which local day and hour getMarketClosingTime
        // resolves against.
        this.calendar = java.util.Calendar.getInstance(TimeZone.getTimeZone(settings.getTimeZone()));

        // The list is sized to 1.5 times the expected order count, and each side's market gets
        // half of that; for 100 expected orders, the list starts at 150 and each side at 75.
        int initialCapacity = (int) (settings.getApproxNumberOfOrdersPerSymbol() * 1.5);

        this.orders = new BufferedLinkedList<XOROrder>(initialCapacity);
        this.ordersIterator = new ReusableLinkedListIterator<XOROrder>(orders);

        this.offers = new MarketSide(initialCapacity / 2, SellLimitPriceComparator.INSTANCE);
        this.bids = new MarketSide(initialCapacity / 2, BuyLimitPriceComparator.INSTANCE);

        this.orderBook = new XOROrderBook(this.getSymbol(), OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT, logger);

        // Named by symbol and refreshed by publishCounters from the current sizes of the bid and
        // offer markets.
        buyOrdersCount = counterFactory.newCounter(symbol + ".#Bids");
        sellOrdersCount = counterFactory.newCounter(symbol + ".#Asks");
    }

    @Override
    protected PerExchangeAlgoInstrumentData createPerExchangeInstrument(long exchangeId) {
        return new PerExchangeAlgoInstrumentData(exchangeId);
    }

    /**
     * Only MarketMessageInfo messages reach the book, and each of them triggers a full matching
     * pass; other messages are ignored.
     */
    public void onMarketMessage(InstrumentMessage m) {
        if (m instanceof MarketMessageInfo) {
            orderBook.update((MarketMessageInfo) m);
            matchOrders();
        }
    }

    /**
     * During down time no stop is checked and nothing is matched; onModeChange runs this again
     * when down time ends.
     */
    public void matchOrders() {
        if (algorithm.isDownTime()) {
            return;
        }

        // The same iterator field is reset by cancelChildOrders and cancelAll, so neither may run
        // inside this loop. Stop conditions are checked before the
        // matching test, so a stop triggered here can match in the same pass. IOC orders are never
        // matched from this loop.
        ordersIterator.reset();
        while (ordersIterator.hasNext()) {
            XOROrder order = ordersIterator.next();
            checkStopCondition(order);
            if (order.isAvailableForMatching() && !order.isIOC())
                match(order);
        }
    }

    /**
     * Entering down time withdraws working child orders but leaves the parent orders listed;
     * leaving it resumes matching straight away.
     */
    void onModeChange(boolean downTime) {
        if (downTime) {
            cancelChildOrders();
        } else {
            matchOrders();
        }
    }

    /**
     * A failure to cancel one order's children is logged and the loop moves on to the remaining
     * orders.
     */
    private void cancelChildOrders() {
        ordersIterator.reset();
        while (ordersIterator.hasNext()) {
            XOROrder order = ordersIterator.next();
            if (order.hasActiveChildren()) {
                try {
                    algorithm.cancelChildren(order, "Switching to maintenance mode");
                } catch (Exception ex) {
                    logger.warn("Failed to cancel %s child orders: %s")
                            .with(order.getOrderId()).with(ex);
                }
            }
        }
    }

    /**
     * Order of steps: list insertion, then instrument binding, then the market and feed for
     * resting limits, then the expiration timer. The stop check comes last, so a stop already
     * triggered by the current book is restated and put on the market at once.
     */
    void addOrder(XOROrder order) {
        addToList(order);
        order.setInstrumentData(this);
        addToMarket(order);
        order.scheduleExpirationTimer(algorithm.getAlgoTimer(), settings.getOrderExpirationTimeout());
        checkStopCondition(order);
    }

    /**
     * Only non-IOC limit orders rest on a side's market and get a feed entry; IOC orders are
     * matched only as aggressors outside matchOrders.
     */
    private void addToMarket(XOROrder order) {
        if (order.isLimitOrder() && !order.isIOC()) {
            getMarket(order.getSide()).add(order);
            insertIntoMatcherFeed(order);
        }
    }

    /**
     * Timer cancellation pairs with scheduleExpirationTimer in addOrder. Market and feed removal
     * is skipped for IOC and stop orders, but the order always leaves the time-ordered list.
     */
    void removeOrder(XOROrder order) {
        order.cancelTimersIfNecessary();

        if (!order.isIOC() && !order.isStopOrder()) {
            getMarket(order.getSide()).remove(order);
            deleteFromMatcherFeed(order);
        }

        removeFromList(order);
    }

    /**
     * Re-adding re-sorts the order by its current effective timestamp and gives it a fresh feed
     * quote id and expiration timer. It also re-runs the stop check.
     */
    void updateOrder(XOROrder order) {
        removeOrder(order);
        addOrder(order);
    }

    /**
     * Scans from the tail for the last order with a timestamp at or before the new one, so equal
     * timestamps keep arrival order. With timestamps 10, 20, 30, a new order at 20 lands after the
     * existing 20; one at 5 finds nothing and is added first, as it is on an empty list.
     */
    private void addToList(XOROrder order) {
        long timestamp = order.getEffectiveTimestamp();
        for (int key = orders.getLastKey(); key >= 0; key = orders.prev(key)) {
            XOROrder e = orders.getElementByKey(key);
            if (e.getEffectiveTimestamp() <= timestamp) {
                orders.addAfter(key, order);
                return;
            }
        }

        orders.addFirst(order);
    }

    /**
     * Matches by identity, not equality; returns false if the order is not listed, and removeOrder
     * ignores that result.
     */
    private boolean removeFromList(XOROrder order) {
        for (int key = orders.getLastKey(); key >= 0; key = orders.prev(key)) {
            XOROrder e = orders.getElementByKey(key);
            if (e == order) {
                orders.remove(key);
                return true;
            }
        }

        return false;
    }

    /**
     * checkIfFinished runs while the parent is still listed and resting, before removeOrder takes
     * it out.
     */
    void onDeactivateOrder(XOROrder parent) {
        algorithm.checkIfFinished(parent);

        removeOrder(parent);
    }

    /**
     * These three hooks are the only way child order activity reaches the book in this class, and
     * the book reports available quote quantity through getAvailableQuantity.
     */
    void onChildOrderAdded(XORChildOrder childOrder) {
        orderBook.reserveQuote(childOrder);
    }

    void onChildOrderRemoved(XORChildOrder childOrder) {
        orderBook.unreserveQuote(childOrder);
    }

    void onOrderRejected(XORChildOrder childOrder) {
        orderBook.excludeQuote(childOrder);
    }

    /**
     * Advances the caller's iterator past unavailable or empty orders, returning null once it is
     * exhausted. Because the same iterator is kept across calls, each passive order is visited at
     * most once per match.
     */
    private XOROrder getNextInternalOrder(Iterator<XOROrder> internalOrders) {
        while (internalOrders.hasNext()) {
            XOROrder order = internalOrders.next();
            if (order.isAvailableForMatching() &&
                    Decimal64Utils.isPositive(order.getAvailableQuantity()))
                return order;
        }

        return null;
    }

    private AsciiStringBuilder stringOf(XOROrder order) {
        buffer.clear();
        order.appendTo(buffer);
        return buffer;
    }

    boolean isValidStopPrice(Side side, @Decimal long stopPrice) {
        return orderBook.isValidStopPrice(side, stopPrice);
    }

    /**
     * Non-stop orders return at once. A triggered stop is marked, restated to the client and, if
     * it is a non-IOC limit, put on its side's market and feed.
     */
    void checkStopCondition(XOROrder order) {
        if (!order.isStopOrder())
            return;

        if (orderBook.isStopCondition(order.getSide(), order.getStopPrice())) {
            order.setStopTriggered();

            eventEmitter.sendRestateEvent(order);

            addToMarket(order);
        }
    }

    void onTradeEvent(XOROrder order) {

    }

    /**
     * Merges two price-ordered sources for the side opposite the order: external book levels and
     * resting internal orders. Each step takes whichever source isBetterPrice favours, or the only
     * one left. The loop stops when both are exhausted, when the available quantity is no longer
     * positive, or when a step reports no price match. Available quantity is re-read after each
     * step because child submissions and trades change it.
     */
    void match(XOROrder order) {
        long availableQuantity = order.getAvailableQuantity();
        if (logger.isDebugEnabled()) {
            logger
                    .debug()
                    .append("Matching Order ").append(stringOf(order))
                    .append(" with available quantity=").appendDecimal64(availableQuantity)
                    .commit();
        }

        if (!Decimal64Utils.isPositive(availableQuantity))
            return;

        OrderBookList<OrderBookLevel> quoteLevels = orderBook.getAllLevels(oppositeQuoteSide(order.getSide()));

        int levelIndex = 0;
        // get quote levels one by one
        OrderBookLevel quoteLevel = quoteLevels.size() > levelIndex ? quoteLevels.getObjectAt(levelIndex++) : null;

        // get internal orders

        Iterator<XOROrder> internalOrders = getMarket(oppositeSide(order.getSide())).iterator();
        XOROrder internalOrder = getNextInternalOrder(internalOrders);

        // With no liquidity on either side, an order that has no aggressor status yet is marked
        // passive.
        if (quoteLevel == null && internalOrder == null) {
            if (!order.hasAggressorStatus())
                order.setAggressor(false);
            logger.debug("No external or internal market");
            return;
        }

        long executedQuantityBefore = order.getTotalExecutedQuantity();
        while ((quoteLevel != null || internalOrder != null) &&
                Decimal64Utils.isPositive(availableQuantity)) {

            if (quoteLevel != null &&
                    (internalOrder == null || order.isBetterPrice(quoteLevel.getPrice(), internalOrder.getLimitPrice()))) {
                if (!sendExternalWave(order, quoteLevel))
                    break;
                quoteLevel = quoteLevels.size() > levelIndex ?
                        quoteLevels.getObjectAt(levelIndex++) : null;
            } else {
                if (!matchInternalOrders(order, internalOrder))
                    break;
                internalOrder = getNextInternalOrder(internalOrders);
            }

            availableQuantity = order.getAvailableQuantity();
        }

        // The passive orders' feed entries were refreshed during the loop; this refreshes the
        // aggressor's own entry, and the flush then publishes every pending feed entry together.
        updateMatcherFeed(order);
        feedEmitter.flush();

        // Aggressor status is decided once: true if this pass left working children or raised the
        // executed quantity, for example from 0 to 3.
        if (!order.hasAggressorStatus())
            order.setAggressor(order.hasActiveChildren() || Decimal64Utils.isGreater(order.getTotalExecutedQuantity(), executedQuantityBefore));
    }

    /**
     * Walks opposite levels best first and stops at the first level the order's limit does not
     * improve on. The result is true as soon as a quote there has available quantity and the
     * order's remaining quantity rounds to a positive size for that quote's exchange.
     */
    private boolean isMarketable(XOROrder order) {
        assert (order.isLimitOrder());

        long price = order.getLimitPrice();
        long quantity = order.getAvailableQuantity();
        OrderBookList<OrderBookLevel> priceLevels = orderBook.getAllLevels(oppositeQuoteSide(order.getSide()));
        for (int i = 0, cnt = priceLevels.size(); i < cnt; i++) {
            OrderBookLevel priceLevel = priceLevels.getObjectAt(i);

            if (!order.isBetterPrice(priceLevel.getPrice(), price))
                return false;

            BufferedLinkedList<OrderBookQuote> quotes = priceLevel.getQuotes();
            for (int key = quotes.getFirstKey(); key >= 0; key = quotes.next(key)) {
                OrderBookQuote quote = quotes.getElementByKey(key);
                if (Decimal64Utils.isPositive(orderBook.getAvailableQuantity(quote)) &&
                        Decimal64Utils.isPositive(roundAndCheckOrderQuantity(quantity, quote.getExchangeId())))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returning false stops the match loop, which happens on a price mismatch or on a self trade,
     * where the aggressor is also cancelled. Returning true lets the loop continue, both after a
     * trade and after skipping a passive order that can still reach the external book. The trade
     * takes place at the passive order's limit price.
     */
    private boolean matchInternalOrders(XOROrder aggressor, XOROrder passive) {
        long tradePrice = passive.getLimitPrice();
        if (!aggressor.isAcceptablePrice(tradePrice)) {
            if (logger.isDebugEnabled())
                logger
                        .debug()
                        .append("No price match with: ").append(stringOf(passive))
                        .commit();
            return false;
        }

        if (!settings.isAllowSelfTrading() &&
                CharSequenceUtil.equals(aggressor.getTrader(), passive.getTrader())
                ) {
            logger
                    .warn()
                    .append("Self trading detected while matching ").append(aggressor)
                    .append(" and ").append(passive)
                    .commit();
            // cancel the aggressor order
            algorithm.cancelAlgoOrder(aggressor, "Self Trading Attempt");
            return false;
        }

        // A passive order that could itself trade with external quotes is left for that, and the
        // aggressor moves to the next internal order.
        if (isMarketable(passive)) {
            if (logger.isDebugEnabled())
                logger.debug().append("Skipping marketable order ").append(passive.getOrderId()).commit();

            return true;
        }

        // The quantity is the smaller of the two available amounts; for example, aggressor 10 and
        // passive 4 give a trade of 4.
        long tradeQuantity = Decimal64Utils.min(aggressor.getAvailableQuantity(), passive.getAvailableQuantity());
        assert (Decimal64Utils.isPositive(tradeQuantity)) : "Zero trade quantity";

        if (logger.isDebugEnabled()) {
            logger
                    .debug()
                    .append("Trading ").appendDecimal64(tradeQuantity)
                    .append(" @ ").appendDecimal64(tradePrice)
                    .append(" with internal order ").append(stringOf(passive))
                    .commit();
        }

        // The trade id is the algorithm id in alphanumeric form, a colon, then the next value from
        // the shared generator.
        fullTradeIdBuffer.clear().appendAlphanumeric(algorithm.getId()).append(':').append(tradeIdGenerator.next());

        eventEmitter.sendTradeEventPair(passive, aggressor, tradeQuantity, tradePrice, fullTradeIdBuffer);

        feedEmitter.recordTrade(
                aggressor.getSide(),
                tradeQuantity,
                tradePrice,
                fullTradeIdBuffer,
                aggressor.getOrderId(),
                passive.getOrderId()
        );

        logger
                .info()
                .append('[').append(aggressor.getOrderId()).append("] Internal Trade With #").append(passive.getOrderId()).append(" for ")
                .appendDecimal64(tradeQuantity).append(" @ ").appendDecimal64(tradePrice)
                .commit();

        // Only the passive order's feed entry is refreshed here; the aggressor's is refreshed once
        // at the end of match.
        updateMatcherFeed(passive);

        return true;
    }

    // return whether match was possible or not
    private boolean sendExternalWave(XOROrder aggressor, OrderBookLevel quoteLevel) {
        long tradePrice = quoteLevel.getPrice();
        if (!aggressor.isAcceptablePrice(tradePrice)) {
            if (logger.isDebugEnabled())
                logger
                        .debug()
                        .append("No match with the quotes price: ").appendDecimal64(tradePrice)
                        .commit();
            return false;
        }

        // A local running remainder across this level's quotes; the order's own available quantity
        // is re-read by match only after the wave. For example, taker 10 against quotes with 4 and
        // 8 available sends children of 4 and then 6, returning once the remainder hits 0.
        long takerQuantity = aggressor.getAvailableQuantity();
        BufferedLinkedList<OrderBookQuote> quotes = quoteLevel.getQuotes();
        for (int key = quotes.getFirstKey(); key >= 0; key = quotes.next(key)) {
            OrderBookQuote quote = quotes.getElementByKey(key);

            long exchangeId = quote.getExchangeId();

            if (!algorithm.isExchangeConnected(exchangeId)) {
                if (logger.isDebugEnabled())
                    logger
                            .debug()
                            .append("Skipping quote ").appendDecimal64(quote.getSize())
                            .append(" from disconnected exchange: ").appendAlphanumeric(exchangeId)
                            .commit();

                continue;
            }

            // roundAndCheckOrderQuantity adapts a size to the quote's exchange, and a non-positive
            // result means the remainder is too small to send there.
            long tradeQuantity = roundAndCheckOrderQuantity(takerQuantity, exchangeId);
            if (!Decimal64Utils.isPositive(tradeQuantity)) {
                if (logger.isDebugEnabled())
                    logger
                            .debug()
                            .append("Skipping quote because remaining quantity ").appendDecimal64(takerQuantity)
                            .append(" is too small for exchange: ").appendAlphanumeric(exchangeId)
                            .commit();

                continue;
            }

            // The book's available quantity, not the raw quote size, caps the child order, and it
            // is rounded to the exchange in the same way.
            long availableQuantity = roundAndCheckOrderQuantity(orderBook.getAvailableQuantity(quote), exchangeId);
            if (!Decimal64Utils.isPositive(availableQuantity)) {
                if (logger.isDebugEnabled())
                    logger
                            .debug()
                            .append("Skipping quote ").appendDecimal64(quote.getSize())
                            .append(" that has no liquidity available from exchange: ").appendAlphanumeric(exchangeId)
                            .commit();

                continue;
            }

            tradeQuantity = Decimal64Utils.min(tradeQuantity, availableQuantity);

            CharSequence quoteId = orderBook.getQuoteId(quote);
            algorithm.submitChildOrder(aggressor, quote.getExchangeId(), quoteId, quote.getPrice(), tradeQuantity);

            takerQuantity = Decimal64Utils.subtract(takerQuantity, tradeQuantity);
            if (!Decimal64Utils.isPositive(takerQuantity))
                return true;
        }
        return true;
    }

    @Decimal
    public long getBalanceQuantity(@Alphanumeric long currency, @Alphanumeric long exchangeId, CharSequence account) {
        long activeQuantity = Decimal64Utils.ZERO;
        // Its own walk of the list: it runs inside matchOrders, which holds ordersIterator.
        for (int key = orders.getFirstKey(); key >= 0; key = orders.next(key)) {
            XOROrder order = orders.getElementByKey(key);

            if (!order.hasActiveChildren())
                continue;

            if (order.getBalanceCurrency() != currency)
                continue;

            for (ChildOrder child : order.getActiveChildren()) {
                if (!(child.getExchangeId() == exchangeId &&
                        (account == null || CharSequenceUtil.equals(account, child.getAccount()))))
                    continue;

                long remainingQuantity = child.getRemainingQuantity();

                if (currency != order.getInstrumentData().getBaseCurrency()) {
                    long orderPrice = child.getWorkingOrder().getLimitPrice();
                    if (!Decimal64Utils.isPositive(orderPrice)) {
                        logger
                                .warn()
                                .append("Child Order ").append(child.getOrderId())
                                .append(" has no limit price")
                                .commit();

                        continue;
                    }

                    remainingQuantity = Decimal64Utils.multiply(remainingQuantity, orderPrice);
                }

                activeQuantity = Decimal64Utils.add(activeQuantity, remainingQuantity);
            }
        }

        return activeQuantity;
    }

    private BufferedLinkedList<OrderBookQuote> getSortedQuotes(BufferedLinkedList<OrderBookQuote> quotes) {
        this.sortedQuotes.clear();

        for (int k = quotes.getFirstKey(); k >= 0; k = quotes.next(k)) {
            insertQuote(this.sortedQuotes, quotes.getElementByKey(k));
        }

        return this.sortedQuotes;
    }

    private static void insertQuote(BufferedLinkedList<OrderBookQuote> quotes, OrderBookQuote newQuote) {
        long newQuoteSize = newQuote.getSize();
        for (int key = quotes.getFirstKey(); key >= 0; key = quotes.next(key)) {
            OrderBookQuote quote = quotes.getElementByKey(key);
            int result = Decimal64Utils.compareTo(newQuoteSize, quote.getSize());
            if (result > 0 || result == 0 && newQuote.getTime() < quote.getTime()) {
                quotes.addBefore(key, newQuote);
                return;
            }
        }

        quotes.addLast(newQuote);
    }

    private boolean isValid(OrderReplaceRequest request, XOROrder order) {
        if (request.hasSide() && request.getSide() != order.getSide()) {
            eventEmitter.sendReplaceRejectEvent(request, "Side cannot be changed", 7);
            return false;
        }

        if (Decimal64Utils.isLess(request.getQuantity(), order.getTotalExecutedQuantity())) {
            eventEmitter.sendReplaceRejectEvent(request, "Quantity is less than already filled amount", 1);
            return false;
        }

        return true;
    }

    /**
     * Each order gets an unsolicited cancel event, and the feed is flushed whenever 256 or more
     * entries are pending; entries left below that are not flushed here.
     */
    void cancelAll(CancelType cancelType) {
        int maxCancelEventsPerBatch = 256;

        ordersIterator.reset();
        while (ordersIterator.hasNext()) {
            XOROrder order = ordersIterator.next();

            eventEmitter.sendUnsolicitedCancelEvent(order, "Market is closed", cancelType);

            if (feedEmitter.getNumberOfEntries() >= maxCancelEventsPerBatch)
                feedEmitter.flush();
        }
    }

    void onExpiredOrderTimerFired(XOROrder order) {
        if (logger.isInfoEnabled())
            logger.info().append("Order Expired and will be cancelled: ").append(order).commit();

        algorithm.cancelAlgoOrder(order, "Order Expired");
    }

    /**
     * Returns the next closing time strictly after the timestamp in the configured zone. With a
     * 17:00:00 close, a timestamp at 16:00 gives 17:00 the same day, while one at 17:00:00.000 or
     * 18:00 gives 17:00 the next day.
     */
    long getMarketClosingTime(long timestamp) {
        LocalTime marketClosingTime = settings.getMarketClosingTime();
        calendar.setTimeInMillis(timestamp);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, marketClosingTime.getHour());
        calendar.set(java.util.Calendar.MINUTE, marketClosingTime.getMinute());
        calendar.set(java.util.Calendar.SECOND, marketClosingTime.getSecond());
        calendar.set(java.util.Calendar.MILLISECOND, 0);

        if (calendar.getTimeInMillis() <= timestamp)
            calendar.add(java.util.Calendar.DATE, 1);

        return calendar.getTimeInMillis();
    }

    /**
     * Only LIMIT type orders are inserted; the quote size recorded on the order is what later
     * updates and deletes compare against. The flush publishes the insert immediately.
     */
    private void insertIntoMatcherFeed(XOROrder order) {
        if (order.getOrderType() == OrderType.LIMIT) {
            order.setQuoteSize(order.getLastOrderRemainingQuantity());
            feedEmitter.recordEntryInsert(
                    order.getSide(),
                    order.getQuoteSize(),
                    order.getLastOrder().getLimitPrice(),
                    order.assignCurrentQuoteId(++lastQuoteId));
            feedEmitter.flush();
        }
    }

    /**
     * A current quote id of 0 means the order has no feed entry, so nothing is recorded. MARKET
     * type entries are always deleted. For a limit order, nothing is sent if the size is
     * unchanged. Otherwise a previous size of 0 inserts under a new id, a positive new size
     * updates the entry (10 to 4, say), and a size of 0 deletes it and clears the id. The stored
     * size is then set to the new value.
     */
    private void updateMatcherFeed(XOROrder order) {
        if (order.getCurrentQuoteId() != 0) {
            OrderType orderType = order.getOrderType();

            assert (orderType == OrderType.LIMIT || orderType == OrderType.MARKET) : "order type";
            assert (!Decimal64Utils.isNull(order.getQuoteSize())) : "quote size";

            if (orderType == OrderType.MARKET) {
                feedEmitter.recordEntryDelete(
                        order.getSide(),
                        order.getQuoteSize(),
                        order.getLimitPrice(),
                        order.getCurrentQuoteId()
                );
                order.assignCurrentQuoteId(0);
            } else {
                long newQuoteSize = order.getAvailableQuantity();
                if (Decimal64Utils.isNotEqual(order.getQuoteSize(), newQuoteSize)) {
                    if (Decimal64Utils.isZero(order.getQuoteSize()))
                        feedEmitter.recordEntryInsert(
                                order.getSide(),
                                newQuoteSize,
                                order.getLimitPrice(),
                                order.assignCurrentQuoteId(++lastQuoteId));
                    else if (Decimal64Utils.isPositive(newQuoteSize))
                        feedEmitter.recordEntryUpdate(
                                order.getSide(),
                                newQuoteSize,
                                order.getLimitPrice(),
                                order.getCurrentQuoteId());
                    else {
                        feedEmitter.recordEntryDelete(
                                order.getSide(),
                                order.getQuoteSize(),
                                order.getLimitPrice(),
                                order.getCurrentQuoteId());
                        order.assignCurrentQuoteId(0);
                    }

                    order.setQuoteSize(newQuoteSize);
                }
            }
        }
    }

    /**
     * Deletes with the last order's limit price, the same price insertIntoMatcherFeed used, and
     * clears both size and id so later feed updates for this order do nothing.
     */
    private void deleteFromMatcherFeed(XOROrder order) {
        if (order.getCurrentQuoteId() != 0) {
            feedEmitter.recordEntryDelete(
                    order.getSide(),
                    order.getQuoteSize(),
                    order.getLastOrder().getLimitPrice(),
                    order.getCurrentQuoteId());
            order.setQuoteSize(Decimal64Utils.ZERO);
            order.assignCurrentQuoteId(0);

            feedEmitter.flush();
        }
    }

    //--------------------
    //  Publishing
    //--------------------

    void publishSnapshot(PackageType packageType) {
        publishCounters();
    }

    private void publishCounters() {
        buyOrdersCount.setOrdered(bids.size());
        sellOrdersCount.setOrdered(offers.size());
    }

    /**
     * Logs the best quote on the side this parent would trade against, or a line saying there are
     * no external quotes on that side.
     */
    void logBestQuoteForOrder(XOROrder parent) {
        QuoteSide side = oppositeQuoteSide(parent.getSide());
        OrderBookQuote quote = orderBook.getBestQuote(side);

        if (quote != null)
            logger
                    .info().append("[").append(quote.getQuoteId()).append("] Best ")
                    .append(orderBook.getSymbol()).append(" ")
                    .append(quote.getQuoteSide()).append(" Quote: ").appendDecimal64(quote.getSize())
                    .append(" @ ").appendDecimal64(quote.getPrice())
                    .append(" on ").appendAlphanumeric(quote.getExchangeId())
                    .append(" Exchange with Available quantity ").appendDecimal64(orderBook.getAvailableQuantity(quote))
                    .commit();
        else
            logger
                    .info()
                    .append("No external ").append(side).append(" quotes for ")
                    .append(orderBook.getSymbol())
                    .commit();
    }

    private MarketSide getMarket(Side side) {
        return side == Side.BUY ? bids : offers;
    }

    private static Side oppositeSide(Side side) {
        return side == Side.BUY ? Side.SELL : Side.BUY;
    }

    /**
     * Buy orders take liquidity from the ASK side and sell orders from the BID side.
     */
    private static QuoteSide oppositeQuoteSide(Side side) {
        return side == Side.BUY ? QuoteSide.ASK : QuoteSide.BID;
    }

    /**
     * Writes the symbol, then the bid market, then the offer market, each on its own line.
     */
    private void toString(AsciiStringBuilder sb)
    {
        sb.append(eventEmitter.getSymbol());
        sb.append('\n');
        bids.toString(sb);
        sb.append('\n');
        offers.toString(sb);
    }

    /**
     * Publishes the feed emitter's snapshot, then refreshes the per-side order counters.
     */
    void publishSnapshot() {
        feedEmitter.publishSnapshot();
        publishCounters();
    }

    @Override
    public String toString()
    {
        AsciiStringBuilder sb = new AsciiStringBuilder();
        toString(sb);
        return sb.toString();
    }
}
