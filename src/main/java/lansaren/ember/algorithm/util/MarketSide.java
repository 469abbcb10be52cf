/*
 * Keeps one side of an order book as a list of algo orders held in priority order, with the best
 * order at the head. Orders are placed by a linear scan in add, using a side-specific comparator:
 * market orders come first, then limit orders by price (highest first for buys, lowest first for
 * sells), then by earlier submission time. Lookups and removals match orders by reference. All
 * for-each loops, including getLargestOrder and hasTraderOrder, share one iterator that is reset
 * on each use.
 */
package lansaren.ember.algorithm.util;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.AlgoOrder;

import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.Nonnull;

import rtmath.containers.BufferedLinkedList;

/**
 * Models one side of an order book as a priority list of {@link AlgoOrder} stored in a {@link BufferedLinkedList}.
 */
public class MarketSide<T extends AlgoOrder> implements Iterable<T> {

    /**
     * Sentinel returned by findKey when no match is found; list keys walked in this class are
     * always at least zero.
     */
    private static final int NULL_KEY = -1;

    private final Side                       side;
    private final BufferedLinkedList<T>      queue;
    private final Comparator<T>              comparator;
    /**
     * Created on the first call to iterator() and reused after that, so iterating does not
     * allocate.
     */
    private ReusableLinkedListIterator<T>    _iterator = null;

    /**
     * Constructs {@code MarketSide} one side of an order book.
     *
     * @param side Buy or sell side of a book.
     */
    public MarketSide(Side side) {
        // Uses a default initial capacity of 100 entries.
        this(side, 100);
    }

    public MarketSide(Side side, int initialCapacity) {
        // Any side other than BUY gets the sell comparator.
        this(side, side == Side.BUY ? new BuyPriceComparator() : new SellPriceComparator(), initialCapacity);
    }

    /**
     * The null check on the comparator runs only when assertions are enabled.
     */
    public MarketSide(final Side side, final Comparator<T> comparator, final int initialCapacity) {
        assert (comparator != null);
        this.side = side;
        this.queue = new BufferedLinkedList<>(initialCapacity);
        this.comparator = comparator;
    }

