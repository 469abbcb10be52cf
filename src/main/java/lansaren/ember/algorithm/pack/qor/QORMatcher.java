package lansaren.ember.algorithm.pack.qor;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.timer.Timer;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.md.AlgoInstrumentData;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;

import rtmath.containers.BufferedLinkedList;

/**
 * A helper class that matches algo orders against received market data.
 * <p>
 * There is one instance of this class per instrument (symbol); it holds all algo orders for that instrument.
 * </p>
 */
public class QORMatcher extends AlgoInstrumentData {
    /**
     * The algorithm that uses this matcher.
     */
    private final QORAlgorithm          algorithm;
    /**
     * Logger.
     */
    private final Log                   logger;
    /**
     * Order book to match against.
     */
    private final QOROrderBook          orderBook;
    /**
     * Quotes of a single price level, sorted by their size (bigger first).
     */
    private final BufferedLinkedList<OrderBookQuote> sortedQuotes = new BufferedLinkedList<>();
    /**
     * Cached buffer for internal use, to avoid excessive reallocation.
     */
    private final AsciiStringBuilder        buffer = new AsciiStringBuilder(128);

    /**
     * All orders for given instrument.
     */
    private final BufferedLinkedList<QOROrder> orders = new BufferedLinkedList<>();

    public QORMatcher(CharSequence symbol, InstrumentType instrumentType, QORAlgorithm algorithm, Log logger) {
        super(symbol, instrumentType);
        this.algorithm = algorithm;
        this.logger = logger;
        this.orderBook = new QOROrderBook(getSymbol(), logger);
    }

    void addOrder(QOROrder order, Timer timer) {
        addToList(order);
        order.setInstrumentData(this);
        order.scheduleExpirationTimer(timer, algorithm.getOrderExpirationTimeout());
    }

    void removeOrder(QOROrder order) {
        order.cancelTimersIfNecessary();

        removeFromList(order);
    }

    /**
     * Removing first cancels the pending expiration timer, which scheduleExpirationTimer asserts
     * is gone; the order also moves to the end of the list and so is matched after orders added
     * before it.
     */
    void updateOrder(QOROrder order, Timer timer) {
        removeOrder(order);
        addOrder(order, timer);
    }

    private void addToList(QOROrder order) {
        orders.addLast(order);
    }

    private boolean removeFromList(QOROrder order) {
        long sourceId = order.getSourceId();
        AsciiStringBuilder orderId = order.getOrderId();

        // Searches from the newest entry backwards and matches on source id plus order id, not on
        // object identity; only the first match found is removed, and false means the order was
        // not in the list.
        for (int key = orders.getLastKey(); key >= 0; key = orders.prev(key)) {
            QOROrder element = orders.getElementByKey(key);
            if (sourceId == element.getSourceId() && orderId.equals(element.getOrderId())) {
                orders.remove(key);
                return true;
            }
        }

        return false;
    }

    void onDeactivateOrder(QOROrder parent) {
        removeOrder(parent);
    }

    void onChildOrderAdded(QORChildOrder childOrder) {
        orderBook.reserveQuote(childOrder);
    }

    void onChildOrderRemoved(QORChildOrder childOrder) {
        orderBook.unreserveQuote(childOrder);
    }

    void onOrderRejected(QORChildOrder childOrder) {
        orderBook.excludeQuote(childOrder);
    }

    @Override
    public void onMarketMessage(InstrumentMessage message) {
        if (message instanceof MarketMessageInfo) {
            orderBook.update((MarketMessageInfo)message);

            // match all orders against the updated order book
            for (int key = orders.getFirstKey(); key >= 0; key = orders.next(key))
                match(orders.getElementByKey(key));
        }
    }

