/*
 * Keeps one side's orders in a linked list sorted by the supplied comparator, best first, so
 * matching reads and removes at the head. Inserts walk the list, and removal finds an order by
 * identity. Iteration reuses one shared iterator per side.
 */
package lansaren.ember.algorithm.pack.xor;

import lansaren.anvil.util.AsciiStringBuilder;

import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.Nonnull;

import rtmath.containers.BufferedLinkedList;

/**
 * A single side of an order queue (i.e asks or bids)
 */
public class MarketSide implements Iterable<XOROrder> {

    private final BufferedLinkedList<XOROrder> queue;
    private final Comparator<XOROrder> comparator;
    /**
     * Created on the first iteration and then reset and reused on every later call.
     */
    private ReusableLinkedListIterator<XOROrder> sharedIterator = null;

    MarketSide(int initialCapacity, Comparator<XOROrder> comparator) {
        assert comparator != null;
        this.queue = new BufferedLinkedList<>(initialCapacity);
        this.comparator = comparator;
    }

    /**
     * Linear scan that inserts before the first element the new order strictly beats. An order
     * that compares equal therefore goes after the existing equal orders, keeping arrival order;
     * for example, a new 11 joins queue 10, 11, 11 after both 11s.
     */
    void add(XOROrder order) {
        for (int key = queue.getFirstKey(); key >= 0; key = queue.next(key)) {
            XOROrder element = queue.getElementByKey(key);
            if (comparator.compare(order, element) < 0) {
                queue.addBefore(key, order);
                return;
            }
        }
        queue.addLast(order);
    }

    XOROrder peek() {
        return queue.getFirst();
    }

    void removeTop() {
        queue.removeFirst();
    }

    /**
     * Matches by reference rather than by order id; returns false when the order is not queued.
     */
    boolean remove(XOROrder order) {
        order.getOrderId();

        for (int key = queue.getFirstKey(); key >= 0; key = queue.next(key)) {
            XOROrder element = queue.getElementByKey(key);
            if (order == element) {
                queue.remove(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Re-sorts an order whose sort keys changed; an order that was not queued is simply added.
     */
    void update(XOROrder order) {
        remove(order);
        add(order);
    }

    void toString(AsciiStringBuilder sb) {
        if (queue.getCount() == 0) {
            sb.append("NONE");
        } else {
            boolean needComma = false;
            for (XOROrder entry : queue) {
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

    int size() {
        return queue.getCount();
    }

    @Nonnull
    @Override
    public Iterator<XOROrder> iterator() {
        // A second call resets and returns the same object, so two iterations over one side cannot
        // run at once.
        if (sharedIterator == null) {
            sharedIterator = new ReusableLinkedListIterator<>(queue);
        }
        sharedIterator.reset();
        return sharedIterator;
    }
}
