package lansaren.ember.algorithm.pack.auction;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;

import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.Nonnull;

import rtmath.containers.BufferedLinkedList;

/**
 * Queue of auction orders kept sorted by the given comparator, backed by a doubly-linked list.
 *
 * NOT THREADSAFE!
 */
public class AuctionMarketSide implements Iterable<AuctionOrder> {

    private static final int NULL_KEY = -1;

    private final BufferedLinkedList<AuctionOrder> queue;
    private final Comparator<AuctionOrder> comparator;

    private ReusableLinkedListIterator<AuctionOrder> sharedIterator = null;

    AuctionMarketSide(int initialCapacity, Comparator<AuctionOrder> comparator) {
        assert comparator != null;
        queue = new BufferedLinkedList<>(initialCapacity);
        this.comparator = comparator;
    }

    /** Returns true if the order book is empty (there are no orders on it)
     */
    boolean isEmpty() {
        return queue.isEmpty();
    }

    /** Removes all orders from the book
     */
    void clear() {
        queue.clear();
    }

    /** Adds order to the queue at a position corresponding to its priority.
     * Complexity is O(N) in average.
     */
    void add(AuctionOrder order) {

        // Insert before the first element that compares strictly greater, so orders of equal
        // priority keep their arrival order.
        int key = queue.getFirstKey();
        // A negative key marks the end of the list.
        while(key >= 0) {
            final AuctionOrder element = queue.getElementByKey(key);

            if (comparator.compare(order, element) < 0) {
                queue.addBefore(key, order);
                return;
            }

            key = queue.next(key);
        }

        queue.addLast(order);
    }

    /** Returns the top order from the book without removing it
     */
    AuctionOrder peek() {
        return queue.getFirst();
    }

    /**
     * Removes the top order from the queue
     */
    void removeTop() {
        queue.removeFirst();
    }

    /** Removes the specified order.
     * Complexity is O(N)
     */
    boolean remove(AuctionOrder order) {
        int key = findKey(order);

        if(key != NULL_KEY) {
            queue.remove(key);
            return true;
        }

        return false;
    }

    /**
     * Queries whether the specified order is already added to the queue
     */
    boolean contains(AuctionOrder order) {
        return findKey(order) != NULL_KEY;
    }

    /**
     * @return Position of the specified order in the queue or {@code -1} if not found
     */
    private int findKey(AuctionOrder order) {

        int key = queue.getFirstKey();

        while(key >= 0) {

            // Matches by identity, not equals, so only this exact instance is found.
            if (order == queue.getElementByKey(key))
                return key;

            key = queue.next(key);
        }

        return NULL_KEY;
    }

    /**
     * Re-inserts the order at the position matching its current priority.
     * Equivalent to {@code remove(order); add(order);}
     */
    void update(AuctionOrder order) {
        // If the order is absent, remove returns false and the order is simply added.
        remove(order);
        add(order);
    }

    void toString(AsciiStringBuilder sb) {
        if (queue.getCount() == 0)
            sb.append("NONE");
        else {
            boolean needComma = false;
            for (AuctionOrder entry : queue) {
                if (needComma)
                    sb.append(", ");
                else
                    needComma = true;

                entry.appendTo(sb);
            }
        }
    }

    @Override
    public String toString() {
        final AsciiStringBuilder sb = new AsciiStringBuilder();
        toString(sb);
        return sb.toString();
    }

    int size() {
        return queue.getCount();
    }

    /** Returns order with largest quantity */
    public AuctionOrder getLargestOrder(){
        // Starting from zero with a strict comparison means orders with zero or negative available
        // quantity are never picked, an empty side returns null, and among equal maxima the first
        // in queue order wins.
        long maxAvailable = Decimal64Utils.ZERO;
        AuctionOrder largestOrder = null;

        Iterator<AuctionOrder> iterator = iterator();
        while (iterator.hasNext()) {
            final AuctionOrder order = iterator.next();
            final long availableQuantity = order.getAvailableQuantity();

            /* Decimal values have to be compared with `isGreater` instead of `>` */
            if(Decimal64Utils.isGreater(availableQuantity, maxAvailable)){
                largestOrder = order;
                maxAvailable = availableQuantity;
            }
        }

        return largestOrder;
    }

    /** Linear search */
    public boolean hasTraderOrder(CharSequence trader) {

        for(AuctionOrder order : this) {
            if (CharSequenceUtil.equals(trader, order.getTrader()))
                return true;
        }

        return false;
    }

    @Nonnull
    @Override
    public ReusableLinkedListIterator<AuctionOrder> iterator() {
        // One iterator is shared by every call, so a second iteration started inside another, for
        // example calling getLargestOrder or hasTraderOrder during a loop over this side, resets
        // the outer loop's cursor.
        if (sharedIterator == null)
            sharedIterator = new ReusableLinkedListIterator<>(queue);

        sharedIterator.reset();

        return sharedIterator;
    }
}