    void match(QOROrder order) {
        long availableQuantity = order.getAvailableQuantity();
        logger.trace().append("Matching Order ").append(stringOf(order)).append(" with available quantity=").appendDecimal64(availableQuantity).commit();

        // Available quantity is remaining quantity minus what active children already cover, so
        // zero or less means children cover the whole order.
        if (!Decimal64Utils.isPositive(availableQuantity))
            return; // The entire order is already being handled so does not need to be matched.

        OrderBookList<OrderBookLevel> quoteLevels = orderBook.getAllLevels(oppositeQuoteSide(order.getSide()));
        // Step through the quotes from most preferable to worst, across all Levels.
        for (int levelIndex = 0; levelIndex < quoteLevels.size(); levelIndex++) {
            OrderBookLevel quoteLevel = quoteLevels.getObjectAt(levelIndex);
            long tradePrice = quoteLevel.getPrice();
            if (!order.isAcceptablePrice(tradePrice)) {
                // This and all further levels are beyond the limit price.
                logger.trace().append("No match with the quotes price: ").appendDecimal64(tradePrice).commit();
                // Breaking rather than continuing relies on the levels running from best to worst
                // price.
                break;
            }

            // Quotes within the Level are sorted by size (bigger first), and secondarily by time
            // (the later admission is less preferable).
            BufferedLinkedList<OrderBookQuote> quotes = getSortedQuotes(quoteLevel.getQuotes());
            for (int key = quotes.getFirstKey(); key >= 0; key = quotes.next(key)) {
                OrderBookQuote quote = quotes.getElementByKey(key);
                // Uses the order book's available quantity for the quote rather than its raw size;
                // a result that is not positive skips the quote.
                long quoteQuantity = roundAndCheckOrderQuantity(orderBook.getAvailableQuantity(quote));
                if (!Decimal64Utils.isPositive(quoteQuantity)) {
                    logger.trace().append("Skipping quote ").appendDecimal64(quote.getSize()).append(" that has no liquidity available from exchange: ")
                            .appendAlphanumeric(quote.getExchangeId()).commit();
                } else {
                    // there is some liquidity in this quote, let's see how much we can sell to this counter-party.

                    long tradeQuantity = roundAndCheckOrderQuantity(order.getAvailableQuantity()); // cannot trade more than what was provided in the client order.
                    if (!Decimal64Utils.isPositive(tradeQuantity)) {
                        // With active children still working, the order is left alone; either way
                        // matching stops for this order.
                        if(!order.hasActiveChildren()) {
                            // Remaining quantity is too small to trade; cancel the order.
                            algorithm.cancelAlgoOrder(order, "Remaining quantity less than minimum order size");
                        }
                        return;
                    } else {
                        // For example, 100 available on the order against a 30 quote gives a child
                        // of 30, leaving 70 for the next quote.
                        tradeQuantity = Decimal64Utils.min(tradeQuantity, quoteQuantity); // cannot trade more than what is available in this particular quote.
                        CharSequence quoteId = orderBook.getQuoteId(quote);
                        algorithm.submitChildOrder(order, quote.getExchangeId(), quoteId, quote.getPrice(), tradeQuantity);
                    } // there is something to trade
                } // there is some liquidity in this order-book quote
            } // for all quotes of a Level
        } // for all price levels that are acceptable
    }


    /**
     * Quotes of the same price are sorted stable first by size (bigger first) and then by their timestamp
     * (earlier first), regardless of their relation to the exchanges present in the order book.
     */
    private BufferedLinkedList<OrderBookQuote> getSortedQuotes(BufferedLinkedList<OrderBookQuote> quotes) {
        // The returned list is this shared field and is rebuilt on every call, so it stays valid
        // only until the next call.
        sortedQuotes.clear();

        for (int key = quotes.getFirstKey(); key >= 0; key = quotes.next(key))
            insertQuote(sortedQuotes, quotes.getElementByKey(key));

        return sortedQuotes;
    }


    /**
     * Inserts a new quote in the quotes linked list, according to the insertion criteria described in {@link #getSortedQuotes(BufferedLinkedList)} method.
     *
     * @param quotes   the quotes list, where insertion occurs.
     * @param newQuote the quote that is inserted in the list according to the insertion criteria.
     */
    private static void insertQuote(BufferedLinkedList<OrderBookQuote> quotes, OrderBookQuote newQuote) {
        long newQuoteSize = newQuote.getSize();

        for (int key = quotes.getFirstKey(); key >= 0; key = quotes.next(key)) {
            OrderBookQuote quote = quotes.getElementByKey(key);

            int result = Decimal64Utils.compareTo(newQuoteSize, quote.getSize());
            // Strictly bigger, or equal size and strictly earlier time, goes first; equal size and
            // equal time goes after the existing quote, which keeps the sort stable. Sizes 5, 10,
            // 5 at times 1, 2, 3 become 10, 5 (t1), 5 (t3).
            if (result > 0 || (result == 0 && newQuote.getTime() < quote.getTime())) {
                quotes.addBefore(key, newQuote);
                return;
            }
        }

        quotes.addLast(newQuote);
    }

    private static QuoteSide oppositeQuoteSide(Side side) {
        // BUY takes from asks; every other side, not just SELL, takes from bids.
        return side == Side.BUY ? QuoteSide.ASK : QuoteSide.BID;
    }

    /**
     * Returns the shared buffer, whose contents are overwritten by the next call.
     */
    private AsciiStringBuilder stringOf(QOROrder order) {
        buffer.clear();
        order.appendTo(buffer);
        return buffer;
    }

    long getMarketClosingTime(long timestamp) {
        return algorithm.getMarketClosingTime(timestamp);
    }

    void onExpiredOrderTimerFired(QOROrder order) {
        if (logger.isInfoEnabled())
            logger.info().append("Order Expired and will be cancelled: ").append(order).commit();

        algorithm.cancelAlgoOrder(order, "Order Expired");
    }
}
