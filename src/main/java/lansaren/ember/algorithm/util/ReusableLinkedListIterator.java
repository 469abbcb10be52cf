package lansaren.ember.algorithm.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import rtmath.containers.BufferedLinkedList;

/**
 * Iterator over a BufferedLinkedList that reset() rewinds instead of replacing, to avoid
 * allocation. A key of -1 means no element has been returned yet.
 */
public class ReusableLinkedListIterator<T> implements Iterator<T> {

    private BufferedLinkedList<T> list;
    private int key;
    private int nextKey;

    public ReusableLinkedListIterator(BufferedLinkedList<T> list) {
        this.list = list;
        reset();
    }

    public void reset() {
        this.key = -1;
        this.nextKey = getNextKey(key);
    }

    /**
     * A key of -1 stands for the position before the head.
     */
    private int getNextKey(int key) {
        if (key == -1) {
            return list.getCount() > 0 ? list.getFirstKey() : -1;
        } else {
            return list.next(key);
        }
    }

    @Override
    public boolean hasNext() {
        return nextKey >= 0;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more elements in BufferedLinkedList");
        }
        T nextElement = list.getElementByKey(nextKey);
        key = nextKey;
        // The successor is resolved eagerly, right after an element is returned.
        nextKey = getNextKey(key);
        return nextElement;
    }

    // Additional useful methods for reusable iterator

    /**
     * Allows to check if next() has been successfully called since
     * last reset() or clearLast() call, so last() can be called.
     */
    public boolean hasLast() {
        return key >= 0;
    }

    /**
     * Returns last element returned from next() call, or null.
     */
    public T last() {
        if (!hasLast()) {
            return null;
        }
        return list.getElementByKey(key);
    }

    /**
     * Clears index of last element. last()/remove() would not work
     * until the next successful next() call.
     */
    public void clearLast() {
        key = -1;
    }

    @Override
    public void remove() {
        if (!hasLast()) {
            throw new NoSuchElementException("No last element to remove");
        }
        // The predecessor is read before the node is unlinked, so nextKey still lands on the
        // removed element's successor. key then names that predecessor, so last() and another
        // remove() act on it rather than failing.
        int prevKey = list.prev(key);
        list.remove(key);
        key = prevKey;
        nextKey = getNextKey(key);
    }

}