    public Side getSide() {
        return side;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public void clear() {
        queue.clear();
    }

    /**
     * Inserts before the first element that ranks strictly after the new order, so an order equal
     * to existing ones goes behind them. For example, buys at 101 and 100 plus a new buy at 100.5
     * become 101, 100.5, 100. Insertion is linear in the size of the side.
     */
    public void add(final T order) {
        assert (order.getSide() == side);

        for (int key = queue.getFirstKey(); key >= 0; key = queue.next(key)) {
            T element = queue.getElementByKey(key);
            if (comparator.compare(order, element) < 0) {
                queue.addBefore(key, order);
                return;
            }
        }
        queue.addLast(order);
    }

    public T peek() {
        return queue.isEmpty() ? null : queue.getFirst();
    }

    /**
     * Returns null without changing anything when the side is empty.
     */
    public T removeFirst() {
        T first = peek();
        if (first != null) {
            queue.removeFirst();
        }
        return first;
    }

    /**
     * Returns false when this exact instance is not in the list.
     */
    public boolean remove(final T order) {
        assert (order.getSide() == side);
        final int key = findKey(order);

        if (key != NULL_KEY) {
            queue.remove(key);
            return true;
        }
        return false;
    }

    public boolean contains(final T order) {
        return findKey(order) != NULL_KEY;
    }

    /**
     * Compares by identity (==), so an equal but different order object is not found.
     */
    private int findKey(final T order) {
        for (int key = queue.getFirstKey(); key >= 0; key = queue.next(key)) {
            if (order == queue.getElementByKey(key)) {
                return key;
            }
        }
        return NULL_KEY;
    }

    // This method is used to force the list to resort elements.
    public void update(final T order) {
        // If the order was not present, remove does nothing and this call just adds it.
        remove(order);
        add(order);
    }

    /**
     * Writes NONE for an empty side, otherwise each order's own text separated by ", ", in
     * priority order.
     */
    public void toString(final AsciiStringBuilder sb) {
        if (queue.getCount() == 0) {
            sb.append("NONE");
        } else {
            boolean needComma = false;
            for (T entry : queue) {
                if (needComma) {
                    sb.append(", ");
                } else {
                    needComma = true;
                }
                entry.appendTo(sb);
            }
        }
    }

    @Override
    public String toString() {
        AsciiStringBuilder sb = new AsciiStringBuilder();
        toString(sb);
        return sb.toString();
    }

    public int size() {
        return queue.getCount();
    }

    // Find Largest Order
    public T getLargestOrder() {
        // DFP 0 as MIN value
        long maxAvailable = Decimal64Utils.ZERO;
        // Starting from zero means an order is chosen only if its remaining quantity is above
        // zero, and the strict comparison keeps the first of several equal orders. An empty side,
        // or one with nothing remaining, returns null.
        T largestOrder = null;
        for (final T order : this) {
            long availableQuantity = order.getRemainingQuantity();
            if (Decimal64Utils.isGreater(availableQuantity, maxAvailable)) {
                largestOrder = order;
                maxAvailable = availableQuantity;
            }
        }
        return largestOrder;
    }

    // Check if the specified trader has any orders on that side
    public boolean hasTraderOrder(final CharSequence trader) {
        for (final T order : this) {
            if (CharSequenceUtil.equals(trader, order.getTrader())) {
                return true;
            }
        }
        return false;
    }

    // Comparators
    private static class BuyPriceComparator<T extends AlgoOrder> implements Comparator<T> {
        /**
         * A negative result puts o1 ahead of o2. For limits priced 101 and 100, compareTo(100,
         * 101) is negative, so 101 ranks first. Two market orders, or equal prices, fall through
         * to the earlier submission time.
         */
        @Override
        public int compare(T o1, T o2) {
            // Market orders are higher priority
            int result;
            if (o1.getOrderType() == OrderType.MARKET) {
                result = (o2.getOrderType() == OrderType.MARKET) ? 0 : -1;
            } else {
                if (o2.getOrderType() == OrderType.MARKET) {
                    result = 1;
                } else {
                    // Buy side reverse ordering
                    result = Decimal64Utils.compareTo(o2.getWorkingOrder().getLimitPrice(), o1.getWorkingOrder().getLimitPrice());
                }
            }
            return result != 0 ? result : Long.compare(o1.getSubmissionTime(), o2.getSubmissionTime());
        }
    }

    private static class SellPriceComparator<T extends AlgoOrder> implements Comparator<T> {
        /**
         * Same rules as the buy comparator, except limit prices rank in ascending order, so a sell
         * at 100 goes ahead of one at 101.
         */
        @Override
        public int compare(T o1, T o2) {
            // Market orders are higher priority
            int result;
            if (o1.getOrderType() == OrderType.MARKET) {
                result = o2.getOrderType() == OrderType.MARKET ? 0 : -1;
            } else {
                if (o2.getOrderType() == OrderType.MARKET) {
                    result = 1;
                } else {
                    // Sell side natural ordering
                    result = Decimal64Utils.compareTo(o1.getWorkingOrder().getLimitPrice(), o2.getWorkingOrder().getLimitPrice());
                }
            }
            return result != 0 ? result : Long.compare(o1.getSubmissionTime(), o2.getSubmissionTime());
        }
    }

    // Returns a single shared iterator that is reset on each call, so nested iteration is not supported.
    @Nonnull
    @Override
    public ReusableLinkedListIterator<T> iterator() {
        if (_iterator == null) {
            _iterator = new ReusableLinkedListIterator<>(queue);
        }

        _iterator.reset();
        return _iterator;
    }

}
