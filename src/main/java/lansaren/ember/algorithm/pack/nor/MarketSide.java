/*
 * One side of an order book. It holds orders of a single Side in priority order in a linked list.
 * add inserts with a linear scan using a comparator that puts market orders first, then better
 * limit prices, then earlier submission times. remove, contains and update find orders by identity
 * with a linear scan. Iteration hands out one shared iterator that is reset on each call, so
 * starting a new loop over the same side (including from getLargestOrder or hasTraderOrder)
 * restarts any loop already in progress.
 */
package lansaren.ember.algorithm.pack.nor;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.algorithm.util.ReusableLinkedListIterator;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.v2.order.InboundParentOrder;

import java.util.Comparator;

import javax.annotation.Nonnull;

import rtmath.containers.BufferedLinkedList;

public class MarketSide<T extends InboundParentOrder> implements Iterable<T> {

    /**
     * Keys of zero or more are list positions; a negative key ends a walk, and -1 is returned to
     * mean "not found".
     */
    private static final int NULL_KEY = -1;

    private final Side side;
    private final BufferedLinkedList<T> queue;
    private final Comparator<T> comparator;
    private ReusableLinkedListIterator<T> sharedIterator = null;

    public MarketSide(Side side) {
        this(side, 100);
    }

    public MarketSide(Side side, int initialCapacity) {
        this(side, side == Side.BUY ? new BuyPriceComparator<>() : new SellPriceComparator<>(), initialCapacity);
    }

    public MarketSide(Side side,
                      Comparator<T> comparator,
                      int initialCapacity) {
        // This check runs only when assertions are enabled.
        assert comparator != null;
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

    public void add(T order) {
        assert order.getSide() == side;
        int key = queue.getFirstKey();
        while (key >= 0) {
            T element = queue.getElementByKey(key);
            // The strict comparison puts a new order after existing orders that compare equal to
            // it, so ties keep arrival order.
            if (comparator.compare(order, element) < 0) {
                queue.addBefore(key, order);
                return;
            }
            key = queue.next(key);
        }
        // Reached when the list is empty or the order ranks after every existing order.
        queue.addLast(order);
    }

    public T peek() {
        return queue.isEmpty() ? null : queue.getFirst();
    }

    public T removeFirst() {
        T first = peek();
        if (first != null) {
            queue.removeFirst();
        }
        return first;
    }

    public boolean remove(T order) {
        assert order.getSide() == side;
        int key = findKey(order);
        if (key != NULL_KEY) {
            queue.remove(key);
            return true;
        }
        return false;
    }

    public boolean contains(T order) {
        return findKey(order) != NULL_KEY;
    }

    private int findKey(T order) {
        int key = queue.getFirstKey();
        while (key >= 0) {
            // Matches by reference, not equals, so a different object with the same fields is not
            // found.
            if (order == queue.getElementByKey(key))
                return key;
            key = queue.next(key);
        }
        return NULL_KEY;
    }

    public void update(T order) {
        // remove may return false, but add still runs, so update also inserts an order that was
        // not present. This is how an order is moved after its price changes.
        remove(order);
        add(order);
    }

    public void toString(AsciiStringBuilder sb) {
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

    //  NOTE: this operations has linear complexity !!!
    public T getLargestOrder() {
        // Starting from zero means orders with zero or negative remaining quantity are never
        // picked, and the result is null if none has a positive quantity. On a tie, the order
        // reached first in priority order is kept.
        long maxAvailable = Decimal64Utils.ZERO;
        T largestOrder = null;
        for (T order : this) {
            long availableQuantity = order.getRemainingQuantity();
            if (Decimal64Utils.isGreater(availableQuantity, maxAvailable)) {
                largestOrder = order;
                maxAvailable = availableQuantity;
            }
        }
        return largestOrder;
    }

    public boolean hasTraderOrder(CharSequence trader) {
        for (T order : this) {
            if (CharSequenceUtil.equals(trader, order.getTrader())) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    @Override
    public ReusableLinkedListIterator<T> iterator() {
        // Created once, then reset on every call.
        if (sharedIterator == null) {
            sharedIterator = new ReusableLinkedListIterator<>(queue);
        }
        sharedIterator.reset();
        return sharedIterator;
    }

    private static class BuyPriceComparator<T extends InboundParentOrder> implements Comparator<T> {
        @Override
        public int compare(T o1, T o2) {
            int result;
            if (o1.getOrderType() == OrderType.MARKET) {
                result = o2.getOrderType() == OrderType.MARKET ? 0 : -1;
            } else if (o2.getOrderType() == OrderType.MARKET) {
                result = 1;
            } else {
                // The arguments are reversed so a higher limit price comes first. For example, a
                // buy at 101 sorts before a buy at 100.
                result = Decimal64Utils.compareTo(o2.getWorkingOrder().getLimitPrice(), o1.getWorkingOrder().getLimitPrice());
            }

            // The tie-breaker puts the earlier submission first; two market orders are ordered by
            // this alone.
            return result != 0 ? result : Long.compare(o1.getSubmissionTime(), o2.getSubmissionTime());
        }
    }

    private static class SellPriceComparator<T extends InboundParentOrder> implements Comparator<T> {
        @Override
        public int compare(T o1, T o2) {
            int result;
            if (o1.getOrderType() == OrderType.MARKET) {
                result = o2.getOrderType() == OrderType.MARKET ? 0 : -1;
            } else if (o2.getOrderType() == OrderType.MARKET) {
                result = 1;
            } else {
                // Natural price order, so the lowest sell limit comes first.
                result = Decimal64Utils.compareTo(o1.getWorkingOrder().getLimitPrice(), o2.getWorkingOrder().getLimitPrice());
            }

            return result != 0 ? result : Long.compare(o1.getSubmissionTime(), o2.getSubmissionTime());
        }
    }

}
